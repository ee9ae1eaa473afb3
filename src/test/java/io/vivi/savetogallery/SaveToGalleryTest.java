/*
 * Drives the SaveToGallery save action with a Base64 image, a folder and a file name, as the page
 * would. The first save triggers a storage permission request, which the tests answer through the
 * activity as the system would. They then check the files under the public Pictures folder, the
 * media scanner broadcasts and each result's status. Refused permission, names that climb out of
 * Pictures and unknown actions must write nothing.
 */
package io.vivi.savetogallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import io.vivi.client.RunningApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveToGalleryTest {

    private static final byte[] IMAGE = {1, 2, 3, 4, 5};

    private final RunningApp app = new RunningApp();
    private final SaveToGallery plugin = (SaveToGallery) app.plugin("SaveToGallery");
    private final RunningApp.Answers answers = new RunningApp.Answers();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    private boolean save(String folder, String name) throws Exception {
        // Arguments in the plugin's order: data, folder under Pictures, file name. The return
        // value only says the action was known; the outcome arrives in answers.
        JSONArray args = new JSONArray().put(Base64.encodeToString(IMAGE, Base64.DEFAULT)).put(folder).put(name);
        return plugin.execute("save", args, answers);
    }

    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Passing the request back through the activity lets Cordova route the answer to the
        // plugin that asked.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void savesIntoNewFolderAfterGrantAndHasItScanned() throws Exception {
        // Without permission the save waits: nothing is written until the grant below, yet a.png
        // must exist afterwards.
        assertTrue(save("Vivi", "a.png"));
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(save("Vivi", "b.png"));

        for (String name : new String[] {"a.png", "b.png"}) {
            File file = new File(pictures, "Vivi/" + name);
            assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));
            // Each file must be announced to the media scanner by a broadcast whose data is that
            // file's URI.
            assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())));
        }
        // One OK per save, so the waiting first save answered exactly once after the grant.
        assertEquals(2, answers.results.size());
        for (PluginResult result : answers.results) {
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        }
    }

    @Test
    public void deniedPermissionOrEscapingNameAnswersErrorAndWritesNothing() throws Exception {
        assertTrue(save("Vivi", "a.png"));
        // Denial answers the waiting save with an error and must not even create the folder.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        assertEquals("permission denied", answers.last().getStrMessage());
        assertFalse(new File(pictures, "Vivi").exists());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One name escapes through the folder, the other through the file name; both resolve to
        // a.png in the parent of Pictures, the file checked below.
        List<String[]> escapes = List.of(new String[] {"..", "a.png"}, new String[] {"Vivi", "../../a.png"});
        for (String[] escape : escapes) {
            // Permission is already granted, so the error must come from name validation.
            assertTrue(save(escape[0], escape[1]));
            assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
            assertTrue(answers.last().getStrMessage().contains("Invalid folder or file name"));
        }
        assertFalse(new File(pictures.getParentFile(), "a.png").exists());
        assertFalse(new File(pictures, "Vivi").exists());

        // An unknown action returns false, which Cordova reports to the page as an invalid action.
        assertFalse(plugin.execute("delete", new JSONArray(), answers));
    }
}
