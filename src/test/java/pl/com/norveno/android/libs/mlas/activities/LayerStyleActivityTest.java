/*
 * Edits a point layer's style through LayerStyleActivity, using a palette colour, a width and a
 * font glyph returned from SymbolPickerActivity, then checks the saved SLD. Setup adds the symbol
 * font and creates the "trees" point layer. It also injects a label TextSymbolizer into the
 * layer's stored SLD, so the test can show that saving keeps parts of the style the screen does
 * not edit. The activity is built last, after the style row is changed, so it loads the modified
 * SLD.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addPointLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class LayerStyleActivityTest {
    private MetaDatabaseHelper helper;
    private MapLayer trees;
    private ActivityController<LayerStyleActivity> controller;

    @Before
    public void open() throws Exception {
        Context context = openDefaultProject();
        SymbolPickerActivityTest.addForestFont();
        // The helper taken here is released in destroy, keeping OrmLite's helper count balanced.
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        trees = addPointLayer(helper, "trees", "oak");
        // Inserts the TextSymbolizer before every closing Rule tag of this layer's style only,
        // with the id bound as a string parameter.
        helper.getDaoFor(Style.class).updateRaw("UPDATE style SET sld = replace(sld, '</Rule>', '<TextSymbolizer><Label>"
                + "<ogc:PropertyName>label</ogc:PropertyName></Label></TextSymbolizer></Rule>') WHERE id = ?",
                String.valueOf(trees.getStyle().getId()));
        controller = Robolectric.buildActivity(LayerStyleActivity.class,
                new Intent().putExtra("mapLayerId", trees.getId())).setup();
    }

    @After
    public void destroy() {
        controller.destroy();
        // The picker extension is static, so it is cleared here to keep it out of other tests.
        SymbolPickerActivity.setSymbolPickerExtension(null);
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void colourWidthAndAFontGlyphAreSavedInTheLayerStyle() throws Exception {
        LayerStyleActivity activity = controller.get();
        // Swatches are found by their colour tag. The saved point colour is this RGB with full
        // alpha, 0xFFD32F2F.
        activity.findViewById(R.id.layer_style_palette).findViewWithTag("#D32F2F").performClick();
        ((SeekBar) activity.findViewById(R.id.layer_style_width)).setProgress(9);

        activity.findViewById(R.id.layer_style_symbol).performClick();
        // The symbol button only starts the picker. Its result is fed back by hand with
        // receiveResult, carrying the font and glyph code the SLD should then reference.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymbolPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selectedSymbol", new SymbolSelectedEvent(SymbolPickerActivityTest.FONT, 0x1681)));
        // Lets the screen handle the returned symbol before saving.
        idle();

        activity.findViewById(R.id.layer_style_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String sld = helper.getDaoFor(MapLayer.class).queryForId(trees.getId()).getStyle().getSld();
        assertTrue(sld, sld.contains("ttf://" + SymbolPickerActivityTest.FONT + "#0x1681"));
        List<Rule> rules = SldReader.readRules(sld);
        PointSymbolizer point = rules.get(0).getPointSymbolizers().get(0);
        assertEquals(0xFFD32F2F, point.getPointColor());
        // The test expects seek-bar progress 9 to save a size of 10 density-independent units, so
        // at a density of 2 the point size is 20.
        assertEquals(10f * activity.getResources().getDisplayMetrics().density, point.getPointSize(), 0.01f);
        // the style's labels stay
        assertEquals("label", rules.get(0).getTextSymbolizers().get(0).getLabelContent().getParts().get(0).value);
    }
}
