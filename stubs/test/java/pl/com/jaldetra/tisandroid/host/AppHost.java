/*
 * Stand-in for the device that runs the app: the start command runs the app in Robolectric.
 * It first starts the stand-ins of stubs/: the TIS server (the app's server address setting points
 * at it), the caliper (found by a running Bluetooth discovery, e.g. the device dialog's), Dropbox
 * (the folder -Ddropbox, target/dropbox by default, with an access token set), the TCloud server
 * with the tile server's paths (the TCloud server address setting points at it) and the
 * measurement server (measurement_server_address), and prints their addresses. Then
 * it starts the launcher activity named by -Dstart (the app's StartActivity by default), follows
 * the activities it starts until one stays, then prints the texts on the screen and writes a PNG
 * of it to -Dscreen (target/screen.png by default). Not part of the test run: surefire runs it
 * only when named with -Dtest=AppHost.
 */
package pl.com.jaldetra.tisandroid.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pl.com.jaldetra.caliper.stubs.CaliperStandIn;
import pl.com.jaldetra.tisandroid.stubs.TisServerStandIn;
import pl.com.jaldetra.tisandroid.sync.SynchronizationUrls;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.stubs.DropboxStandIn;
import pl.com.norveno.android.stubs.MeasurementServerStandIn;
import pl.com.norveno.android.stubs.TCloudServerStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppHost {

    private static CaliperStandIn caliper;

    @Test
    public void run() throws Exception {
        TisServerStandIn server = new TisServerStandIn();
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SynchronizationUrls.SERVER_ADDRESS_KEY, server.getAddress())
                .putString(GetFromDropboxDialog.ACCESS_TOKEN_KEY, "stand-in").commit();
        GetFromDropboxDialog.transport = new DropboxStandIn(new File(System.getProperty("dropbox", "target/dropbox")));
        TCloudServerStandIn tcloud = new TCloudServerStandIn();
        tcloud.start();
        TCloudProperties.setServerUrl(RuntimeEnvironment.getApplication(), tcloud.getServerUrl());
        MeasurementServerStandIn measurements = new MeasurementServerStandIn();
        measurements.start(0);
        ExportMeasurementActivity.setServerAddress(RuntimeEnvironment.getApplication(), measurements.getAddress());
        System.out.println("[host] TIS server " + server.getAddress() + ", TCloud and tile server " + tcloud.getServerUrl()
                + ", measurement server " + measurements.getAddress());
        caliper = new CaliperStandIn(RuntimeEnvironment.getApplication());
        Class<?> start = Class.forName(System.getProperty("start", "pl.com.jaldetra.tisandroid.activity.StartActivity"));
        Activity activity = launch(start.asSubclass(Activity.class), null);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            System.out.println("[host] " + activity.getClass().getSimpleName() + " starts "
                    + next.getComponent().getShortClassName());
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("[host] screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[host] screenshot: " + file);
        caliper.stop();
        server.stop();
        tcloud.stop();
        measurements.stop();
    }

    /**
     * Starts the activity and lets its main-thread and background work settle for up to 10 s; the
     * caliper answers a discovery meanwhile.
     */
    private static Activity launch(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            caliper.announce();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
