/*
 * Copies server reference data into two local databases and reads locally recorded measurements
 * back out for upload. The insertOrUpdate methods run under the AMLDatabase lock inside a vector
 * database transaction. Block, species and batch lists replace their tables, while batch details
 * append wood rows, and block and species also rebuild the matching value dictionary in the meta
 * database obtained through OrmLite. The getXToSent methods query the vector database without
 * taking the lock, turn rows into upload models and print errors rather than throw them.
 * removeSendedInvent then deletes the invent rows that the invent query selects.
 */
package pl.com.jaldetra.tisandroid.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.jaldetra.tisandroid.sync.models.BatchDataResponse;
import pl.com.jaldetra.tisandroid.sync.models.BatchDetailsResponse;
import pl.com.jaldetra.tisandroid.sync.models.BatchResponse;
import pl.com.jaldetra.tisandroid.sync.models.BlockResponse;
import pl.com.jaldetra.tisandroid.sync.models.Cutted;
import pl.com.jaldetra.tisandroid.sync.models.CuttedWood;
import pl.com.jaldetra.tisandroid.sync.models.FinishBatch;
import pl.com.jaldetra.tisandroid.sync.models.Invent;
import pl.com.jaldetra.tisandroid.sync.models.SpeciesResponse;
import pl.com.jaldetra.tisandroid.sync.models.WoodResponse;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

class SynchronizationHelper {

    /**
     * OpenHelperManager hands back a shared MetaDatabaseHelper, so every caller here writes
     * through the same helper.
     */
    protected static MetaDatabaseHelper getAppMetaDbHelper(Context context) {
        return OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
    }

    /**
     * Replaces every block with the server list. It also rebuilds the value dictionary of the
     * invent 'area' column in the meta database. A null array changes nothing; an empty array
     * clears both. A failure rolls both back. The vector database lock is held until the finally
     * block.
     */
    public static void insertOrUpdateBlock(BlockResponse[] blockResponses, Context context) throws SQLException, jsqlite.Exception {
        if (blockResponses != null) {
            AMLDatabase.acquireLock();
            VectorDatabase database = AMLDatabase.getInstance();
            SQLiteDatabase db = getAppMetaDbHelper(context).getWritableDatabase();
            try {
                database.beginTransaction();
                database.exec("DELETE FROM block", null);
                for (BlockResponse response : blockResponses) {
                    addBlock(database, response);
                }
                db.beginTransaction();
                // Looks up the attribute id of the invent table's 'area' column. If no such row
                // exists, moveToFirst returns false and getString throws, which rolls back both
                // transactions.
                Cursor query = db.rawQuery("SELECT layer_vector_attribute.id FROM layer_vector JOIN layer_vector_attribute ON layer_vector.id = layer_vector_attribute.layer_vector_id WHERE data_table_name = 'invent' AND column_name = 'area'", null);
                query.moveToFirst();
                String attributeId = query.getString(0);
                db.delete("layer_vector_attribute_dict", "layer_vector_attribute_id=?", new String[]{attributeId});
                for (BlockResponse response : blockResponses) {
                    // order_key holds the block id and value holds the block_identify text.
                    // getInventToSent joins invent.area to block.block_identify, so the dictionary
                    // offers the same values that join can match.
                    addBlockToMetaDb(db, response, attributeId);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                database.commitTransaction();
            } finally {
                // After a failure both transactions roll back; after the commits there is nothing
                // left to roll back.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                database.rollbackTransaction();
                AMLDatabase.releaseLock();
            }
        }
    }

    private static void addBlockToMetaDb(SQLiteDatabase db, BlockResponse response, String attributeId) {
        ContentValues cv = new ContentValues();
        cv.put("layer_vector_attribute_id", attributeId);
        cv.put("order_key", response.getBlockId());
        cv.put("value", response.getBlockIdentify());
        db.insertOrThrow("layer_vector_attribute_dict", null, cv);
    }

    private static void addSpeciesToMetaDb(SQLiteDatabase db, SpeciesResponse response, String attributeId) {
        ContentValues cv = new ContentValues();
        cv.put("layer_vector_attribute_id", attributeId);
        cv.put("order_key", response.getSpeciesId());
        cv.put("value", response.getEnName());
        db.insertOrThrow("layer_vector_attribute_dict", null, cv);
    }

    private static void addBlock(VectorDatabase database, BlockResponse blockResponse) throws jsqlite.Exception {
        String sql = "INSERT INTO block ( block_id, total_volume_by_woods, total_volume_by_sat, total_volume_by_sat_date, block_identify, size, geom, extent) VALUES(?,?,?,?,?,?,GeomFromText(?, 4326),GeomFromText(?, 4326));";
        // Geometry and extent are bound as WKT text and turned into geometries with SRID 4326 by
        // GeomFromText.
        Stmt insertStmt = database.prepare(sql);
        insertStmt.bind(1, blockResponse.getBlockId());
        insertStmt.bind(2, blockResponse.getTotalVolumeByWoods());
        insertStmt.bind(3, blockResponse.getTotalVolumeBySat());
        insertStmt.bind(4, blockResponse.getTotalVolumeBySatDate());
        insertStmt.bind(5, blockResponse.getBlockIdentify());
        insertStmt.bind(6, blockResponse.getSize());
        insertStmt.bind(7, blockResponse.getGeom());
        insertStmt.bind(8, blockResponse.getExtent());
        insertStmt.step();
        insertStmt.close();
    }

    /**
     * Follows the same flow as insertOrUpdateBlock, for the species table and the invent 'species'
     * column. A null array changes nothing, an empty one clears both, and a missing attribute row
     * throws and rolls both back.
     */
    public static void insertOrUpdateSpecies(SpeciesResponse[] speciesResponses, Context context) throws SQLException, jsqlite.Exception {
        if (speciesResponses != null) {
            AMLDatabase.acquireLock();
            VectorDatabase database = AMLDatabase.getInstance();
            SQLiteDatabase db = getAppMetaDbHelper(context).getWritableDatabase();
            try {
                database.beginTransaction();
                database.exec("DELETE FROM species", null);
                for (SpeciesResponse response : speciesResponses) {
                    addSpecies(database, response);
                }
                db.beginTransaction();
                Cursor query = db.rawQuery("SELECT layer_vector_attribute.id FROM layer_vector JOIN layer_vector_attribute ON layer_vector.id = layer_vector_attribute.layer_vector_id WHERE data_table_name = 'invent' AND column_name = 'species'", null);
                query.moveToFirst();
                String attributeId = query.getString(0);
                db.delete("layer_vector_attribute_dict", "layer_vector_attribute_id=?", new String[]{attributeId});
                // The dictionary value is the English name, the same text that getInventToSent
                // joins invent.species against, with species_id as order_key.
                for (SpeciesResponse response : speciesResponses) {
                    addSpeciesToMetaDb(db, response, attributeId);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                database.commitTransaction();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                database.rollbackTransaction();
                AMLDatabase.releaseLock();
            }
        }
    }

    /**
     * One statement is prepared, stepped once and closed for each species. A bind or step failure
     * propagates to the caller, whose finally block rolls back the transaction.
     */
    private static void addSpecies(VectorDatabase database, SpeciesResponse speciesResponse) throws jsqlite.Exception {
        String sql = "INSERT INTO species ( species_id, la_name, en_name, fr_name) VALUES(?,?,?,?);";
        Stmt insertStmt = database.prepare(sql);
        insertStmt.bind(1, speciesResponse.getSpeciesId());
        insertStmt.bind(2, speciesResponse.getLaName());
        insertStmt.bind(3, speciesResponse.getEnName());
        insertStmt.bind(4, speciesResponse.getFrName());
        insertStmt.step();
        insertStmt.close();
    }

    /**
     * Touches only the vector database. Both batch and wood are emptied, so wood rows added
     * earlier by insertOrUpdateBatchDetails are dropped as well. A null getData() throws inside
     * the try, and the rollback keeps the old rows.
     */
    public static void insertOrUpdateBatches(BatchResponse batchResponse, Context context) throws SQLException, jsqlite.Exception {
        if (batchResponse != null) {
            AMLDatabase.acquireLock();
            VectorDatabase database = AMLDatabase.getInstance();
            try {
                database.beginTransaction();
                database.exec("DELETE FROM batch", null);
                database.exec("DELETE FROM wood", null);
                for (BatchDataResponse response : batchResponse.getData()) {
                    addBatch(database, response);
                }
                database.commitTransaction();
            } finally {
                // After a failure this undoes both DELETEs and any inserts, leaving the previous
                // batch and wood rows in place.
                database.rollbackTransaction();
                AMLDatabase.releaseLock();
            }
        }
    }

    /**
     * cutted is always stored as 0. getFinishBatchesToSent selects cutted > 0, so it does not
     * return a newly inserted batch until that value is raised.
     */
    private static void addBatch(VectorDatabase database, BatchDataResponse batchDataResponse) throws jsqlite.Exception {
        String sql = "INSERT INTO batch ( batch_id, block_id, company_id, company_name, start_date, end_date, description, status_id, block_identify, cutted) VALUES(?,?,?,?,?,?,?,?,?,?);";
        Stmt insertStmt = database.prepare(sql);
        insertStmt.bind(1, batchDataResponse.getBatchId());
        insertStmt.bind(2, batchDataResponse.getBlockId());
        insertStmt.bind(3, batchDataResponse.getCompanyId());
        insertStmt.bind(4, batchDataResponse.getCompanyName());
        insertStmt.bind(5, batchDataResponse.getStartDate());
        insertStmt.bind(6, batchDataResponse.getEndDate());
        insertStmt.bind(7, batchDataResponse.getDescription());
        insertStmt.bind(8, batchDataResponse.getStatusId());
        insertStmt.bind(9, batchDataResponse.getBlockIdentify());
        insertStmt.bind(10, 0);
        insertStmt.step();
        insertStmt.close();
    }

    /**
     * Appends wood rows for one batch without deleting anything first; wood is emptied only by
     * insertOrUpdateBatches. Every row gets the response's batch id, whatever the wood itself
     * carries.
     */
    public static void insertOrUpdateBatchDetails(BatchDetailsResponse batchDetailsResponse, Context applicationContext) throws jsqlite.Exception {
        if (batchDetailsResponse != null) {
            AMLDatabase.acquireLock();
            VectorDatabase database = AMLDatabase.getInstance();
            try {
                database.beginTransaction();
                for (WoodResponse response : batchDetailsResponse.getWoodResponses()) {
                    addWood(database, response, batchDetailsResponse.getBatchId());
                }
                database.commitTransaction();
            } finally {
                database.rollbackTransaction();
                AMLDatabase.releaseLock();
            }
        }
    }

    /**
     * Server measurements go into the _old columns, and this insert does not set diameter, height
     * or weight. getCuttedToSent filters on those three columns, so a wood is sent only once one
     * of them holds a positive value.
     */
    private static void addWood(VectorDatabase database, WoodResponse woodResponse, Integer batchId) throws jsqlite.Exception {
        String sql = "INSERT INTO wood ( wood_id, batch_id, block_id, species_id, diameter_old, height_old, weight_old, wood_identify_id, tracking_number, origin_woods_id, origin_order, scraped, specie, wood_class, guid, cutted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        Stmt insertStmt = database.prepare(sql);
        insertStmt.bind(1, woodResponse.getWoodId());//wood_id
        insertStmt.bind(2, batchId);//batch_id
        insertStmt.bind(3, woodResponse.getBlockId());//block_id
        insertStmt.bind(4, woodResponse.getSpeciesId());//species_id
        insertStmt.bind(5, woodResponse.getDiameter());//diameter_old
        insertStmt.bind(6, woodResponse.getHeight());//height_old
        insertStmt.bind(7, woodResponse.getWeight());//weight_old
        insertStmt.bind(8, woodResponse.getWoodIdentifyId());//wood_identify_id
        insertStmt.bind(9, woodResponse.getTrackingNumber());//tracking_number
        insertStmt.bind(10, woodResponse.getOriginWoodsId());//origin_woods_id
        insertStmt.bind(11, woodResponse.getOriginOrder());//origin_order
        // Stored as the String.valueOf text of the value rather than as a number.
        insertStmt.bind(12, String.valueOf(woodResponse.getScraped()));//scraped
        insertStmt.bind(13, woodResponse.getSpecie());//specie
        insertStmt.bind(14, woodResponse.getWoodClass());//wood_class
        // Each insert gets a new random UUID, so inserting the same wood again gives it a
        // different guid.
        insertStmt.bind(15, UUID.randomUUID().toString());
        // Woods felled on the server get cutted = 1. getCuttedToSent skips cutted = 1, so they
        // stay out of the upload unless cutted changes.
        insertStmt.bind(16, woodResponse.getFelled() ? 1 : 0);//cutted
        insertStmt.step();
        insertStmt.close();
    }

    /**
     * Reads the measured invent rows into Invent objects. On a jsqlite error the stack trace is
     * printed and the list built so far is returned.
     */
    public static Collection<Invent> getInventToSent(SynchronizationService synchronizationService) {
        VectorDatabase vectorDatabase = AMLDatabase.getInstance();
        Stmt stmt = null;
        // The LEFT JOINs keep invent rows with no matching block or species. Their ids come back
        // NULL, which column_int reads as 0. Weight is always sent as 0. Only the rows that
        // removeSendedInvent deletes afterwards, those with a measurement, are sent.
        String selectQuery = "SELECT block_id, species_id, diameter, height, 0 as weigth, identifier, AsText(Geometry) FROM invent LEFT JOIN block ON invent.area = block.block_identify LEFT JOIN species ON invent.species = species.en_name WHERE diameter > 0 OR height > 0 OR weight > 0;";
        List<Invent> response = new ArrayList<Invent>();
        try {
            stmt = vectorDatabase.prepare(selectQuery);
            while (stmt.step()) {
                Invent invent = new Invent();
                invent.setBlockId(stmt.column_int(0));
                invent.setSpeciesId(stmt.column_int(1));
                // Values are read as doubles and cast to int, which truncates toward zero: a
                // diameter of 23.7 is sent as 23.
                invent.setDiameter((int) stmt.column_double(2));
                invent.setHeight((int) stmt.column_double(3));
                invent.setWeight((int) stmt.column_double(4));
                // identifier is sent as the wood identify id. The geometry comes back as WKT text
                // from AsText.
                invent.setWoodIdentifyId(stmt.column_string(5));
                invent.setGeom(stmt.column_string(6));
                response.add(invent);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Collects measured wood rows that are not marked as felled and groups them into one Cutted
     * per batch id. For example, rows (batch 5, wood 10), (5, 11) and (7, 12) give two Cutted
     * objects: batch 5 with woods 10 and 11, and batch 7 with wood 12. A jsqlite error while
     * reading returns an empty list, because groups are copied into the result only after the loop
     * ends.
     */
    public static Collection<Cutted> getCuttedToSent(SynchronizationService synchronizationService) {
        VectorDatabase vectorDatabase = AMLDatabase.getInstance();
        Stmt stmt = null;
        // cutted IS NOT 1 also matches rows whose cutted is NULL, which cutted != 1 would drop.
        String selectQuery = "SELECT batch_id, wood_id, diameter, height, weight, wood_identify_id, tracking_number,origin_order, AsText(Geometry) FROM wood where cutted IS NOT 1 AND (diameter > 0 OR height > 0 OR weight > 0);";
        List<Cutted> response = new ArrayList<Cutted>();
        try {
            stmt = vectorDatabase.prepare(selectQuery);
            Map<Integer, List<CuttedWood>> batchMap = new HashMap<>();
            while (stmt.step()) {
                int batchId = stmt.column_int(0);
                CuttedWood cuttedWood = new CuttedWood();
                cuttedWood.setWoodId(stmt.column_int(1));
                cuttedWood.setDiameter((int) stmt.column_double(2));
                cuttedWood.setHeight((int) stmt.column_double(3));
                cuttedWood.setWeight((int) stmt.column_double(4));
                cuttedWood.setWoodIdentifyId(stmt.column_string(5));
                cuttedWood.setTrackingNumber(stmt.column_string(6));
                // A NULL origin_order reads as 0.
                cuttedWood.setOriginOrder(stmt.column_int(7));
                cuttedWood.setGeom(stmt.column_string(8));
                if (batchMap.get(batchId) == null) {
                    ArrayList<CuttedWood> cuttedWoods = new ArrayList<>();
                    cuttedWoods.add(cuttedWood);
                    batchMap.put(batchId, cuttedWoods);
                } else {
                    List<CuttedWood> cuttedWoods = batchMap.get(batchId);
                    cuttedWoods.add(cuttedWood);
                    batchMap.put(batchId, cuttedWoods);
                }
            }
            // Batches come out in HashMap iteration order, which is not defined. Woods within a
            // batch keep query order.
            for (Map.Entry<Integer, List<CuttedWood>> entry : batchMap.entrySet()) {
                Integer batchId = entry.getKey();
                List<CuttedWood> cuttedWood = entry.getValue();
                Cutted cutted = new Cutted();
                cutted.setBatchId(batchId);
                cutted.setWoods(cuttedWood);
                response.add(cutted);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Deletes with the same filter that getInventToSent selects with. Changing one filter without
     * the other would delete rows that were never sent or keep rows that were already sent. Errors
     * are only printed.
     */
    public static void removeSendedInvent(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        VectorDatabase vectorDatabase = AMLDatabase.getInstance();
        String deleteQuery = "DELETE FROM invent where diameter > 0 OR height > 0 OR weight > 0;";
        try {
            vectorDatabase.exec(deleteQuery, null);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports every batch whose cutted is above 0 as finished, all stamped with one end date
     * computed once before the query. Errors are printed, and the list built so far is returned.
     */
    public static Collection<FinishBatch> getFinishBatchesToSent(SynchronizationService synchronizationService) {
        String selectQuery = "SELECT batch_id FROM batch WHERE cutted > 0;";
        String endDate = getCurrentTimeStamp();
        VectorDatabase vectorDatabase = AMLDatabase.getInstance();
        Stmt stmt = null;
        List<FinishBatch> response = new ArrayList<FinishBatch>();
        try {
            stmt = vectorDatabase.prepare(selectQuery);
            while (stmt.step()) {
                FinishBatch finishBatch = new FinishBatch();
                finishBatch.setBatchId(stmt.column_int(0));
                finishBatch.setEndDate(endDate);
                response.add(finishBatch);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Calendar date only: four-digit year, then month and day, joined by hyphens, in the device's
     * default time zone and locale.
     */
    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
