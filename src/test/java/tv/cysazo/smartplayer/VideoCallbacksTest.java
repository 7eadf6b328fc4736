package tv.cysazo.smartplayer;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The video path's rules, driven through SmartMediaPlayer's static callbacks as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallbacksTest {

    static Object call(String name, Object... args) throws Exception {
        for (Method m : SmartMediaPlayer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void framesMatchBySequenceAndLeaveInTimestampOrder() throws Exception {
        SmartMediaPlayer mp = new SmartMediaPlayer();
        WeakReference<SmartMediaPlayer> ref = new WeakReference<>(mp);
        assertEquals(0, call("initVideoCodec", ref, 1, 64, 48, new byte[] {0, 0, 1}, null));
        assertEquals(0, call("VideoCodecStart", ref));

        // decode order: seq 1 at 0.08 s, seq 2 at 0.00 s, seq 3 at 0.04 s
        double[] times = {0.08, 0.0, 0.04};
        int[] inputIndex = new int[3];
        for (int i = 0; i < 3; i++) {
            inputIndex[i] = (int) call("VideoCodecDequeueInputBuffer", ref);
            byte[] frame = new byte[] {(byte) i, 1, 2, 3};
            assertEquals(0, call("VideoCodecQueueInputBuffer", ref, frame, frame.length, inputIndex[i], (long) i + 1, times[i], 0));
        }
        // no frame is decoded yet: nothing to show
        assertEquals(-1.0, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);

        List<?> frames = ReflectionHelpers.getField(mp, "mVideoFrameInfo");
        for (int i = 0; i < 3; i++) {
            long out = (long) call("VideoCodecDequeueOutputBuffer", ref);
            assertEquals(inputIndex[i], out);
            assertEquals((int) out, (int) ReflectionHelpers.getField(frames.get(i), "mOutputBufferIndex"));
        }
        assertEquals(3, call("VideoCodecGetBufferSize", ref));

        assertEquals(0.0, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        assertEquals(2, call("VideoCodecReleaseOutputBuffer", ref, 0.0, true));
        assertEquals(0.04, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        // 0.04 is 10 ms ahead of 0.03: it stays queued
        assertEquals(2, call("VideoCodecReleaseOutputBuffer", ref, 0.03, true));
        // 4 ms ahead of 0.036: released
        assertEquals(1, call("VideoCodecReleaseOutputBuffer", ref, 0.036, true));
        assertEquals(0.08, (double) call("VideoCodecGetMinBufferTimestamp", ref), 0);
        assertEquals(0, call("VideoCodecReleaseOutputBuffer", ref, 0.08, true));
    }
}
