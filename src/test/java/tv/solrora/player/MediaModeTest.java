/*
 * Runs SmartPlayer in its PlayerMedia type. Playback goes through an Android MediaPlayer held in
 * mPlayerMedia and checked through ShadowMediaPlayer. The proxy fetches the playlists and hands
 * the player a local url for each input, which the tests read with native_getLocalUrl. server,
 * tmp, events, tsInfo, reports and handleErrors come from PlayerTestCase. The tests cover each
 * setDataSource form and its headers, prepare and prepareAsync, the reports for start, pause,
 * seek, stop and completion, switching urls with playUrl, download info, playlist failures, error
 * handling, and the cleanup on reset and release.
 */
package tv.solrora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.sun.net.httpserver.Headers;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import tv.cysazo.smartplayer.TestStreams;

/** SmartPlayer on Android's MediaPlayer, through the proxy's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaModeTest extends PlayerTestCase {

    @Override
    protected SmartPlayer.PlayerType type() {
        return SmartPlayer.PlayerType.PlayerMedia;
    }

    private static MediaPlayer mediaPlayer(SmartPlayer p) {
        return ReflectionHelpers.getField(p, "mPlayerMedia");
    }

    private ShadowMediaPlayer media() {
        return shadowOf(mediaPlayer(player));
    }

    private String localUrl(int index) {
        // Calls the private native_getLocalUrl for a url index; a url that failed or was freed
        // reads "error".
        return ReflectionHelpers.callInstanceMethod(player, "native_getLocalUrl", ClassParameter.from(int.class, index));
    }

    @Test
    public void mediaTypeRunsOnAndroidMediaPlayer() throws Exception {
        assertNull(ReflectionHelpers.getField(player, "mPlayerCodec"));
        player.setDataSource(a);
        player.prepare();
        // prepare leaves the MediaPlayer PREPARED, with a's 3000 ms.
        assertEquals(State.PREPARED, media().getState());
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void everySetDataSourceFormFetchesThePlaylistsWithTheHeaders() throws Exception {
        Map<String, String> headers = Collections.singletonMap("X-Token", "t1");
        player.setDataSource(a);
        player.prepare();
        player.setDataSource(a, headers);
        player.prepare();
        player.setDataSource(new String[] {a, b});
        player.prepare();
        player.setDataSource(new String[] {a, b}, headers);
        player.prepare();
        // each prepare fetches a's master and media playlists and 3 segments, b's and 2 segments
        List<Headers> requests = server.requests;
        assertEquals(5 + 5 + 9 + 9, requests.size());
        int[] withToken = new int[4];
        int form = 0;
        for (int i = 0; i < requests.size(); i++) {
            // Requests are split into forms by position: 0 to 4, 5 to 9, 10 to 18, and 19 to 27.
            form = i < 5 ? 0 : i < 10 ? 1 : i < 19 ? 2 : 3;
            if ("t1".equals(requests.get(i).getFirst("X-Token")))
                withToken[form]++;
        }
        // Only the forms given headers send X-Token, and they send it on every request: 5 and 9 of
        // them.
        assertEquals("[0, 5, 0, 9]", Arrays.toString(withToken));
    }

    @Test
    public void prepareHandsTheLocalUrlOnAndReports() throws Exception {
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        // create builds the player, sets the display and prepares it in one call.
        SmartPlayer created = SmartPlayer.create(a, holder);
        assertEquals(State.PREPARED, shadowOf(mediaPlayer(created)).getState());
        assertSame(holder, ReflectionHelpers.getField(mediaPlayer(created), "mSurfaceHolder"));
        // Preparing sends one type 1 report, with sn null since none was set.
        assertEquals(Collections.singletonList("report sn=null type=1"), reports());
        // With urls b, a the duration is b's, the first url in the list.
        assertEquals(2000, SmartPlayer.create(new String[] {b, a}, null).getDuration());

        // the proxy can't load the url: prepare throws
        assertThrows(IllegalStateException.class, () -> SmartPlayer.create(server.url("missing.m3u8"), null));
        // the proxy refuses the url: create gives null
        assertNull(SmartPlayer.create((String) null, null));
        // A null anywhere in the list also makes create give null.
        assertNull(SmartPlayer.create(new String[] {a, null}, null));
    }

    @Test
    public void prepareAsyncPreparesThePlayerWhenTheProxyIsReady() {
        player.setDataSource(new String[] {a, b});
        player.prepareAsync();
        // Right after prepareAsync the MediaPlayer is still IDLE; it is prepared only once the
        // proxy is ready, during idle.
        assertEquals(State.IDLE, media().getState());
        idle();
        // Both prepared listeners fire, the url one with the first url.
        assertTrue(events.containsAll(Arrays.asList("prepared", "prepared " + a)));
        assertEquals(Collections.singletonList("report sn=null type=1"), reports());

        // the player isn't reset: as on a device, it can't take the local url
        media().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second prepareAsync on the already prepared player fails; the error arrives as
        // MEDIA_ERROR_UNKNOWN with extra 0, and the status becomes PlayerError.
        player.prepareAsync();
        idle();
        assertTrue(events.contains("error " + SmartPlayer.MEDIA_ERROR_UNKNOWN + " 0"));
        assertEquals("PlayerError", ReflectionHelpers.getField(player, "mPlayerStatus").toString());
    }

    @Test
    public void playbackControlSendsItsReports() throws Exception {
        player.setSn("AB12");
        player.setDataSource(a);
        player.prepareAsync();
        idle();
        player.start();
        play(1000);
        player.pause();
        player.start();
        play(500);
        player.pause();
        player.seekTo(2500);
        idle();
        player.start();
        player.stop();
        // The first start sends no report. Then come type 2 on pause, type 3 on start with
        // resume_type 1 after a pause and 2 after a seek, type 4 on seek with the position before
        // it, and type 6 on stop with stop_type 1.
        assertEquals(Arrays.asList("report sn=AB12 type=1",
                "report sn=AB12 type=2 position=1000",
                "report sn=AB12 type=3 resume_type=1 position=1000",
                "report sn=AB12 type=2 position=1500",
                "report sn=AB12 type=4 position=1500",
                "report sn=AB12 type=3 resume_type=2 position=2500",
                "report sn=AB12 type=6 stop_type=1 position=2500"), reports());
        assertTrue(events.contains("seek complete"));
        assertEquals(State.STOPPED, media().getState());
    }

    @Test
    public void playUrlBuildsAFreshPlayerWithTheStoredSettings() throws Exception {
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        player.setDataSource(new String[] {a, b});
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setVolume(0.5f, 0f);
        player.setDisplay(holder);
        player.prepare();
        MediaPlayer first = mediaPlayer(player);

        // playUrl(1) ends the old MediaPlayer and prepares a new one carrying the stored stream
        // type, volumes and display.
        player.playUrl(1);
        idle();
        assertEquals(1, player.getCurrentPlayUrl());
        assertEquals(State.END, shadowOf(first).getState());
        ShadowMediaPlayer second = media();
        assertEquals(State.PREPARED, second.getState());
        assertEquals(AudioManager.STREAM_ALARM, second.getTheAudioStreamType());
        assertEquals(0.5f, second.getLeftVolume(), 0);
        assertEquals(0f, second.getRightVolume(), 0);
        assertSame(holder, ReflectionHelpers.getField(mediaPlayer(player), "mSurfaceHolder"));
        assertEquals(2000, player.getDuration());
        assertTrue(events.contains("prepared " + b));
        // An index past the end of the list throws and leaves the current url at 1.
        assertThrows(IllegalArgumentException.class, () -> player.playUrl(2));
        assertEquals(1, player.getCurrentPlayUrl());
    }

    @Test
    public void completionCallsBackAndReports() throws Exception {
        player.setDataSource(new String[] {a, b});
        player.prepare();
        player.playUrl(1);
        idle();
        player.start();
        play(2000);
        assertTrue(events.containsAll(Arrays.asList("completed", "completed " + b)));
        // Completion shows up as type 6 with stop_type 0, at b's 2000 ms.
        assertEquals("report sn=null type=6 stop_type=0 position=2000", reports().get(reports().size() - 1));
    }

    @Test
    public void proxyReportsItsDownloads() throws Exception {
        TestStreams.write(tmp.getRoot(), "c", 2, "avc1");
        // c is given as its media playlist, so its master and that master's BANDWIDTH are never
        // read.
        player.setDataSource(new String[] {a, server.url("c.m3u8")});
        player.prepare();
        idle();
        // One ip callback and one download-speed info for each of the two urls.
        assertEquals(2, events.stream().filter(e -> e.equals("ip 127.0.0.1")).count());
        assertEquals(2, events.stream().filter(e -> e.startsWith("info " + SmartPlayer.MEDIA_INFO_DOWNLOAD_SPEED)).count());
        // a's 3 segments plus c's 2.
        assertEquals(5, tsInfo.size());
        Map<String, String> first = tsInfo.get(0);
        assertEquals("127.0.0.1", first.get(SmartPlayer.DownLoadTsInfo.TsIpAddr));
        assertEquals(server.url("a-0.ts"), first.get(SmartPlayer.DownLoadTsInfo.TsUrl));
        assertTrue(Integer.parseInt(first.get(SmartPlayer.DownLoadTsInfo.TsDownLoadSpeed)) > 0);
        // the variant's BANDWIDTH, else the segment's bits over its EXTINF seconds
        assertEquals("800000", first.get(SmartPlayer.DownLoadTsInfo.TsBitRate));
        // With no BANDWIDTH, the rate is 400 bytes * 8 / 1.0 s = 3200.
        assertEquals(String.valueOf(TestStreams.SEGMENT_BYTES * 8), tsInfo.get(4).get(SmartPlayer.DownLoadTsInfo.TsBitRate));
        assertEquals(server.url("c-1.ts"), tsInfo.get(4).get(SmartPlayer.DownLoadTsInfo.TsUrl));
    }

    @Test
    public void playlistFailuresReachOnErrorWithTheirIndex() throws Exception {
        TestStreams.text(tmp.getRoot(), "bad.m3u8", "<html>not a playlist</html>\n");
        // The second url is missing and the third is not a playlist; each error carries its index,
        // and the player still prepares on a.
        player.setDataSource(new String[] {a, server.url("missing.m3u8"), server.url("bad.m3u8")});
        player.prepare();
        idle();
        assertTrue(events.contains("error " + SmartPlayer.PROXY_DOWNLOAD_M3U8_ERROR + " 1"));
        assertTrue(events.contains("error " + SmartPlayer.PROXY_PARSER_M3U8_ERROR + " 2"));
        // The url that failed to download reads "error".
        assertEquals("error", localUrl(1));
        assertEquals(State.PREPARED, media().getState());

        player.setDataSource(server.url("missing.m3u8"));
        // With a single missing url, prepareAsync throws at once instead of calling back.
        assertThrows(IllegalStateException.class, player::prepareAsync);
    }

    @Test
    public void unhandledProxyErrorStopsAndResetsThePlayer() throws Exception {
        // With a's second segment missing and the error unhandled, the 404 for index 0 leads to a
        // stop report with stop_type 2 at position 0 and an IDLE player, and a is not reported
        // completed.
        new File(tmp.getRoot(), "a-1.ts").delete();
        player.setDataSource(a);
        player.prepare();
        idle();
        assertTrue(events.contains("error 404 0"));
        assertEquals("report sn=null type=6 stop_type=2 position=0", reports().get(reports().size() - 1));
        assertEquals(State.IDLE, media().getState());
        assertFalse(events.contains("completed " + a));

        handleErrors = true;
        player.setDataSource(a);
        player.prepare();
        idle();
        // With the error handled, the same case leaves the player PREPARED.
        assertEquals(State.PREPARED, media().getState());
    }

    @Test
    public void deviceFactsReachTheProxy() throws Exception {
        player.setSn("SN-7");
        player.setSDCardisAvailable(true);
        player.setDataSource(a);
        player.prepare();
        // The serial number appears in the first report.
        assertEquals("report sn=SN-7 type=1", reports().get(0));
        // told "not available", the proxy caches in the temp folder
        File cached = new File(URI.create(localUrl(0)));
        assertTrue(cached.getPath().startsWith(System.getProperty("java.io.tmpdir")));
    }

    @Test
    public void resetAndReleaseFreeThePlayerAndTheProxy() throws Exception {
        player.setDataSource(a);
        player.prepare();
        // The cached file is noted now so the test can check after release that it is gone.
        File cached = new File(URI.create(localUrl(0)));
        player.reset();
        assertEquals(State.IDLE, media().getState());
        // reset frees the proxy's url, which then reads "error".
        assertEquals("error", localUrl(0));

        player.setDataSource(b);
        player.prepare();
        assertEquals(2000, player.getDuration());
        MediaPlayer media = mediaPlayer(player);
        player.release();
        assertEquals(State.END, shadowOf(media).getState());
        // release ends the MediaPlayer, and the file cached by the first prepare no longer exists.
        assertFalse(cached.exists());
    }
}
