/*
 * Each test constructs one instance, so every test gets a fresh activity. Plugins are looked up on
 * the web view's PluginManager by their config.xml service name, and Answers stands in for the
 * page's callback so tests can inspect every result.
 */
package io.vivi.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** The app as the launcher starts it, and a callback that keeps what the plugins answer. */
public final class RunningApp {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The plugin that the activity's PluginManager hands out; CordovaActivity gives its web view the id 100. */
    public CordovaPlugin plugin(String service) {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    public static class Answers extends CallbackContext {
        /**
         * Thread-safe list, because tests poll it while plugins may still be adding results from
         * background threads.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Answers() {
            // sendPluginResult is overridden below, so results never reach a web view and the null
            // one is never used.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // Throws IndexOutOfBoundsException when no result has arrived yet.
            return results.get(results.size() - 1);
        }
    }
}
