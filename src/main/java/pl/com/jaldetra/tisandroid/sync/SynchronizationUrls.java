package pl.com.jaldetra.tisandroid.sync;

public class SynchronizationUrls {
    private static final String SERVER_PATH = "http://203.0.113.10/tisapi";

    public static final String POST_BLOCK_WOODS = SERVER_PATH + "/blockwoods";
    public static final String POST_CUTTED_WOODS = SERVER_PATH + "/batch/checkbatch";
    public static final String POST_CUTTED_BATCHES = SERVER_PATH + "/batch/enddate";
    public static final String GET_BLOCKS = SERVER_PATH + "/blocks";
    public static final String GET_SPECIES = SERVER_PATH + "/species";
    public static final String GET_ACTIVE_BATCH = SERVER_PATH + "/batch/list/active";
    public static final String GET_COMPLETED_BATCH = SERVER_PATH + "/batch/list/completed";
    public static final String GET_BATCH_DEATILS = SERVER_PATH + "/batch/";


}
