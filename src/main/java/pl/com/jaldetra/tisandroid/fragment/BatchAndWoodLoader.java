/*
 * Reads and writes the batch and wood tables of the AMLDatabase singleton. load runs two queries
 * in turn: first the batches not yet marked cut, then every wood. Each wood is offered to every
 * batch group, and the group's own check decides whether to keep it. The two writes each run one
 * parameterised UPDATE while holding the database lock, and release the lock in a finally block.
 */
package pl.com.jaldetra.tisandroid.fragment;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

/**
 * The data of the cutting tab: the unfinished batches with their woods from the vector database,
 * and what the user records there, a felled wood's new measurements and the end of a batch, which
 * the synchronization sends.
 */
public class BatchAndWoodLoader {

    public static List<BatchAndWoodExpandableDataProvider.GroupSet> load() throws jsqlite.Exception {
        List<BatchAndWoodExpandableDataProvider.GroupSet> groups = new ArrayList<>();
        Stmt batches = AMLDatabase.getInstance().prepare("SELECT batch_id, block_id, company_name, start_date,"
                + " end_date, description, status_id, block_identify FROM batch"
                + " WHERE cutted IS NULL OR cutted = 0 ORDER BY start_date, batch_id");
        try {
            while (batches.step()) {
                // Column indices follow the SELECT order: 0 is batch_id and 7 is block_identify.
                // They map to the constructor arguments in the same order.
                groups.add(new BatchAndWoodExpandableDataProvider.GroupSet(
                        new BatchAndWoodExpandableDataProvider.BatchData(batches.column_long(0), batches.column_long(1),
                                batches.column_string(2), batches.column_string(3), batches.column_string(4),
                                batches.column_string(5), batches.column_long(6), batches.column_string(7))));
            }
        } finally {
            // Closed in finally, so the statement is released even if a step or a column read
            // throws.
            batches.close();
        }

        Stmt woods = AMLDatabase.getInstance().prepare("SELECT wood_id, batch_id, block_id, species_id,"
                + " diameter_old, diameter, height_old, height, weight_old, weight, wood_identify_id,"
                + " tracking_number, cutted FROM wood ORDER BY wood_id");
        try {
            while (woods.step()) {
                // Indices 4 to 9 are the old and new diameter, height and weight, read as doubles.
                // Index 12, the cutted flag, is read as an int.
                BatchAndWoodExpandableDataProvider.WoodData wood = new BatchAndWoodExpandableDataProvider.WoodData(
                        woods.column_long(0), woods.column_long(1), woods.column_long(2), woods.column_long(3),
                        woods.column_double(4), woods.column_double(5), woods.column_double(6),
                        woods.column_double(7), woods.column_double(8), woods.column_double(9),
                        woods.column_string(10), woods.column_string(11), woods.column_int(12));
                // Every wood is checked against every unfinished batch. For example, 10 batches
                // and 500 woods make 5000 checks.
                for (BatchAndWoodExpandableDataProvider.GroupSet group : groups) {
                    group.addNewChildDataIfBatchIsCorrect(wood);
                }
            }
        } finally {
            woods.close();
        }
        return groups;
    }

    /**
     * Stores a felled wood's new measurements.
     */
    public static void saveWoodMeasurements(long woodId, double diameter, double height, double weight)
            throws jsqlite.Exception {
        // Taken before the statement is prepared and released in the outer finally, so the lock is
        // freed even if prepare throws.
        AMLDatabase.acquireLock();
        try {
            Stmt stmt = AMLDatabase.getInstance().prepare(
                    "UPDATE wood SET diameter = ?, height = ?, weight = ? WHERE wood_id = ?");
            try {
                // Bind indices are 1-based and follow the order of the question marks, so woodId
                // binds last, to the WHERE clause.
                stmt.bind(1, diameter);
                stmt.bind(2, height);
                stmt.bind(3, weight);
                stmt.bind(4, woodId);
                // One step runs the UPDATE. If no wood has this id, nothing changes and no error
                // is raised.
                stmt.step();
            } finally {
                stmt.close();
            }
        } finally {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Marks the batch finished (cutted = 1); it then leaves the list.
     */
    public static void finishBatch(long batchId) throws jsqlite.Exception {
        AMLDatabase.acquireLock();
        try {
            // Only the flag is written; the batch's woods stay in their table.
            Stmt stmt = AMLDatabase.getInstance().prepare("UPDATE batch SET cutted = 1 WHERE batch_id = ?");
            try {
                stmt.bind(1, batchId);
                // One step runs the UPDATE; an unknown batchId changes nothing.
                stmt.step();
            } finally {
                stmt.close();
            }
        } finally {
            AMLDatabase.releaseLock();
        }
    }
}
