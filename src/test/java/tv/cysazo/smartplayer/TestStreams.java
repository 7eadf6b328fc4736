/*
 * Writes small HLS streams into a folder for the tests, and serves a folder over HTTP on the
 * loopback address. write builds a media playlist with one EXTINF entry and one segment file per
 * segment, plus a master playlist that points to it. text writes any file as UTF-8. Server records
 * the headers of each request and answers from the folder.
 */
package tv.cysazo.smartplayer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** HLS streams the tests write, and a server for them on 127.0.0.1. */
public class TestStreams {

    /**
     * The size of each segment file; MediaModeTest works out a segment's expected bit rate from it
     * when no BANDWIDTH applies.
     */
    public static final int SEGMENT_BYTES = 400;

    /**
     * Writes NAME-master.m3u8 (64x48, 10 frames a second, the given codec), its media playlist
     * NAME.m3u8 and one-second segments NAME-K.ts; returns the master's file name.
     */
    public static String write(File dir, String name, int segments, String codecs) throws IOException {
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
        for (int k = 0; k < segments; k++) {
            media.append("#EXTINF:1.0,\n").append(name).append('-').append(k).append(".ts\n");
            byte[] data = new byte[SEGMENT_BYTES];
            // The first byte holds the segment index, so segment contents differ.
            data[0] = (byte) k;
            Files.write(new File(dir, name + "-" + k + ".ts").toPath(), data);
        }
        // EXT-X-ENDLIST marks the media playlist as complete rather than live.
        media.append("#EXT-X-ENDLIST\n");
        text(dir, name + ".m3u8", media.toString());
        text(dir, name + "-master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=64x48,FRAME-RATE=10,CODECS=\""
                + codecs + "\"\n" + name + ".m3u8\n");
        return name + "-master.m3u8";
    }

    public static void text(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a folder's files; 404 for a missing one. */
    public static class Server implements AutoCloseable {
        public final List<Headers> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server(File dir) throws IOException {
            // Port 0 lets the system choose a free port; url reads the chosen one back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // A copy-on-write list, because the server's threads add to it while the test
                // reads it.
                requests.add(exchange.getRequestHeaders());
                File file = new File(dir, exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // A missing file gets 404. A length of -1 sends no body, which also applies to an
                // existing empty file.
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        @Override
        public void close() {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
