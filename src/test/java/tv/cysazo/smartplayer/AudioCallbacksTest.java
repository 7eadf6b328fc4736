/*
 * Tests SmartMediaPlayer's audio-track callbacks by invoking its static methods by name through
 * Callbacks.call, each with a weak reference to the player, and reads the private track and its
 * fields by reflection. The cases cover building a track from sample rate, channel count and
 * sample width together with settings stored beforehand, and rebuilding it. They also check the -1
 * result when there is no track or the reference is empty, and the play, pause, flush, stop and
 * release sequence.
 */
package tv.cysazo.smartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.lang.ref.WeakReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.Callbacks;

/** The sound path's rules, driven through SmartMediaPlayer's static callbacks as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallbacksTest {

    /**
     * One player per test; holding it in a field keeps it strongly reachable, so ref stays set
     * while the callbacks run.
     */
    private final SmartMediaPlayer mp = new SmartMediaPlayer();
    private final WeakReference<SmartMediaPlayer> ref = new WeakReference<>(mp);

    private Object call(String name, Object... args) {
        return Callbacks.call(SmartMediaPlayer.class, name, args);
    }

    private AudioTrack track() {
        return ReflectionHelpers.getField(mp, "mAudioTrack");
    }

    private static float volume(AudioTrack track) {
        // Reads the right channel; the tests give it a value different from the left so the two
        // can be told apart.
        return ReflectionHelpers.getField(track, "mRightVolume");
    }

    @Test
    public void trackFollowsTheFormatAndGetsTheStoredSettings() {
        // Before initAudioTrack there is no track, so play gives -1.
        assertEquals(-1, call("AudioTrackPlay", ref));
        // Stream type, volume and aux send level are set before any track exists, and the
        // assertions below expect all three on the track once it is built.
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        mp.setVolume(0.5f, 0.25f);
        mp.setAuxEffectSendLevel(0.75f);
        // The arguments are rate, channel count and bytes per sample: 22050, 1, 1 gives a mono
        // 8-bit track.
        assertTrue((int) call("initAudioTrack", ref, 22050, 1, 1) > 0);
        AudioTrack first = track();
        assertEquals(22050, first.getSampleRate());
        assertEquals(1, first.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, first.getAudioFormat());
        assertEquals(AudioManager.STREAM_ALARM, first.getAudioAttributes().getVolumeControlStream());
        assertEquals(0.25f, volume(first), 0);
        assertEquals(0.75f, (float) ReflectionHelpers.getField(first, "mAuxEffectSendLevel"), 0);

        // A second init replaces the track and releases the old one, so the old one reads
        // uninitialized, and the stored right volume 0.25 is applied again.
        call("initAudioTrack", ref, 44100, 2, 2);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertEquals(2, track().getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track().getAudioFormat());
        assertEquals(0.25f, volume(track()), 0);

        // muted: a volume of 0 is replayed too
        mp.setVolume(0f, 0f);
        assertEquals(0f, volume(track()), 0);
        call("initAudioTrack", ref, 44100, 2, 2);
        assertEquals(0f, volume(track()), 0);
    }

    @Test
    public void callbacksWithoutATrackOrAPlayerReturnErrors() {
        assertEquals(-1, call("AudioTrackGetPlaybackHeadPosition", ref));
        // An empty reference stands for a collected player: each callback returns -1 instead of
        // throwing.
        WeakReference<SmartMediaPlayer> collected = new WeakReference<>(null);
        assertEquals(-1, call("AudioTrackPlay", collected));
        assertEquals(-1, call("AudioTrackWriteByte", collected, new byte[4], 0, 4));
        assertEquals(-1, call("AudioTrackWriteShort", collected, new short[2], 0, 2));
        assertEquals(-1, call("AudioTrackGetPlaybackHeadPosition", collected));
    }

    @Test
    public void trackPlaysPausesFlushesAndReleases() {
        call("initAudioTrack", ref, 44100, 2, 2);
        AudioTrack track = track();
        assertEquals(0, call("AudioTrackPlay", ref));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // 400 bytes of 16-bit stereo are 400 / 2 channels / 2 bytes = 100 frames, so the head
        // position reads 100.
        assertEquals(400, call("AudioTrackWriteByte", ref, new byte[400], 0, 400));
        assertEquals(100, call("AudioTrackGetPlaybackHeadPosition", ref));
        assertEquals(0, call("AudioTrackPause", ref));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        // Flushing after the pause drops the written data, so the head goes back to 0.
        assertEquals(0, call("AudioTrackFlush", ref));
        assertEquals(0, call("AudioTrackGetPlaybackHeadPosition", ref));
        assertEquals(0, call("AudioTrackStop", ref));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertEquals(0, call("AudioTrackRelease", ref));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
