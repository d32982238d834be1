package pl.com.jaldetra.tisandroid.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.com.jaldetra.tisandroid.adapter.ViewPagerAdapter;

/**
 * A ViewPager whose swiping can be switched off; pages then change only through the tabs.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * The fragment of the current page; the adapter must be a ViewPagerAdapter.
     */
    public Fragment getCurrentFragment() {
        return ((ViewPagerAdapter) getAdapter()).getItem(getCurrentItem());
    }
}
