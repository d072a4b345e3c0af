-- Stand-in for the tree database that the larger program writes: a SQLite script with table
-- biosum_calc (the 35 input columns and the eleven empty *_calc columns) and four trees.
-- From the project's root: sqlite3 trees.db < stubs/trees.sql
CREATE TABLE biosum_calc (
    tre_cn TEXT, vol_loc_grp TEXT, spcd INTEGER, precipitation REAL, balive REAL,
    sitree INTEGER, wdldstem INTEGER, diahtcd INTEGER, dia REAL, ht INTEGER, actualht INTEGER,
    upper_dia REAL, upper_dia_ht REAL, centroid_dia REAL, centroid_dia_ht_actual REAL,
    sawht INTEGER, htdmp REAL, boleht INTEGER, formcl INTEGER, cr INTEGER, statuscd INTEGER,
    standing_dead_cd INTEGER, treeclcd INTEGER, roughcull INTEGER, cull INTEGER, cullbf INTEGER,
    cullcf INTEGER, cull_fld INTEGER, culldead INTEGER, cullform INTEGER, cullmstop INTEGER,
    cfsnd INTEGER, bfsnd INTEGER, decaycd INTEGER, totage INTEGER,
    volcfgrs_calc REAL, volcfnet_calc REAL, volcfsnd_calc REAL, volcsgrs_calc REAL,
    voltsgrs_calc REAL, drybiom_calc REAL, drybiot_calc REAL, drybio_bole_calc REAL,
    drybio_top_calc REAL, drybio_sapling_calc REAL, drybio_wdld_spp_calc REAL
);
INSERT INTO biosum_calc (tre_cn, vol_loc_grp, spcd, precipitation, balive, sitree, wdldstem,
    diahtcd, dia, ht, actualht, upper_dia, upper_dia_ht, centroid_dia, centroid_dia_ht_actual,
    sawht, htdmp, boleht, formcl, cr, statuscd, standing_dead_cd, treeclcd, roughcull, cull,
    cullbf, cullcf, cull_fld, culldead, cullform, cullmstop, cfsnd, bfsnd, decaycd, totage)
VALUES
    ('T1', 'S26LORWC', 202, 61.5, 180.2, 110, NULL, 1, 10.0, 50, 50, NULL, NULL, NULL, NULL,
     32, NULL, 40, 2, 45, 1, NULL, 2, 5, 10, 12, 10, 0, 0, 0, 0, 0, 0, NULL, 85),
    ('T2', 'S26LORWC', 66, 14.2, 40.0, 35, 2, 2, 4.0, 30, 28, NULL, NULL, NULL, NULL,
     NULL, NULL, NULL, NULL, 30, 1, NULL, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NULL, 60),
    ('T3', 'S26LORWC', 122, NULL, NULL, NULL, NULL, 1, 6.5, NULL, NULL, NULL, NULL, NULL, NULL,
     NULL, NULL, NULL, NULL, NULL, 2, 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
     NULL, NULL, 3, NULL),
    ('T4', 'S26LORWC', 202, 61.5, 180.2, 110, NULL, 1, 0.5, 8, 8, NULL, NULL, NULL, NULL,
     NULL, NULL, NULL, NULL, 60, 1, NULL, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NULL, 6);
