/*
 * Lets the user pick a colour, a width and, for point layers, a symbol for one vector map layer,
 * then stores them as its style. onCreate loads the map layer and its vector type, then takes the
 * starting values either from the stored SLD (readStyle) or from the saved instance state, and
 * builds the palette swatches, the width bar and the point preview. The fields color, width, mark,
 * font and glyph hold the choice; setColor, setWidth and the symbol picker result change them and
 * redraw the preview, and save turns them into the SLD.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.libs.mlasextension.fragments.FontGlyphPickerFragment;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.SldReader;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Edits the style of a vector map layer (extra mapLayerId): its colour, its width (the symbol size
 * for points) and, for points, its symbol, picked in SymbolPickerActivity among the simple marks
 * and the glyphs of the fonts. Save writes a one-rule SLD, with the labels the style had, to the map
 * layer's style and ends with RESULT_OK. A style the feature state "stylerState" disables is not opened.
 */
public class LayerStyleActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {
	private static final String TAG = LayerStyleActivity.class.getSimpleName();
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
	public static final String STYLER_STATE_PARAM = "stylerState";
	public static final int SYMBOL_REQUEST = 1;
	/**
	 * Key of the SymbolSelectedEvent extra that onActivityResult reads from the symbol picker's
	 * result.
	 */
	private static final String SELECTED_SYMBOL = "selectedSymbol";

	/**
	 * Each entry becomes one swatch and goes through Color.parseColor, so it must be a #RRGGBB
	 * string; the first entry is the starting colour.
	 */
	static final String[] PALETTE = { "#000000", "#D32F2F", "#F57C00", "#FBC02D", "#388E3C", "#1976D2", "#7B1FA2",
			"#795548", "#FFFFFF" };
	/**
	 * Width range in whole units; the seek bar runs 0..19 and adds MIN_WIDTH, so progress 1 means
	 * width 2.
	 */
	private static final int MIN_WIDTH = 1;
	private static final int MAX_WIDTH = 20;

	/**
	 * Bundle keys for the five choice fields, so unsaved edits survive recreation of the activity.
	 */
	private static final String STATE_COLOR = "color";
	private static final String STATE_WIDTH = "width";
	private static final String STATE_MARK = "mark";
	private static final String STATE_FONT = "font";
	private static final String STATE_GLYPH = "glyph";

	private MapLayer mapLayer;
	private LayerVector.LayerVectorType vectorType;

	/**
	 * Defaults kept when the stored style has no rule or lacks the matching symbolizer; readStyle
	 * overwrites only what it finds.
	 */
	private String color = PALETTE[0];
	private int width = 2;
	private PointSymbolizer.Marks mark = PointSymbolizer.Marks.CIRCLE_WITH_FILL;
	private String font;
	/**
	 * Read only when mark is FONT and font is not null.
	 */
	private int glyph;

	private StylePointPreview pointPreview;
	/**
	 * Both symbolizers stay null for non-point layers; setColor and setWidth test
	 * previewSymbolizer before touching the preview.
	 */
	private PointSymbolizer previewSymbolizer;
	private PointSymbolizer haloSymbolizer;
	private View colorPreview;
	private TextView widthLabel;

	/**
	 * The pages of the symbol picker beyond the simple marks: one glyph page per font group.
	 */
	static final SymbolPickerActivity.SymbolPickerExtension FONT_PAGES = new SymbolPickerActivity.SymbolPickerExtension() {
		@Override
		public void setupAdapter(Context context, SymbolPickerActivity.ViewPagerAdapter adapter,
				SymbolPickerActivity.FontGroupMap groupFonts) {
			// One glyph page per font group, titled with that group's name.
			for (Map.Entry<String, List<String>> group : groupFonts.entrySet()) {
				FontGlyphPickerFragment page = new FontGlyphPickerFragment();
				Bundle args = new Bundle();
				args.putStringArrayList(FontGlyphPickerFragment.FONT_LIST_PARAM, new ArrayList<String>(group.getValue()));
				page.setArguments(args);
				adapter.addFragment(page, SymbolPickerActivity.getGroupName(context, group.getKey()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.edit_layer_style);
		// Checked before any database read, so a disabled styler opens nothing.
		if (AppFeatureState.DISABLED.equals(getIntent().getSerializableExtra(STYLER_STATE_PARAM))) {
			finish();
			return;
		}
		try {
			// A missing extra gives id -1; ORMLite returns null for an unknown id, and the
			// NullPointerException on the next line is caught below, closing the activity.
			mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(getIntent().getIntExtra(MAP_LAYER_ID_PARAM, -1));
			// Must run before the cast below, which reads the layer's data; a layer whose data is
			// not a LayerVector ends in the RuntimeException branch.
			QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
			vectorType = LayerVector.LayerVectorType.fromGeneralLayerType(((LayerVector) mapLayer.getLayer().getData()).getType());
		} catch (SQLException | RuntimeException e) {
			Log.e(TAG, "Cannot read the vector map layer: " + e.getMessage());
			Toast.makeText(this, R.string.style_load_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Fresh start reads the stored style; recreation restores the fields written in
		// onSaveInstanceState instead.
		if (savedInstanceState == null) {
			readStyle(mapLayer.getStyle() == null ? null : mapLayer.getStyle().getSld());
		} else {
			color = savedInstanceState.getString(STATE_COLOR);
			width = savedInstanceState.getInt(STATE_WIDTH);
			// Pairs with onSaveInstanceState, which stores mark.toString().
			mark = PointSymbolizer.Marks.valueOf(savedInstanceState.getString(STATE_MARK));
			font = savedInstanceState.getString(STATE_FONT);
			glyph = savedInstanceState.getInt(STATE_GLYPH);
		}

		setContentView(R.layout.activity_layer_style);
		((TextView) findViewById(R.id.layer_style_name)).setText(mapLayer.getName());
		colorPreview = findViewById(R.id.layer_style_color_preview);
		widthLabel = (TextView) findViewById(R.id.layer_style_width_label);
		findViewById(R.id.layer_style_save).setOnClickListener(this);
		findViewById(R.id.layer_style_symbol).setOnClickListener(this);

		LinearLayout palette = (LinearLayout) findViewById(R.id.layer_style_palette);
		for (final String paletteColor : PALETTE) {
			View swatch = new View(this);
			swatch.setBackgroundColor(Color.parseColor(paletteColor));
			swatch.setTag(paletteColor);
			swatch.setContentDescription(paletteColor);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setColor(paletteColor);
				}
			});
			// Zero width with weight 1 gives each swatch an equal share of the row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					getResources().getDimensionPixelSize(R.dimen.layer_style_swatch_size), 1f);
			params.setMargins(4, 4, 4, 4);
			palette.addView(swatch, params);
		}

		SeekBar widthBar = (SeekBar) findViewById(R.id.layer_style_width);
		widthBar.setMax(MAX_WIDTH - MIN_WIDTH);
		// Set before the listener is attached, so this does not call setWidth; the call at the end
		// of onCreate does that.
		widthBar.setProgress(width - MIN_WIDTH);
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for every change, from the user or not.
				setWidth(progress + MIN_WIDTH);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		pointPreview = (StylePointPreview) findViewById(R.id.layer_style_point_preview);
		// Only point layers get the preview and the symbol button; other types hide both.
		if (vectorType == LayerVector.LayerVectorType.POINT) {
			previewSymbolizer = new PointSymbolizer("", 0, 0);
			haloSymbolizer = new PointSymbolizer("", 0, 0);
			applyToPreview(previewSymbolizer);
			applyToPreview(haloSymbolizer);
			// The halo copies the mark, then turns white; setWidth makes it 2 larger than the
			// symbol.
			haloSymbolizer.setPointColor(Color.WHITE);
			pointPreview.setPointSymbolizer(previewSymbolizer);
			pointPreview.setHaloSymbolizer(haloSymbolizer);
			pointPreview.setHalo(false);
		} else {
			pointPreview.setVisibility(View.GONE);
			findViewById(R.id.layer_style_symbol).setVisibility(View.GONE);
		}
		// Called after the views exist, so the colour preview, width label and halo size match the
		// restored or read values.
		setColor(color);
		setWidth(width);
	}

	private void applyToPreview(PointSymbolizer symbolizer) {
		symbolizer.setPointStyle(mark);
		symbolizer.setPointColor(Color.parseColor(color));
		// The symbol size is twice the width, e.g. width 2 gives size 4.
		symbolizer.setPointSize(width * 2, getResources().getDisplayMetrics());
		// A glyph is applied only when both the FONT mark and a font name are set; if the font
		// cannot be set the symbolizer keeps the mark and a warning is logged.
		if (mark == PointSymbolizer.Marks.FONT && font != null) {
			try {
				symbolizer.setPointFontName(getHelper(), font);
				symbolizer.setPointFontNumber(glyph);
			} catch (IllegalStateException e) {
				Log.w(TAG, "Font not found: " + font);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_COLOR, color);
		outState.putInt(STATE_WIDTH, width);
		outState.putString(STATE_MARK, mark.toString());
		outState.putString(STATE_FONT, font);
		outState.putInt(STATE_GLYPH, glyph);
	}

	/**
	 * Takes colour, width and symbol from the first symbolizer of the first rule of the style.
	 */
	private void readStyle(String sld) {
		List<Rule> rules = SldReader.readRules(sld);
		if (rules.isEmpty()) {
			return;
		}
		Rule rule = rules.get(0);
		// Stored sizes are divided by the screen density, rounded and clamped, e.g. a point size
		// of 9 at density 2 gives 4.5, rounded to 5.
		float density = getResources().getDisplayMetrics().density;
		if (!rule.getPointSymbolizers().isEmpty()) {
			PointSymbolizer point = rule.getPointSymbolizers().get(0);
			color = toHex(point.getPointColor());
			width = clampWidth(Math.round(point.getPointSize() / density));
			// Only shape marks are copied; FONT is taken below only with a font name, otherwise
			// the default mark stays.
			if (point.getPointStyle() != null && point.getPointStyle().isShape) {
				mark = point.getPointStyle();
			}
			if (point.getPointStyle() == PointSymbolizer.Marks.FONT && point.getPointFontName() != null) {
				mark = PointSymbolizer.Marks.FONT;
				font = point.getPointFontName();
				glyph = point.getPointFontNumber();
			}
		} else if (!rule.getLineSymbolizers().isEmpty()) {
			LineSymbolizer line = rule.getLineSymbolizers().get(0);
			if (line.getStroke() != null) {
				color = toHex(line.getStroke().getStrokeColor());
				width = clampWidth(Math.round(line.getStroke().getStrokeWidth() / density));
			}
		} else if (!rule.getPolygonSymbolizers().isEmpty()) {
			PolygonSymbolizer polygon = rule.getPolygonSymbolizers().get(0);
			if (polygon.getStroke() != null) {
				color = toHex(polygon.getStroke().getStrokeColor());
				width = clampWidth(Math.round(polygon.getStroke().getStrokeWidth() / density));
			}
		}
	}

	private static int clampWidth(int value) {
		return Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, value));
	}

	private static String toHex(int color) {
		// Drops the alpha byte, e.g. 0xFF1976D2 becomes "#1976D2", the form PALETTE and
		// Color.parseColor use.
		return String.format(Locale.ENGLISH, "#%06X", color & 0xFFFFFF);
	}

	private void setColor(String newColor) {
		color = newColor;
		colorPreview.setBackgroundColor(Color.parseColor(color));
		if (previewSymbolizer != null) {
			previewSymbolizer.setPointColor(Color.parseColor(color));
			pointPreview.invalidate();
		}
	}

	private void setWidth(int newWidth) {
		width = newWidth;
		widthLabel.setText(getString(R.string.layer_style_width, width));
		if (previewSymbolizer != null) {
			previewSymbolizer.setPointSize(width * 2, getResources().getDisplayMetrics());
			haloSymbolizer.setPointSize(width * 2 + 2, getResources().getDisplayMetrics());
			pointPreview.invalidate();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layer_style_symbol) {
			// The extension is set on the picker class before it starts, so the picker adds the
			// font pages after the simple marks.
			SymbolPickerActivity.setSymbolPickerExtension(FONT_PAGES);
			Intent intent = new Intent(this, SymbolPickerActivity.class);
			// Passed only when a glyph is chosen, so the picker can start at the current font.
			if (mark == PointSymbolizer.Marks.FONT && font != null) {
				intent.putExtra(SymbolPickerActivity.CURRENT_FONT_PARAM, font);
			}
			startActivityForResult(intent, SYMBOL_REQUEST);
		} else if (v.getId() == R.id.layer_style_save) {
			save();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves the symbol as it was.
		if (requestCode == SYMBOL_REQUEST && resultCode == RESULT_OK && data != null) {
			SymbolSelectedEvent event = (SymbolSelectedEvent) data.getSerializableExtra(SELECTED_SYMBOL);
			if (event == null) {
				return;
			}
			// A glyph sets the font and glyph; a simple mark clears font so applyToPreview and
			// onClick stop treating the symbol as a glyph, while glyph keeps its old value.
			if (event.getType() == SymbolSelectedEvent.SymbolType.FONT_GLYPH) {
				mark = PointSymbolizer.Marks.FONT;
				font = event.getFontId();
				glyph = event.getFontGlyphId();
				pointPreview.animatedSetFontGlyph(getHelper(), font, glyph);
			} else {
				mark = event.getMark();
				font = null;
				pointPreview.animatedSetMark(mark);
			}
		}
	}

	private void save() {
		try {
			Style style = mapLayer.getStyle();
			if (style == null) {
				// A layer without a style gets a new one, which createOrUpdate below inserts.
				style = new Style();
			}
			// the labels of the style stay: the screen has no control for them
			List<TextSymbolizer> labels = new ArrayList<TextSymbolizer>();
			// Text symbolizers from every rule of the old style are gathered into the single new
			// rule.
			for (Rule rule : SldReader.readRules(style.getSld())) {
				labels.addAll(rule.getTextSymbolizers());
			}
			// Builds the SLD from the current choice fields.
			style.setSld(SldHelper.buildSld(vectorType, color, width, mark, font, glyph, color, "0.5", labels));
			getHelper().getDaoFor(Style.class).createOrUpdate(style);
			// The map layer is updated after the style is written, so it points at a stored style
			// row.
			mapLayer.setStyle(style);
			getHelper().getDaoFor(MapLayer.class).update(mapLayer);
			// Flags the shared StyleSet before returning RESULT_OK so styles are refreshed.
			StyleSet.getInstance().setStylesNeedsRefresh(true);
			setResult(RESULT_OK);
			finish();
		} catch (SQLException | IOException e) {
			Log.e(TAG, "Cannot save the style: " + e.getMessage());
			Toast.makeText(this, R.string.style_save_error, Toast.LENGTH_SHORT).show();
		}
	}
}
