/*
 * Copies tree records from a SQLite database into an Oracle table, reads computed volume and
 * biomass columns back from that table, and writes them into the SQLite rows with the same tre_cn.
 * The single main method first checks the SQLite path and an optional row limit. It then opens
 * both connections with auto-commit off and runs two batched passes in order: a SQLite select
 * feeding an Oracle insert, then an Oracle select feeding a SQLite update. Each pass maps columns
 * by position, converts values through their string form, and turns SQL NULL into typed NULL
 * parameters. Failures end the process with a non-zero exit code, and only an invalid limit is
 * also written to an error file next to the database.
 */
package fia.biosum.comps;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.apache.commons.io.FilenameUtils;
import org.sqlite.SQLiteConfig;

public class BioSumTreeComps {

    /**
     * Expects args[0] as the SQLite database path and an optional args[1] as the maximum number of
     * tree rows to send. Exit codes are -1 when no path is given or it does not exist and -2 for a bad
     * limit, a missing Oracle driver or a failed connection. A run that finishes both passes exits
     * with 0. SQL and number-format errors raised inside the two copy loops are not caught here
     * and propagate out of main.
     */
    public static void main(String[] args) throws SQLException, NumberFormatException, IOException, ParseException {

        //validate the argument(s)
        String errFileName = null;
        // errString holds the message printed before exiting, and errFileName is the file that
        // writeErrLog writes that message to.
        String errString = null;

        String treeDb = null;
        // Stays null when no limit is given, which selects the unlimited query further down.
        String treeLimit = null;
        if (args == null || args.length == 0) {
            errString = "No command line options specified.  Please include the full path to the sqlite db file";
            System.out.println(errString);
            System.exit(-1);
        } else {
            treeDb = args[0];
            Path treePath = Paths.get(treeDb);
            /*
             Create the error file if an error occurs.  Otherwise,
             delete the error file if it exists
             */
            if (Files.notExists(treePath)) {
                // This check runs before the error file path is built, so a missing database is
                // reported only on the console and no error file is written.
                errString = "Specified sqlite database path does not exist";
                System.out.println(errString);
                System.exit(-1);
            }
            // getFullPath keeps the directory with its trailing separator, so a database at
            // /data/trees.db gives /data/fcs_error_msg.txt.
            errFileName = FilenameUtils.getFullPath(treeDb) + "fcs_error_msg.txt";
            Path errPath = Paths.get(errFileName);
            // Removing any earlier file means that an error file found after this run was written
            // by this run.
            Files.deleteIfExists(errPath);
        }

        // The limit is read only when exactly two arguments are given; with three or more it is
        // ignored.
        if (args.length == 2) {
            try {
                // Parsing and then re-formatting accepts only a valid int and normalises it, so
                // "0500" becomes "500". This string is later appended to the SQLite LIMIT clause,
                // so only digits and an optional sign can reach that query.
                treeLimit = Integer.toString(Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                errString = "Invalid tree count limit specified";
                System.out.println(errString);
                writeErrLog(errFileName, errString);
                System.exit(-2);
            }

        }

        // Counting starts at 1 so the modulo tests below fire after the 1000th, 2000th and later
        // rows rather than on the first row.
        int rowCount = 1;

        long startTime = System.currentTimeMillis();
        try {
            // Loading the driver class first gives a separate exit path, with its own message,
            // when the Oracle JDBC library is not on the classpath.
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (ClassNotFoundException e) {
            System.out.println("Oracle JDBC Not Found");
            e.printStackTrace();
            System.exit(-2);
            return;
        }

        Connection oraConn = null;
        try {
            DriverManager.registerDriver(new OracleDriver());
            // Uses the OCI form of the Oracle driver with an empty Properties object, so no user
            // or password is passed here. The system property fcs.url can name another server.
            oraConn = DriverManager.getConnection(
                    System.getProperty("fcs.url", "jdbc:oracle:oci:@oradb.example"), new Properties());
            //disable auto-commit
            oraConn.setAutoCommit(false);
        } catch (SQLException e) {
            System.out.println("Oracle srcConn Failed");
            e.printStackTrace();
            System.exit(-2);
            return;
        }
        if (oraConn != null) {
            System.out.println("Oracle oraConn Successful");
        }
        // oraStmt is used only for the read-back query in the second pass; its fetch size of 1000
        // is a hint for how many rows the driver pulls per round trip.
        Statement oraStmt = oraConn.createStatement();
        //set the jdbc result to 1000 rows at a time
        oraStmt.setFetchSize(1000);

        //Open the sqlite tree db
        SQLiteConfig treeConf = new SQLiteConfig();
        // FULL synchronous mode makes SQLite sync to disk at each commit, trading speed for
        // durability of the updates committed every 1000 rows.
        treeConf.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        Connection treeConn = null;
        try {
            // If this fails, oraConn is closed before exiting because it is already open at this
            // point.
            treeConn = DriverManager.getConnection("jdbc:sqlite:" + treeDb, treeConf.toProperties());
            treeConn.setAutoCommit(false);
        } catch (SQLException e) {
            oraConn.close();
            errString = "Invalid sqlite tree database";
            System.out.println(errString);
            System.exit(-2);
        }

        // The column list here and the SQLite select below use the same order, so result column i
        // feeds parameter i. Adding or moving a column means changing both lists and the binding
        // code in the loop together.
        String sqlString = 
                "insert into anl_pnw_fia_fcs.biosum_calc " +
                "(tre_cn,vol_loc_grp,spcd,precipitation,balive,sitree,wdldstem,diahtcd,dia," +
                "ht,actualht,upper_dia,upper_dia_ht,centroid_dia,centroid_dia_ht_actual,sawht," +
                "htdmp,boleht,formcl,cr,statuscd,standing_dead_cd," +
                "treeclcd,roughcull,cull,cullbf,cullcf,cull_fld,culldead," +
                "cullform,cullmstop,cfsnd,bfsnd,decaycd,totage)" +
                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // fcsPs is rebound for each source row and reused for the whole first pass.
        PreparedStatement fcsPs = oraConn.prepareStatement(sqlString);

        // Writes the eleven computed columns back to the row matching tre_cn, which is bound as
        // parameter 12.
        sqlString = 
                "update biosum_calc " + 
                "set volcfgrs_calc=?,volcfnet_calc=?,volcfsnd_calc=?,volcsgrs_calc=?," + 
                "voltsgrs_calc=?,drybiom_calc=?,drybiot_calc=?,drybio_bole_calc=?," + 
                "drybio_top_calc=?,drybio_sapling_calc=?,drybio_wdld_spp_calc=? " + 
                "where tre_cn = ?";

        PreparedStatement treePs = treeConn.prepareStatement(sqlString);

        Statement treeStmt = treeConn.createStatement();
        //set the jdbc result to 1000 rows at a time
        treeStmt.setFetchSize(1000);

        System.out.println("Loading records to FCS");
        // Both queries skip rows whose dia is below 1 or null; the second query only adds the
        // LIMIT taken from args[1].
        if (treeLimit == null) {
            sqlString = 
                    "select tre_cn,vol_loc_grp,spcd,precipitation,balive,sitree,wdldstem," +
                    "diahtcd,dia,ht,actualht,upper_dia,upper_dia_ht," + 
                    "centroid_dia,centroid_dia_ht_actual,sawht,htdmp,boleht,formcl,cr," +
                    "statuscd,standing_dead_cd,treeclcd,roughcull,cull,cullbf," +
                    "cullcf,cull_fld,culldead,cullform,cullmstop,cfsnd,bfsnd," +
                    "decaycd,totage from biosum_calc where dia >= 1";
        } else {
            sqlString = 
                    "select tre_cn,vol_loc_grp,spcd,precipitation,balive,sitree,wdldstem," + 
                    "diahtcd,dia,ht,actualht,upper_dia,upper_dia_ht," + 
                    "centroid_dia,centroid_dia_ht_actual,sawht,htdmp,boleht,formcl,cr," +
                    "statuscd,standing_dead_cd,treeclcd,roughcull,cull,cullbf," + 
                    "cullcf,cull_fld,culldead,cullform,cullmstop,cfsnd,bfsnd," +
                    "decaycd,totage from biosum_calc where dia >= 1 limit " + treeLimit;
        }
        ResultSet treeRs = treeStmt.executeQuery(sqlString);
        // Each column is tested with getObject before conversion because a NULL would make
        // getString return null, and parseInt or parseFloat would then throw. setNull passes an
        // SQL NULL of the matching type instead.
        while (treeRs.next()) {

            // trap null values for each colunm
            // TRE_CN
            if (treeRs.getObject(1) != null) {
                fcsPs.setString(1, treeRs.getString(1));
            } else {
                fcsPs.setNull(1, java.sql.Types.VARCHAR);
            }

            // VOL_LOC_GRP
            if (treeRs.getObject(2) != null) {
                fcsPs.setString(2, treeRs.getString(2));
            } else {
                fcsPs.setNull(2, java.sql.Types.VARCHAR);
            }

            // SPCD
            if (treeRs.getObject(3) != null) {
                // Numeric columns are read as text and then parsed, so a value such as "12.5" in a
                // column bound as an int throws NumberFormatException and ends the run.
                fcsPs.setInt(3, Integer.parseInt(treeRs.getString(3)));
            } else {
                fcsPs.setNull(3, java.sql.Types.INTEGER);
            }

            // PRECIPITATION
            if (treeRs.getObject(4) != null) {
                // Float parsing keeps about seven significant digits, so wider values lose
                // precision on the way to Oracle.
                fcsPs.setFloat(4, Float.parseFloat(treeRs.getString(4)));
            } else {
                fcsPs.setNull(4, java.sql.Types.FLOAT);
            }

            // BALIVE
            if (treeRs.getObject(5) != null) {
                fcsPs.setFloat(5, Float.parseFloat(treeRs.getString(5)));
            } else {
                fcsPs.setNull(5, java.sql.Types.FLOAT);
            }

            // sitree
            if (treeRs.getObject(6) != null) {
                fcsPs.setInt(6, Integer.parseInt(treeRs.getString(6)));
            } else {
                fcsPs.setNull(6, java.sql.Types.INTEGER);
            }

            // wdldstem
            if (treeRs.getObject(7) != null) {
                fcsPs.setInt(7, Integer.parseInt(treeRs.getString(7)));
            } else {
                fcsPs.setNull(7, java.sql.Types.INTEGER);
            }

            // DIAHTCD
            if (treeRs.getObject(8) != null) {
                fcsPs.setFloat(8, Integer.parseInt(treeRs.getString(8)));
            } else {
                fcsPs.setNull(8, java.sql.Types.INTEGER);
            }

            // DIA
            if (treeRs.getObject(9) != null) {
                fcsPs.setFloat(9, Float.parseFloat(treeRs.getString(9)));
            } else {
                fcsPs.setNull(9, java.sql.Types.FLOAT);
            }

            // HT
            if (treeRs.getObject(10) != null) {
                fcsPs.setInt(10, Integer.parseInt(treeRs.getString(10)));
            } else {
                fcsPs.setNull(10, java.sql.Types.INTEGER);
            }

            // ACTUALHT
            if (treeRs.getObject(11) != null) {
                fcsPs.setInt(11, Integer.parseInt(treeRs.getString(11)));
            } else {
                fcsPs.setNull(11, java.sql.Types.INTEGER);
            }

            // UPPER_DIA
            if (treeRs.getObject(12) != null) {
                fcsPs.setFloat(12, Float.parseFloat(treeRs.getString(12)));
            } else {
                fcsPs.setNull(12, java.sql.Types.FLOAT);
            }

            // UPPER_DIA_HT
            if (treeRs.getObject(13) != null) {
                fcsPs.setFloat(13, Float.parseFloat(treeRs.getString(13)));
            } else {
                fcsPs.setNull(13, java.sql.Types.FLOAT);
            }

            // centroid_dia
            if (treeRs.getObject(14) != null) {
                fcsPs.setFloat(14, Float.parseFloat(treeRs.getString(14)));
            } else {
                fcsPs.setNull(14, java.sql.Types.FLOAT);
            }

            // centroid_dia_ht_actual
            if (treeRs.getObject(15) != null) {
                fcsPs.setFloat(15, Float.parseFloat(treeRs.getString(15)));
            } else {
                fcsPs.setNull(15, java.sql.Types.FLOAT);
            }

            // sawht
            if (treeRs.getObject(16) != null) {
                fcsPs.setInt(16, Integer.parseInt(treeRs.getString(16)));
            } else {
                fcsPs.setNull(16, java.sql.Types.INTEGER);
            }

            // htdmp
            if (treeRs.getObject(17) != null) {
                fcsPs.setFloat(17, Float.parseFloat(treeRs.getString(17)));
            } else {
                fcsPs.setNull(17, java.sql.Types.FLOAT);
            }

            //BOLEHT
            if (treeRs.getObject(18) != null) {
                fcsPs.setInt(18, Integer.parseInt(treeRs.getString(18)));
            } else {
                fcsPs.setNull(18, java.sql.Types.INTEGER);
            }

            // FORMCL
            if (treeRs.getObject(19) != null) {
                fcsPs.setInt(19, Integer.parseInt(treeRs.getString(19)));
            } else {
                fcsPs.setNull(19, java.sql.Types.INTEGER);
            }

            // CR
            if (treeRs.getObject(20) != null) {
                fcsPs.setInt(20, Integer.parseInt(treeRs.getString(20)));
            } else {
                fcsPs.setNull(20, java.sql.Types.INTEGER);
            }

            // STATUSCD
            if (treeRs.getObject(21) != null) {
                fcsPs.setInt(21, Integer.parseInt(treeRs.getString(21)));
            } else {
                fcsPs.setNull(21, java.sql.Types.INTEGER);
            }

            // standing_dead_cd
            if (treeRs.getObject(22) != null) {
                fcsPs.setInt(22, Integer.parseInt(treeRs.getString(22)));
            } else {
                fcsPs.setNull(22, java.sql.Types.INTEGER);
            }

            // TREECLCD
            if (treeRs.getObject(23) != null) {
                fcsPs.setInt(23, Integer.parseInt(treeRs.getString(23)));
            } else {
                fcsPs.setNull(23, java.sql.Types.INTEGER);
            }

            // ROUGHCULL
            if (treeRs.getObject(24) != null) {
                fcsPs.setInt(24, Integer.parseInt(treeRs.getString(24)));
            } else {
                fcsPs.setNull(24, java.sql.Types.INTEGER);
            }

            // CULL
            if (treeRs.getObject(25) != null) {
                fcsPs.setInt(25, Integer.parseInt(treeRs.getString(25)));
            } else {
                fcsPs.setNull(25, java.sql.Types.INTEGER);
            }

            // CULLBF
            if (treeRs.getObject(26) != null) {
                fcsPs.setInt(26, Integer.parseInt(treeRs.getString(26)));
            } else {
                fcsPs.setNull(26, java.sql.Types.INTEGER);
            }

            // CULLCF
            if (treeRs.getObject(27) != null) {
                fcsPs.setInt(27, Integer.parseInt(treeRs.getString(27)));
            } else {
                fcsPs.setNull(27, java.sql.Types.INTEGER);
            }

            // CULL_FLD
            if (treeRs.getObject(28) != null) {
                fcsPs.setInt(28, Integer.parseInt(treeRs.getString(28)));
            } else {
                fcsPs.setNull(28, java.sql.Types.INTEGER);
            }

            // CULLDEAD
            if (treeRs.getObject(29) != null) {
                fcsPs.setInt(29, Integer.parseInt(treeRs.getString(29)));
            } else {
                fcsPs.setNull(29, java.sql.Types.INTEGER);
            }

            // CULLFORM
            if (treeRs.getObject(30) != null) {
                fcsPs.setInt(30, Integer.parseInt(treeRs.getString(30)));
            } else {
                fcsPs.setNull(30, java.sql.Types.INTEGER);
            }

            // CULLMSTOP
            if (treeRs.getObject(31) != null) {
                fcsPs.setInt(31, Integer.parseInt(treeRs.getString(31)));
            } else {
                fcsPs.setNull(31, java.sql.Types.INTEGER);
            }

            // CFSND
            if (treeRs.getObject(32) != null) {
                fcsPs.setInt(32, Integer.parseInt(treeRs.getString(32)));
            } else {
                fcsPs.setNull(32, java.sql.Types.INTEGER);
            }

            // BFSND
            if (treeRs.getObject(33) != null) {
                fcsPs.setInt(33, Integer.parseInt(treeRs.getString(33)));
            } else {
                fcsPs.setNull(33, java.sql.Types.INTEGER);
            }

            // DECAYCD
            if (treeRs.getObject(34) != null) {
                fcsPs.setInt(34, Integer.parseInt(treeRs.getString(34)));
            } else {
                fcsPs.setNull(34, java.sql.Types.INTEGER);
            }

            // totage
            if (treeRs.getObject(35) != null) {
                fcsPs.setInt(35, Integer.parseInt(treeRs.getString(35)));
            } else {
                fcsPs.setNull(35, java.sql.Types.INTEGER);
            }

            // Rows accumulate in the batch until the modulo check sends them.
            fcsPs.addBatch();

            // With 2500 rows, batches are sent after rows 1000 and 2000, and the last 500 go
            // through the executeBatch after the loop. No commit is issued on the Oracle
            // connection; the inserted rows are read back over that same connection below.
            if (rowCount % 1000 == 0) {
                fcsPs.executeBatch();
            }

            if (rowCount % 10000 == 0) {
                System.out.println("insert to fcs: " + rowCount);
            }
            rowCount++;
        }

        // Sends the remainder that did not fill a batch of 1000; this call is also what sends all
        // rows when fewer than 1000 were read.
        fcsPs.executeBatch();
        // wait 10 seconds before reading the results back
        try {
            // Pauses for ten seconds before the read-back query. If the sleep is interrupted, the
            // interrupt flag is restored and the program carries straight on.
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        System.out.println("Updating records in Sqlite");

        // Reset so the second pass counts and batches from its own first row.
        rowCount = 1;
        // Reads every row in the Oracle table, not only the rows inserted in this run. A tre_cn
        // with no matching SQLite row makes its update change nothing.
        sqlString = 
                "select volcfgrs_calc,volcfnet_calc,volcfsnd_calc," +
                "volcsgrs_calc,voltsgrs_calc,drybiom_calc,drybiot_calc," +
                "drybio_bole_calc,drybio_top_calc,drybio_sapling_calc," +
                "drybio_wdld_spp_calc,tre_cn from anl_pnw_fia_fcs.biosum_calc";

        ResultSet fcsRs = oraStmt.executeQuery(sqlString);
        while (fcsRs.next()) {

            // volcfgrs_calc
            if (fcsRs.getObject(1) != null) {
                treePs.setFloat(1, Float.parseFloat(fcsRs.getString(1)));
            } else {
                treePs.setNull(1, java.sql.Types.FLOAT);
            }

            // volcfnet_calc
            if (fcsRs.getObject(2) != null) {
                treePs.setFloat(2, Float.parseFloat(fcsRs.getString(2)));
            } else {
                treePs.setNull(2, java.sql.Types.FLOAT);
            }

            // volcfsnd_calc
            if (fcsRs.getObject(3) != null) {
                treePs.setFloat(3, Float.parseFloat(fcsRs.getString(3)));
            } else {
                treePs.setNull(3, java.sql.Types.FLOAT);
            }

            // volcsgrs_calc
            if (fcsRs.getObject(4) != null) {
                treePs.setFloat(4, Float.parseFloat(fcsRs.getString(4)));
            } else {
                treePs.setNull(4, java.sql.Types.FLOAT);
            }

            // voltsgrs_calc
            if (fcsRs.getObject(5) != null) {
                treePs.setFloat(5, Float.parseFloat(fcsRs.getString(5)));
            } else {
                treePs.setNull(5, java.sql.Types.FLOAT);
            }

            // drybiom_calc
            if (fcsRs.getObject(6) != null) {
                treePs.setFloat(6, Float.parseFloat(fcsRs.getString(6)));
            } else {
                treePs.setNull(6, java.sql.Types.FLOAT);
            }

            // drybiot_calc
            if (fcsRs.getObject(7) != null) {
                treePs.setFloat(7, Float.parseFloat(fcsRs.getString(7)));
            } else {
                treePs.setNull(7, java.sql.Types.FLOAT);
            }

            // drybio_bole_calc
            if (fcsRs.getObject(8) != null) {
                treePs.setFloat(8, Float.parseFloat(fcsRs.getString(8)));
            } else {
                treePs.setNull(8, java.sql.Types.FLOAT);
            }

            // drybio_top_calc
            if (fcsRs.getObject(9) != null) {
                treePs.setFloat(9, Float.parseFloat(fcsRs.getString(9)));
            } else {
                treePs.setNull(9, java.sql.Types.FLOAT);
            }

            // drybio_sapling_calc
            if (fcsRs.getObject(10) != null) {
                treePs.setFloat(10, Float.parseFloat(fcsRs.getString(10)));
            } else {
                treePs.setNull(10, java.sql.Types.FLOAT);
            }

            // drybio_wdld_spp_calc
            if (fcsRs.getObject(11) != null) {
                treePs.setFloat(11, Float.parseFloat(fcsRs.getString(11)));
            } else {
                treePs.setNull(11, java.sql.Types.FLOAT);
            }

            // tre_cn
            treePs.setString(12, fcsRs.getString(12));

            // Each row's twelve parameters are captured into the batch here, so the next iteration
            // can rebind them.
            treePs.addBatch();

            // Unlike the Oracle pass, each flushed batch is committed to SQLite at once. If the
            // run fails partway, updates from already completed blocks of 1000 stay saved.
            if (rowCount % 1000 == 0) {
                treePs.executeBatch();
                treeConn.commit();
            }

            if (rowCount % 10000 == 0) {
                System.out.println("updating sqlite: " + rowCount);

            }
            rowCount++;

        }
        // Flushes and commits the final partial batch. Without these calls up to 999 trailing
        // updates would not be committed.
        treePs.executeBatch();
        treeConn.commit();

        // Connections are closed only on this success path; the earlier exit paths leave them to
        // process termination.
        treeConn.close();
        oraConn.close();

        long endTime = System.currentTimeMillis();

        // Elapsed milliseconds divided by 60000.0 gives minutes, so 90000 ms prints 1.5.
        System.out.println("Total Execution Time: " + (endTime - startTime) / 60000.0);
        System.exit(0);
    }

    /**
     * Creates or overwrites errFileName with the message. A write failure is printed to the
     * console and not rethrown, so the caller still reaches its own exit call.
     */
    public static void writeErrLog(String errFileName, String errString) {
        try {
            FileWriter myWriter = new FileWriter(errFileName);
            myWriter.write(errString);
            myWriter.close();
        } catch (IOException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
    }

}
