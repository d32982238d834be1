/*
 * Keeps the main screen's fragments and tab titles in two parallel lists filled by addFragment, so
 * index i in each list belongs to the same page, and the page count is the number of pages added.
 * Pages added after the pager has read the count require notifyDataSetChanged, because ViewPager
 * rejects a count that changes without notification.
 */
package pl.com.jaldetra.tisandroid.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the main screen: one fragment and tab title each, in the order they are added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager, Context context) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        // Both lists grow together, which keeps each title at the same index as its fragment.
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
