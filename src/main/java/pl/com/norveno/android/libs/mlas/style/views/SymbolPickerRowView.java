/*
 * Draws one row of mark symbols inside a padded frame and reports which mark the user tapped. The
 * row's width is split into equal slots, one per symbol, using the symbols-per-row count from the
 * picker activity. Each mark is drawn centered in its slot with a single shared black symbolizer.
 * A single tap maps its x position to a slot index and posts the matching mark on the default
 * EventBus. Tap positions beyond the last mark are ignored.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

public class SymbolPickerRowView extends FrameLayout {

	private WrappedSymbolView symbolView;

	private final static int ROW_PADDING = 8; // dp

	public SymbolPickerRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SymbolPickerRowView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		symbolView = new WrappedSymbolView(context);

		// The 8 dp padding is converted to pixels for the current screen and applied on all four
		// sides.
		int layoutPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ROW_PADDING, getResources()
						.getDisplayMetrics());

		setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding);

		addView(symbolView,
				new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMarks(Marks[] marks) {
		symbolView.setMarks(marks);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// These values replace whatever layout params the parent gave, so the row always fills the
		// width and wraps its height.
		getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	private static class WrappedSymbolView extends View {

		// Size of the symbol
		private final static int SYMBOL_HEIGHT = 28; // dp

		// Vertical padding above and below the symbol
		private final static int SYMBOL_PADDING = 12; // dp

		private int symbolHeightPx;
		private int symbolPaddingPx;

		private PointSymbolizer previewSymbolizer;
		private Marks[] symbols;
		private GestureDetectorCompat gestureDetector;

		public WrappedSymbolView(Context context) {
			super(context);
			init(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height is always exact: 28 dp symbol plus 12 dp above and below, 52 dp in total.
			// The width follows the parent's spec.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					symbolHeightPx + symbolPaddingPx * 2, MeasureSpec.EXACTLY));
		}

		public void setMarks(Marks[] marks) {
			symbols = marks;

			invalidate();
		}

		private void init(Context context) {
			symbolHeightPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, SYMBOL_HEIGHT, getResources()
							.getDisplayMetrics());
			symbolPaddingPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, SYMBOL_PADDING, getResources()
							.getDisplayMetrics());

			previewSymbolizer = new PointSymbolizer("", 0, 0);
			previewSymbolizer.setPointColor(Color.BLACK);

			gestureDetector = new GestureDetectorCompat(context,
					new SymbolGestureDetector());

			setWillNotDraw(false);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view, so
			// the detector can see the finger lift and report a single tap.
			return gestureDetector.onTouchEvent(event) || 
				   super.onTouchEvent(event) || 
				   event.getAction() == MotionEvent.ACTION_DOWN;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {

			if (symbols != null) {
				canvas.drawColor(getResources()
						.getColor(android.R.color.transparent));

				// For example, a 500 px canvas with 5 symbols per row gives 100 px slots. Symbol 2
				// is then centered at x = 250 and y = padding plus half the symbol height.
				int symbolWidth = canvas.getWidth()
						/ SymbolPickerActivity.getSymbolsPerRow(getContext());

				// The same symbolizer is reused for every mark; only its style changes on each
				// pass. Save and restore undo each slot's translation.
				previewSymbolizer.setPointSize(symbolHeightPx, null);

				for (int i = 0; i < symbols.length; i++) {
					Marks symbol = symbols[i];

					canvas.save();
					canvas.translate(symbolWidth * i, 0);
					previewSymbolizer.setPointStyle(symbol);
					DrawGeometry.drawPointOnCanvas(
							canvas,
							new PointF(symbolWidth * 0.5f, symbolHeightPx
									* 0.5f + symbolPaddingPx), previewSymbolizer);
					canvas.restore();
				}
			}
		}

		private class SymbolGestureDetector extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (symbols != null) {
					int symbolsPerRow = SymbolPickerActivity
							.getSymbolsPerRow(getContext());
					// The x position is multiplied before the integer division so the slot stays
					// exact. For example, x = 230, 5 per row and a width of 500 give 1150 / 500 =
					// slot 2.
					int tappedSymbol = (int) Math.floor(e.getX()
							* symbolsPerRow);
					tappedSymbol /= getWidth();

					if (tappedSymbol < symbols.length) {
						Marks selectedMark = symbols[tappedSymbol];

						// The selection leaves this view only as an event on the default EventBus.
						EventBus.getDefault().post(
								new SymbolSelectedEvent(selectedMark));
					}
					return true;
				}
				return false;
			}
		}
	}
}
