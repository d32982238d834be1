package pl.com.norveno.android.libs.mlas.fragments;

/**
 * One row of the project's data scope: a kind of data, whether the project holds any, and the
 * dates it spans ("-" when unknown).
 */
public class DataScopeItem {
	private final String title;
	private final boolean value;
	private final String dateRange;

	public DataScopeItem(String title, boolean value) {
		this(title, value, "");
	}

	public DataScopeItem(String title, boolean value, String dateRange) {
		this.title = title;
		this.value = value;
		this.dateRange = dateRange;
	}

	public String getTitle() {
		return title;
	}

	public boolean getValue() {
		return value;
	}

	public String getDateRange() {
		return dateRange;
	}
}
