/*
 * Main screen that shows two tabbed pages (surveys and cutting), keeps a Bluetooth link to a
 * caliper and handles CSV export and share requests. onCreate asks for fine location, restores
 * saved state and starts the caliper connection. After that, a single BroadcastReceiver drives the
 * work: Bluetooth turning on calls connectToCaliper, a successful connection sends a configuration
 * message, and the confirmation reply hides the progress view. The receiver is registered in
 * onResume and removed in onPause. Settings open with request code 101, and an OK result restarts
 * the connection. The pager adapter is rebuilt on every resume around the same two fragment
 * instances kept in fields.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pl.com.jaldetra.caliper.bluetooth.BluetoothActions;
import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.caliper.messaging.Message;
import pl.com.jaldetra.caliper.messaging.MessageFactory;
import pl.com.jaldetra.tisandroid.Properties;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.utils.ExportContainer;
import pl.com.jaldetra.tisandroid.activity.utils.Pair;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.adapter.ViewPagerAdapter;
import pl.com.jaldetra.tisandroid.fragment.BatchAndWoodExpandableDataProvider;
import pl.com.jaldetra.tisandroid.fragment.CuttingFragment;
import pl.com.jaldetra.tisandroid.fragment.ProjectsFragment;
import pl.com.jaldetra.tisandroid.fragment.SurveysFragment;
import pl.com.jaldetra.tisandroid.io.CsvExporter;
import pl.com.jaldetra.tisandroid.view.ContextMenuRecyclerView;
import pl.com.jaldetra.tisandroid.view.CustomViewPager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MainActivity extends OrmLiteBaseAppCompatActivity<MetaDatabaseHelper>
        implements ProjectsFragment.OnFragmentInteractionListener, SurveysFragment.OnFragmentInteractionListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String CONNECTED = "CONNECTED";
    private static final String CURRENT_PAGE = "CURRENT_PAGE";
    private static final String DATA_TABLE_NAME = "DATA_TABLE_NAME";
    public static final String POSITIONS = "POSITIONS";
    private static final boolean DISABLE_REGISTRATION = true;
    /**
     * True once a connection-success broadcast has been handled. It is saved across recreation so
     * onCreate skips reconnecting, and settingsClick resets it.
     */
    private boolean connected = false;
    /**
     * Index of the visible pager page. The page listener updates it, and onResume restores it
     * through setCurrentItem.
     */
    private int currentPage = 0;
    private LocalBroadcastManager broadcastManager;

    private Toolbar toolbar;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private SurveysFragment surveysFragment;
    private FloatingActionButton addBtn;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout progressLayout;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Table name passed to SurveysFragment.add. It is only ever set from saved state here, so it
     * stays null on a fresh start.
     */
    private String dataTableName;
    private CuttingFragment cutFragment;
    /**
     * Saved and restored under POSITIONS; it starts as (0,0) when there is no saved state.
     */
    private Pair positions;
    private static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";

    /**
     * GONE removes the button and also frees its layout space.
     */
    public void setFloatingActionButtonVisible(boolean isVisible){
        addBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * Source-only int enum that lets lint check that getPermissionStatus returns only the three
     * constants below.
     */
    @IntDef({GRANTED,DENIED,BLOCKED_OR_NEVER_ASKED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionStatus{}
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 2;

    /**
     * A granted permission returns GRANTED. A permission that is not granted returns DENIED when
     * the platform would show a rationale, and BLOCKED_OR_NEVER_ASKED when it would not. The
     * platform returns false for both never-asked and blocked-by-user, so those two cases share
     * one result.
     */
    public static @PermissionStatus int getPermissionStatus(Activity activity, String androidPermissionName)
    {
        if(ContextCompat.checkSelfPermission(activity,androidPermissionName)!= PackageManager.PERMISSION_GRANTED)
        {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName))
                return BLOCKED_OR_NEVER_ASKED;
            return DENIED;
        }
        return GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode)
        {
            case 12:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("FLEGT","  TRUE  ");
                }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getPermissionStatus(this,Manifest.permission.ACCESS_FINE_LOCATION);

        ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Requests fine location with request code 12; onRequestPermissionsResult receives the
        // answer.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
        }
        // The orientation stays locked until a fragment calls onFragmentInteraction().
        ScreenOrientationHelper.lockScreenOrientation(this);

        // Restores the four values written in onSaveInstanceState.
        if (savedInstanceState != null){
            connected = savedInstanceState.getBoolean(CONNECTED);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE, 0);
            dataTableName = savedInstanceState.getString(DATA_TABLE_NAME);
            positions = savedInstanceState.getParcelable(POSITIONS);
        } else {
            positions = new Pair(0,0);
        }

        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        progressLayout = (LinearLayout) findViewById(R.id.progress);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        addBtn = (FloatingActionButton) findViewById(R.id.add_btn);

        setSupportActionBar(toolbar);
        viewPager.setPagingEnabled(false);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addClick();
            }
        });

        // With no stored caliper MAC address, an indefinite snackbar offers a shortcut to
        // settings.
        String mac = AppProperties.getInstance().getCaliperMacAddress();
        if ((mac == null) || (mac.isEmpty())){
            showSnackbar();
        }

        // Runs only when no connection was saved before recreation. Any existing link is cancelled
        // first. If the adapter is off, control passes to BluetoothManager.connect; otherwise the
        // stored device is dialled directly. If Bluetooth comes on later, the receiver's STATE_ON
        // branch calls connectToCaliper.
        if (!connected) {
            BluetoothManager.cancel();
            if (!BluetoothManager.isEnabled()){
                BluetoothManager.connect(this, false);
            } else {
                connectToCaliper();
            }
        }
        // Created once; setBatchAndWoodData refills this same list instead of replacing it.
        data = new LinkedList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    List<BatchAndWoodExpandableDataProvider.GroupSet> data;

    /**
     * Builds a new provider around the shared list on every call, so each provider is created
     * after the latest setBatchAndWoodData.
     */
    public BatchAndWoodExpandableDataProvider getDataProvider() {
        return new BatchAndWoodExpandableDataProvider(data);
    }

    /**
     * Copies the given items into the existing list. Passing this.data itself would clear it
     * before the copy and leave it empty.
     */
    public void setBatchAndWoodData(List<BatchAndWoodExpandableDataProvider.GroupSet> data){
        this.data.clear();
        this.data.addAll(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super call still runs for every item, including the three handled here.
        if (item.getItemId() == R.id.menu_settings) {
            settingsClick();
        } else if (item.getItemId() == R.id.sync_btn) {
            startSynchronization();
        } else if (item.getItemId() == R.id.menu_flegt) {
            startFlegtValidation();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Make menu item icons visible in the overflow menu
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Sync and FLEGT validation share request code 432, which onActivityResult does not act on.
     */
    private void startSynchronization(){
        Intent intent = new Intent(this, SyncActivity.class);
        startActivityForResult(intent, 432);
    }

    private void startFlegtValidation(){
        Intent intent = new Intent(this, FlegtValidationActivity.class);
        startActivityForResult(intent, 432);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

        // Edit and remove are both forwarded to SurveysFragment, which tells them apart. True is
        // returned for every item, so none reaches the superclass.
        switch (item.getItemId()) {
            case R.id.context_menu_edit_survey:
                if (surveysFragment != null) {
                    surveysFragment.onContextItemSelected(item);
                }
                break;
            case R.id.context_menu_remove_survey:
                if (surveysFragment != null) {
                    surveysFragment.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 101 is the settings screen, which sets RESULT_OK as soon as it is created.
        // Returning from settings therefore restarts the connection the same way onCreate does.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 101)){
            BluetoothManager.cancel();
            if (!BluetoothManager.isEnabled()){
                BluetoothManager.connect(this, false);
            } else {
                connectToCaliper();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        // The same receiver is registered twice: with the system for Bluetooth state changes, and
        // with the local manager for caliper and CSV export actions. onPause removes both
        // registrations.
        registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        broadcastManager.registerReceiver(this.receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_SUCCESS));
        broadcastManager.registerReceiver(this.receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_FAILED));
        broadcastManager.registerReceiver(this.receiver, new IntentFilter(BluetoothActions.ACTION_MESSAGE_RECEIVED));
        broadcastManager.registerReceiver(this.receiver, new IntentFilter(CsvExporter.ACTION_EXPORT_DATA));
        broadcastManager.registerReceiver(this.receiver, new IntentFilter(CsvExporter.ACTION_SEND_DATA));

        // A new adapter is built on every resume because onPause detaches the old one.
        setupViewPager(viewPager);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Links the tabs to the new adapter and moves back to the page remembered in
                // currentPage.
                tabLayout.setupWithViewPager(viewPager);
                viewPager.setCurrentItem(currentPage);
            }
        }).run();

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(this.receiver);
        broadcastManager.unregisterReceiver(this.receiver);
        // Detaching the adapter here pairs with setupViewPager in onResume.
        viewPager.setAdapter(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(CONNECTED, connected);
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putString(DATA_TABLE_NAME, dataTableName);
        outState.putParcelable(POSITIONS, positions);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Drops any caliper link when the activity is destroyed.
        BluetoothManager.cancel();
        super.onDestroy();
    }

    private void setupViewPager(ViewPager viewPager) {

        // Fragments are created once per activity instance and reused when the adapter is rebuilt
        // on each resume.
        if (surveysFragment == null) {
            surveysFragment = new SurveysFragment();
        }

        if (cutFragment == null){
            cutFragment = new CuttingFragment();
        }

        // Page 0 is surveys and page 1 is cutting; the listener below relies on this order.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter.addFragment(surveysFragment, getString(R.string.invent));
        pagerAdapter.addFragment(cutFragment, getString(R.string.cutting));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // currentPage is updated during scrolling as well as on selection. In the FLEGT
                // build the add button is hidden while page 1 (cutting) is showing and shown
                // otherwise.
                currentPage = position;

                if (Properties.getVersion() == Properties.APP_VERSION.FLEGT_VERSION){
                    if (currentPage == 1){
                        MainActivity.this.setFloatingActionButtonVisible(false);
                    } else {
                        MainActivity.this.setFloatingActionButtonVisible(true);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Does nothing without a stored MAC. Success or failure arrives later as a broadcast.
     */
    private void connectToCaliper(){
        String mac = AppProperties.getInstance().getCaliperMacAddress();
        if ((mac != null) && (!mac.isEmpty())) {
            BluetoothManager.connectToDevice(mac);
        }
    }

    /**
     * The snackbar is indefinite, so it stays until dismissed or its settings action is used.
     */
    private void showSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout
                , R.string.configure_caliper, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsClick();
                    }
                });
        snackbar.show();
    }

    /**
     * Dispatches on the intent action. Both system and local broadcasts are delivered on the main
     * thread, so UI calls are made directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message message;
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra counts as STATE_OFF, so only an explicit STATE_ON reconnects.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);

                if (state == BluetoothAdapter.STATE_ON) {
                    connectToCaliper();
                }
            } else if (action.equals(BluetoothActions.ACTION_CONNECTION_SUCCESS)) {
                // Configures the caliper right after connecting. The caliper's
                // CONFIGURATION_CONFIRMATION reply hides the progress view below.
                message = getConfigurationMessage();
                BluetoothManager.sendMessage(message);
                connected = true;
            } else if (action.equals(BluetoothActions.ACTION_CONNECTION_FAILED)) {
                // Retries at once the same way onCreate connects, and tells the user the link
                // broke.
                if (!BluetoothManager.isEnabled()){
                    BluetoothManager.connect(MainActivity.this, false);
                } else {
                    connectToCaliper();
                }
                Toast.makeText(getApplicationContext(), R.string.caliper_connection_broken, Toast.LENGTH_LONG).show();
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (state == BluetoothDevice.BOND_BONDED) {
                    message = getConfigurationMessage();
                    BluetoothManager.sendMessage(message);
                }
            } else if (action.equals(BluetoothActions.ACTION_MESSAGE_RECEIVED)) {
                // Only a configuration confirmation is acted on; other message types are ignored
                // here.
                message = intent.getParcelableExtra("MESSAGE_EXTRA");
                if (message.getType().equals(Message.Type.CONFIGURATION_CONFIRMATION)){
                    hideProgress();
                }
            } else if (action.equals(CsvExporter.ACTION_EXPORT_DATA)){
                // Passes the export parameters from the broadcast to CsvExporter with the
                // application context, which outlives this activity.
                ExportContainer exportContainer = intent.getParcelableExtra(CsvExporter.EXTRA_EXPORT_DATA);
                ArrayList<CharSequence> columns = intent.getCharSequenceArrayListExtra(CsvExporter.EXTRA_COLUMNS);
                String tableName = intent.getStringExtra(CsvExporter.EXTRA_TABLE_NAME);
                CsvExporter.export(exportContainer, columns, tableName, MainActivity.this.getApplicationContext());
            } else if (action.equals(CsvExporter.ACTION_SEND_DATA)){
                // After the file is written, a dialog shows its path, and OK opens a share chooser
                // carrying the file as EXTRA_STREAM.
                final File file = (File) intent.getSerializableExtra(CsvExporter.EXTRA_FILE);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.saved)
                        .setMessage(file.getAbsolutePath())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                emailIntent.setType("file/*");
                                startActivity(Intent.createChooser(emailIntent, MainActivity.this.getString(R.string.send)));
                            }
                        }).show();
            }
        }
    };

    /**
     * The unit is the first character of the stored unit setting, so a stored "i" gives 'i'. A
     * null or empty setting falls back to 'c', and 'b' is passed as is.
     */
    private Message getConfigurationMessage(){
        String sUnit = AppProperties.getInstance().getCaliperUnit();
        char unit = 'c'; // default value
        if (!StringUtils.isNullOrEmpty(sUnit)) {
            unit = sUnit.charAt(0);
        }
        return MessageFactory.createConfigurationMessage(unit, 'b');
    }

    @Override
    public void onFragmentInteraction(MapLayer mapLayer) {

    }

    private void addClick() {
        ((SurveysFragment) viewPager.getCurrentFragment()).add(dataTableName);
    }

    /**
     * Clears connected before opening settings with code 101. The result of that screen triggers a
     * reconnect in onActivityResult.
     */
    private void settingsClick() {
        connected = false;
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Delegates loading the surveys to export for the given project to the surveys page.
     */
    public void exportClick(Project project, boolean all){
        surveysFragment.loadSurveysToExport(project, all);
    }

    /**
     * INVISIBLE hides the progress view but keeps its layout space.
     */
    private void hideProgress(){
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Null-guarded because the fragment is only created on the first onResume.
     */
    @Override
    public void clearSurveys() {
        if (surveysFragment != null) {
            surveysFragment.clearSurveys();
        }
    }

    /**
     * Releases the orientation lock taken in onCreate.
     */
    @Override
    public void onFragmentInteraction() {
        ScreenOrientationHelper.unlockScreenOrientation(this);
    }

}
