/*
 * Replacement for the DynamicGridView library view, which no registry serves. The app lets one
 * item move per long press and never reorders its data, so edit mode only marks the pressed
 * item; moving the marked item over another reports the change to the OnDragListener.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener onDragListener;
    private int editPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    public void startEditMode(int position) {
        editPosition = position;
        if (onDragListener != null)
            onDragListener.onDragStarted(position);
    }

    public void stopEditMode() {
        editPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editPosition != INVALID_POSITION && event.getAction() == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION && position != editPosition && onDragListener != null) {
                int oldPosition = editPosition;
                editPosition = position;
                onDragListener.onDragPositionsChanged(oldPosition, position);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
