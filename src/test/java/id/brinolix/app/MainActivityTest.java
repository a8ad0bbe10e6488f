package id.brinolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import id.brinolix.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mulaiMemuatHalamanDariAssets() throws Exception {
        MainActivity activity = (MainActivity) AndroidHost.start();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("LokasiPalsu"));
        WebView webView = bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // The shadow WebView only records the URL it was given. The page is therefore fetched by
        // asking Capacitor's local server directly for the root path.
        WebResourceResponse jawab = bridge.getLocalServer().shouldInterceptRequest(permintaan("https://localhost/"));
        assertEquals(200, jawab.getStatusCode());
        // The served HTML must contain the page's call to the plugin, which shows that the assets
        // were found and read.
        assertTrue(baca(jawab.getData()).contains("LokasiPalsu.periksa()"));
    }

    @Test
    public void insetMenjadiPaddingDanBarStatusDicat() throws Exception {
        MainActivity activity = (MainActivity) AndroidHost.start();
        View konten = activity.findViewById(android.R.id.content);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The view that paints the status bar is taken to be the decor view's last child. Its
        // background must be a ColorDrawable, or the cast fails.
        View cat = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(activity.getColor(R.color.barra_status), ((ColorDrawable) cat.getBackground()).getColor());

        // With bars at top 48 and bottom 24, the padding copies the insets exactly and the painted
        // view becomes 48 high.
        ViewCompat.dispatchApplyWindowInsets(konten, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
        assertEquals(Arrays.asList(0, 48, 0, 24), padding(konten));
        assertEquals(48, cat.getLayoutParams().height);

        // Keyboard open, another status bar height.
        ViewCompat.dispatchApplyWindowInsets(konten, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 24))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // The top follows the new 60 bar inset, and the bottom takes the 300 keyboard inset
        // instead of the 24 bar inset.
        assertEquals(Arrays.asList(0, 60, 0, 300), padding(konten));
        assertEquals(60, cat.getLayoutParams().height);

        // Light status bar appearance stays off, so the system icons are not switched to the dark
        // style over the painted bar.
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars());
    }

    /**
     * The values come in the same left, top, right, bottom order as Insets.of, so the expected
     * lists read like the insets sent.
     */
    private static List<Integer> padding(View v) {
        return Arrays.asList(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * A minimal main-frame GET with no headers, enough for the local server to pick a file by URL.
     */
    private static WebResourceRequest permintaan(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. The stream is left open.
     */
    private static String baca(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
