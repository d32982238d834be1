package pl.com.norveno.android.geo;

/**
 * Holds the listener told when the selection of map features changes.
 */
public class SelectionLayerManager {

	public interface OnSelectionChangeListener {
		void onSelectionChange(SelectionLayerManager source);
	}

	private OnSelectionChangeListener onSelectionChangeListener;

	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		this.onSelectionChangeListener = listener;
	}
}
