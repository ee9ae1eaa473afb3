package io.vivi.screenshare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import io.vivi.client.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScreenShareService extends Service {

    /**
     * startForeground needs a nonzero id.
     */
    private static final int NOTIFICATION_ID = 12543;
    private static final String NOTIFICATION_CHANNEL_ID = "vivi_screen_sharing";
    public static final String EXTRA_PERMISSION_INTENT = "ScreenShareService_EXTRA_PERMISSION_INTENT";
    public static final String EXTRA_SERVER_IP = "ScreenShareService_EXTRA_SERVER_IP";
    public static final String EXTRA_SERVER_NAME = "ScreenShareService_EXTRA_SERVER_NAME";
    public static final String EXTRA_SERVER_URL = "ScreenShareService_EXTRA_SERVER_URL";
    public static final String EXTRA_PACKAGE_NAME = "ScreenShareService_EXTRA_PACKAGE_NAME";
    public static final String EXTRA_TARGET_WIDTH = "ScreenShareService_EXTRA_TARGET_WIDTH";
    public static final String EXTRA_TARGET_HEIGHT = "ScreenShareService_EXTRA_TARGET_HEIGHT";
    public static final String EXTRA_TARGET_FRAME_RATE = "ScreenShareService_EXTRA_TARGET_FRAME_RATE";
    public static final String EXTRA_TARGET_QUALITY_BITRATE = "ScreenShareService_EXTRA_TARGET_QUALITY_BITRATE";
    public static final String EXTRA_TARGET_VIDEO_PORT = "ScreenShareService_EXTRA_TARGET_VIDEO_PORT";

    /**
     * How long (millis) since the last successful write before giving up on sending video frames
     */
    public static final long MAX_FAILURE_TIME = TimeUnit.MINUTES.toMillis(1);

    /**
     * How many sequential frame write failures, together with MAX_FAILURE_TIME elapsed, before giving up
     */
    public static final int MAX_SEQUENTIAL_ERRORS = 10;

    public static final long REPEAT_PREVIOUS_FRAME_AFTER_US = 100000; // 1/10th of a second
    public static final int I_FRAME_INTERVAL = 5; // key frame interval in seconds

    private Intent permissionIntent;
    private int targetWidth;
    private int targetHeight;
    private int targetFrameRate;
    private int targetQualityBitrate;
    private int targetVideoPort;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    private volatile MediaCodec h264Codec;
    private BlockingQueue<BufferAvailableInfo> toSendQueue = new LinkedBlockingQueue<>();
    private boolean running;
    /**
     * Whether a sender thread is left to take the encoder's end of stream.
     */
    private volatile boolean sending;
    private static String TAG = "ShareService";

    public ScreenShareService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, so no consent to share.
        if(intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start is ignored and keeps the existing session and settings.
        if(running) {
            ScreenShare.emberLogError("Duplicate start command for ScreenShareService.");
            return START_STICKY;
        }
        String ip = intent.getStringExtra(EXTRA_SERVER_IP);
        String serverName = intent.getStringExtra(EXTRA_SERVER_NAME);
        String webUrl = intent.getStringExtra(EXTRA_SERVER_URL);
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        targetWidth = intent.getIntExtra(EXTRA_TARGET_WIDTH, 1280);
        targetHeight = intent.getIntExtra(EXTRA_TARGET_HEIGHT, 720);
        targetFrameRate = intent.getIntExtra(EXTRA_TARGET_FRAME_RATE, 30);
        targetQualityBitrate = intent.getIntExtra(EXTRA_TARGET_QUALITY_BITRATE, 2000000);
        targetVideoPort = intent.getIntExtra(EXTRA_TARGET_VIDEO_PORT, 7100);
        permissionIntent = intent.getParcelableExtra(EXTRA_PERMISSION_INTENT);
        try {
            ScreenShare.emberLog("Starting ScreenShareService");
            startSharingScreen(serverName, webUrl, packageName, ip);
            // running is set only after every step succeeds, so a failed start can be retried.
            running = true;
        } catch(Exception e) {
            ScreenShare.emberLogError("Error starting ScreenShareService", e);
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification along with foreground state.
        stopForeground(true);
        try {
            if (h264Codec != null) {
                if (sending) {
                    // This makes the encoder emit an end-of-stream buffer. The sender thread then
                    // stops and releases the codec through its own reference.
                    h264Codec.signalEndOfInputStream(); // this should make the read thread exit
                } else {
                    // The start or the connection failed, so no sender thread takes that buffer.
                    h264Codec.stop();
                    h264Codec.release();
                }
                h264Codec = null;
            }
        } catch(Exception e) {
            ScreenShare.emberLogError("Error shutting down codec", e);
        }
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        } catch(Exception e) {
            ScreenShare.emberLogError("Error shutting down virtual display", e);
        }
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        } catch(Exception e) {
            ScreenShare.emberLogError("Error shutting down media projection", e);
        }
        running = false;
        ScreenShare.emberLog("Stopped sharing screen, service destroyed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenShare.emberLog("Screen orientation changed to " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")+ " encoder and virtual display will be restarted");
        try {
            // The display is released before the codec is ended because it renders into the
            // codec's input surface. The sender thread, socket and queue are kept, so the new
            // encoder's output continues on the same connection. The old codec is ended once the
            // new one has replaced h264Codec; the sender thread sends its queued buffers, then
            // stops and releases it at its end of stream.
            virtualDisplay.release();
            mediaProjection.stop();
            final MediaCodec oldCodec = h264Codec;
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            final int screenDensity = metrics.densityDpi;

            PointF scaledSize = calculateScaledSize(metrics);

            final Surface surface = buildCodec((int)scaledSize.x, (int)scaledSize.y, toSendQueue);
            buildProjectionManagerAndDisplay(permissionIntent, screenDensity, (int)scaledSize.x, (int)scaledSize.y, surface);
            oldCodec.signalEndOfInputStream();
            ScreenShare.emberLog("Codec and virtual display restarted after orientation change");
        } catch(Exception e) {
            ScreenShare.emberLogError("Error occurred while re-building codec and display for screen orientation change", e);
            stopSelf();
        }
    }

    /**
     * Target video width/height, which is what we prefer to send
     * but that might not be possible if the screen is not large enough
     *
     * The screen is scaled down if it is bigger than the preferred target resolution,
     * keeping its own aspect ratio and fitting inside the target box
     *
     * @param metrics the screen metrics
     */
    private PointF calculateScaledSize(DisplayMetrics metrics) {
        final int fullWidth = metrics.widthPixels;
        final int fullHeight = metrics.heightPixels;

        PointF scaledSize = new PointF(fullWidth, fullHeight);

        float aspectRatio = (float)fullWidth/fullHeight;
        float targetAspectRatio = (float)targetWidth/targetHeight;

        // Scaling happens when either dimension exceeds the target. A screen within both limits
        // keeps its size apart from even rounding.
        if(fullWidth > targetWidth || fullHeight > targetHeight) {
            // Wider than the target means width is the limit; otherwise height is. Either way the
            // result fits inside the target box. For example, 2340x1080 gives 1280x590 and 1080x2340
            // gives 332x720, using 1280x720 targets.
            if(aspectRatio > targetAspectRatio) {
                scaledSize.y *= (float)targetWidth / fullWidth;
                scaledSize.x = targetWidth;
            } else {
                scaledSize.x *= (float)targetHeight / fullHeight;
                scaledSize.y = targetHeight;
            }
        }

        // Screen width and height need to be divisible by 2, round up or down here
        scaledSize.x = Math.round(scaledSize.x/2)*2;
        scaledSize.y = Math.round(scaledSize.y/2)*2;

        ScreenShare.emberLog("full resolution is "+fullWidth+"x"+fullHeight+":"+aspectRatio);
        ScreenShare.emberLog("target resolution is "+targetWidth+"x"+targetHeight+":"+targetAspectRatio);
        ScreenShare.emberLog("scaled resolution is "+(int)scaledSize.x+"x"+(int)scaledSize.y+":"+(scaledSize.x/scaledSize.y));

        return scaledSize;
    }

    private void startSharingScreen(String serverName, String webUrl, String packageName, String ip) throws IOException {

        // The service is made foreground with its notification before the projection is requested.
        // Newer Android versions require a running foreground service for media projection.
        buildNotification(serverName, webUrl, packageName);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        final int screenDensity = metrics.densityDpi;
        PointF scaledSize = calculateScaledSize(metrics);

        final Surface surface = buildCodec((int)scaledSize.x, (int)scaledSize.y, toSendQueue);

        buildProjectionManagerAndDisplay(permissionIntent, screenDensity, (int)scaledSize.x, (int)scaledSize.y, surface);

        // We aren't too worried about the size of the buffer because the tcp protocol will respond
        // if we get too charged up and maybe issue a pause
        buildNetworkThread(ip, toSendQueue);
    }

    private void buildNotification(String serverName, String webUrl, String packageName) {
        // Notification channels exist only from API 26. Older versions ignore the channel id in
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        Intent openServerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        // Restricts the view intent to the given package instead of any app that handles the URL.
        openServerIntent.setPackage(packageName);
        PendingIntent serverIntent = PendingIntent.getActivity(this, 0, openServerIntent,0);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setTicker("Sharing screen")
                .setContentTitle("Sharing screen")
                .setContentText("Vivi is sharing your screen with "+serverName)
                .setContentIntent(serverIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            ScreenShare.emberLogError("Unable to create NotificationManager");
            return;
        }
        // Low importance shows the notification without sound.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Vivi Screen Sharing", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }

    private BlockingQueue<BufferAvailableInfo> buildNetworkThread(String ip, BlockingQueue<BufferAvailableInfo> toSend) {
        NetworkDataSender dataSender = new NetworkDataSender(toSend, ip);
        sending = true;
        new Thread(dataSender).start();
        return toSend;
    }

    private void buildProjectionManagerAndDisplay(Intent permissionIntent, int screenDensity, int width, int height, Surface surface) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // RESULT_OK is passed because permissionIntent is the result data from the screen capture
        // consent screen, and it is reused on every rebuild.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, permissionIntent);
        if(mediaProjection == null) {
            throw new IllegalStateException("Could not get a MediaProjection for permissionIntent: "+permissionIntent.toString());
        }

        // AUTO_MIRROR makes the virtual display show the default display's content, rendered
        // straight into the encoder's input surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("Vivi", width, height, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);

        if(virtualDisplay == null) {
            throw new IllegalStateException("Could not create VirtualDisplay for width:"+width+" height: "+height+" density: "+screenDensity+" surface "+surface.toString());
        }
    }

    private Surface buildCodec(int width, int height, BlockingQueue<BufferAvailableInfo> toSend) throws IOException {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFrameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, targetQualityBitrate);
        // Surface color format is required because input comes from createInputSurface, not from
        // input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        // While the screen is static, the encoder re-emits the last frame after 100 ms, so the
        // receiver keeps getting frames.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_PREVIOUS_FRAME_AFTER_US);

        // Null here means no encoder supports this combination of size, frame rate and bitrate.
        String codecName = codecList.findEncoderForFormat(format);
        if(codecName == null) {
            throw new IllegalStateException("Could not find codec name for "+format.toString());
        }
        h264Codec = MediaCodec.createByCodecName(codecName);

        if(h264Codec == null) {
            throw new IllegalStateException("Could not build codec for name:"+codecName);
        }

        h264Codec.setCallback(new WriteDataCallback(toSend));
        // Async mode requires the callback to be set before configure. The input surface can only
        // be created after configure and before start.
        h264Codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = h264Codec.createInputSurface();
        h264Codec.start();
        return surface;
    }


    private static class BufferAvailableInfo {
        public int index;
        public MediaCodec.BufferInfo bufferInfo;
        /**
         * The codec is kept per entry so each buffer is released on the codec that produced it.
         * This matters after an orientation change has replaced h264Codec.
         */
        public MediaCodec codec;

        public BufferAvailableInfo(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
            this.index = index;
            this.bufferInfo = bufferInfo;
            this.codec = codec;
        }
    }

    private class NetworkDataSender implements Runnable {

        private BlockingQueue<BufferAvailableInfo> toSend;
        private String ip;

        public NetworkDataSender(BlockingQueue<BufferAvailableInfo> toSend, String ip) {
            this.toSend = toSend;
            this.ip = ip;
        }

        public void run() {
            SocketChannel channel;
            try {
                ScreenShare.emberLog("Opening connection to "+ip+":"+targetVideoPort);
                channel = SocketChannel.open(new InetSocketAddress(ip, targetVideoPort));

                // Nagle batching is turned off so each small frame is sent at once.
                channel.socket().setTcpNoDelay(true);
                channel.socket().setTrafficClass(24); // IPTOS_LOWDELAY | IPTOS_THROUGHPUT

                ScreenShare.emberLog("Connection to "+ip+":"+targetVideoPort+" open!  Data will be sent shortly");

            } catch(IOException e) {
                ScreenShare.emberLogError("Error connecting to "+ip+":"+targetVideoPort+" ,telling screen share service to shutdown", e);
                // this should kill the MediaCodec.Callback if its still filling the toSend queue
                sending = false;
                stopSelf();
                return;
            }

            boolean firstWriteSucceeded = false;
            long lastWriteSucceeded = System.currentTimeMillis();
            // Header: frame length, then the sub-second fraction (in 1/2^32 s) and the whole seconds of the timestamp
            ByteBuffer headerBuffer = ByteBuffer.allocate(12);
            // All three header ints are little-endian. The encoded data that follows is raw H.264
            // bytes.
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int numSequentialErrors = 0;
            // TODO: this thread doesnt respond to being interrupted, it only exits on end of stream
            // or after repeated write failures
            while(true) {
                MediaCodec.BufferInfo bufferInfo = null;
                MediaCodec codec = null;
                BufferAvailableInfo metaInfo = null;
                try {
                    // This waits with no timeout. The loop only leaves on end of stream or after
                    // repeated write failures.
                    metaInfo = toSend.take(); // blocks until a frame is encoded and ready to be sent across the network

                    codec = metaInfo.codec;
                    bufferInfo = metaInfo.bufferInfo;
                    ByteBuffer encodedData = codec.getOutputBuffer(metaInfo.index);

                    try {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // this should be the first output generated by the codec, which should include
                            // SPS and PPS information for this stream
                            Log.d(TAG, "Got h264 header information (this contains the SPS and PPS");
                        }
                        // keyframes are probably the only thing we actually need but we'll send it all just in case
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            Log.d(TAG, "Got key frame");
                        }
                        if (bufferInfo.size > 0) {
                            long encodedPresentationTimestampNanos = bufferInfo.presentationTimeUs * 1000;
                            int secondsTimestamp = (int) (encodedPresentationTimestampNanos / 1000000000L);
                            // Converts the nanosecond remainder to a 32-bit binary fraction of a
                            // second. For example, 1,500,000 us becomes 1,500,000,000 ns, so
                            // seconds = 1 and the fraction is 500,000,000 * 2^32 / 10^9 = 2^31,
                            // which becomes 0x80000000 (negative as an int). The receiver must
                            // read this field as unsigned. The shift fits in a long because the
                            // remainder is below 10^9.
                            int subSecondsTimestamp = (int) (((encodedPresentationTimestampNanos % 1000000000L) << 32) / 1000000000L);

                            // The single header buffer is reused for every frame. Rewinding lets
                            // the puts overwrite bytes 0 to 11 instead of overflowing the 12-byte
                            // buffer.
                            headerBuffer.rewind();
                            headerBuffer.putInt(bufferInfo.size);
                            headerBuffer.putInt(subSecondsTimestamp);
                            headerBuffer.putInt(secondsTimestamp);

                            // The second rewind moves the position back to 0 after the three puts.
                            // Without it, position equals limit at 12 and the header write sends
                            // nothing.
                            headerBuffer.rewind();
                            channel.write(headerBuffer);
                            channel.write(encodedData);
                        }
                        // Zero-size buffers, such as the end-of-stream one, write nothing but
                        // still count as a success and reset the error count.
                        lastWriteSucceeded = System.currentTimeMillis();
                        if(!firstWriteSucceeded) {
                            firstWriteSucceeded = true;
                            ScreenShare.emberLog("Successfully sent first video frame.  frame is "+bufferInfo.size+" bytes.  Screen sharing is now working.");
                        }
                        numSequentialErrors = 0;
                    } catch (IOException e) {
                        numSequentialErrors++;
                        ScreenShare.emberLogError("error writing encoded data to output stream", e);
                        long timeSinceLastWrite = System.currentTimeMillis() - lastWriteSucceeded;
                        // Giving up needs both conditions: more than 10 failures in a row and over
                        // a minute since the last success. Because the encoder repeats frames at
                        // least every 100 ms, a dead connection keeps producing failures to count.
                        if(numSequentialErrors > MAX_SEQUENTIAL_ERRORS && timeSinceLastWrite > MAX_FAILURE_TIME) {
                            ScreenShare.emberLogError("We have now experienced "+numSequentialErrors+" failures and it has been "+timeSinceLastWrite+" ms since it last worked, shutting down screen sharing", e);
                            sending = false;
                            stopSelf();
                            channel.close();
                            return;
                        }
                    }
                    // Every dequeued index must go back to the codec, including after a failed
                    // write. Otherwise the encoder runs out of output buffers and stops producing
                    // frames.
                    codec.releaseOutputBuffer(metaInfo.index, false);

                    // The end-of-stream buffer follows signalEndOfInputStream in onDestroy, or in
                    // onConfigurationChanged for the replaced codec, whose end leaves the
                    // connection open.
                    // Checking it after the release means that last buffer is handed back before
                    // the codec is stopped.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (h264Codec != null && codec != h264Codec) {
                            codec.stop();
                            codec.release();
                            continue;
                        }
                        ScreenShare.emberLog("End of stream from encoder reached, closing streams and stopping network thread");
                        try {
                            channel.close();
                            codec.stop();
                            codec.release();
                        } catch (IOException e) {
                            ScreenShare.emberLogError("Error closing output stream after end of encoder stream reached", e);
                        }
                        return;
                    }
                } catch(Exception e) {
                    ScreenShare.emberLogError("Error sending data from encoder queue", e);
                }
            }
        }
    }


    private static class WriteDataCallback extends MediaCodec.Callback {

        private BlockingQueue<BufferAvailableInfo> sendQueue;

        public WriteDataCallback(BlockingQueue<BufferAvailableInfo> sendQueue) {
            super();
            this.sendQueue = sendQueue;
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            // never get called because input is from a surface
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            try {
                // The queue has no practical capacity limit, so put does not block. Each entry
                // holds an unreleased codec buffer, so the backlog is effectively bounded by the
                // encoder's own output buffer count. Once all are queued, encoding stalls.
                sendQueue.put(new BufferAvailableInfo(codec, index, info));
            } catch (InterruptedException e) {
                ScreenShare.emberLogError("Error putting data into network send queue", e);
            }
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            ScreenShare.emberLogError("Got codec error: ", e);
            // TODO: this should probably cause us to try shutting down sharing (or at least try to start a new codec?)
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            ScreenShare.emberLog("Encoder output format changed: "+format);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
