/*
 * Exercises SmartMediaPlayer directly on HLS streams that TestStreams writes to a temporary
 * folder: a has three one-second segments and b has two. Each listener appends a short string to
 * events, so the tests can check the order of callbacks as well as their presence. Playback time
 * advances only when play idles the main looper, so each step's effects appear after the matching
 * play call. The cases cover the prepare, start, pause, seek, stop, reset and release cycle, a url
 * list played in turn, looping, unreadable sources, and how the wake lock and the keep-screen-on
 * flag follow playback.
 */
package tv.cysazo.smartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

/** SmartMediaPlayer on its own, driven by the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartMediaPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String a, b;
    private final SmartMediaPlayer mp = new SmartMediaPlayer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        File dir = tmp.getRoot();
        // Each url is a file: URI of a master playlist; a lasts 3000 ms with an AVC codec string,
        // and b lasts 2000 ms with an HEVC one.
        a = new File(dir, TestStreams.write(dir, "a", 3, "avc1.42e00a")).toURI().toString();
        b = new File(dir, TestStreams.write(dir, "b", 2, "hvc1.1.6.L93")).toURI().toString();
        mp.setOnPreparedListener(p -> events.add("prepared"));
        mp.setOnCompletionListener(p -> events.add("completed"));
        mp.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent));
        mp.setOnSeekCompleteListener(p -> events.add("seek complete"));
        mp.setOnVideoSizeChangedListener((p, w, h) -> events.add("size " + w + "x" + h));
        mp.setOnInfoListener((p, what, extra) -> events.add("info " + what));
        mp.setOnErrorListener((p, what, extra) -> events.add("error " + what + " " + extra));
        mp.setOnStartPlayBackMp4Url((p, url) -> events.add("playing " + url));
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAStreamThroughItsLifecycle() throws Exception {
        long[] written = {0};
        // Adds up the bytes handed to any AudioTrack, so the test can check that sound is written
        // only while playing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
        mp.setDataSource(a, Collections.singletonMap("X-Token", "t1"));
        mp.prepareAsync();
        play(0);
        // Preparing reports the video size before prepared.
        assertEquals(Arrays.asList("size 64x48", "prepared"), events);
        assertEquals(3000, mp.getDuration());
        mp.start();
        play(1000);
        assertTrue(mp.isPlaying());
        mp.pause();
        play(500);
        assertFalse(mp.isPlaying());
        // The position is 1000 at the pause, and the 500 ms idle while paused leaves it there.
        assertEquals(1000, mp.getCurrentPosition());
        mp.seekTo(2000);
        mp.start();
        play(1000);
        // In the first second the segments reach 33 and then 66 percent. After the seek to 2000,
        // the last segment reaches 100 percent and completion follows at 3000 ms.
        assertEquals(Arrays.asList("size 64x48", "prepared", "playing " + a,
                "info 701", "info 702", "buffering 33", "info 701", "info 702", "buffering 66",
                "seek complete", "info 701", "info 702", "buffering 100", "completed"), events);
        assertFalse(mp.isPlaying());
        // a frame's worth of 44100 Hz stereo 16-bit silence a tick: 11 to 1 s, 10 from 2 s, the end of stream
        assertEquals(22 * 4410 * 4, written[0]);
        mp.stop();
        mp.reset();
        // After reset the duration reads 0 again.
        assertEquals(0, mp.getDuration());
        mp.release();
    }

    @Test
    public void aListPlaysItsPlaylistsInTurn() throws Exception {
        // The array form plays a and then b within the same player.
        mp.setDataSource(new String[] {a, b});
        mp.prepare();
        mp.start();
        play(3000);
        // 3000 ms covers all of a; b has begun but not finished, so completion has not fired yet.
        assertTrue(events.containsAll(Arrays.asList("playing " + a, "playing " + b)));
        assertFalse(events.contains("completed"));
        // The duration now reports the current url's length, b's 2000 ms.
        assertEquals(2000, mp.getDuration());
        play(2000);
        // Completion fires only after the last url in the list ends.
        assertTrue(events.contains("completed"));
    }

    @Test
    public void loopingStartsOverInsteadOfCompleting() throws Exception {
        mp.setDataSource(a);
        mp.prepare();
        mp.setLooping(true);
        assertTrue(mp.isLooping());
        mp.start();
        // 3500 ms into a 3000 ms stream: with looping on, the position wraps below 1000 instead of
        // completing.
        play(3500);
        assertFalse(events.contains("completed"));
        assertTrue(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() < 1000);
    }

    @Test
    public void sourcesThatCantBeReadFail() throws Exception {
        TestStreams.text(tmp.getRoot(), "bad.m3u8", "not a playlist\n");
        mp.setDataSource(new File(tmp.getRoot(), "bad.m3u8").toURI().toString());
        // A readable file that is not a playlist makes the blocking prepare throw IOException.
        assertThrows(IOException.class, mp::prepare);
        mp.setDataSource(new File(tmp.getRoot(), "missing.m3u8").toURI().toString());
        // Under prepareAsync, a missing file arrives as an onError call with 1, 0 rather than as
        // an exception.
        mp.prepareAsync();
        play(0);
        assertEquals(Collections.singletonList("error 1 0"), events);

        // a segment that can't be fetched
        new File(tmp.getRoot(), "a-1.ts").delete();
        mp.setDataSource(a);
        mp.prepare();
        mp.start();
        play(2000);
        assertTrue(events.contains("error 1 -1004"));
        assertFalse(mp.isPlaying());
    }

    @Test
    public void wakeLockAndScreenFollowPlayback() throws Exception {
        boolean[] screenOn = {false};
        // A SurfaceHolder proxy that records only setKeepScreenOn; every other method returns
        // null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setKeepScreenOn"))
                        screenOn[0] = (boolean) args[0];
                    return null;
                });
        mp.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
        // The latest wake lock the shadow saw is the one that setWakeMode just created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        mp.setDisplay(holder);
        mp.setScreenOnWhilePlaying(true);
        mp.setDataSource(a);
        mp.prepare();
        mp.start();
        assertTrue(lock.isHeld());
        assertTrue(screenOn[0]);
        // a new wake mode while playing keeps the device awake
        mp.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.SCREEN_DIM_WAKE_LOCK);
        // While playing, changing the mode releases the old lock and acquires a new one.
        assertFalse(lock.isHeld());
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        mp.pause();
        assertFalse(lock.isHeld());
        assertFalse(screenOn[0]);
        mp.start();
        // setSurface(null) drops the holder, so the stop below cannot clear keep-screen-on and the
        // flag stays true.
        mp.setSurface(null);
        mp.stop();
        // the holder was let go for the surface
        assertTrue(screenOn[0]);
        assertFalse(lock.isHeld());
        // released while playing: the lock and the screen are let go
        mp.setDisplay(holder);
        mp.start();
        mp.release();
        assertFalse(lock.isHeld());
        assertFalse(screenOn[0]);
    }
}
