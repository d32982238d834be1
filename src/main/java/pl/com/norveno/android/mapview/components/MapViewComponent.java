package pl.com.norveno.android.mapview.components;

/**
 * A part of the map that can be switched on and off.
 */
public interface MapViewComponent {
	boolean isComponentActive();
}
