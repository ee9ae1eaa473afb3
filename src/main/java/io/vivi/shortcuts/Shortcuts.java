/*
 * Cordova plugin that reports whether dynamic launcher shortcuts are available and replaces the
 * app's dynamic shortcut set with entries sent from JavaScript. execute picks a helper by action
 * name and first stores the callback context (and, for setting, the shortcut array) in fields the
 * helpers read. Each shortcut uses the app icon and opens its URL as a VIEW intent limited to this
 * package.
 */
package io.vivi.shortcuts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shortcuts extends CordovaPlugin {

    private CallbackContext savedCallbackContext;
    private JSONArray shortcuts;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The helpers report through this field, so it must be set before either one runs.
        this.savedCallbackContext = callbackContext;
        if (action.equals("supportsDynamicShortcuts")) {
            this.supportsDynamicShortcuts();
            return true;
        }
        if (action.equals("setDynamicShortcuts")) {
            // optJSONArray gives null when the argument is missing or not an array; the loop then
            // throws, and the catch below reports it as an error.
            this.shortcuts = args.optJSONArray(0);
            this.setDynamicShortcuts();
            return true;
        }
        // False tells Cordova the action is unknown.
        return false;
    }

    private void supportsDynamicShortcuts() {
        boolean result = (Build.VERSION.SDK_INT >= 25);
        savedCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    @TargetApi(25)
    private void setDynamicShortcuts() {
        try {
            Context context = cordova.getActivity().getApplicationContext();
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();

            String packageName = cordova.getActivity().getPackageName();
            // Looking up this package's icon resource can throw NameNotFoundException, which is
            // reported through the catch below.
            int icon = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
            Icon androidIcon = Icon.createWithResource(packageName, icon);

            for (int i = 0; i < this.shortcuts.length(); i++) {
                JSONObject shortcut = this.shortcuts.getJSONObject(i);
                // Each entry needs url, id and label; a missing key throws JSONException before
                // any shortcut is applied.
                Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.getString("url")));
                action.setPackage(packageName);

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, shortcut.getString("id"))
                    .setIcon(androidIcon)
                    .setShortLabel(shortcut.getString("label"))
                    .setLongLabel(shortcut.getString("label"))
                    .setIntent(action)
                    .build();

                shortcutInfoList.add(shortcutInfo);
            }
            // The call replaces every existing dynamic shortcut and returns false when the system
            // rate-limits it.
            if (!shortcutManager.setDynamicShortcuts(shortcutInfoList)) {
                throw new Exception("rate limited by api");
            }

            savedCallbackContext.success();

        } catch (Exception e) {
            savedCallbackContext.error(e.toString());
        }
    }
}
