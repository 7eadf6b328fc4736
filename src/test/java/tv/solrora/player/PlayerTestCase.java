/*
 * A base for Robolectric tests of SmartPlayer. Before each test it writes two HLS streams into a
 * temporary folder and serves them with a TestStreams.Server. It initialises SmartPlayer for the
 * subclass's player type and builds a player whose listeners record each callback as a line of
 * text in events; ts info maps go to tsInfo. Tests drive playback by advancing the main looper
 * with idle or play, then check events, tsInfo and reports(). The server is closed after each
 * test.
 */
package tv.solrora.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;
import standin.ShadowSmartPlayer;
import tv.cysazo.smartplayer.TestStreams;

/** A SmartPlayer of one type, two served streams (a and b), and what its listeners receive. */
public abstract class PlayerTestCase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected TestStreams.Server server;
    protected String a, b;
    protected SmartPlayer player;
    protected final List<String> events = new ArrayList<>();
    protected final List<Map<String, String>> tsInfo = new ArrayList<>();
    /** What the error listener returns. */
    protected boolean handleErrors;

    protected abstract SmartPlayer.PlayerType type();

    @Before
    public void setUpPlayer() throws Exception {
        File dir = tmp.getRoot();
        server = new TestStreams.Server(dir);
        a = server.url(TestStreams.write(dir, "a", 3, "avc1.42e00a"));
        b = server.url(TestStreams.write(dir, "b", 2, "hvc1.1.6.L93"));
        SmartPlayer.initPlayer(type());
        player = listen(new SmartPlayer());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns p so that a test can wrap a second player it creates in the same recording.
     */
    protected SmartPlayer listen(SmartPlayer p) {
        p.setOnPreparedListener(mp -> events.add("prepared"));
        p.setOnPreparedListenerUrl((mp, url) -> events.add("prepared " + url));
        p.setOnCompletionListener(mp -> events.add("completed"));
        p.setOnCompletionListenerUrl((mp, url) -> events.add("completed " + url));
        p.setOnBufferingUpdateListener((mp, percent) -> events.add("buffering " + percent));
        p.setOnSeekCompleteListener(mp -> events.add("seek complete"));
        p.setOnVideoSizeChangedListener((mp, w, h) -> events.add("size " + w + "x" + h));
        p.setOnInfoListener((mp, what, extra) -> events.add("info " + what + " " + extra));
        // ArrayList.add always returns true, so the listener's result is just handleErrors.
        p.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra) && handleErrors);
        p.setOnM3u8IpListener((mp, ip) -> events.add("ip " + ip));
        p.setOnTsInfoListener((mp, map) -> tsInfo.add(map));
        return p;
    }

    /**
     * Runs the main-looper tasks that are already due, without moving its clock.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms, running each task that falls due on the way.
     */
    protected static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The proxy's report lines. */
    protected static List<String> reports() {
        // Only the messages logged under ShadowSmartPlayer.TAG, in the order they were logged.
        return ShadowLog.getLogsForTag(ShadowSmartPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
