package id.brinolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import id.brinolix.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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

        WebResourceResponse jawab = bridge.getLocalServer().shouldInterceptRequest(permintaan("https://localhost/"));
        assertEquals(200, jawab.getStatusCode());
        assertTrue(baca(jawab.getData()).contains("LokasiPalsu.periksa()"));
    }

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

    private static String baca(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
