package pl.com.norveno.android.libs.mapdata.db;

import android.app.Activity;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * A framework activity holding an ORMLite helper of the type given by its type argument, from
 * onCreate to onDestroy. After releaseHelper, getHelper takes a new one.
 */
public abstract class TaxusOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends Activity {
	private volatile H helper;

	@SuppressWarnings("unchecked")
	public H getHelper() {
		if (helper == null)
			helper = (H) OpenHelperManager.getHelper(this);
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
