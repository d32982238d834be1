/*
 * Start options read by SynchronizationService.onStartCommand, which accepts only SYNCHRONIZE.
 */
package pl.com.jaldetra.tisandroid.sync;

public enum SynchronizationStartParam {
    SYNCHRONIZE,
    GET_BLOCKS,
    GET_SPECIES,
    GET_ACTIVE_BATCH,
    GET_COMPLETED_BATCH
}
