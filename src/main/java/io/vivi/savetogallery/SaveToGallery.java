/*
 * Saves a Base64-encoded payload as a file under the shared Pictures directory and reports the
 * outcome to the JavaScript caller through a Cordova callback. A "save" call stores its three
 * arguments and the callback in fields, then either writes at once or asks for storage permission.
 * In the permission case, the result handler later calls the same save routine, so the fields must
 * still hold that call's values. Before writing, the target is confined to the Pictures tree by
 * comparing canonical paths. After writing, a media-scan broadcast is sent so gallery apps can
 * pick up the file.
 */
package io.vivi.savetogallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class SaveToGallery extends CordovaPlugin {

    private String encodedData, folder, name;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_REQUEST_CODE = 0;
    private CallbackContext savedCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        savedCallbackContext = callbackContext;
        if(action.equals("save")) {
            // optString yields an empty string for a missing argument, so an absent folder
            // resolves to Pictures itself.
            this.encodedData = args.optString(0);
            this.folder = args.optString(1);
            this.name = args.optString(2);

            if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                save();
            } else {
                PermissionHelper.requestPermission(this, WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return true;
        }
        return false;
    }

    private void save() {
        try {
            byte[] data = Base64.decode(encodedData, Base64.DEFAULT);

            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File path = new File(pictures, folder);
            File file = new File(path, name);
            String picturesPath = pictures.getCanonicalPath();
            String folderPath = path.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks, so a folder like "../x" ends up outside
            // Pictures and fails here. The folder may equal Pictures, but the file itself must lie
            // strictly below it.
            if (!(folderPath.equals(picturesPath) || isWithin(picturesPath, folderPath))
                    || !isWithin(picturesPath, file.getCanonicalPath())) {
                throw new IOException("Invalid folder or file name");
            }
            if (!path.exists()) {
                path.mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            cordova.getActivity().sendBroadcast(mediaScanIntent);

            savedCallbackContext.success();
        } catch(Exception e) {
            savedCallbackContext.error(e.toString());
        }
    }

    private static boolean isWithin(String basePath, String candidatePath) {
        // The trailing separator stops a sibling such as /sdcard/Pictures2 from matching the base
        // /sdcard/Pictures.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return candidatePath.startsWith(prefix);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // result of the permission popup
        for (int r : grantResults) {
            // Any denied entry ends the call with an error; an empty results array falls through
            // to the save.
            if (r == PackageManager.PERMISSION_DENIED) {
                savedCallbackContext.error("permission denied");
                return;
            }
        }

        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_REQUEST_CODE)
            save();
    }
}
