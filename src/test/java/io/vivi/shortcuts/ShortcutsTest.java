/*
 * Checks the Shortcuts plugin, which turns a JSON list of entries with id, label and url into the
 * launcher's dynamic shortcuts. Results land in the RunningApp callback, and the published
 * shortcuts are read back from Robolectric's ShortcutManager, so each test sees what the launcher
 * would show. One bad entry must fail the whole call rather than publish part of the list.
 */
package io.vivi.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import io.vivi.client.R;
import io.vivi.client.RunningApp;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private final RunningApp app = new RunningApp();
    private final Shortcuts plugin = (Shortcuts) app.plugin("Shortcuts");
    private final RunningApp.Answers answers = new RunningApp.Answers();
    private final ShortcutManager shortcutManager = app.activity.getSystemService(ShortcutManager.class);

    /**
     * Builds one entry in the shape the page sends.
     */
    private static JSONObject entry(String id, String label, String url) throws Exception {
        return new JSONObject().put("id", id).put("label", label).put("url", url);
    }

    @Test
    public void supportsDynamicShortcuts() throws Exception {
        assertTrue(plugin.execute("supportsDynamicShortcuts", new JSONArray(), answers));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        // The boolean arrives as the result's message string, "true".
        assertEquals("true", answers.last().getMessage());
    }

    @Test
    public void publishesOneShortcutPerEntry() throws Exception {
        JSONArray entries = new JSONArray()
                .put(entry("home", "Home", "https://vivi.example/home"))
                .put(entry("share", "Share", "https://vivi.example/share"));
        // The whole list is the single first argument.
        assertTrue(plugin.execute("setDynamicShortcuts", new JSONArray().put(entries), answers));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());

        List<ShortcutInfo> published = shortcutManager.getDynamicShortcuts();
        // Compared as a set, since the publishing order is not checked.
        assertEquals(Set.of("home", "share"), published.stream().map(ShortcutInfo::getId).collect(Collectors.toSet()));
        for (ShortcutInfo shortcut : published) {
            // With only two entries, any id other than home belongs to the second.
            JSONObject expected = entries.getJSONObject(shortcut.getId().equals("home") ? 0 : 1);
            assertEquals(expected.getString("label"), shortcut.getShortLabel());
            // The one label serves as both the short and the long label.
            assertEquals(expected.getString("label"), shortcut.getLongLabel());
            // Every shortcut uses the launcher icon.
            assertEquals(R.mipmap.ic_launcher, shortcut.getIcon().getResId());
            Intent intent = shortcut.getIntent();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(expected.getString("url")), intent.getData());
            // Each shortcut views its URL with an intent limited to this app's package.
            assertEquals("io.vivi.client", intent.getPackage());
        }
    }

    @Test
    public void entryWithoutUrlAnswersErrorAndPublishesNothing() throws Exception {
        JSONArray entries = new JSONArray()
                .put(entry("home", "Home", "https://vivi.example/home"))
                .put(new JSONObject().put("id", "share").put("label", "Share"));
        assertTrue(plugin.execute("setDynamicShortcuts", new JSONArray().put(entries), answers));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        // Nothing is published, not even the valid first entry.
        assertTrue(shortcutManager.getDynamicShortcuts().isEmpty());
    }
}
