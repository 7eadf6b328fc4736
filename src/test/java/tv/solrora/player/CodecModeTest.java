/*
 * Runs SmartPlayer in its PlayerCodec type on PlayerTestCase's setup, where the calls reach an
 * internal SmartMediaPlayer that the tests read by reflection through mPlayerCodec. The tests
 * check that no Android MediaPlayer is created, and that completing a url list triggers both
 * completion listeners and a stop report. They also check that events and errors reach
 * SmartPlayer's listeners, that a handled error keeps the status while an unhandled one sets
 * PlayerError, and that settings made on SmartPlayer land on the codec player and its audio track.
 */
package tv.solrora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import tv.cysazo.smartplayer.SmartMediaPlayer;

/** SmartPlayer on SmartMediaPlayer, through the proxy's and the engine's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CodecModeTest extends PlayerTestCase {

    @Override
    protected SmartPlayer.PlayerType type() {
        return SmartPlayer.PlayerType.PlayerCodec;
    }

    private SmartMediaPlayer codec() {
        return ReflectionHelpers.getField(player, "mPlayerCodec");
    }

    private String status() {
        // The status enum is compared by name, for example PlayerError.
        return ReflectionHelpers.getField(player, "mPlayerStatus").toString();
    }

    @Test
    public void codecTypeRunsOnSmartMediaPlayer() throws Exception {
        assertNull(ReflectionHelpers.getField(player, "mPlayerMedia"));
        player.setDataSource(b);
        player.prepare();
        // b's two one-second segments give 2000 ms.
        assertEquals(2000, codec().getDuration());
        assertEquals(64, codec().getVideoWidth());
    }

    @Test
    public void completionCallsBackAndReports() throws Exception {
        player.setDataSource(new String[] {a, b});
        player.prepareAsync();
        idle();
        player.start();
        play(3000);
        assertTrue(events.containsAll(Arrays.asList("completed", "completed " + a)));
        // After a's 3000 ms, both completion listeners fire for a, the last report is a stop at
        // position 3000, and playback does not continue.
        assertEquals("report sn=null type=6 stop_type=0 position=3000", reports().get(reports().size() - 1));
        assertFalse(player.isPlaying());
    }

    @Test
    public void playerEventsAreForwarded() throws Exception {
        // the segment at 2 s can't be fetched: the error is kept unless the listener handles it
        new File(tmp.getRoot(), "a-2.ts").delete();
        handleErrors = true;
        player.setDataSource(a);
        player.prepareAsync();
        idle();
        player.start();
        play(1000);
        player.seekTo(2000);
        idle();
        // Info events carry extra 0 here, and the missing segment gives error 1 -1004 after the
        // seek to 2000.
        assertTrue(events.containsAll(Arrays.asList("size 64x48", "info 701 0", "info 702 0", "buffering 33",
                "seek complete", "error 1 -1004")));
        // The handled error leaves the status at PlayerSeekComplete.
        assertEquals("PlayerSeekComplete", status());
        handleErrors = false;
        player.start();
        idle();
        // Once the listener no longer handles it, the kept error sets the status to PlayerError
        // after start.
        assertEquals("PlayerError", status());
    }

    @Test
    public void unhandledProxyErrorCompletesTheUrl() throws Exception {
        // With b's second segment missing, the proxy reports 404 with url index 1; since the error
        // is not handled, b is reported completed and the codec player's duration drops to 0.
        new File(tmp.getRoot(), "b-1.ts").delete();
        player.setDataSource(new String[] {a, b});
        player.prepare();
        player.playUrl(1);
        idle();
        assertTrue(events.contains("error 404 1"));
        assertTrue(events.contains("completed " + b));
        assertEquals(0, codec().getDuration());
    }

    @Test
    public void settingsAndQueriesReachTheCodecPlayer() throws Exception {
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        player.setDisplay(holder);
        // setDisplay passes the holder on to the codec player, and setSurface(null) clears it
        // there.
        assertSame(holder, ReflectionHelpers.getField(codec(), "mSurfaceHolder"));
        player.setSurface(null);
        assertNull(ReflectionHelpers.getField(codec(), "mSurfaceHolder"));
        player.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setScreenOnWhilePlaying(true);
        assertTrue((boolean) ReflectionHelpers.getField(codec(), "mScreenOnWhilePlaying"));
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setVolume(0.5f, 0.25f);
        player.setAuxEffectSendLevel(0.75f);
        player.setVideoScalingMode(SmartPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // SCALE_TO_FIT is stored on the codec player as 1.
        assertEquals(1, (int) ReflectionHelpers.getField(codec(), "mVideoScalingMode"));
        player.setLooping(true);
        assertTrue(player.isLooping());

        player.setDataSource(a);
        player.prepare();
        // Settings given before prepare reach the audio track built during prepare: the alarm
        // stream, right volume 0.25 and aux level 0.75.
        AudioTrack track = ReflectionHelpers.getField(codec(), "mAudioTrack");
        assertEquals(AudioManager.STREAM_ALARM, track.getAudioAttributes().getVolumeControlStream());
        assertEquals(0.25f, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0);
        assertEquals(0.75f, (float) ReflectionHelpers.getField(track, "mAuxEffectSendLevel"), 0);
        assertEquals(64, player.getVideoWidth());
        assertEquals(48, player.getVideoHeight());
        assertEquals(3000, player.getDuration());
        player.start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        play(3500);
        assertTrue(player.isPlaying());
        // With looping set earlier, 3500 ms into the 3000 ms stream the position is 500 and
        // playback continues.
        assertEquals(500, player.getCurrentPosition());
    }

    @Test
    public void audioSessionIdIsTheTracks() throws Exception {
        // The session id set before prepare is given to the track, and the getter returns 42 both
        // before and after prepare.
        player.setAudioSessionId(42);
        assertEquals(42, player.getAudioSessionId());
        player.setDataSource(a);
        player.prepare();
        AudioTrack track = ReflectionHelpers.getField(codec(), "mAudioTrack");
        assertEquals(42, track.getAudioSessionId());
        assertEquals(42, player.getAudioSessionId());
    }
}
