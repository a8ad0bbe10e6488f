/*
 * Reports to the web layer whether recent device locations carry the platform's mock flag, along
 * with whether developer options and USB debugging are switched on. A call to periksa first checks
 * the location permission group; if it is not granted, periksa requests it and continues in
 * setelahIzin, and a denial resolves with both location flags false. jalankan gathers candidate
 * fixes on a background thread, from cached last-known positions and, on newer Android versions,
 * fresh single fixes, and it flags the result as mock if any fix is marked. hasil builds the one
 * JSObject shape that every path resolves with.
 */
package id.brinolix.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
        name = "LokasiPalsu",
        permissions = @Permission(
                alias = "lokasi",
                strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }
        )
)
public class LokasiPalsuPlugin extends Plugin {
    // Cached fixes older than this are ignored: 10 × 60 × 1000 = 600000 ms, so a last-known
    // position from 11 minutes ago is skipped.
    private static final long UMUR_MAKS_MS = 10 * 60 * 1000;

    @PluginMethod
    public void periksa(PluginCall call) {
        if (getPermissionState("lokasi") != PermissionState.GRANTED) {
            // The call is handed to the permission flow, and the third argument names the callback
            // method that receives it after the user answers.
            requestPermissionForAlias("lokasi", call, "setelahIzin");
            return;
        }
        jalankan(call);
    }

    @PermissionCallback
    private void setelahIzin(PluginCall call) {
        if (getPermissionState("lokasi") == PermissionState.GRANTED) {
            jalankan(call);
        } else {
            // A denied permission still resolves rather than rejects, so the web side always gets
            // the same four keys, with mock and ada false.
            call.resolve(hasil(false, false));
        }
    }

    private void jalankan(PluginCall call) {
        // The latch waits below can block for up to 4 seconds per provider, so all of this work
        // stays off the calling thread.
        new Thread(() -> {
            boolean mock = false;
            boolean ada = false;
            try {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                List<Location> kumpul = new ArrayList<>();
                long sekarang = System.currentTimeMillis();
                String[] provider = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
                for (String pr : provider) {
                    try {
                        Location loc = lm.getLastKnownLocation(pr);
                        // Only non-null fixes younger than UMUR_MAKS_MS are kept. A provider that
                        // is missing or not permitted throws, and the loop simply skips it.
                        if (loc != null && (sekarang - loc.getTime()) < UMUR_MAKS_MS) kumpul.add(loc);
                    } catch (SecurityException | IllegalArgumentException ignored) {}
                }
                // The getCurrentLocation overload that takes an Executor needs API 30, so older
                // devices rely on cached fixes only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String[] aktif = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                    for (String pr : aktif) {
                        try {
                            if (lm.isProviderEnabled(pr)) {
                                final Location[] hasil = new Location[1];
                                final CountDownLatch latch = new CountDownLatch(1);
                                // getCurrentLocation dipanggil di main thread; hasilnya ditunggu maks. 4 detik.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        // The consumer may receive null when no fix is found. In
                                        // every case the consumer or the SecurityException branch
                                        // counts the latch down, which releases the waiting
                                        // thread.
                                        lm.getCurrentLocation(pr, null, getContext().getMainExecutor(), fix -> { hasil[0] = fix; latch.countDown(); });
                                    } catch (SecurityException e) { latch.countDown(); }
                                });
                                // On timeout hasil[0] stays null and nothing is added, so two
                                // enabled providers can together cost up to 8 seconds.
                                latch.await(4, TimeUnit.SECONDS);
                                if (hasil[0] != null) kumpul.add(hasil[0]);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // ada becomes true as soon as one fix was collected, and a single flagged fix
                // makes mock true. For example, a clean GPS fix plus a flagged network fix gives
                // mock true.
                for (Location l : kumpul) { ada = true; if (tandaMock(l)) mock = true; }
            } catch (Exception ignored) {}
            // Any exception above leaves the flags at the values reached so far, and the call is
            // still resolved.
            call.resolve(hasil(mock, ada));
        }).start();
    }

    private static boolean tandaMock(Location loc) {
        // isMock takes the place of isFromMockProvider from API 31 onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider();
    }

    private JSObject hasil(boolean mock, boolean ada) {
        ContentResolver cr = getContext().getContentResolver();
        JSObject r = new JSObject();
        r.put("mock", mock);
        r.put("ada", ada);
        // A missing setting defaults to 0, so an absent value reads as false.
        r.put("pengembang", Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
        r.put("adb", Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1);
        return r;
    }
}
