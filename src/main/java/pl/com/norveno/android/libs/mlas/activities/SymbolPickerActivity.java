/*
 * Lets the user pick a map symbol from tabs grouped by font group. A background task reads font
 * style resources from the metadata database into an ordered map from group to fonts. On the UI
 * thread that map becomes a pager adapter: a built-in page for the simple group comes first, an
 * optional static extension hook adds more pages, and each page gets one action bar tab. The tab
 * and page listeners keep tabs and pages in step. A SymbolSelectedEvent that arrives over EventBus
 * while the activity is resumed is returned as the activity result and closes the activity.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.fragments.SimpleSymbolPickerFragment;

public class SymbolPickerActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private static final String TAG = SymbolPickerActivity.class.getSimpleName();
    /**
     * Cached per process and shared by all instances. Null means not read yet, and onCreate clears
     * it so each new creation reads the resource again.
     */
    private static Integer SYMBOLS_PER_ROW;
    public static final String CURRENT_FONT_PARAM = "currentFont";
    private static final String SIMPLE_GROUP = "simple";

    private ViewPager viewPager;
    private String currentFont;

    /**
     * Hook through which host code adds pages to the adapter. It receives the group map after the
     * simple group has been removed from it.
     */
    public static interface SymbolPickerExtension{
        void setupAdapter(Context context, ViewPagerAdapter setupAdapter, FontGroupMap groupFonts);
    }
    /**
     * Static, so an extension set before the activity starts applies to every picker instance
     * until it is replaced. While it is null, only the simple page is built.
     */
    private static SymbolPickerExtension symbolPickerExtension;

    public static void setSymbolPickerExtension(SymbolPickerExtension extension){
        symbolPickerExtension = extension;
    }

    /**
     * Reads the resource value on the first call after the cache is cleared, then returns the
     * cached value.
     */
    public static int getSymbolsPerRow(Context context) {
        if (SYMBOLS_PER_ROW == null){
            SYMBOLS_PER_ROW = context.getResources().getInteger(R.integer.picker_symbols_per_row);
        }
        return SYMBOLS_PER_ROW;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate, which prefers saved state over the intent extras, restores the
        // same font after recreation.
        if (currentFont != null){
            outState.putString(CURRENT_FONT_PARAM, currentFont);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symbol_picker);
        SYMBOLS_PER_ROW = null;
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        Bundle args = null;
        // A fresh start takes the font from the launching intent's extras. A recreation takes it
        // from the state stored by onSaveInstanceState.
        if (savedInstanceState == null){
            args = getIntent().getExtras();
        } else {
            args = savedInstanceState;
        }
        currentFont = args == null ? null : args.getString(CURRENT_FONT_PARAM);
        // The pager and tabs are built only when the database read finishes, in onPostExecute.
        new GroupLoaderTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupViewPager(ViewPager viewPager, FontGroupMap groupFonts) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());
        // Index of the tab to open: the position, in map insertion order, of the first group whose
        // font list contains currentFont. The simple group still counts here because it has not
        // yet been removed. Example: for groups simple, A, B with the font in B, this gives 2. A
        // font in no group leaves the value equal to the map size. The index matches a tab only
        // when pages are added in the same order.
        int tabScrollTo = 0;
        if (currentFont != null){
            for (Map.Entry<String, List<String>> entry : groupFonts.entrySet()){
                if (entry.getValue().contains(currentFont)){
                    break;
                }
                tabScrollTo++;
            }
        }
        ActionBar actionBar = getActionBar();
        // The simple page is added before the extension runs, so it becomes page and tab 0.
        // Removing its entry keeps the extension from seeing it.
        if (groupFonts.containsKey(SIMPLE_GROUP)){
            adapter.addFragment(new SimpleSymbolPickerFragment(), getGroupName(this, SIMPLE_GROUP));
            groupFonts.remove(SIMPLE_GROUP);
        }
        if (symbolPickerExtension != null) {
            symbolPickerExtension.setupAdapter(this, adapter, groupFonts);
        }

        // Tabs are created once from the page count here, so every page must already be in the
        // adapter by this point.
        for (int i = 0; i < adapter.getCount(); i++){
            actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(i)).setTabListener(this));
        }
        viewPager.setAdapter(adapter);

        // Selecting the tab calls onTabSelected, which moves the pager to the matching page.
        // A font found in no group's page selects the first tab.
        getActionBar().selectTab(actionBar.getTabAt(tabScrollTo < actionBar.getTabCount() ? tabScrollTo : 0));
    }

    /**
     * Looks up the string resource named symbol_picker_ plus the group, for example
     * symbol_picker_simple for simple. When no such resource exists the id is 0, getString throws,
     * and the raw group name is returned unchanged.
     */
    public static String getGroupName(Context context, String groupName){
        try{
            int resId = context.getResources().getIdentifier("symbol_picker_" + groupName, "string", context.getPackageName());
            groupName = context.getString(resId);
        } catch (Exception e){
            e.printStackTrace();
        }
        return groupName;
    }

    @Subscribe
    public void onSymbolSelected(SymbolSelectedEvent event){
        Log.d("SymbolSelector" , "Selected: " + event.getType() + " mark: " + event.getMark() + " glyph: " + event.getFontGlyphId());
        Intent resultIntent = new Intent();
        resultIntent.putExtra("selectedSymbol", event);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so selections posted while the activity is paused are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar in step when the user swipes between pages.
        getActionBar().selectTab(getActionBar().getTabAt(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public static class FontGroupMap extends LinkedHashMap<String, List<String>> {}
    /**
     * Loads the groups off the UI thread. The result goes to setupViewPager on the UI thread.
     */
    private class GroupLoaderTask extends AsyncTask<Void, Void, FontGroupMap>{
        @Override
        protected FontGroupMap doInBackground(Void... params) {
            FontGroupMap fontGroupMap = new FontGroupMap();
            // Put in first with an empty list, so the simple page is added even when the query
            // fails or finds no fonts.
            fontGroupMap.put(SIMPLE_GROUP, Collections.<String>emptyList());
            try {
                QueryBuilder<StyleResource, Integer> queryBuilder = getHelper().getDaoFor(StyleResource.class).queryBuilder();
                // Only the group and name columns are filled in the returned objects, and only
                // FONT resources are read.
                queryBuilder.selectColumns("font_group", "name");
                queryBuilder.where().eq("type", StyleResource.StyleResourceType.FONT.toString());
                List<StyleResource> result = queryBuilder.query();
                // Each font is appended to its group's list. A new group goes after the existing
                // ones, so tab order follows the order in which groups first appear in the result.
                // Resources without a group are skipped.
                for (StyleResource sr : result){
                    if (sr.getGroup() != null){
                        List<String> fontList;
                        if (fontGroupMap.containsKey(sr.getGroup())){
                            fontList = fontGroupMap.get(sr.getGroup());
                        } else {
                            fontList = new ArrayList<>();
                        }
                        fontList.add(sr.getName());
                        fontGroupMap.put(sr.getGroup(), fontList);
                    }
                }
            } catch (SQLException e) {
                // On failure the map still holds the simple entry, so the picker opens with that
                // page alone.
                Log.e(TAG, "Cannot retrieve groups");
            }
            return fontGroupMap;
        }

        @Override
        protected void onPostExecute(FontGroupMap fontGroupMap) {
            setupViewPager(viewPager, fontGroupMap);
            // Set after the initial tab selection, so that selection's pager move does not call
            // back into onPageSelected.
            viewPager.setOnPageChangeListener(SymbolPickerActivity.this);
        }
    }

    /**
     * Holds pages and their titles in two parallel lists. addFragment keeps them the same length,
     * so every page index has a title.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
