/*
 * Tests the tree-computation program end to end by launching it as a separate JVM, pointed at a
 * SQLite tree database built per test and an H2 database given through the fcs.url system
 * property. Each test builds its inputs in a fresh temporary directory, runs the child process,
 * and checks the exit code, the captured console text, the error file and the values written back
 * to biosum_calc. On POSIX systems an exit of -1 shows as 255 and -2 as 254.
 */
package fia.biosum.comps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs BioSumTreeComps as its users do, as a child java process, against a database made from
 * stubs/trees.sql and the stand-in FCS server of stubs/fcs.sql.
 */
public class BioSumTreeCompsTest {

    /**
     * An in-memory H2 database in Oracle mode that runs the fcs.sql script on connect; it lives
     * only inside the child process that opens it.
     */
    private static final String FCS_URL =
            "jdbc:h2:mem:fcs;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/fcs.sql'";

    @TempDir
    Path dir;

    private String output;

    /** Runs the program with the given fcs.url (or none) and arguments; returns its exit code. */
    private int run(String fcsUrl, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        // Uses the same Java installation and class path as the test, so the child sees the
        // program and its JDBC drivers.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        if (fcsUrl != null) {
            cmd.add("-Dfcs.url=" + fcsUrl);
        }
        cmd.add(BioSumTreeComps.class.getName());
        cmd.addAll(List.of(args));
        // Merging stderr into stdout lets one string hold every message; reading the whole stream
        // before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    /** Makes a tree database from stubs/trees.sql. */
    private Path treeDb() throws IOException, SQLException {
        Path db = dir.resolve("trees.db");
        String script = new String(Files.readAllBytes(Paths.get("stubs", "trees.sql")),
                StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement s = c.createStatement()) {
            // Statements are split only where a semicolon ends a line, so a semicolon inside a
            // line stays in its statement; the blank check drops the empty piece after the last
            // one.
            for (String sql : script.split(";\\s*\\n")) {
                if (!sql.isBlank()) {
                    s.execute(sql);
                }
            }
        }
        return db;
    }

    /** Reads the eleven *_calc columns of one tree; each is null when the column is NULL. */
    private Double[] calc(Path db, String treCn) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             PreparedStatement ps = c.prepareStatement("select volcfgrs_calc,volcfnet_calc,"
                     + "volcfsnd_calc,volcsgrs_calc,voltsgrs_calc,drybiom_calc,drybiot_calc,"
                     + "drybio_bole_calc,drybio_top_calc,drybio_sapling_calc,"
                     + "drybio_wdld_spp_calc from biosum_calc where tre_cn = ?")) {
            ps.setString(1, treCn);
            ResultSet rs = ps.executeQuery();
            Double[] values = new Double[11];
            rs.next();
            for (int i = 0; i < 11; i++) {
                // getDouble returns 0 for SQL NULL, so wasNull is what tells a NULL column from a
                // real zero.
                double v = rs.getDouble(i + 1);
                values[i] = rs.wasNull() ? null : v;
            }
            return values;
        }
    }

    private static void assertCalc(double[] expected, Double[] actual) {
        for (int i = 0; i < expected.length; i++) {
            // Reported columns are 1-based in the order of the select list, with a tolerance of
            // 0.0001.
            assertEquals(expected[i], actual[i], 1e-4, "column " + (i + 1));
        }
    }

    /**
     * Only volcfgrs_calc is checked, as the sign that a tree was processed.
     */
    private static boolean filled(Double[] values) {
        return values[0] != null;
    }

    @Test
    public void missingDatabaseExitsMinusOneWithoutErrorFile() throws Exception {
        // No error file is expected, so a missing database is reported on the console alone.
        assertEquals(255, run(FCS_URL, dir.resolve("none.db").toString()));
        assertTrue(output.contains("Specified sqlite database path does not exist"), output);
        assertFalse(Files.exists(dir.resolve("fcs_error_msg.txt")));
        assertEquals(255, run(FCS_URL));
        assertTrue(output.contains("No command line options specified"), output);
    }

    @Test
    public void badLimitExitsMinusTwoAndWritesErrorFile() throws Exception {
        Path db = treeDb();
        // A limit that is not a whole number yields 254, and the error file holds exactly the
        // message, with no trailing newline.
        assertEquals(254, run(FCS_URL, db.toString(), "12x"));
        assertEquals("Invalid tree count limit specified",
                new String(Files.readAllBytes(dir.resolve("fcs_error_msg.txt")),
                        StandardCharsets.UTF_8));
    }

    @Test
    public void failedOracleConnectionExitsMinusTwo() throws Exception {
        Path db = treeDb();
        // IFEXISTS=TRUE stops H2 from creating the file, so connecting to a database that was
        // never made fails.
        String url = "jdbc:h2:file:" + dir.resolve("nofcs") + ";IFEXISTS=TRUE";
        assertEquals(254, run(url, db.toString()));
        assertTrue(output.contains("Oracle srcConn Failed"), output);
    }

    @Test
    public void unreadableSqliteDatabaseExitsMinusTwo() throws Exception {
        Path db = dir.resolve("bad.db");
        // About 2,200 bytes of text with no SQLite header, which the program must reject as a tree
        // database.
        Files.write(db, "not a sqlite database\n".repeat(100).getBytes(StandardCharsets.UTF_8));
        assertEquals(254, run(FCS_URL, db.toString()));
        assertTrue(output.contains("Invalid sqlite tree database"), output);
    }

    @Test
    public void fullRunFillsEveryTreeFromOneInch() throws Exception {
        Path db = treeDb();
        assertEquals(0, run(FCS_URL, db.toString()), output);
        // T1: dia 10, ht 50, cull 10, roughcull 5, no woodland stems.
        assertCalc(new double[] {12.5, 11.25, 11.875, 10, 15, 420, 500, 350, 60, 0, 0},
                calc(db, "T1"));
        // T2: dia 4, ht 30, a sapling with woodland stems.
        assertCalc(new double[] {1.2, 1.2, 1.2, 0.96, 1.44, 40.32, 48, 33.6, 5.76, 48, 43.2},
                calc(db, "T2"));
        // T3 has no ht, so the server's results and the read-back are NULL.
        for (Double v : calc(db, "T3")) {
            // Every one of the eleven columns must be NULL, not just the first.
            assertNull(v);
        }
        // T4 has dia 0.5 and is never sent.
        assertFalse(filled(calc(db, "T4")));
    }

    @Test
    public void limitedRunFillsOneTree() throws Exception {
        Path db = treeDb();
        // A limit of 1 lets one tree through, so exactly one of the four must have volcfgrs_calc
        // set, whichever it is.
        assertEquals(0, run(FCS_URL, db.toString(), "1"), output);
        int filled = 0;
        for (String treCn : new String[] {"T1", "T2", "T3", "T4"}) {
            filled += filled(calc(db, treCn)) ? 1 : 0;
        }
        assertEquals(1, filled);
    }
}
