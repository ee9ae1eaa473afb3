/*
 * Runs screen sharing end to end on Robolectric. The plugin asks for capture consent, the answered
 * consent starts ScreenShareService, and the service encodes the screen with an AVC (H.264) codec
 * and streams each frame over TCP to a loopback ServerSocket standing in for the receiver. A fake
 * encoder is registered, output is produced by feeding its input buffers by hand, and released
 * codecs are recorded. The tests check the frame header, the notification, display cleanup,
 * encoder rebuild on rotation, duplicate starts and failures. Status messages arrive on the kept
 * plugin callback, which tests poll.
 */
package io.vivi.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import io.vivi.client.R;
import io.vivi.client.RunningApp;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShareTest.ReleaseRecordingMediaCodec.class)
public class ScreenShareTest {

    /** Robolectric's codec, which also records the codecs that have been released. */
    @Implements(MediaCodec.class)
    public static class ReleaseRecordingMediaCodec extends ShadowMediaCodec {
        /**
         * Concurrent, since the service may release codecs off the test thread; static, so entries
         * outlive a test, but each test checks only its own codecs.
         */
        static final Set<MediaCodec> released = ConcurrentHashMap.newKeySet();
        @RealObject private MediaCodec codec;

        @Implementation
        protected void native_release() {
            // Recording instead of releasing lets tests tell whether and when the service gave an
            // encoder up.
            released.add(codec);
        }
    }

    /** A media projection must register a callback: off on a device for the manifest's target 28. */
    private static final long MEDIAPROJECTION_REQUIRE_CALLBACK = 269849258L;

    private final RunningApp app = new RunningApp();
    private final Application application = app.activity.getApplication();
    private final ScreenShare plugin = (ScreenShare) app.plugin("ScreenShare");
    private final RunningApp.Answers answers = new RunningApp.Answers();
    private ServerSocket receiver;

    @Before
    public void setUp() throws Exception {
        // ChangeConfig takes enabled changes first and disabled ones second, so this switches the
        // requirement off for the whole test.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                Collections.emptySet(), Collections.singleton(MEDIAPROJECTION_REQUIRE_CALLBACK)));
        // The device's hardware encoder.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 4096);
        // Robolectric's codec list holds only what tests add, so this surface-input encoder is the
        // one AVC encoder available.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("fake.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avcLevel()})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        receiver = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Ten-second accept timeout, so a service that never connects fails the test instead of
        // hanging it.
        receiver.setSoTimeout(10000);
    }

    private static MediaCodecInfo.CodecProfileLevel avcLevel() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        return level;
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
        // Overrides are process-wide and must not leak into the next test.
        Compatibility.clearOverrides();
    }

    private void startScreenShare() throws Exception {
        // Eight arguments in the plugin's order: room name, receiver address, page URL, 1280 and
        // 720, 30, 2000000, receiver port. The name and URL reappear in the notification.
        JSONArray args = new JSONArray().put("Room 1").put("127.0.0.1").put("https://vivi.example/room")
                .put(1280).put(720).put(30).put(2000000).put(receiver.getLocalPort());
        assertTrue(plugin.execute("startScreenShare", args, answers));
    }

    /** The consent screen's answer, as the system hands it back to the activity. */
    private void answerConsent(int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The consent screen must be started for a result with request code 5437; that code comes
        // back with the answer.
        assertEquals(5437, request.requestCode);
        Binder projection = new Binder();
        // A Binder holding a null proxy lets MediaProjectionManager build a projection from the
        // extra; every proxy call returns a default value.
        projection.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        shadowOf(app.activity).receiveResult(request.intent, resultCode, consent);
    }

    private ServiceController<ScreenShareService> startService() throws Exception {
        startScreenShare();
        answerConsent(Activity.RESULT_OK);
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs create and start itself.
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class, started);
        // Start id 1; the duplicate-start test sends id 2.
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static MediaCodec codec(ScreenShareService service) {
        // Reads a private field, so renaming h264Codec in the service breaks these tests.
        return ReflectionHelpers.getField(service, "h264Codec");
    }

    /** One frame of the screen into the encoder; idling the main looper runs the codec's callback. */
    private static void sendFrame(MediaCodec codec, byte[] frame, long timeUs, int flags) {
        // Always input buffer 0 and timestamps in microseconds; Robolectric's codec passes the
        // bytes through unchanged as output.
        codec.getInputBuffer(0).put(frame);
        codec.queueInputBuffer(0, 0, frame.length, timeUs, flags);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readFrame(DataInputStream in, int size, int fraction, int seconds) throws Exception {
        // Each frame on the wire: a 12-byte little-endian header of payload size, fraction and
        // whole seconds, then the payload. For 1500000 microseconds the header holds 1 second and
        // fraction 0x80000000, half of 2^32.
        byte[] header = new byte[12];
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(size, fields.getInt());
        assertEquals(fraction, fields.getInt());
        assertEquals(seconds, fields.getInt());
        byte[] data = new byte[size];
        in.readFully(data);
        return data;
    }

    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, then one last check so a condition met
        // during the final sleep still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private boolean logged(String text) throws InterruptedException {
        // Status messages come as plugin results on the kept callback; results without a string
        // message are skipped.
        return eventually(() -> answers.results.stream()
                .anyMatch(result -> result.getStrMessage() != null && result.getStrMessage().contains(text)));
    }

    @Test
    public void consentStartsServiceThatStreamsFramesToReceiver() throws Exception {
        // Scaling a 2340 by 1080 screen to 1280 wide keeps the aspect ratio: 1080 × 1280 / 2340 ≈
        // 590.8, so the expected height is 590.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(2340);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(1080);
        ScreenShareService service = startService().get();

        PluginResult first = answers.results.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
        // The start answer keeps the callback open so later status messages can use it.
        assertTrue(first.getKeepCallback());
        assertTrue(logged("scaled resolution is 1280x590"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notification_icon, notification.getSmallIcon().getResId());
        assertEquals("Vivi is sharing your screen with Room 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification views the room URL, limited to this app's package.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("https://vivi.example/room"), open.getData());
        assertEquals("io.vivi.client", open.getPackage());

        try (Socket connection = receiver.accept()) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] frame = "fifteen bytes!!".getBytes();
            sendFrame(codec(service), frame, 1500000L, 0);
            // The 15-byte payload arrives unchanged after its header.
            assertEquals(new String(frame), new String(readFrame(in, 15, 0x80000000, 1)));
        }
    }

    @Test
    public void stopEndsTheServiceAndReleasesTheDisplay() throws Exception {
        DisplayManager displays = app.activity.getSystemService(DisplayManager.class);
        ServiceController<ScreenShareService> controller = startService();
        // The service's virtual display joins the default one; after stop only the default may
        // remain.
        assertEquals(2, displays.getDisplays().length);

        assertTrue(plugin.execute("stopScreenShare", new JSONArray(), answers));
        // Robolectric only records the stop request, so the test destroys the service by hand.
        assertEquals(ScreenShareService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(logged("Stopped sharing screen, service destroyed"));
        assertEquals(1, displays.getDisplays().length);
    }

    @Test
    public void orientationChangeRebuildsEncoderOnTheSameConnection() throws Exception {
        ServiceController<ScreenShareService> controller = startService();
        MediaCodec before = codec(controller.get());
        try (Socket connection = receiver.accept()) {
            Configuration landscape = new Configuration(application.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.get().onConfigurationChanged(landscape);
            assertTrue(logged("Codec and virtual display restarted after orientation change"));
            MediaCodec after = codec(controller.get());
            assertNotSame(before, after);
            // The old encoder must stay alive after rotation until it drains.
            assertFalse(ReleaseRecordingMediaCodec.released.contains(before));

            // The replaced encoder's last frame and end of stream, then the new encoder's frame.
            sendFrame(before, new byte[] {5}, 1000000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            sendFrame(after, new byte[] {7, 8}, 2000000L, 0);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // 1000000 microseconds gives 1 second with fraction 0, 2000000 gives 2; the old
            // encoder's frame must come first on the same socket.
            assertEquals(5, readFrame(in, 1, 0, 1)[0]);
            assertEquals(8, readFrame(in, 2, 0, 2)[1]);
            // The replaced encoder is released only after its end of stream, asynchronously, hence
            // the polling.
            assertTrue(eventually(() -> ReleaseRecordingMediaCodec.released.contains(before)));
        }
    }

    @Test
    public void refusedConsentOrMissingArgumentsStartNothing() throws Exception {
        startScreenShare();
        answerConsent(Activity.RESULT_CANCELED);
        assertTrue(logged("User did not provide permission to share screen"));
        // Refused consent only logs; no service is started.
        assertNull(shadowOf(application).getNextStartedService());

        JSONArray nameAndIpOnly = new JSONArray().put("Room 1").put("127.0.0.1");
        // With two of eight arguments execute throws JSONException, and no consent screen is
        // requested.
        assertThrows(JSONException.class, () -> plugin.execute("startScreenShare", nameAndIpOnly, answers));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void secondStartKeepsTheRunningSession() throws Exception {
        ServiceController<ScreenShareService> controller = startService();
        MediaCodec running = codec(controller.get());
        // A second start while running must be logged and ignored, keeping the same encoder.
        controller.startCommand(0, 2);
        assertTrue(logged("Duplicate start command for ScreenShareService."));
        assertSame(running, codec(controller.get()));
    }

    @Test
    public void refusedConnectionStopsTheServiceAndReleasesTheEncoder() throws Exception {
        // Closing the receiver first makes the service's connection attempt fail.
        receiver.close();
        ServiceController<ScreenShareService> controller = startService();
        ScreenShareService service = controller.get();
        MediaCodec encoder = codec(service);
        assertTrue(logged("Error connecting to 127.0.0.1:" + receiver.getLocalPort()));
        // The failed connection makes the service stop itself, asynchronously.
        assertTrue(eventually(() -> shadowOf(service).isStoppedBySelf()));
        controller.destroy();
        // Destroying the stopped service must release its encoder.
        assertTrue(ReleaseRecordingMediaCodec.released.contains(encoder));
    }

    @Test
    public void restartWithoutIntentStopsTheService() {
        // Created but never started; a null intent is what the system passes when it restarts a
        // killed sticky service.
        ScreenShareService service = Robolectric.buildService(ScreenShareService.class).create().get();
        // The service must return START_NOT_STICKY, so it is not restarted again, and stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
