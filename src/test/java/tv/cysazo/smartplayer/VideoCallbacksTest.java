/*
 * Tests SmartMediaPlayer's video-decoder callbacks, called by name through Callbacks.call with a
 * weak reference to the player, against Robolectric's shadow MediaCodec. queue models the input
 * step: it takes an input index, then queues either a four-byte frame or, with a nonzero flag, an
 * empty buffer. The cases check that decoded frames match their inputs by sequence number and come
 * out in timestamp order, and how the codec is configured and rebuilt. They also check that end of
 * stream goes in once, that a failed codec call puts the player in an ended, resettable state, and
 * that callbacks on a collected player return error values.
 */
package tv.cysazo.smartplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import standin.Callbacks;

/** The video path's rules, driven through SmartMediaPlayer's static callbacks as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallbacksTest {

    private final SmartMediaPlayer mp = new SmartMediaPlayer();
    private final WeakReference<SmartMediaPlayer> ref = new WeakReference<>(mp);
    private final List<MediaFormat> configured = new ArrayList<>();
    private final List<Surface> surfaces = new ArrayList<>();

    private Object call(String name, Object... args) {
        return Callbacks.call(SmartMediaPlayer.class, name, args);
    }

    /** Registers a decoder for the type that records how it is configured. */
    private void decoder(String type) {
        // Both buffer sizes are 64*48. The codec copies input straight to output and records each
        // configure call's format and surface, so tests can count rebuilds.
        ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(64 * 48, 64 * 48, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                configured.add(format);
                surfaces.add(surface);
            }
        }));
    }

    private MediaCodec codec() {
        return ReflectionHelpers.getField(mp, "mVideoCodec");
    }

    /**
     * Flag 0 sends a frame whose first byte is the sequence number; any other flag sends null with
     * size 0. The queue call itself must return 0.
     */
    private int queue(long seq, double timestamp, int flag) {
        int index = (int) call("VideoCodecDequeueInputBuffer", ref);
        byte[] frame = flag == 0 ? new byte[] {(byte) seq, 1, 2, 3} : null;
        assertEquals(0, call("VideoCodecQueueInputBuffer", ref, frame, frame == null ? 0 : 4, index, seq, timestamp, flag));
        return index;
    }

    @Test
    public void framesMatchBySequenceAndLeaveInTimestampOrder() {
        // The arguments are codec kind, width, height, csd-0 and a fifth left null; kind 2 is
        // shown below to select HEVC.
        assertEquals(0, call("initVideoCodec", ref, 1, 64, 48, new byte[] {0, 0, 1}, null));
        assertEquals(0, call("VideoCodecStart", ref));

        // decode order: seq 1 at 0.08 s, seq 2 at 0.00 s, seq 3 at 0.04 s
        double[] times = {0.08, 0.0, 0.04};
        int[] inputIndex = new int[3];
        for (int i = 0; i < 3; i++)
            inputIndex[i] = queue(i + 1, times[i], 0);
        // no frame is decoded yet: nothing to show
        assertEquals(-1.0, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);

        List<?> frames = ReflectionHelpers.getField(mp, "mVideoFrameInfo");
        // Output buffers come back in queue order, and each one is recorded on the frame entry at
        // the same position.
        for (int i = 0; i < 3; i++) {
            long out = (long) call("VideoCodecDequeueOutputBuffer", ref);
            assertEquals(inputIndex[i], out);
            assertEquals((int) out, (int) ReflectionHelpers.getField(frames.get(i), "mOutputBufferIndex"));
        }
        assertEquals(3, call("VideoCodecGetBufferSize", ref));

        // The smallest decoded timestamp is 0.0, from seq 2, even though it was queued second.
        assertEquals(0.0, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        // At clock 0.0 the 0.0 frame is released; the result is the count left, 2.
        assertEquals(2, call("VideoCodecReleaseOutputBuffer", ref, 0.0, true));
        assertEquals(0.04, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        // 0.04 is 10 ms ahead of 0.03: it stays queued
        assertEquals(2, call("VideoCodecReleaseOutputBuffer", ref, 0.03, true));
        // 4 ms ahead of 0.036: released
        assertEquals(1, call("VideoCodecReleaseOutputBuffer", ref, 0.036, true));
        assertEquals(0.08, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        // At 0.08 the last frame goes, leaving 0.
        assertEquals(0, call("VideoCodecReleaseOutputBuffer", ref, 0.08, true));
    }

    @Test
    public void codecIsBuiltFromTheTypeTheCsdAndTheDisplay() {
        decoder(MediaFormat.MIMETYPE_VIDEO_HEVC);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        mp.setDisplay(holder);
        byte[] csd0 = {0, 0, 0, 1, 0x40};
        assertEquals(0, call("initVideoCodec", ref, 2, 64, 48, csd0, null));
        // Changing the caller's array after init must not reach the rebuilt codec, as the csd-0
        // check below shows.
        csd0[4] = 0;
        assertEquals(0, call("VideoCodecStart", ref));
        // An end-of-stream buffer marks the codec as ended, which makes the flush below rebuild it
        // instead of flushing it in place.
        queue(1, 0, 1);
        MediaCodec first = codec();
        // after end of stream the codec is rebuilt, from the csd as it was given
        assertEquals(0, call("VideoCodecFlush", ref));
        assertNotSame(first, codec());
        // Two configure calls: the first build and the rebuild.
        assertEquals(2, configured.size());
        MediaFormat format = configured.get(1);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, format.getString(MediaFormat.KEY_MIME));
        // The max input size is width times height: 64 * 48 = 3072.
        assertEquals(64 * 48, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x40}, format.getByteBuffer("csd-0").array());
        assertSame(surface, surfaces.get(1));

        // no display: the codec is not configured
        mp.setDisplay(null);
        call("initVideoCodec", ref, 2, 64, 48, null, null);
        assertEquals(2, configured.size());
        // A scaling mode of 3 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mp.setVideoScalingMode(3));
    }

    @Test
    public void endOfStreamGoesInOnceAndFlushKeepsTheCodecBeforeIt() {
        call("initVideoCodec", ref, 1, 64, 48, null, null);
        call("VideoCodecStart", ref);
        MediaCodec codec = codec();
        queue(1, 0, 0);
        // Flushing with a frame queued but no end of stream keeps the same codec and empties the
        // frame list.
        assertEquals(0, call("VideoCodecFlush", ref));
        assertSame(codec, codec());
        assertEquals(0, call("VideoCodecGetBufferSize", ref));

        // Two end-of-stream buffers are queued; only one goes into the codec.
        queue(2, 0, 1);
        queue(3, 0, 1);
        assertTrue((boolean) call("VideoCodecIsEnd", ref));
        // one end-of-stream buffer comes out, released as it matches no frame
        assertTrue((long) call("VideoCodecDequeueOutputBuffer", ref) >= 0);
        // Nothing else is pending, so dequeue gives INFO_TRY_AGAIN_LATER.
        assertEquals((long) MediaCodec.INFO_TRY_AGAIN_LATER, call("VideoCodecDequeueOutputBuffer", ref));
        // an empty buffer without the end flag is refused
        assertEquals(-1, call("VideoCodecQueueInputBuffer", ref, null, 0, 0, 4L, 0.0, 0));
    }

    @Test
    public void aFailedCodecCallSetsTheErrorFlag() {
        call("initVideoCodec", ref, 1, 64, 48, null, null);
        call("VideoCodecStart", ref);
        queue(1, 0, 0);
        // A codec that is working cannot be reset yet.
        assertFalse((boolean) call("CanResetVideoCodec", ref));
        // an input buffer the codec still owns
        assertEquals(-1, call("VideoCodecQueueInputBuffer", ref, new byte[] {1}, 1, 5, 2L, 0.04, 0));
        // After the failure the codec reads as ended and resettable, further dequeues give -1, and
        // no frames remain listed.
        assertTrue((boolean) call("VideoCodecIsEnd", ref));
        assertTrue((boolean) call("CanResetVideoCodec", ref));
        assertEquals(-1, call("VideoCodecDequeueInputBuffer", ref));
        assertEquals(0, call("VideoCodecGetBufferSize", ref));
        assertEquals(0, call("VideoCodecRelease", ref));
        // Release clears the ended state.
        assertFalse((boolean) call("VideoCodecIsEnd", ref));
    }

    @Test
    public void callbacksForACollectedPlayerReturnErrors() {
        WeakReference<SmartMediaPlayer> collected = new WeakReference<>(null);
        // With no player, CanResetVideoCodec gives true, while the other callbacks give -1, -1L or
        // -1.0, and 0 for the buffer count.
        assertTrue((boolean) call("CanResetVideoCodec", collected));
        for (String name : new String[] {"VideoCodecStart", "VideoCodecStop", "VideoCodecFlush", "VideoCodecDequeueInputBuffer"})
            assertEquals(name, -1, call(name, collected));
        assertEquals(-1, call("VideoCodecQueueInputBuffer", collected, new byte[] {1}, 1, 0, 1L, 0.0, 0));
        assertEquals(-1L, call("VideoCodecDequeueOutputBuffer", collected));
        assertEquals(-1.0, (double) call("VideoCodecGetMinBufferTimestamp", collected), 0);
        assertEquals(0, call("VideoCodecGetBufferSize", collected));
        assertEquals(-1, call("VideoCodecReleaseOutputBuffer", collected, 0.0, true));
    }
}
