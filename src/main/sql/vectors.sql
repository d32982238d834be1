-- The seed vector (SpatiaLite) database of a new project; the build turns it into assets/vectors.zip.
SELECT InitSpatialMetadata(1);

-- Forest blocks, species, batches and woods, replaced by the TIS server at each synchronization.
CREATE TABLE block (block_id INTEGER PRIMARY KEY, total_volume_by_woods DOUBLE, total_volume_by_sat DOUBLE,
    total_volume_by_sat_date TEXT, block_identify TEXT, size DOUBLE);
SELECT AddGeometryColumn('block', 'geom', 4326, 'GEOMETRY', 'XY');
SELECT AddGeometryColumn('block', 'extent', 4326, 'GEOMETRY', 'XY');
CREATE TABLE species (species_id INTEGER PRIMARY KEY, la_name TEXT, en_name TEXT, fr_name TEXT);
CREATE TABLE batch (batch_id INTEGER PRIMARY KEY, block_id INTEGER, company_id INTEGER, company_name TEXT,
    start_date TEXT, end_date TEXT, description TEXT, status_id INTEGER, block_identify TEXT, cutted INTEGER);
CREATE TABLE wood (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, wood_id INTEGER, batch_id INTEGER, block_id INTEGER,
    species_id INTEGER, diameter_old INTEGER, height_old INTEGER, weight_old INTEGER, wood_identify_id TEXT,
    tracking_number TEXT, origin_woods_id TEXT, origin_order TEXT, scraped TEXT, specie TEXT, wood_class TEXT,
    guid TEXT UNIQUE, cutted INTEGER, diameter DOUBLE, height DOUBLE, weight DOUBLE);
SELECT AddGeometryColumn('wood', 'Geometry', 4326, 'POINT', 'XY');

-- The measurement layer "invent" (described in the meta database): standing trees recorded in the field.
CREATE TABLE invent (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, add_date TEXT, mod_date TEXT,
    user_name TEXT, area TEXT, species TEXT, diameter DOUBLE, height DOUBLE, weight DOUBLE, identifier TEXT);
SELECT AddGeometryColumn('invent', 'Geometry', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('invent', 'Geometry');

INSERT INTO block (block_id, block_identify, size, geom, extent) VALUES (1, 'B-01', 12.5,
    GeomFromText('POLYGON((21.005 52.225, 21.020 52.225, 21.020 52.235, 21.005 52.235, 21.005 52.225))', 4326),
    GeomFromText('POLYGON((21.005 52.225, 21.020 52.225, 21.020 52.235, 21.005 52.235, 21.005 52.225))', 4326));
INSERT INTO block (block_id, block_identify, size, geom, extent) VALUES (2, 'B-02', 8.0,
    GeomFromText('POLYGON((21.020 52.225, 21.030 52.225, 21.030 52.235, 21.020 52.235, 21.020 52.225))', 4326),
    GeomFromText('POLYGON((21.020 52.225, 21.030 52.225, 21.030 52.235, 21.020 52.235, 21.020 52.225))', 4326));
INSERT INTO species (species_id, la_name, en_name, fr_name) VALUES (1, 'Quercus robur', 'Oak', 'Chêne');
INSERT INTO species (species_id, la_name, en_name, fr_name) VALUES (2, 'Pinus sylvestris', 'Pine', 'Pin');
-- Two batches of block 1 with three woods each, not cut yet, so the cutting tab has data on a fresh install.
INSERT INTO batch (batch_id, block_id, company_id, company_name, start_date, end_date, description, status_id,
    block_identify, cutted)
VALUES (1, 1, 1, 'Jaldetra Timber', '2024-03-01', '2024-03-31', 'North part of B-01', 1, 'B-01', 0),
       (2, 1, 1, 'Jaldetra Timber', '2024-04-01', '2024-04-30', 'South part of B-01', 1, 'B-01', 0);
INSERT INTO wood (wood_id, batch_id, block_id, species_id, diameter_old, height_old, weight_old, wood_identify_id,
    tracking_number, guid, cutted, Geometry)
VALUES (101, 1, 1, 1, 52, 24, 2100, 'W-101', 'TN-0101', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e01', 0,
           GeomFromText('POINT(21.0101 52.2301)', 4326)),
       (102, 1, 1, 1, 47, 22, 1800, 'W-102', 'TN-0102', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e02', 0,
           GeomFromText('POINT(21.0104 52.2303)', 4326)),
       (103, 1, 1, 2, 38, 26, 1200, 'W-103', 'TN-0103', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e03', 0,
           GeomFromText('POINT(21.0108 52.2305)', 4326)),
       (201, 2, 1, 2, 41, 27, 1400, 'W-201', 'TN-0201', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e04', 0,
           GeomFromText('POINT(21.0112 52.2296)', 4326)),
       (202, 2, 1, 1, 56, 25, 2400, 'W-202', 'TN-0202', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e05', 0,
           GeomFromText('POINT(21.0115 52.2294)', 4326)),
       (203, 2, 1, 2, 35, 24, 1000, 'W-203', 'TN-0203', '6f1c2a4e-0b1d-4c55-9d0e-1a2b3c4d5e06', 0,
           GeomFromText('POINT(21.0119 52.2292)', 4326));

-- Datum shift parameters (Helmert, 7 parameters) between datums given by EPSG codes.
CREATE TABLE transf_params (from_epsg INTEGER, to_epsg INTEGER, t0 DOUBLE, tx DOUBLE, ty DOUBLE, tz DOUBLE,
    rx DOUBLE, ry DOUBLE, rz DOUBLE, ds DOUBLE);
-- ITRF2008 (the GPS default) and WGS 84 coincide at the accuracy of the field receivers.
INSERT INTO transf_params VALUES (1061, 6326, 2008.0, 0, 0, 0, 0, 0, 0, 0);
-- ITRF2008 to ETRS89 (ETRF2000): EUREF TN-1 parameters carried to epoch 2024.0 (m, arc seconds, ppm),
-- about 0.8 m in Poland.
INSERT INTO transf_params VALUES (1061, 6258, 2024.0, 0.0545, 0.0517, -0.1017, 0.002835, 0.017150, -0.027720, 0.00326);

-- Saved record selections.
CREATE TABLE mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT,
    referenced_column TEXT, referenced_crs INTEGER, selection_timestamp TEXT, description TEXT, search_type TEXT,
    search_filters TEXT);
CREATE TABLE mlas_selection_integer_item (selection_id INTEGER NOT NULL, referenced_id INTEGER NOT NULL,
    PRIMARY KEY (selection_id, referenced_id));

-- Forest description data, read by the project properties screen.
CREATE TABLE nadl_pol (adr_les TEXT, nzw_nadl TEXT);
CREATE TABLE f_forest_range (forest_range_name TEXT, f_range_adress TEXT);
CREATE TABLE f_arodes (arodes_int_num INTEGER PRIMARY KEY, adress_forest TEXT);
CREATE TABLE f_parcel (parcel_int_num INTEGER PRIMARY KEY);
CREATE TABLE f_parcel_land_use (parcel_int_num INTEGER, shape_nr INTEGER);
CREATE TABLE f_arod_land_use (arodes_int_num INTEGER, parcel_int_num INTEGER, shape_nr INTEGER);
CREATE TABLE f_object_measures (object_ref INTEGER, plan_pos INTEGER, plan_year INTEGER);
CREATE TABLE fc_object_measures (object_ref INTEGER, upd_dat TEXT);
CREATE TABLE c_wood_head (plan_pos INTEGER, orig_document_dat TEXT, wood_dat TEXT);
CREATE TABLE a_cost_entry (arodes_int_num INTEGER, booking_dat TEXT);

PRAGMA user_version = 1;
