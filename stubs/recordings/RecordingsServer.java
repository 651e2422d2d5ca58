/*
 * Stand-in for the recordings server that SessionReplayWorker uploads to, which cannot be reached
 * here. A small HTTP server on loopback that does that server's work: it takes
 * POST /devices/{deviceId}/recordings/{recordingId}, refuses a wrong X-Api-Key with 401, reads the
 * multipart's "file" part, un-gzips it into <storeDir>/<deviceId>/<recordingId>.mp4, keeps the
 * x-vexo-recordings-* headers of each recording in `received`, and answers 201.
 * Point the worker at it with the system property co.gallavik.vexoanalytics.server = url().
 */
package recordings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Each request is handled by checking in a fixed order: the path (404), then the method (405),
 * then the key (401). Only then does store look for a multipart boundary and the "file" part (400
 * if either is missing), un-gzip that part (400 if it fails) and write it (500 if writing fails).
 * Header names are lowercased and only each header's first value is kept. Each success is appended
 * to the copy-on-write received list, which callers may read while handler threads add to it.
 */
public final class RecordingsServer {
    private static final Pattern PATH = Pattern.compile("/devices/([^/]+)/recordings/([^/]+)");

    /** One stored recording: where its video was written and the headers it came with. */
    public static final class Recording {
        public final String deviceId;
        public final String recordingId;
        public final File video;
        public final Map<String, String> headers;

        Recording(String deviceId, String recordingId, File video, Map<String, String> headers) {
            this.deviceId = deviceId;
            this.recordingId = recordingId;
            this.video = video;
            this.headers = headers;
        }
    }

    public final List<Recording> received = new CopyOnWriteArrayList<>();
    private final String apiKey;
    private final File storeDir;
    private HttpServer server;

    public RecordingsServer(String apiKey, File storeDir) {
        this.apiKey = apiKey;
        this.storeDir = storeDir;
    }

    /** Starts on a free loopback port and returns the server's base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(store(path.group(1), path.group(2), exchange, body), -1);
            }
        }
    }

    /** Returns the status to answer: 201 stored, 400 unreadable upload, 500 not stored. */
    private int store(String deviceId, String recordingId, HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        byte[] gzipped = boundary.find() ? filePart(body, boundary.group(1)) : null;
        if (gzipped == null) {
            return 400;
        }
        byte[] video;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            video = in.readAllBytes();
        } catch (IOException e) {
            return 400;
        }
        File file = new File(new File(storeDir, deviceId), recordingId + ".mp4");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), video);
        } catch (IOException e) {
            return 500;
        }
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            String key = name.toLowerCase(Locale.ROOT);
            if (key.startsWith("x-vexo-recordings-")) {
                headers.put(key, values.get(0));
            }
        });
        received.add(new Recording(deviceId, recordingId, file, headers));
        return 201;
    }

    /** The body of the multipart part named "file", or null when there is none. */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int end = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (end < 0 || headersEnd < 0) {
                return null;
            }
            String headers = text.substring(headersStart, headersEnd).toLowerCase(Locale.ROOT);
            if (headersEnd < end && headers.matches("(?s).*content-disposition:[^\r\n]*\\bname=\"file\".*")) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            start = end + 2;
        }
        return null;
    }
}
