package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Keeps selections of records (features) of a vector table: a head with the table, the key
 * column, its CRS, a time and a description, and the ids of the selected records.
 */
public interface RecordSelectionService {

	/**
	 * Stores a new selection of the ids; returns it with its new id and the time stored.
	 */
	RecordSelectionInfo addSelection(RecordSelectionInfo selection, Collection<Long> referencedIds);

	/**
	 * The stored selections as one: their ids and the latest time, or null when there is none.
	 */
	RecordSelectionInfo getSelection();

	/**
	 * The selections that hold the id, oldest first.
	 */
	Collection<RecordSelectionInfo> getSelectionList(int referencedId);

	void removeSelection(long selectionId);

	void clearSelection();

	/**
	 * The id of the newest selection, or null when there is none.
	 */
	Long getLastSelectionId();
}
