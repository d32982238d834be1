CREATE TABLE tracklog (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT NOT NULL, hash TEXT NOT NULL, track_id INTEGER NOT NULL, gps_status TEXT, gps_sats INTEGER, gps_pdop DOUBLE, gps_hrms DOUBLE, gps_vrms DOUBLE, gps_alt DOUBLE, gps_age DOUBLE, gps_speed DOUBLE, gps_bear DOUBLE)
SELECT AddGeometryColumn('tracklog', 'Geometry', 4326, 'POINT', 'XYZ')
