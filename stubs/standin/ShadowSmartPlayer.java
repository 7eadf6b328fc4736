/*
 * Stand-in for the native HLS download proxy that SmartPlayer's native methods call (the proxy
 * libraries that SmartPlayer.initPlayer loads), which can't be had here. A Robolectric shadow of
 * SmartPlayer, registered in src/test/resources/robolectric.properties, implementing the native
 * methods SmartPlayer calls. It fetches each url's playlist and segments into a cache folder,
 * writes a local playlist that points at the cached segments, and reports through SmartPlayer's
 * postEventFromNative as the proxy does.
 */
package standin;

import android.media.MediaPlayer;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import tv.solrora.player.SmartPlayer;

@Implements(value = SmartPlayer.class, isInAndroidSdk = false)
public class ShadowSmartPlayer {

    public static final String TAG = "SmartPlayerProxy";

    // SmartPlayer's proxy event codes, and the arg1 codes of a TS info batch
    private static final int PROXY_PREPARED = 502;
    private static final int PROXY_DOWNLOAD_SPEED = 504;
    private static final int PROXY_DOWNLOAD_TS_INFO = 520;
    private static final int PROXY_DOWNLOAD_M3U8_IP = 521;
    private static final int PROXY_DOWNLOAD_M3U8_ERROR = 530;
    private static final int PROXY_PARSER_M3U8_ERROR = 531;
    private static final int PROXY_ERROR = 550;
    private static final int TS_START = 1, TS_IP = 2, TS_BIT_RATE = 3, TS_SPEED = 4, TS_URL = 5, TS_END = 6;

    private Object ref;
    private final List<String> urls = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String[] localUrls = new String[0];
    private String sn;
    private boolean sdCardAvailable;
    private String sdCardPath;
    private File cache;

    @Implementation
    protected void native_setup(Object weakThis) {
        ref = weakThis;
        Object player = ((WeakReference<?>) weakThis).get();
        if (SmartPlayer.mPlayerType == SmartPlayer.PlayerType.PlayerCodec)
            ReflectionHelpers.setField(player, "mCodecNativeCtx", 1);
        else
            ReflectionHelpers.setField(player, "mMediaNativeCtx", 1L);
    }

    @Implementation
    protected void native_setDataSource(String path, String[] keys, String[] values) {
        native_setDataSource(new String[] {path}, keys, values);
    }

    @Implementation
    protected void native_setDataSource(String[] paths, String[] keys, String[] values) {
        if (Arrays.asList(paths).contains(null))
            throw new IllegalArgumentException("no url");
        urls.clear();
        urls.addAll(Arrays.asList(paths));
        headers.clear();
        for (int i = 0; keys != null && i < keys.length; i++)
            headers.put(keys[i], values[i]);
    }

    @Implementation
    protected int native_prepare() {
        localUrls = new String[urls.size()];
        boolean loaded = false;
        for (int i = 0; i < urls.size(); i++)
            loaded |= load(i);
        return loaded ? 0 : -1;
    }

    @Implementation
    protected int native_prepareAsync() {
        int ret = native_prepare();
        if (ret == 0)
            post(PROXY_PREPARED, 0, 0, null);
        return ret;
    }

    @Implementation
    protected String native_getLocalUrl(int index) {
        return index >= 0 && index < localUrls.length && localUrls[index] != null ? localUrls[index] : "error";
    }

    /** Fetches url index, its playlist and segments, into the cache; false when it failed. */
    private boolean load(int index) {
        String url = urls.get(index);
        try {
            long start = System.nanoTime();
            Playlist playlist = Playlist.read(url, headers);
            post(PROXY_DOWNLOAD_M3U8_IP, 0, 0, Playlist.ip(new URL(url)));
            String bandwidth = playlist.attribute("BANDWIDTH");
            long bytes = playlist.bytes;
            List<String> lines = new ArrayList<>(playlist.lines);
            for (int s = 0; s < playlist.segments.size(); s++) {
                Playlist.Segment segment = playlist.segments.get(s);
                long begin = System.nanoTime();
                byte[] data;
                try {
                    data = Playlist.fetch(segment.url, headers);
                } catch (IOException e) {
                    post(PROXY_ERROR, Playlist.status(e), index, null);
                    lines.set(segment.line, segment.url.toString());
                    continue;
                }
                long nanos = Math.max(1, System.nanoTime() - begin);
                String name = index + "-" + s + ".ts";
                Files.write(new File(cacheDir(), name).toPath(), data);
                lines.set(segment.line, name);
                bytes += data.length;
                int bitRate = bandwidth != null ? Integer.parseInt(bandwidth)
                        : segment.seconds > 0 ? (int) (data.length * 8 / segment.seconds) : 0;
                post(PROXY_DOWNLOAD_TS_INFO, TS_START, 0, null);
                post(PROXY_DOWNLOAD_TS_INFO, TS_IP, 0, Playlist.ip(segment.url));
                post(PROXY_DOWNLOAD_TS_INFO, TS_BIT_RATE, bitRate, null);
                post(PROXY_DOWNLOAD_TS_INFO, TS_SPEED, (int) (data.length * 1e9 / nanos), null);
                post(PROXY_DOWNLOAD_TS_INFO, TS_URL, 0, segment.url.toString());
                post(PROXY_DOWNLOAD_TS_INFO, TS_END, 0, null);
            }
            post(PROXY_DOWNLOAD_SPEED, (int) (bytes * 1e9 / Math.max(1, System.nanoTime() - start)), 0, null);

            File local = new File(cacheDir(), index + ".m3u8");
            Files.write(local.toPath(), lines);
            if (playlist.variant != null) {
                File media = local;
                local = new File(cacheDir(), index + "-master.m3u8");
                Files.write(local.toPath(), Arrays.asList("#EXTM3U", playlist.variant, media.getName()));
            }
            localUrls[index] = local.toURI().toString();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(playlist.durationMs(), 0);
            int[] size = playlist.resolution();
            if (size != null) {
                // Robolectric's MediaPlayer has no video size of its own: it reports the variant's
                // as playback starts (an event at 1 ms, as one at 0 never runs)
                info.scheduleEventAtOffset(1, (mp, shadow) -> {
                    ReflectionHelpers.setField(shadow, "videoWidth", size[0]);
                    ReflectionHelpers.setField(shadow, "videoHeight", size[1]);
                    MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
                    if (listener != null)
                        listener.onVideoSizeChanged(mp, size[0], size[1]);
                });
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localUrls[index]), info);
            return true;
        } catch (Playlist.NotPlaylist e) {
            post(PROXY_PARSER_M3U8_ERROR, 0, 0, url);
        } catch (IOException e) {
            post(PROXY_DOWNLOAD_M3U8_ERROR, 0, 0, url);
        }
        return false;
    }

    private File cacheDir() throws IOException {
        if (cache == null) {
            File parent = new File(sdCardAvailable && sdCardPath != null ? sdCardPath : System.getProperty("java.io.tmpdir"));
            cache = Files.createTempDirectory(parent.toPath(), "proxy").toFile();
        }
        return cache;
    }

    private void post(int what, int arg1, int arg2, String obj) {
        Callbacks.call(SmartPlayer.class, "postEventFromNative", ref, what, arg1, arg2, obj);
    }

    /** The playback report: one log line each. */
    @Implementation
    protected void native_pushMessage(int messageType, String[] key, String[] value) {
        StringBuilder line = new StringBuilder("report sn=" + sn + " type=" + messageType);
        for (int i = 0; key != null && i < key.length; i++)
            line.append(' ').append(key[i]).append('=').append(value[i]);
        Log.i(TAG, line.toString());
    }

    @Implementation
    protected void native_setSn(String sn) {
        this.sn = sn;
    }

    @Implementation
    protected void setNativeSDCardAvailable(boolean isSDCardAvailable, String SDCardPath, long SDCardTotalSpace,
            long SDCardFreeSpace, long SDCardAvailableSpace) {
        sdCardAvailable = isSDCardAvailable;
        sdCardPath = SDCardPath;
    }

    @Implementation
    protected void native_reset() {
        urls.clear();
        headers.clear();
        localUrls = new String[0];
    }

    @Implementation
    protected void native_release() {
        native_reset();
        if (cache != null) {
            for (File file : cache.listFiles())
                file.delete();
            cache.delete();
            cache = null;
        }
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
