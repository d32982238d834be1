-- The seed meta database of a new project, at schema version 7; the build turns it into
-- assets/meta_db.sqlite, and the first open upgrades it to version 8.
CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, crs INTEGER NOT NULL,
    alterable BOOLEAN NOT NULL DEFAULT 1, order_key INTEGER NOT NULL, attribution VARCHAR);
CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_data_id INTEGER NOT NULL, type VARCHAR NOT NULL,
    name VARCHAR NOT NULL, alterable BOOLEAN NOT NULL DEFAULT 1);
CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, sld TEXT);
CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, layer_id INTEGER, style_id INTEGER,
    name VARCHAR NOT NULL, alterable BOOLEAN NOT NULL DEFAULT 1, visible BOOLEAN NOT NULL DEFAULT 1,
    opacity INTEGER NOT NULL DEFAULT 100, order_key INTEGER NOT NULL);
CREATE INDEX map_layer_map_id_idx ON map_layer (map_id);
CREATE TABLE layer_vector (id INTEGER PRIMARY KEY AUTOINCREMENT, data_table_name VARCHAR NOT NULL,
    type VARCHAR NOT NULL, crs INTEGER NOT NULL, editable BOOLEAN NOT NULL DEFAULT 0, measure_group VARCHAR,
    avg_geometry_points INTEGER, avg_geometry_size DOUBLE PRECISION);
CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER,
    column_name VARCHAR(20) NOT NULL, name VARCHAR NOT NULL, type VARCHAR(20) NOT NULL, length INTEGER,
    order_key INTEGER NOT NULL, visible BOOLEAN, required BOOLEAN NOT NULL DEFAULT 0,
    searchable BOOLEAN NOT NULL DEFAULT 0, repeatable BOOLEAN NOT NULL DEFAULT 0, editable BOOLEAN NOT NULL DEFAULT 0);
CREATE TABLE layer_vector_attribute_dict (id INTEGER PRIMARY KEY AUTOINCREMENT,
    layer_vector_attribute_id INTEGER NOT NULL, order_key INTEGER NOT NULL, value VARCHAR NOT NULL);
CREATE TABLE layer_raster (id INTEGER PRIMARY KEY AUTOINCREMENT, data_table_name VARCHAR NOT NULL,
    db_index INTEGER NOT NULL);
-- url of a TMS or WMTS layer: the tile address with the placeholders its provider fills in.
CREATE TABLE layer_tms (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER NOT NULL, attribution VARCHAR,
    zoom_max INTEGER NOT NULL, url VARCHAR NOT NULL);
CREATE TABLE layer_wmts (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER NOT NULL, attribution VARCHAR,
    zoom_max INTEGER NOT NULL, url VARCHAR NOT NULL);
CREATE TABLE layer_wms (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_list VARCHAR NOT NULL,
    wms_server_id INTEGER NOT NULL, crs INTEGER NOT NULL);
CREATE TABLE style_resources (name VARCHAR PRIMARY KEY, type VARCHAR NOT NULL, data BLOB);
CREATE TABLE wms_servers (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, url VARCHAR NOT NULL,
    version VARCHAR NOT NULL, crs_to_query VARCHAR, abstract VARCHAR, attribution VARCHAR);
CREATE TABLE wms_server_crs (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER NOT NULL,
    crs INTEGER NOT NULL, crs_text VARCHAR NOT NULL);
CREATE TABLE wms_server_layers (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER NOT NULL,
    name VARCHAR NOT NULL, title VARCHAR);

-- The public map of the project.
INSERT INTO map (id, name, crs, alterable, order_key) VALUES (1, 'Map', 4326, 1, 1);

-- The measurement layer "invent": standing trees, one point each; measurement layers have no map.
INSERT INTO layer_vector (id, data_table_name, type, crs, editable) VALUES (1, 'invent', 'POINT', 4326, 1);
INSERT INTO layer (id, layer_data_id, type, name, alterable) VALUES (1, 1, 'VECTOR', 'invent', 1);
INSERT INTO style (id, sld) VALUES (1, '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc">
<NamedLayer><Name>invent</Name><UserStyle><FeatureTypeStyle><Rule><PointSymbolizer><Graphic><Mark>
<WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#2E7D32</CssParameter></Fill>
</Mark><Size>8</Size></Graphic></PointSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>');
INSERT INTO map_layer (id, map_id, layer_id, style_id, name, order_key) VALUES (1, NULL, 1, 1, 'invent', 1);

-- The map shows the forest blocks and the woods of the batches.
INSERT INTO layer_vector (id, data_table_name, type, crs, editable) VALUES (2, 'block', 'POLYGON', 4326, 0);
INSERT INTO layer (id, layer_data_id, type, name, alterable) VALUES (2, 2, 'VECTOR', 'block', 1);
INSERT INTO style (id, sld) VALUES (2, '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc">
<NamedLayer><Name>block</Name><UserStyle><FeatureTypeStyle><Rule><PolygonSymbolizer>
<Fill><CssParameter name="fill">#C5E1A5</CssParameter></Fill>
<Stroke><CssParameter name="stroke">#33691E</CssParameter><CssParameter name="stroke-width">2</CssParameter></Stroke>
</PolygonSymbolizer><TextSymbolizer><Label><ogc:PropertyName>block_identify</ogc:PropertyName></Label></TextSymbolizer>
</Rule></FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>');
INSERT INTO map_layer (id, map_id, layer_id, style_id, name, order_key) VALUES (2, 1, 2, 2, 'block', 2);
INSERT INTO layer_vector (id, data_table_name, type, crs, editable) VALUES (3, 'wood', 'POINT', 4326, 0);
INSERT INTO layer (id, layer_data_id, type, name, alterable) VALUES (3, 3, 'VECTOR', 'wood', 1);
INSERT INTO style (id, sld) VALUES (3, '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc">
<NamedLayer><Name>wood</Name><UserStyle><FeatureTypeStyle><Rule><PointSymbolizer><Graphic><Mark>
<WellKnownName>square</WellKnownName><Fill><CssParameter name="fill">#6D4C41</CssParameter></Fill>
</Mark><Size>10</Size></Graphic></PointSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>');
INSERT INTO map_layer (id, map_id, layer_id, style_id, name, order_key) VALUES (3, 1, 3, 3, 'wood', 1);
INSERT INTO layer_vector_attribute (layer_vector_id, column_name, name, type, length, order_key, visible, editable)
VALUES (1, 'guid', 'guid', 'UUID', 254, 1, 0, 0),
       (1, 'add_date', 'add_date', 'CREATE_DATE', 19, 2, 0, 0),
       (1, 'mod_date', 'mod_date', 'MOD_DATE', 19, 3, 0, 0),
       (1, 'user_name', 'user_name', 'USER', 254, 4, 0, 0),
       (1, 'Geometry', 'Geometry', 'POINT', 0, 5, 0, 0),
       (1, 'area', 'Area', 'DICTIONARY', 254, 6, 1, 1),
       (1, 'species', 'Species', 'DICTIONARY', 254, 7, 1, 1),
       (1, 'diameter', 'Diameter', 'CALIPER', 20, 8, 1, 1),
       (1, 'height', 'Height', 'DOUBLE', 20, 9, 1, 1),
       (1, 'identifier', 'Identifier', 'STRING', 254, 10, 1, 1);
INSERT INTO layer_vector_attribute_dict (layer_vector_attribute_id, order_key, value)
VALUES ((SELECT id FROM layer_vector_attribute WHERE column_name = 'area'), 1, 'B-01'),
       ((SELECT id FROM layer_vector_attribute WHERE column_name = 'area'), 2, 'B-02'),
       ((SELECT id FROM layer_vector_attribute WHERE column_name = 'species'), 1, 'Oak'),
       ((SELECT id FROM layer_vector_attribute WHERE column_name = 'species'), 2, 'Pine');

-- Base layers for new maps (on no map yet): OpenStreetMap tiles from the TCloud host, which has no
-- known address (a documentation address stands for it; the app fetches these rows' urls under the
-- TCloud server address setting instead).
INSERT INTO layer_tms (id, crs, attribution, zoom_max, url) VALUES (1, 3857,
    'Map data &copy; OpenStreetMap contributors', 19, 'http://203.0.113.10/tcloud/tms/{z}/{x}/{y}.png');
INSERT INTO layer (layer_data_id, type, name, alterable) VALUES (1, 'TMS', 'OpenStreetMap (TMS)', 0);
INSERT INTO layer_wmts (id, crs, attribution, zoom_max, url) VALUES (1, 3857,
    'Map data &copy; OpenStreetMap contributors', 19,
    'http://203.0.113.10/tcloud/wmts/{TileMatrix}/{TileRow}/{TileCol}.png');
INSERT INTO layer (layer_data_id, type, name, alterable) VALUES (1, 'WMTS', 'OpenStreetMap (WMTS)', 0);

PRAGMA user_version = 7;
