/*
 * Runs the LokasiPalsu plugin's periksa call end to end on Robolectric and checks its answer. Each
 * test arranges the location permission, a last known GPS fix and the global developer and ADB
 * settings, posts the call through the WebView bridge with AndroidHost, then compares the data
 * part of the JavaScript answer. The cases show that mock and ada follow only a fix under ten
 * minutes old with permission granted, while pengembang and adb follow their two settings. mulai
 * runs before every test, so each test gets a new activity and bridge.
 */
package id.brinolix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import id.brinolix.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LokasiPalsuPluginTest {
    private Activity activity;
    private Bridge bridge;

    @Before
    public void mulai() throws Exception {
        activity = AndroidHost.start();
        bridge = ((BridgeActivity) activity).getBridge();
    }

    /** A GPS fix taken umurMs ago, by the wall clock and the elapsed-time clock alike. */
    private static void fix(long umurMs, boolean mock) {
        // Both clocks move forward an hour first, so subtracting an age of up to eleven minutes
        // below still gives stamps well above zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setTime(System.currentTimeMillis() - umurMs);
        // The age is converted from milliseconds to nanoseconds, so 1000 ms becomes 1,000,000,000
        // ns. Both stamps then agree on the fix's age.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - umurMs * 1_000_000);
        loc.setMock(mock);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix becomes the GPS provider's last known location, and the answers in these tests
        // depend on it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    private String periksa() {
        AndroidHost.send(bridge, AndroidHost.PERIKSA);
        return jawaban();
    }

    private String jawaban() {
        String js = AndroidHost.answer(bridge, "1");
        // Cuts off the callback wrapper and keeps everything from the data key to the closing
        // brackets. It throws when the key is missing, and it throws on null when no answer
        // arrived within ten seconds.
        return js.substring(js.indexOf("\"data\":"));
    }

    @Test
    public void fixSegarBertandaMockDanOpsiPengembangAktif() {
        AndroidHost.allowLocation();
        fix(1000, true);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // Only DEVELOPMENT_SETTINGS_ENABLED is set, so pengembang is true while adb stays false.
        assertEquals("\"data\":{\"mock\":true,\"ada\":true,\"pengembang\":true,\"adb\":false}})", periksa());
    }

    @Test
    public void fixSegarTanpaMockDanAdbAktif() {
        AndroidHost.allowLocation();
        fix(1000, false);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The mirror case: ADB_ENABLED alone gives adb true and pengembang false, and an unmarked
        // fresh fix still gives ada true.
        assertEquals("\"data\":{\"mock\":false,\"ada\":true,\"pengembang\":false,\"adb\":true}})", periksa());
    }

    @Test
    public void fixLebihDariSepuluhMenitDiabaikan() {
        AndroidHost.allowLocation();
        // The age is 601,000 ms, one second past ten minutes. The fix is marked mock, yet both
        // mock and ada come back false.
        fix(10 * 60 * 1000 + 1000, true);
        assertEquals("\"data\":{\"mock\":false,\"ada\":false,\"pengembang\":false,\"adb\":false}})", periksa());
    }

    @Test
    public void izinDitolakTetapMenjawab() {
        // Location is not granted here, so the call has to ask for permission before it answers.
        fix(1000, true);
        AndroidHost.send(bridge, AndroidHost.PERIKSA);
        ShadowActivity shadow = shadowOf(activity);
        // The request is made while the main looper runs, so the test polls for it instead of
        // reading it at once.
        AndroidHost.waitFor(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest diminta = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(diminta.requestedPermissions));
        // Denies both permissions. The pending call must still answer, with every flag false.
        activity.onRequestPermissionsResult(diminta.requestCode, diminta.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("\"data\":{\"mock\":false,\"ada\":false,\"pengembang\":false,\"adb\":false}})", jawaban());
    }
}
