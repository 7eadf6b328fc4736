/*
 * Part of the stand-ins for the native libraries (see README): a small HLS playlist reader that
 * the download proxy's stand-in and the player engine's stand-in share.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HLS playlist: a media playlist, reached through a master playlist's first variant if given one. */
public class Playlist {

    /** A fetch that failed with an HTTP status. */
    public static class Failed extends IOException {
        public final int status;

        Failed(URL url, int status) {
            super(url + ": HTTP " + status);
            this.status = status;
        }
    }

    /** Fetched, but not an M3U8 playlist. */
    public static class NotPlaylist extends IOException {
        NotPlaylist(URL url) {
            super(url + " is not an M3U8 playlist");
        }
    }

    public static class Segment {
        public final URL url;
        public final double seconds;
        /** The line of the media playlist that holds the segment's uri. */
        public final int line;

        Segment(URL url, double seconds, int line) {
            this.url = url;
            this.seconds = seconds;
            this.line = line;
        }
    }

    /** The media playlist's url and lines. */
    public URL url;
    public List<String> lines;
    /** The first variant's #EXT-X-STREAM-INF line, null when not read through a master playlist. */
    public String variant;
    public final List<Segment> segments = new ArrayList<>();
    /** Bytes fetched for the playlist(s). */
    public long bytes;

    public static Playlist read(String url, Map<String, String> headers) throws IOException {
        Playlist playlist = new Playlist();
        URL location = new URL(url);
        List<String> lines = playlist.text(location, headers);
        for (int i = 0; i < lines.size() - 1; i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                playlist.variant = lines.get(i);
                location = new URL(location, lines.get(i + 1).trim());
                lines = playlist.text(location, headers);
                break;
            }
        }
        playlist.url = location;
        playlist.lines = lines;
        double seconds = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("#EXTINF:")) {
                seconds = Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (seconds >= 0 && !line.isEmpty() && !line.startsWith("#")) {
                playlist.segments.add(new Segment(new URL(location, line), seconds, i));
                seconds = -1;
            }
        }
        return playlist;
    }

    private List<String> text(URL location, Map<String, String> headers) throws IOException {
        byte[] data = fetch(location, headers);
        bytes += data.length;
        List<String> lines = new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\r?\n")));
        if (!lines.get(0).startsWith("#EXTM3U"))
            throw new NotPlaylist(location);
        return lines;
    }

    /** An attribute of the variant line (quotes taken off), or null. */
    public String attribute(String name) {
        if (variant == null)
            return null;
        Matcher m = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(variant);
        return m.find() ? m.group(1).replace("\"", "") : null;
    }

    /** The variant's RESOLUTION as {width, height}, or null. */
    public int[] resolution() {
        String value = attribute("RESOLUTION");
        return value == null ? null : new int[] {Integer.parseInt(value.split("x")[0]), Integer.parseInt(value.split("x")[1])};
    }

    public int durationMs() {
        double seconds = 0;
        for (Segment segment : segments)
            seconds += segment.seconds;
        return (int) Math.round(seconds * 1000);
    }

    /** Fetches a url (http or file), sending the headers as request headers. */
    public static byte[] fetch(URL url, Map<String, String> headers) throws IOException {
        URLConnection connection = url.openConnection();
        if (headers != null)
            headers.forEach(connection::setRequestProperty);
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new Failed(url, status);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public static int status(IOException e) {
        return e instanceof Failed ? ((Failed) e).status : -1;
    }

    public static String ip(URL url) throws IOException {
        return InetAddress.getByName(url.getHost()).getHostAddress();
    }
}
