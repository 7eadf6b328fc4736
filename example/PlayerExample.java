/*
 * Runs one SmartPlayer through a scripted session under Robolectric. The player type and url list
 * come from system properties, and each listener prints what it receives. The player is then
 * prepared, started, paused, seeked and, when there is more than one url, switched to the second
 * one. The main looper's clock only moves inside run, so listener output appears during those
 * calls. A final loop ends at completion or after 120 simulated seconds, and then the player is
 * released.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import standin.ShadowSmartPlayer;
import tv.solrora.player.SmartPlayer;

/**
 * A host app's part: plays a url list with SmartPlayer and prints what its listeners receive.
 * -Dplayer=codec|media (codec by default), -Durl=URL,URL... (by default the stream in example/stream).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Set only by the completion listener; the last loop polls it so it can stop early.
     */
    private boolean completed;

    @Test
    public void play() throws Exception {
        // the proxy stand-in's report lines go to standard output
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // Every other log line is dropped, so the output holds only lines carrying this
                // tag, mixed with the prints below.
                if (line.contains(ShadowSmartPlayer.TAG))
                    super.println(line);
            }
        };
        // Any value other than exactly "media", including no property at all, selects PlayerCodec.
        SmartPlayer.PlayerType type = "media".equals(System.getProperty("player"))
                ? SmartPlayer.PlayerType.PlayerMedia : SmartPlayer.PlayerType.PlayerCodec;
        // By default this is a file: URI to the bundled master playlist; a property such as
        // "u1,u2" gives two urls.
        String[] urls = System.getProperty("url", new File("example/stream/master.m3u8").toURI().toString()).split(",");
        System.out.println("player " + type + ", urls " + String.join(" ", urls));

        // The type is set statically, before the player is constructed.
        SmartPlayer.initPlayer(type);
        SmartPlayer player = new SmartPlayer();
        player.setDisplay(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        player.setOnPreparedListener(mp -> System.out.println("prepared"));
        player.setOnPreparedListenerUrl((mp, url) -> System.out.println("prepared " + url));
        player.setOnVideoSizeChangedListener((mp, width, height) -> System.out.println("video size " + width + "x" + height));
        player.setOnBufferingUpdateListener((mp, percent) -> System.out.println("buffering " + percent + "%"));
        player.setOnInfoListener((mp, what, extra) -> {
            // For the download-speed code only the extra is printed, as the speed; any other code
            // prints both numbers.
            System.out.println((what == SmartPlayer.MEDIA_INFO_DOWNLOAD_SPEED ? "download speed " : "info " + what + " ") + extra);
            // Returning true reports the info as handled.
            return true;
        });
        player.setOnTsInfoListener((mp, info) -> System.out.println("ts info " + info));
        player.setOnM3u8IpListener((mp, ip) -> System.out.println("playlist server " + ip));
        player.setOnSeekCompleteListener(mp -> System.out.println("seek complete"));
        player.setOnErrorListener((mp, what, extra) -> {
            System.out.println("error " + what + " " + extra);
            // Returning false leaves the error unhandled for the player.
            return false;
        });
        player.setOnCompletionListener(mp -> completed = true);
        player.setOnCompletionListenerUrl((mp, url) -> System.out.println("completed " + url));

        player.setSn("EXAMPLE-0001");
        player.setDataSource(urls);
        player.prepareAsync();
        // prepareAsync finishes only while the looper runs; run(0) processes what is already due
        // without advancing the clock.
        run(0, player);
        player.start();
        run(1000, player);
        player.pause();
        run(500, player);
        player.start();
        run(500, player);
        player.pause();
        // Seeks to half the duration while paused; the run(0) after it lets the seek complete
        // before playback resumes.
        player.seekTo(player.getDuration() / 2);
        run(0, player);
        player.start();
        if (urls.length > 1) {
            run(1000, player);
            // Switches to the second url; it is prepared during run(0) and needs start again.
            player.playUrl(1);
            run(0, player);
            player.start();
        }
        // At most 120 one-second steps; completion ends the loop sooner.
        for (int i = 0; !completed && i < 120; i++)
            run(1000, player);
        player.release();
        System.out.println("released");
    }

    /** Lets the main looper's clock run, then prints where playback is. */
    private static void run(long ms, SmartPlayer player) {
        // idleFor advances the clock by ms and runs every message due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        System.out.println("position " + player.getCurrentPosition() + " ms of " + player.getDuration() + " ms");
    }
}
