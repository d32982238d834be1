/*
 * Checks that the symbol picker builds one tab per font group, opens on the tab holding the
 * current font, and returns the symbol chosen through the EventBus. Setup opens the default
 * project and stores one font in the group "forest" in the meta database. The test then installs
 * LayerStyleActivity.FONT_PAGES as the picker's static extension. Teardown resets that extension
 * to null so it does not carry into other tests.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class SymbolPickerActivityTest {
    /**
     * The name the font is stored under and also passed as the current font. The bytes come from a
     * resource file with a different name, so only this name links the two.
     */
    static final String FONT = "ogham.ttf";
    private ActivityController<SymbolPickerActivity> controller;

    /**
     * A font of the group "forest" in the meta database, taken from Robolectric's own fonts.
     */
    static void addForestFont() throws Exception {
        // getHelper is balanced by releaseHelper in the finally block, even when reading the
        // resource or creating the row fails.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(
                org.robolectric.RuntimeEnvironment.getApplication(), MetaDatabaseHelper.class);
        try {
            StyleResource font = new StyleResource();
            font.setName(FONT);
            font.setType(StyleResource.StyleResourceType.FONT.toString());
            font.setGroup("forest");
            font.setData(IOUtils.toByteArray(SymbolPickerActivityTest.class.getClassLoader()
                    .getResourceAsStream("fonts/NotoSansOgham-Regular.ttf")));
            helper.getDaoFor(StyleResource.class).create(font);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Before
    public void open() throws Exception {
        openDefaultProject();
        addForestFont();
    }

    @After
    public void destroy() {
        SymbolPickerActivity.setSymbolPickerExtension(null);
        controller.pause().stop().destroy();
    }

    @Test
    public void fontGroupsGetTabsAndATappedSymbolIsReturned() {
        SymbolPickerActivity.setSymbolPickerExtension(LayerStyleActivity.FONT_PAGES);
        controller = Robolectric.buildActivity(SymbolPickerActivity.class,
                new Intent().putExtra(SymbolPickerActivity.CURRENT_FONT_PARAM, FONT)).setup();
        idle();
        SymbolPickerActivity activity = controller.get();

        // "Simple" comes before the group tab "Forest". The current font belongs to the group
        // forest, so index 1 is selected.
        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals("Simple", activity.getActionBar().getTabAt(0).getText());
        assertEquals("Forest", activity.getActionBar().getTabAt(1).getText());
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());

        // Posting to the default EventBus stands in for a tap on a glyph. The activity is expected
        // to finish at once with this event in its result.
        EventBus.getDefault().post(new SymbolSelectedEvent(FONT, 0x1681));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the event itself as the "selectedSymbol" serializable extra.
        SymbolSelectedEvent selected = (SymbolSelectedEvent) shadowOf(activity).getResultIntent()
                .getSerializableExtra("selectedSymbol");
        assertEquals(SymbolSelectedEvent.SymbolType.FONT_GLYPH, selected.getType());
        assertEquals(FONT, selected.getFontId());
        assertEquals(0x1681, selected.getFontGlyphId());

        // a font on no group's page opens the first tab
        controller.pause().stop().destroy();
        // The first screen is destroyed before the second is built, and teardown destroys the
        // second.
        controller = Robolectric.buildActivity(SymbolPickerActivity.class,
                new Intent().putExtra(SymbolPickerActivity.CURRENT_FONT_PARAM, "gone.ttf")).setup();
        idle();
        assertEquals(0, controller.get().getActionBar().getSelectedNavigationIndex());
    }
}
