/*
 * Base for map tools that put their own buttons on a map view's toolbar and take them down again
 * when the tool ends. Buttons are built and recorded in a shared list, then added to the toolbar
 * layout through the map view's UI-thread runner. Removal walks the same list, so only views added
 * through these methods are taken out. executeTool adds the toolbar items and sets the scale bar
 * for the current orientation, while finishTool restores the magnifier, removes the items and
 * shows the scale bar again. Magnifier changes go out as local broadcasts, and isTap keeps a
 * touch-down point between calls to recognise taps.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public abstract class CustomMapToolBase extends MapToolBase implements CustomMapTool{

    private static final String TAG = CustomMapToolBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Every view this tool has put on the toolbar, so that clearToolbar and removeMapToolbarItems
     * take out exactly these views and no others.
     */
    private final ArrayList<View> mapToolbarViews = new ArrayList<View>();

    /**
     * Position of the last single-pointer ACTION_DOWN passed to isTap; it is only meaningful if
     * isTap also received that down event.
     */
    private final PointF touchDown = new PointF();

    protected CustomMapToolBase() {
        super();
    }

    protected CustomMapToolBase(Bundle inState) {
        super(inState);
    }

    /**
     * Empty hook that subclasses can override to react to results delivered to the parent
     * activity.
     */
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
        if (tool == null) {
            throw new IllegalArgumentException("Tool cannot be a null value.");
        }

        // A tool of the same concrete class cannot replace this one, so starting the same tool
        // twice is refused, while any other class can replace it. A null tool throws rather than
        // returning.
        return !getClass().equals(tool.getClass());
    }

    public ImageButton addImageButtonToMapToolbar(final MapViewBaseWithToolbar mapView,
                                                  Integer backgroundRes, int iconResId,
                                                  boolean isSmall, View.OnClickListener onClick,
                                                  View.OnLongClickListener onLongClickListener) {

        final ImageButton imageButton = createImageButtonForMapToolbar(mapView, backgroundRes, iconResId, isSmall, onClick, onLongClickListener);
        // Recorded before the UI-thread post, so a removal that runs later still finds the button.
        mapToolbarViews.add(imageButton);

        // Layout changes go through the map view's UI-thread runner, which lets this method be
        // called off the UI thread; the button is handed to the runnable as its param.
        mapView.runOnUiThread(new RunnableWithParam<ImageView>(imageButton) {

            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);

            }
        });

        return imageButton;
    }

    /**
     * Builds the button only, without adding it to the toolbar or to the tracking list; size,
     * margins and default background come from library resources.
     */
    protected ImageButton createImageButtonForMapToolbar(MapViewBase mapView,
                                                         Integer backgroundRes, int iconResId, boolean isSmall,
                                                         View.OnClickListener onClick,
                                                         View.OnLongClickListener onLongClickListener) {
        ImageButton imageButton = new ImageButton(mapView.getContext());
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A null background picks the library's default tool button selector.
        imageButton.setBackgroundResource(backgroundRes == null ? R.drawable.tool_button_background_selector : backgroundRes);

        imageButton.setImageResource(iconResId);
        // The icon resource id doubles as the view tag, so callers can identify a button by the
        // icon it shows.
        imageButton.setTag(iconResId);
        Resources res = mapView.getResources();
        // Buttons are square: one dimension gives both width and height, chosen as small or big by
        // isSmall.
        int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);
        int marginPix = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
        layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);
        imageButton.setLayoutParams(layoutParams);
        // The click listener is set even when null, whereas a null long-click listener is simply
        // not set.
        imageButton.setOnClickListener(onClick);

        if (onLongClickListener != null) {
            imageButton.setOnLongClickListener(onLongClickListener);
        }

        return imageButton;
    }

    public MultiImageButton addMultiImageButtonToMapToolbar(final MapViewBaseWithToolbar mapView,
                                                            int layoutRes,
                                                            View.OnClickListener onClick,
                                                            MultiImageButton.MultiImageButtonSwitchListener switchListener) {

        // The layout is inflated with the context of the tool's own map view and must have a
        // MultiImageButton as its root, or the cast fails; the button is then added to the toolbar
        // of the mapView argument.
        final MultiImageButton imageButton = (MultiImageButton) ((LayoutInflater) getMapView().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutRes, null);

        if (onClick != null) {
            imageButton.registerMultiImageClickListener(onClick);
        }

        if (switchListener != null) {
            imageButton.registerMultiImageButtonSwitchListener(switchListener);
        }

        mapToolbarViews.add(imageButton);

        getMapView().runOnUiThread(new RunnableWithParam<ImageView>(imageButton) {
            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);
            }
        });

        return imageButton;
    }

    /**
     * Removes the tracked views immediately on the calling thread, unlike removeMapToolbarItems,
     * which posts to the UI thread. With no map view the list is only emptied; a map view without
     * a toolbar throws and leaves the list as it was.
     */
    protected void clearToolbar() {
        MapViewBase mapView = getMapView();
        if( mapView != null) {
            if(mapView instanceof  MapViewBaseWithToolbar) {
                for (View toolbarView : mapToolbarViews) {
                    ((MapViewBaseWithToolbar)mapView).getMapToolbarLayout().removeItem(toolbarView);
                }
            } else {
                throw new IllegalStateException("Cannot clear toolbars on non MapViewToolbar instances");
            }
        }
        mapToolbarViews.clear();
    }

    /**
     * Adds all GUI elements to the Toolbar in the upper part of the {@link MapViewBase}.
     *
     * @param mapView
     * @return TRUE if some items have been added to the UI view, FALSE otherwise
     */
    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // scale bar visible only in landscape
        if (mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setVisibilityOfScaleBar(true);
        } else {
            setVisibilityOfScaleBar(false);
        }

        // The type check comes after the scale bar update, so a map view without a toolbar still
        // has its scale bar set before the exception.
        if(!(mapView instanceof  MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add toolbar items to non MapView instances");
        }

        // The stop button is always added, which is why this returns true; subclasses call this
        // last, so the stop button ends the row.
        addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
                null,
                R.drawable.stop,
                true,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        stopCustomTool();
                    }
                },
                null);
        return true;
    }

    @Override
    protected void executeTool() {
        // addMapToolbarItems runs only when a map view is set, and subclasses may override it, as
        // ExtentPickerTool does to put its own buttons first.
        final MapViewBase mapView = getMapView();
        if(mapView != null) {
            addMapToolbarItems(mapView);
        }

        // scale bar visible only in landscape
        if (mapView != null) {
            if (mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setVisibilityOfScaleBar(true);
            } else {
                setVisibilityOfScaleBar(false);
            }
        }
    }

    @Override
    protected void finishTool() {
        // The base cleanup runs first. Then the magnifier is restored, the tracked buttons are
        // removed on the UI thread, and the scale bar is shown whatever the orientation.
        super.finishTool();
        restoreMapMagnifier();

        final MapViewBase mapView = getMapView();
        if(mapView != null) {
            if(mapView instanceof  MapViewBaseWithToolbar) {
                removeMapToolbarItems((MapViewBaseWithToolbar) mapView);
            } else {
                throw new IllegalStateException("Cannot execute tool on non MapView toolbar instances");
            }
        }
        setVisibilityOfScaleBar(true);
    }

    /**
     * Skipped once the tool is recycled, so calls made after recycling do not reach the map view.
     */
    private void setVisibilityOfScaleBar(boolean visible) {
        if (!isRecycled()) {
            getMapView().setVisibilityOfScaleBar(visible);
        }
    }

   /**
    * The removal and the list clear are posted together, so the list is emptied only after its
    * views have been taken out.
    */
   protected void removeMapToolbarItems(final MapViewBaseWithToolbar mapView) {
        mapView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for( View toolbarView : mapToolbarViews) {
                    mapView.getMapToolbarLayout().removeItem(toolbarView);
                }
                mapToolbarViews.clear();
            }
        });
    }

    protected void restoreMapMagnifier() {
        // Sent through the map component's local broadcast manager, so only receivers in this
        // process get it.
        getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:restoreMagnifier"));
    }

    protected final void showMapMagnifier() {
        Intent showMagnifierIntent = new Intent("mapView:updateMagnifier");
        // Uses the same action as setMagnifierPreviewSource, fixed to the touch-point source; the
        // enum travels as its string name.
        showMagnifierIntent.putExtra("magnifierPreviewSource", MapViewMagnifier.PreviewSource.TOUCH_POINT.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(showMagnifierIntent);
    }

    protected final void setMagnifierPreviewSource(MapViewMagnifier.PreviewSource previewSource) {
        Intent showMagnifierIntent = new Intent("mapView:updateMagnifier");
        showMagnifierIntent.putExtra("magnifierPreviewSource", previewSource.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(showMagnifierIntent);
    }

    protected void stopCustomTool(){
        // Called by the stop button; subclasses can override it to end the tool differently.
        finish();
    }

    /**
     * Whether the event ends a one-finger tap: it is lifted within the touch slop of where it went
     * down (the touch-down is remembered here).
     */
    protected boolean isTap(View v, MotionEvent event) {
        // Multi-touch events never count and leave touchDown unchanged.
        if (event.getPointerCount() != 1) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown.set(event.getX(), event.getY());
            return false;
        }
        // Any action other than DOWN or UP, such as MOVE, returns false. Example: a down at (100,
        // 100) and an up at (103, 104) are 5 pixels apart, which counts as a tap when the device's
        // scaled slop is larger than 5.
        return event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - touchDown.x, event.getY() - touchDown.y)
                        < ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
    }
}
