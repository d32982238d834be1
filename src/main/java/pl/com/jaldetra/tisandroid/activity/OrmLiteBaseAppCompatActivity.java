package pl.com.jaldetra.tisandroid.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * An AppCompat activity holding an ORMLite helper of the type given by its type argument, from
 * onCreate to onDestroy, as ORMLite's OrmLiteBaseActivity does for framework activities. After
 * releaseHelper, getHelper takes a new one.
 */
public abstract class OrmLiteBaseAppCompatActivity<H extends OrmLiteSqliteOpenHelper> extends AppCompatActivity {
    private volatile H helper;

    @SuppressWarnings("unchecked")
    public H getHelper() {
        if (helper == null) {
            helper = (H) OpenHelperManager.getHelper(this);
        }
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getHelper();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseHelper(helper);
    }

    protected void releaseHelper(H helper) {
        if (helper != null && helper == this.helper) {
            OpenHelperManager.releaseHelper();
            this.helper = null;
        }
    }
}
