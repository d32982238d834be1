/*
 * Shows a preview of a point style by drawing up to two point symbolizers at the center of a
 * fixed-size view. When the halo flag is set, the halo symbolizer is drawn first and the main
 * symbolizer on top of it. The two animated setters fade the view down, switch both symbolizers to
 * a font glyph or to a mark, redraw, and fade back in. Both symbolizers must be set before the
 * view draws or an animated setter runs.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

/**
 * This class represents whole preview of point feature style. Requires two
 * PointSymbolizers: for symbol and for halo. Any change of those objects must
 * be followed by updating this view by calling invalidate method.
 * 
 */
public class StylePointPreview extends View {

	private boolean withHalo;
	private PointF canvasCenter;
	private PointSymbolizer pointSymbolizer;
	private PointSymbolizer haloSymbolizer;

	private static final long CROSSFADE_DURATION = 100;

	public StylePointPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A plain View may skip onDraw when it has no background, so drawing is turned on
		// explicitly.
		setWillNotDraw(false);

		withHalo = false;
		canvasCenter = new PointF();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored, so the view is always 512 by 256 pixels and the shared
		// center is (256, 128).
		int requestedWidth = 512;
		int requestedHeight = 256;

		canvasCenter.set(requestedWidth / 2f, requestedHeight / 2f);

		setMeasuredDimension(requestedWidth, requestedHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The halo is painted first so that the symbol covers it at the same center.
		if (withHalo) {
			DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
		}

		DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
		
		super.onDraw(canvas);
	}

	public void setPointSymbolizer(PointSymbolizer symbolizer) {
		pointSymbolizer = symbolizer;
	}
	
	public void setHaloSymbolizer(PointSymbolizer symbolizer) {
		haloSymbolizer = symbolizer;
	}

	/**
	 * Unlike the two symbolizer setters, this redraws at once.
	 */
	public void setHalo(boolean withHalo) {
		this.withHalo = withHalo;
		invalidate();
	}

	/**
	 * Each half of the crossfade lasts 50 ms. The symbolizers change only after the view has faded
	 * to 20% alpha. Both get the same font and glyph so the halo stays matched to the symbol.
	 */
	public void animatedSetFontGlyph(final MetaDatabaseHelper databaseHelper, final String fontFilename, final int glyphNumber) {
		animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						post(new Runnable() {
							@Override
							public void run() {
								pointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
								haloSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
								
								pointSymbolizer.setPointFontName(databaseHelper, fontFilename);
								haloSymbolizer.setPointFontName(databaseHelper, fontFilename);
								
								pointSymbolizer.setPointFontNumber(glyphNumber);
								haloSymbolizer.setPointFontNumber(glyphNumber);
								
								invalidate();
								// Clearing the listener stops the end of this fade-in from running
								// the swap again.
								animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
							}
						});
					}
				});
	}
	
	public void animatedSetMark(final Marks mark) {
		animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				post(new Runnable() {
					@Override
					public void run() {
						pointSymbolizer.setPointStyle(mark);
						haloSymbolizer.setPointStyle(mark);
						
						// Dropping the font settings keeps the glyph from an earlier font choice
						// from carrying over to the mark.
						pointSymbolizer.clearFontProperties();
						haloSymbolizer.clearFontProperties();
					
						invalidate();
						animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
					}
				});
			}
		});
	}
}
