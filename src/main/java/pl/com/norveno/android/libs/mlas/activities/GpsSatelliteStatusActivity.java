/*
 * Shows GPS status on pages of a ViewPager that are kept in step with action-bar tabs in both
 * directions. There is a text page and a rover satellite page, plus a base satellite page only
 * when advanced GPS is on. While resumed, the activity listens to the shared GPS component and
 * passes each data change to the fragment of the visible page only.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusSatsFragment;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusTextFragment;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsSatelliteStatusActivity extends Activity
                                        implements GpsMapComponent.GpsDataChangedListener, ActionBar.TabListener, ViewPager.OnPageChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = GpsSatelliteStatusActivity.class.getSimpleName();

    private MapComponent mapComponent;

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.gps_info_title);
        setContentView(R.layout.activity_gps_satellite_status);

        mapComponent = MapComponent.getInstance();

        // Read once at creation; when GPS is off, each page fragment receives gpsActive=false in
        // its arguments.
        boolean gpsActive = mapComponent.getGpsComponent().isLocalizationEnabled();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ViewAdapter(getFragmentManager(), mapComponent.getGpsComponent().isAdvancedGps(), gpsActive);
        viewPager.setAdapter(pagerAdapter);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_position).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_rover).setTabListener(this));

        // The third tab is added on the same condition that makes ViewAdapter.getCount return 3,
        // so tabs and pages match.
        if (mapComponent.getGpsComponent().isAdvancedGps())
            actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_base).setTabListener(this));

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so updates reach the pages only while the
        // screen is in the foreground.
        mapComponent.getGpsComponent().registerGpsDataChangedListener(this);
    }

    @Override
    protected void onPause() {
        mapComponent.getGpsComponent().unregisterGpsDataChangedListener(this);
        super.onPause();
    }

    @Override
    public void onDataChanged(GpsMapComponent gpsComponent) {
        // Each page fragment is cast to the listener interface, so every fragment in the adapter
        // must implement it.
        GpsMapComponent.GpsDataChangedListener currentFragment = (GpsMapComponent.GpsDataChangedListener) pagerAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment != null)
            currentFragment.onDataChanged(gpsComponent);
    }

    @Override
    public void onStopUpdatingGps() { }

    @Override
    public void onStartUpdatingGps() { }

    public static class ViewAdapter extends FragmentPagerAdapter {

        private static final int MAX_PAGES = 3;

        private final boolean hasBaseSatellites;

        private final List<Fragment> fragments;

        public ViewAdapter(FragmentManager fragmentManager, boolean hasBaseSatellites, boolean gpsActive) {
            super(fragmentManager);
            this.hasBaseSatellites = hasBaseSatellites;

            // All three fragments are always built; when there are no base satellites, getCount
            // hides the third one.
            fragments = new ArrayList<Fragment>(MAX_PAGES);

            Bundle textInfoArgs = new Bundle(1);
            // The key is put only when GPS is off, so an active GPS leaves the arguments empty.
            if (!gpsActive)
                textInfoArgs.putBoolean("gpsActive", false);
            Fragment textInfoFragment = new GpsStatusTextFragment();
            textInfoFragment.setArguments(textInfoArgs);

            // Mode 0: rover satellites
            Bundle roverArgs = new Bundle(2);
            // satelliteShowingMode selects which satellite set the fragment shows.
            roverArgs.putInt("satelliteShowingMode", 0);
            if (!gpsActive)
                roverArgs.putBoolean("gpsActive", false);
            Fragment roverFragment = new GpsStatusSatsFragment();
            roverFragment.setArguments(roverArgs);

            // Mode 1: base satellites
            Bundle baseArgs = new Bundle(2);
            baseArgs.putInt("satelliteShowingMode", 1);
            if (!gpsActive)
                baseArgs.putBoolean("gpsActive", false);
            Fragment baseFragment = new GpsStatusSatsFragment();
            baseFragment.setArguments(baseArgs);

            fragments.add(textInfoFragment);
            fragments.add(roverFragment);
            fragments.add(baseFragment);
        }

        /**
         * Keeps the page the pager shows, which after a recreation is the restored fragment, so
         * getItem gives the fragment that is on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replacing the list entry keeps getItem pointing at the fragment actually shown,
            // which after recreation is the restored one.
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past 2 give null, which the null check in onDataChanged handles.
            return position > MAX_PAGES - 1 ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            // 3 pages with base satellites, otherwise 2.
            return hasBaseSatellites ? MAX_PAGES : MAX_PAGES - 1;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Selecting a tab moves the pager, and onPageSelected then moves the tab selection back to
        // match the page.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        getActionBar().selectTab(getActionBar().getTabAt(position));
    }
}
