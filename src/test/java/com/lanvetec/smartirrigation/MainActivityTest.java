package com.lanvetec.smartirrigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvetec.smartirrigation.stubs.DeviceStandIn;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by all tests; startDevice assigns both fields, so a restart gives a new server and a
     * matching host.
     */
    private static DeviceStandIn device;
    private static String deviceHost;

    @BeforeClass public static void startDevice() throws Exception {
        device = new DeviceStandIn(0);
        deviceHost = "http://127.0.0.1:" + device.port();
    }

    @AfterClass public static void stopDevice() throws Exception {
        device.close();
    }

    /** Launches the manifest's LAUNCHER activity, as Android does. */
    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Found through the package manager, so the test starts whatever activity the manifest
        // marks as launcher without naming its class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Activity launchWithHost(String host) throws Exception {
        Activity activity = launch();
        view(activity, R.id.hostInput).setText(host);
        return activity;
    }

    private static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper until the status shows the device's answer. */
    private static String awaitStatus(Activity activity) throws InterruptedException {
        // Up to 500 passes with a 20 ms sleep, about ten seconds: idling runs tasks posted to the
        // main looper by other threads, and the sleep gives those threads time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = view(activity, R.id.statusText).getText().toString();
            if (status.startsWith("OK") || status.startsWith("ERROR")) return status;
            Thread.sleep(20);
        }
        throw new AssertionError("no answer; status: " + view(activity, R.id.statusText).getText());
    }

    private static String snackbar(Activity activity) {
        return view(activity, com.google.android.material.R.id.snackbar_text).getText().toString();
    }

    private static void assertControlsEnabled(Activity activity, boolean enabled) {
        for (int id : new int[] {R.id.bOpen, R.id.bClose, R.id.bCycle, R.id.hostInput,
                R.id.openMsInput, R.id.closeMsInput, R.id.waterSecInput}) {
            assertEquals(enabled, activity.findViewById(id).isEnabled());
        }
    }

    @Test public void launchShowsDefaultHost() throws Exception {
        assertEquals("http://irrigator.local", view(launch(), R.id.hostInput).getText().toString());
    }

    @Test public void openSendsTypedMsAndShowsAnswer() throws Exception {
        Activity activity = launchWithHost(deviceHost);
        view(activity, R.id.openMsInput).setText("1500");
        activity.findViewById(R.id.bOpen).performClick();
        // Checked right after the click with no idling, so the click itself must disable every
        // control.
        assertControlsEnabled(activity, false);
        assertEquals("OK\nvalve opened in 1500 ms", awaitStatus(activity));
        assertEquals("Success", snackbar(activity));
        assertControlsEnabled(activity, true);
    }

    @Test public void closeFallsBackTo7000WhenNotANumber() throws Exception {
        Activity activity = launchWithHost(deviceHost);
        view(activity, R.id.closeMsInput).setText("abc");
        activity.findViewById(R.id.bClose).performClick();
        assertEquals("OK\nvalve closed in 7000 ms", awaitStatus(activity));
    }

    @Test public void cycleSendsAllThreeDurations() throws Exception {
        Activity activity = launchWithHost(deviceHost);
        view(activity, R.id.openMsInput).setText("800");
        view(activity, R.id.closeMsInput).setText("900");
        activity.findViewById(R.id.bCycle).performClick();
        // The water field is left as launched, so the 60 s in the answer is what the app sends
        // from it untouched.
        assertEquals("OK\ncycle: opened in 800 ms, watered 60 s, closed in 900 ms", awaitStatus(activity));
    }

    @Test public void doneOrEnterOnWaterFieldRunsCycleOnce() throws Exception {
        Activity activity = launchWithHost(deviceHost);
        TextView water = view(activity, R.id.waterSecInput);
        water.setText("45");
        water.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String answer = "OK\ncycle: opened in 7000 ms, watered 45 s, closed in 7000 ms";
        assertEquals(answer, awaitStatus(activity));

        // The status is cleared so a second run can be seen: Enter key down alone must leave it
        // empty, and key up must start the cycle.
        view(activity, R.id.statusText).setText("");
        water.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", view(activity, R.id.statusText).getText().toString());
        water.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(answer, awaitStatus(activity));
    }

    @Test public void hostIsRequiredNormalizedAndRemembered() throws Exception {
        Activity activity = launchWithHost("  ");
        activity.findViewById(R.id.bOpen).performClick();
        assertEquals("Enter device host or IP",
                ((TextInputLayout) activity.findViewById(R.id.hostLayout)).getError().toString());
        // A blank host only sets the layout error; no request is sent, so the status stays empty.
        assertEquals("", view(activity, R.id.statusText).getText().toString());

        view(activity, R.id.hostInput).setText("irrigator local");
        activity.findViewById(R.id.bOpen).performClick();
        assertEquals("ERROR\nInvalid URL host: \"irrigator local\"", awaitStatus(activity));

        view(activity, R.id.hostInput).setText("127.0.0.1:" + device.port() + "/");
        activity.findViewById(R.id.bOpen).performClick();
        assertEquals("OK\nvalve opened in 7000 ms", awaitStatus(activity));
        assertEquals(deviceHost, view(launch(), R.id.hostInput).getText().toString());
    }

    @Test public void unresolvedHostIsFoundByMdnsAndRetried() throws Exception {
        Activity activity = launchWithHost("http://irrigator.invalid");
        activity.findViewById(R.id.bCycle).performClick();
        assertEquals("OK\ncycle: opened in 7000 ms, watered 60 s, closed in 7000 ms", awaitStatus(activity));
        assertEquals(deviceHost, view(activity, R.id.hostInput).getText().toString());
        assertEquals(deviceHost, view(launch(), R.id.hostInput).getText().toString());
    }

    @Test public void discoveryThatFindsNoDeviceGivesUp() throws Exception {
        // Closing stops the server and its JmDNS instance, so nothing answers as irrigator.
        device.close();
        try {
            Activity activity = launchWithHost("http://irrigator.invalid");
            activity.findViewById(R.id.bOpen).performClick();
            for (int i = 0; i < 500 && !activity.findViewById(R.id.bOpen).isEnabled(); i++) {
                // Each pass advances the main looper's clock by a second so tasks posted with a
                // delay come due; the loop ends once bOpen is enabled or after 500 passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            assertEquals("mDNS found no 'irrigator'. Enter IP.", snackbar(activity));
        } finally {
            // Runs even if the test fails, giving later tests a new server and a deviceHost to
            // match.
            startDevice();
        }
    }

    @Test public void deviceErrorShowsBodyAndEnablesControls() throws Exception {
        Activity activity = launchWithHost(deviceHost);
        view(activity, R.id.openMsInput).setText("0");
        activity.findViewById(R.id.bOpen).performClick();
        assertEquals("ERROR\nms must be a positive integer", awaitStatus(activity));
        assertEquals("Failed: ms must be a positive integer", snackbar(activity));
        assertControlsEnabled(activity, true);
    }
}
