/*
 * Hosts the Capacitor web view edge to edge and keeps content clear of system bars, display
 * cutouts and the keyboard by turning window insets into padding. When the app defines a color
 * resource named "barra_status", a plain view in that color is laid over the top of the decor view
 * and resized to the status bar height on each inset pass. Otherwise the web view itself takes the
 * padding. Bar icons follow the system dark mode, except that status bar icons are forced light
 * over the painted strip.
 */
package id.brinolix.app;

import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which sets up the bridge that uses the
        // registered plugins.
        registerPlugin(LokasiPalsuPlugin.class);
        super.onCreate(savedInstanceState);

        // Edge-to-edge: halaman menggambar di bawah bar sistem.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // getIdentifier returns 0 when no such resource exists, and that 0 selects the fallback
        // path in every check below.
        final int barraStatusId = getResources().getIdentifier("barra_status", "color", getPackageName());

        // Dengan "barra_status": padding inset dipasang di android.R.id.content dan bar status
        // dicat oleh view overlay di DecorView setinggi bar status.
        // Tanpa "barra_status": padding inset dipasang di WebView.
        final android.view.View targetInset = (barraStatusId != 0)
                ? findViewById(android.R.id.content)
                : bridge.getWebView();

        // The strip is added with height 0; the inset listener then sets its real height.
        final android.view.View catBar = new android.view.View(this);
        if (barraStatusId != 0) {
            catBar.setBackgroundColor(getResources().getColor(barraStatusId, getTheme()));
            ((android.view.ViewGroup) getWindow().getDecorView()).addView(catBar,
                    new android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, 0, android.view.Gravity.TOP));
        }

        ViewCompat.setOnApplyWindowInsetsListener(targetInset, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime()
            );
            // Insets include ime, so the bottom padding grows to the keyboard height while the
            // keyboard is shown.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            if (barraStatusId != 0) {
                android.view.ViewGroup.LayoutParams lp = catBar.getLayoutParams();
                lp.height = insets.top;
                catBar.setLayoutParams(lp); // tinggi = tinggi bar status sistem, EKSAK
                catBar.bringToFront();      // di atas WebView
            }
            // Returning CONSUMED keeps the insets from reaching child views, so they are not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Ikon bar mengikuti mode gelap sistem.
        final boolean gelap = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), bridge.getWebView());
        insetsController.setAppearanceLightStatusBars(!gelap);
        insetsController.setAppearanceLightNavigationBars(!gelap);
        if (barraStatusId != 0) {
            getWindow().setStatusBarColor(getResources().getColor(barraStatusId, getTheme()));
            // This overrides the dark-mode choice made above, for the status bar only.
            insetsController.setAppearanceLightStatusBars(false); // ikon terang di atas cat bar
        }
        // Asks for a first inset pass, so the padding and strip height are set without waiting for
        // a layout change.
        ViewCompat.requestApplyInsets(targetInset);
    }
}
