package id.brinolix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device that runs the app, on Robolectric: it has a WebView installed,
 * starts the launcher activity that the manifest names, and plays the page's part by posting to
 * the WebView's {@code androidBridge} interface, as Capacitor's JavaScript does, and reading the
 * answer the WebView is handed. Robolectric runs no JavaScript.
 * <p>
 * Run as the app's start: {@code mvn test -Dtest=AndroidHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    /** What the page's button posts: LokasiPalsu.periksa() as call 1. */
    public static final String PERIKSA =
            "{\"callbackId\":\"1\",\"pluginId\":\"LokasiPalsu\",\"methodName\":\"periksa\",\"options\":{}}";

    /** Starts the activity that the launcher would start, with a WebView installed. */
    public static Activity start() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup().get();
    }

    /** Posts a message to the bridge as the page's JavaScript does. */
    public static void send(Bridge bridge, String message) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** The person using the device allows location when the app asks. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Keeps the main looper running until the WebView is handed the JavaScript that answers the
     * call, and returns it; null when no answer comes within ten seconds.
     */
    public static String answer(Bridge bridge, String callbackId) {
        WebView webView = bridge.getWebView();
        String wanted = "\"callbackId\":\"" + callbackId + "\"";
        String[] js = new String[1];
        boolean answered = waitFor(() -> {
            js[0] = shadowOf(webView).getLastEvaluatedJavascript();
            return js[0] != null && js[0].contains(wanted);
        });
        return answered ? js[0] : null;
    }

    /**
     * Keeps the main looper running until done holds, for about ten seconds at most; says whether
     * it came to hold. Counted in real sleeps: Robolectric's clocks stand still while the looper
     * idles.
     */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        Bridge bridge = ((BridgeActivity) activity).getBridge();
        System.out.println("Started " + activity.getClass().getName() + ", showing "
                + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        allowLocation();
        send(bridge, PERIKSA);
        System.out.println("periksa() answers: " + answer(bridge, "1"));
    }
}
