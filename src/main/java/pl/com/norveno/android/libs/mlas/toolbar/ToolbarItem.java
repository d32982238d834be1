package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * A button of the map toolbar shown while no tool runs: its icon and title.
 */
public abstract class ToolbarItem {
	private final int iconResId;
	private final int titleResId;

	public ToolbarItem(int iconResId, int titleResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
