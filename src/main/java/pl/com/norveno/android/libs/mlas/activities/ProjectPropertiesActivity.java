/*
 * Builds one action bar tab and one pager page for each distinct forest range address prefix found
 * in the data database. onCreate runs a raw query through an ORMLite DAO, maps each row to a
 * NadItem, and gives the list both to TabsAdapter and to the tab loop. Because both use the same
 * list in the same order, tab position and page index match. The page change listener and the tab
 * callbacks then keep the two in step. Each page is a ProjectPropertiesFragment that receives its
 * address under FRAGMENT_ADDRESS.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesFragment;

public class ProjectPropertiesActivity extends Activity implements ActionBar.TabListener {

    /**
     * Bundle key under which TabsAdapter passes the row's address to ProjectPropertiesFragment.
     */
    public final static String FRAGMENT_ADDRESS = "fragment_address_nadlesnictwo";
    private static final String TAG = ProjectPropertiesActivity.class.getSimpleName();
    private ViewPager viewPager;
    private TabsAdapter mAdapter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.project_properties);

        setContentView(R.layout.project_properties_pager);
        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Swiping the pager selects the tab at the same position, and selecting a tab moves the
        // pager.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // The LEFT JOIN keeps range prefixes that have no matching nadl_pol row, in which case the
        // name column is null. DISTINCT over the prefix and name gives one row per pair.
        String query = "SELECT DISTINCT SUBSTR(f_range_adress,0,6),nzw_nadl " +
                "FROM f_forest_range " +
                "LEFT JOIN nadl_pol on " +
                "SUBSTR(f_forest_range.f_range_adress,0,6)=SUBSTR(nadl_pol.adr_les,0,6)";

        // The database is opened read-only, and the query is run through the Layer DAO only to
        // reach queryRaw.
        DatabaseOpenHelper dataDb = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        try {


            // Each row's first column is the address prefix and its second column is the name,
            // which may be null.
            List<NadItem> result = dataDb.getDao(Layer.class).queryRaw(query, new RawRowMapper<NadItem>() {
                @Override
                public NadItem mapRow(String[] columnNames, String[] resultColumns) {
                    NadItem item = new NadItem();
                    item.setAddress(resultColumns[0]);
                    item.setName(resultColumns[1]);
                    return item;
                }
            }).getResults();

            mAdapter = getAdapter(result);
            viewPager.setAdapter(mAdapter);

            // Adding Tabs
            for (NadItem item : result) {
                // The tab label falls back to the address when the join found no name.
                actionBar.addTab(actionBar
                        .newTab()
                        .setText(item.getName() != null ? item.getName() : item.getAddress()).setTabListener(this));
            }
        } catch (SQLException e) {
            // When the query fails, the error is only printed, so the pager gets no adapter and no
            // tabs are added.
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    public TabsAdapter getAdapter(List<NadItem> result) {
        return new TabsAdapter(getFragmentManager(), result);
    }

    protected class TabsAdapter extends FragmentPagerAdapter {

        protected List<NadItem> items;

        public TabsAdapter(FragmentManager fragmentManager, List<NadItem> items) {
            super(fragmentManager);
            this.items = items;
        }

        /**
         * A new fragment is built for the requested index, with that row's address as its only
         * argument. FragmentPagerAdapter keeps fragments it has already created in the
         * FragmentManager, so this runs again only when none exists for that position.
         */
        @Override
        public Fragment getItem(int index) {
            Bundle bundle = new Bundle();
            bundle.putString(FRAGMENT_ADDRESS, items.get(index).getAddress());
            ProjectPropertiesFragment fragment = new ProjectPropertiesFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * One row of the range query: the address prefix from the first column and the name from the
     * second.
     */
    protected class NadItem {

        String address;
        String name;


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

}
