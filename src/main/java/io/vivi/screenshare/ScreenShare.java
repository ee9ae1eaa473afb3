/*
 * Starts and stops a screen-sharing background service from JavaScript, after first getting the
 * user's screen-capture consent. "startScreenShare" reads eight positional arguments into instance
 * fields, then launches the system capture-consent activity. When its result arrives, the fields
 * and the consent intent are packed into extras for ScreenShareService. "stopScreenShare" stops
 * that service directly. The most recent callback is kept in a static field and reused by the
 * static logging helpers, which send kept-alive results so one JavaScript callback can receive
 * many messages, including messages from code outside this class.
 */
package io.vivi.screenshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenShare extends CordovaPlugin {
    private static final int PERMISSION_CODE = 5437;

    /**
     * Static and overwritten by every execute call, so log messages always go to the latest
     * caller's callback, whichever plugin instance or thread sends them.
     */
    private static CallbackContext savedCallbackContext;
    private static final int NAME_PARAM_INDEX = 0;
    private static final int IP_PARAM_INDEX = 1;
    private static final int URL_PARAM_INDEX = 2;
    private static final int TARGET_WIDTH_PARAM_INDEX = 3;
    private static final int TARGET_HEIGHT_PARAM_INDEX = 4;
    private static final int TARGET_FRAME_RATE_PARAM_INDEX = 5;
    private static final int TARGET_QUALITY_BITRATE_PARAM_INDEX = 6;
    private static final int TARGET_VIDEO_PORT_PARAM_INDEX = 7;

    private String name;
    private String ip;
    private String url;
    private int targetWidth;
    private int targetHeight;
    private int targetFrameRate;
    private int targetQualityBitrate;
    private int targetVideoPort;

    /**
     * Sends the message as an OK result with keep-callback set, so the JavaScript callback stays
     * registered for further messages; calling this before any execute throws.
     */
    public static synchronized void emberLog(String message) {
        if(savedCallbackContext == null) {
            throw new IllegalStateException("Somehow our savedCallbackContext is null!");
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
    }

    public static synchronized void emberLogError(String message) {
        if(savedCallbackContext == null) {
            throw new IllegalStateException("Somehow our savedCallbackContext is null!");
        }
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
    }

    /**
     * Appends the full stack trace text of t after a newline, then sends it through the
     * single-argument error overload.
     */
    public static synchronized void emberLogError(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        emberLogError(message + "\n" + sw.toString());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        savedCallbackContext = callbackContext;

        final Context context = cordova.getActivity();

        if(action.equals("startScreenShare")) {
            // getString and getInt throw JSONException for a missing or mistyped argument, which
            // aborts execute after only the earlier fields have been replaced.
            this.name = args.getString(NAME_PARAM_INDEX);
            this.ip = args.getString(IP_PARAM_INDEX);
            this.url = args.getString(URL_PARAM_INDEX);
            this.targetWidth = args.getInt(TARGET_WIDTH_PARAM_INDEX);
            this.targetHeight = args.getInt(TARGET_HEIGHT_PARAM_INDEX);
            this.targetFrameRate = args.getInt(TARGET_FRAME_RATE_PARAM_INDEX);
            this.targetQualityBitrate = args.getInt(TARGET_QUALITY_BITRATE_PARAM_INDEX);
            this.targetVideoPort = args.getInt(TARGET_VIDEO_PORT_PARAM_INDEX);

            emberLog("startScreenShare called for name:" + this.name + " ip:" + this.ip + " targetHeight:" + this.targetHeight + " targetWidth:" + this.targetWidth + " targetFrameRate:" + this.targetFrameRate + " targetQualityBitrate:" + this.targetQualityBitrate + " targetVideoPort:" + this.targetVideoPort + ".  Starting screen share service");
            // Execute returns at once; the service is started later from onActivityResult, using
            // the fields set above.
            requestPermission();

            return true;
        }

        if(action.equals("stopScreenShare")) {
            emberLog("stopScreenShare called.  Stopping screen share service");
            // Needs none of the captured arguments; stopping a service that is not running has no
            // effect.
            context.stopService(new Intent(context, ScreenShareService.class));

            return true;
        }

        return false;
    }

    private void requestPermission() {
        emberLog("Requesting permission to share screen");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) cordova.getActivity().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        // Opens the system screen-capture consent dialog; its result returns to onActivityResult
        // tagged with PERMISSION_CODE.
        cordova.startActivityForResult(this, mediaProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != PERMISSION_CODE) {
            emberLog("Unknown request code in activity result: " + requestCode);
            return;
        }

        // A refusal is reported as an ordinary OK log message, not as an error result, and nothing
        // is started.
        if (resultCode != Activity.RESULT_OK) {
           emberLog("User did not provide permission to share screen");
           return;
        }

        emberLog("User provided permission - starting to share screen");

        startSharingService(data);
    }

    private void startSharingService(Intent data) {
        final Context context = cordova.getActivity();
        String packageName = cordova.getActivity().getPackageName();
        Intent service = new Intent(context, ScreenShareService.class);
        service.putExtra(ScreenShareService.EXTRA_SERVER_NAME, this.name);
        service.putExtra(ScreenShareService.EXTRA_SERVER_IP, this.ip);
        service.putExtra(ScreenShareService.EXTRA_SERVER_URL, this.url);
        service.putExtra(ScreenShareService.EXTRA_TARGET_WIDTH, this.targetWidth);
        service.putExtra(ScreenShareService.EXTRA_TARGET_HEIGHT, this.targetHeight);
        service.putExtra(ScreenShareService.EXTRA_TARGET_FRAME_RATE, this.targetFrameRate);
        service.putExtra(ScreenShareService.EXTRA_TARGET_QUALITY_BITRATE, this.targetQualityBitrate);
        service.putExtra(ScreenShareService.EXTRA_TARGET_VIDEO_PORT, this.targetVideoPort);
        // The consent result intent returned by the capture dialog travels to the service as an
        // extra, alongside the other values.
        service.putExtra(ScreenShareService.EXTRA_PERMISSION_INTENT, data);
        service.putExtra(ScreenShareService.EXTRA_PACKAGE_NAME, packageName);
        context.startService(service);
    }
}
