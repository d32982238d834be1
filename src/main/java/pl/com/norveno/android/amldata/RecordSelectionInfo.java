package pl.com.norveno.android.amldata;

import java.util.Date;

/**
 * The head of one record selection (or of several, then with all their ids): the referenced
 * table, key column and CRS, the time, the description and, when counted, the number of records.
 */
public class RecordSelectionInfo {
	public final Long[] selectionIds;
	public final String referencedTable;
	public final String referencedColumn;
	public final int referencedCrs;
	public final Date selectionTimestamp;
	public final String description;
	public final Integer itemsCount;
	public final String searchType;
	public final String searchFilters;

	public RecordSelectionInfo(Long selectionId, String referencedTable, String referencedColumn, int referencedCrs,
			Date selectionTimestamp, String description, Integer itemsCount, String searchType, String searchFilters) {
		this(selectionId == null ? new Long[0] : new Long[] {selectionId}, referencedTable, referencedColumn,
				referencedCrs, selectionTimestamp, description, itemsCount, searchType, searchFilters);
	}

	public RecordSelectionInfo(Long[] selectionIds, String referencedTable, String referencedColumn, int referencedCrs,
			Date selectionTimestamp, String description, Integer itemsCount, String searchType, String searchFilters) {
		this.selectionIds = selectionIds;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	/**
	 * The id of a single selection, or null.
	 */
	public Long getSelectionId() {
		return selectionIds.length == 1 ? selectionIds[0] : null;
	}
}
