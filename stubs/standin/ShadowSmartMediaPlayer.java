/*
 * Stand-in for the native player engine behind SmartMediaPlayer (the engine library its static
 * block loads), a renderer that is not rebuilt here. A Robolectric shadow of SmartMediaPlayer,
 * registered in src/test/resources/robolectric.properties, implementing the native methods
 * SmartMediaPlayer calls. It decodes nothing: it reads the HLS playlist it is given and drives
 * SmartMediaPlayer's static callbacks (MediaCodec and AudioTrack) and postEventFromNative with
 * data and timing taken from it, on the main looper's clock.
 *
 * Its own output format: 44100 Hz, 2 channels, signed 16 bits, silence. Where a playlist gives no
 * variant attributes: 640 x 360, 25 frames a second, H.264.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import tv.cysazo.smartplayer.SmartMediaPlayer;

@Implements(value = SmartMediaPlayer.class, isInAndroidSdk = false)
public class ShadowSmartMediaPlayer {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int SAMPLE_FMT_S16 = 2;
    private static final int DEFAULT_WIDTH = 640, DEFAULT_HEIGHT = 360;
    private static final double DEFAULT_FRAME_RATE = 25;

    // SmartMediaPlayer's event and video format codes
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_PLAYBACK_MP4URL = 300;
    private static final int VIDEO_FORMAT_H264 = 1, VIDEO_FORMAT_HEVC = 2;
    private static final int MEDIA_INFO_BUFFERING_START = 701, MEDIA_INFO_BUFFERING_END = 702;
    private static final int MEDIA_ERROR_UNKNOWN = 1, MEDIA_ERROR_IO = -1004;

    private Object ref;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Runnable next = this::nextFrame;

    private String[] sources = new String[0];
    private Map<String, String> headers;
    private int source;
    private Playlist playlist;
    private byte[][] segmentData;
    private int segmentsFetched;
    /** firstFrame[s] is the first frame of segment s; firstFrame[segments] is the frame count. */
    private int[] firstFrame;
    private int width, height, durationMs;
    private double frameRate;

    private int frame;
    private long seq;
    private double clock;
    private boolean started, playing, endQueued, looping;

    @Implementation
    protected void native_setup(Object mediaplayer_this) {
        ref = mediaplayer_this;
        ReflectionHelpers.setField(((WeakReference<?>) ref).get(), "mNativeCtx", 1);
    }

    @Implementation
    protected void native_setDataSource(String path, String[] keys, String[] values) {
        sources = new String[] {path};
        headers = new LinkedHashMap<>();
        for (int i = 0; keys != null && i < keys.length; i++)
            headers.put(keys[i], values[i]);
    }

    @Implementation
    protected void native_setDataSourceArray(String[] paths) {
        sources = paths.clone();
        headers = null;
    }

    @Implementation
    protected void native_prepare() throws IOException {
        open(0);
    }

    @Implementation
    protected void native_prepareAsync() {
        try {
            open(0);
            post(MEDIA_PREPARED, 0, 0, null);
        } catch (IOException e) {
            post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, 0, null);
        }
    }

    /** Reads source index's playlist and sets up the decoder and the audio track for it. */
    private void open(int index) throws IOException {
        if (index >= sources.length)
            throw new IOException("no data source");
        source = index;
        playlist = Playlist.read(sources[index], headers);
        int[] size = playlist.resolution();
        String rate = playlist.attribute("FRAME-RATE");
        String codecs = playlist.attribute("CODECS");
        width = size != null ? size[0] : DEFAULT_WIDTH;
        height = size != null ? size[1] : DEFAULT_HEIGHT;
        frameRate = rate != null ? Double.parseDouble(rate) : DEFAULT_FRAME_RATE;
        boolean hevc = codecs != null && (codecs.contains("hvc1") || codecs.contains("hev1"));
        durationMs = playlist.durationMs();

        int segments = playlist.segments.size();
        segmentData = new byte[segments][];
        segmentsFetched = 0;
        firstFrame = new int[segments + 1];
        for (int s = 0; s < segments; s++)
            firstFrame[s + 1] = firstFrame[s] + (int) Math.max(1, Math.round(playlist.segments.get(s).seconds * frameRate));
        frame = 0;
        clock = 0;
        started = false;
        endQueued = false;

        // a device's decoder has input buffers of KEY_MAX_INPUT_SIZE
        ShadowMediaCodec.addDecoder(hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(width * height, width * height, (in, out) -> out.put(in)));
        call("initVideoCodec", ref, hevc ? VIDEO_FORMAT_HEVC : VIDEO_FORMAT_H264, width, height, null, null);
        call("initAudioTrack", ref, SAMPLE_RATE, CHANNELS, SAMPLE_FMT_S16);
        post(MEDIA_SET_VIDEO_SIZE, width, height, null);
    }

    @Implementation
    protected void native_start() {
        if (playlist == null)
            return;
        if (!started) {
            started = true;
            call("VideoCodecStart", ref);
            post(MEDIA_PLAYBACK_MP4URL, 0, 0, sources[source]);
        }
        call("AudioTrackPlay", ref);
        playing = true;
        stopTicks();
        handler.post(tick);
    }

    /** One frame period: a frame in, decoded frames out and shown when due, a frame of silence. */
    private void tick() {
        if (frame < firstFrame[firstFrame.length - 1]) {
            if (!queueFrame())
                return;
        } else if (!endQueued) {
            int index = (int) call("VideoCodecDequeueInputBuffer", ref);
            if (index >= 0) {
                call("VideoCodecQueueInputBuffer", ref, null, 0, index, seq++, clock, 1);
                endQueued = true;
            }
        }
        long out;
        do {
            out = (long) call("VideoCodecDequeueOutputBuffer", ref);
        } while (out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
        while ((int) call("VideoCodecGetBufferSize", ref) > 0) {
            double due = (double) call("VideoCodecGetMinBufferTimestamp", ref);
            if (due < 0 || due - clock >= 0.005)
                break;
            call("VideoCodecReleaseOutputBuffer", ref, clock, true);
        }
        byte[] silence = new byte[(int) (SAMPLE_RATE / frameRate) * CHANNELS * 2];
        call("AudioTrackWriteByte", ref, silence, 0, silence.length);

        if (endQueued && (boolean) call("VideoCodecIsEnd", ref)) {
            finish();
            return;
        }
        handler.postDelayed(next, Math.round(1000 / frameRate));
    }

    private void nextFrame() {
        clock += 1 / frameRate;
        tick();
    }

    /** Queues the next frame, its share of its segment; false when the segment can't be fetched. */
    private boolean queueFrame() {
        int segment = 0;
        while (firstFrame[segment + 1] <= frame)
            segment++;
        if (segmentData[segment] == null) {
            post(MEDIA_INFO, MEDIA_INFO_BUFFERING_START, 0, null);
            try {
                segmentData[segment] = Playlist.fetch(playlist.segments.get(segment).url, headers);
            } catch (IOException e) {
                playing = false;
                post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, null);
                return false;
            }
            post(MEDIA_INFO, MEDIA_INFO_BUFFERING_END, 0, null);
            post(MEDIA_BUFFERING_UPDATE, ++segmentsFetched * 100 / segmentData.length, 0, null);
        }
        int index = (int) call("VideoCodecDequeueInputBuffer", ref);
        if (index < 0)
            return true;
        byte[] data = segmentData[segment];
        int part = frame - firstFrame[segment], parts = firstFrame[segment + 1] - firstFrame[segment];
        byte[] bytes = Arrays.copyOfRange(data, data.length * part / parts, data.length * (part + 1) / parts);
        call("VideoCodecQueueInputBuffer", ref, bytes, bytes.length, index, seq++, frame / frameRate, 0);
        frame++;
        return true;
    }

    /** The end of a playlist: start over when looping, else the list's next playlist, else complete. */
    private void finish() {
        if (looping) {
            call("VideoCodecFlush", ref);
            call("AudioTrackFlush", ref);
            frame = 0;
            clock = 0;
            endQueued = false;
            handler.post(tick);
        } else if (source + 1 < sources.length) {
            try {
                open(source + 1);
                native_start();
            } catch (IOException e) {
                playing = false;
                post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, null);
            }
        } else {
            playing = false;
            post(MEDIA_PLAYBACK_COMPLETE, 0, 0, null);
        }
    }

    private void stopTicks() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(next);
    }

    @Implementation
    protected void native_pause() {
        playing = false;
        stopTicks();
        call("AudioTrackPause", ref);
    }

    @Implementation
    protected void native_seekTo(int seekPos) {
        if (playlist == null)
            return;
        call("VideoCodecFlush", ref);
        call("AudioTrackFlush", ref);
        frame = Math.min(firstFrame[firstFrame.length - 1], (int) (seekPos * frameRate / 1000));
        clock = frame / frameRate;
        endQueued = false;
        if (playing) {
            stopTicks();
            handler.post(tick);
        }
        post(MEDIA_SEEK_COMPLETE, 0, 0, null);
    }

    @Implementation
    protected void native_stop() {
        playing = false;
        started = false;
        stopTicks();
        call("VideoCodecStop", ref);
        call("AudioTrackStop", ref);
    }

    @Implementation
    protected void native_reset() {
        playing = false;
        started = false;
        stopTicks();
        call("VideoCodecRelease", ref);
        call("AudioTrackRelease", ref);
        sources = new String[0];
        playlist = null;
        width = height = durationMs = 0;
        clock = 0;
    }

    @Implementation
    protected void native_release() {
        native_reset();
    }

    @Implementation
    protected void native_finalize() {
        native_reset();
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getVideoWidth() {
        return width;
    }

    @Implementation
    protected int native_getVideoHeight() {
        return height;
    }

    @Implementation
    protected int native_getDuration() {
        return durationMs;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return (int) Math.min(durationMs, Math.round(clock * 1000));
    }

    @Implementation
    protected void native_setLooping(boolean looping) {
        this.looping = looping;
    }

    @Implementation
    protected boolean native_isLooping() {
        return looping;
    }

    private Object call(String name, Object... args) {
        return Callbacks.call(SmartMediaPlayer.class, name, args);
    }

    private void post(int what, int arg1, int arg2, String obj) {
        call("postEventFromNative", ref, what, arg1, arg2, obj);
    }
}
