package id.brinolix.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's WebView provider, which the Robolectric host lacks: Capacitor's Bridge
 * asks {@link ServiceWorkerController#getInstance()} for the controller and hands it the client
 * that answers service-worker requests from its local server. Listed in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    /** Keeps the client it is handed; the service-worker settings are not used by the app. */
    public static class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("service-worker settings are not provided");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // Android's controller routes service-worker fetches to this client. Here it is only
            // stored and never called, and the settings getter above throws where Android returns
            // settings.
            this.client = client;
        }
    }
}
