/*
 * Draws one row of glyphs from a single font inside a symbol picker and reports which glyph was
 * tapped. Instead of one child view per glyph, one invisible TextView is reused. onDraw sizes it
 * to a column width (the canvas width divided by SymbolPickerActivity.getSymbolsPerRow) and draws
 * it once per glyph, shifted across the canvas. Taps pass through a gesture detector that maps the
 * x coordinate to a column and posts a SymbolSelectedEvent with the font id and code on the
 * default EventBus. Until setGlyphs is called, the row draws nothing and ignores taps.
 */
package pl.com.norveno.android.libs.mlasextension.fontpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;

public class FontPickerRowView extends FrameLayout {
	/**
	 * Both values are in dp and are converted to pixels in init.
	 */
	private static final int TEXT_HEIGHT = 46;
	private static final int TEXT_PADDING = 10;
	private TextView textView;
	private GestureDetectorCompat gestureDetectorCompat;
	/**
	 * Code points, each cast to a single char when drawn.
	 */
	private int[] glyphs;
	private String font;
	private int transparentColor; 

	public FontPickerRowView(Context context) {
		super(context);
		init(context);
	}

	public FontPickerRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setGlyphs(int[] glyphs, String fontId) {
		this.glyphs = glyphs;
		this.font = fontId;
	}

	public void setTypeface(Typeface typeface) {
		textView.setTypeface(typeface);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After attachment the row always spans its parent's width and wraps its height, whatever
		// layout params it was given.
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	}

	private void init(Context context) {
		textView = new TextView(context);
		int textHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, TEXT_HEIGHT,
				getResources().getDisplayMetrics());
		int textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING, getResources().getDisplayMetrics());
		transparentColor = getResources().getColor(android.R.color.transparent);
		// The converted 46dp pixel value becomes the font size in pixels, which sets the glyph
		// size.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
		textView.setTextColor(getResources().getColor(android.R.color.black));
		textView.setGravity(Gravity.CENTER);
		// INVISIBLE stops the frame from drawing the child itself. onDraw still renders it through
		// explicit draw calls.
		textView.setVisibility(INVISIBLE);
		textView.setPadding(textPadding, textPadding, textPadding, textPadding);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(textView, layoutParams);
		// FrameLayout skips onDraw by default; without this line no glyphs would appear.
		setWillNotDraw(false);
		gestureDetectorCompat = new GestureDetectorCompat(getContext(),
				new FontGestureDetector());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view, which
		// onSingleTapUp needs.
		return gestureDetectorCompat.onTouchEvent(event)
				|| super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (glyphs != null) {
			canvas.drawColor(transparentColor);
			// Example: a 1080 px canvas with 6 symbols per row gives 180 px columns.
			final int symbolWidth = canvas.getWidth()
					/ SymbolPickerActivity.getSymbolsPerRow(getContext());
			textView.getLayoutParams().width = symbolWidth;
			// An exact measure and layout at the column width, with the height from the last
			// layout pass, set the bounds that every draw below uses.
			textView.measure(
					MeasureSpec.makeMeasureSpec(symbolWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							textView.getHeight(), MeasureSpec.EXACTLY));
			textView.layout(0, 0, symbolWidth, textView.getHeight());
			for (int i = 0; i < glyphs.length; i++) {
				final int currentSymbol = glyphs[i];
				textView.setText(Character.toString((char) currentSymbol));
				canvas.save();
				// Shifts glyph i to the left edge of column i, for example 360 px for i = 2 with
				// 180 px columns.
				canvas.translate(symbolWidth * i, 0);
				textView.draw(canvas);
				canvas.restore();
			}
		}
	}

	private class FontGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean toReturn = false;
			if (glyphs != null) {
				// The product x × symbolsPerRow is floored, then integer-divided by the view
				// width. For x = 500, 6 per row and width 1080, 3000 / 1080 gives column 2.
				int touchedPosition = (int) Math.floor(e.getX()
						* SymbolPickerActivity.getSymbolsPerRow(getContext())) / getWidth();
				// A tap right of the last glyph posts nothing but is still consumed, because
				// toReturn becomes true whenever glyphs are set.
				if (touchedPosition < glyphs.length) {
					EventBus.getDefault().post(new SymbolSelectedEvent(font, glyphs[touchedPosition]));
				}
				toReturn = true;
			}
			return toReturn;
		}
	}
}
