package com.qualario.jetblackpro.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for Amazon S3 (tests and the start only): answers path-style GET and HEAD of
 * /qualario-sydney/<key> with the file <folder>/<key>, and S3's NoSuchKey error when it is absent.
 * jets3t.properties on the test classpath points jets3t at 127.0.0.1:PORT.
 */
public class S3Server {
    /**
     * Must match s3service.s3-endpoint-http-port in jets3t.properties.
     */
    public static final int PORT = 3001;
    public static final String BUCKET = "qualario-sydney";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private final File folder;

    public S3Server(File folder) {
        this.folder = folder;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = answer(request);
                if (!"HEAD".equals(request.getMethod())) {
                    return response;
                }
                // Headers of the GET answer, no body.
                long length = response.getBody() == null ? 0 : response.getBody().size();
                return response.setBody(new Buffer()).setHeader("Content-Length", length);
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * Writes an object; its Last-Modified is the given time (whole seconds, as S3 sends it).
     */
    public File put(String key, byte[] data, long lastModified) throws IOException {
        File file = new File(folder, key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(lastModified / 1000 * 1000);
        return file;
    }

    private MockResponse answer(RecordedRequest request) {
        String method = request.getMethod();
        List<String> segments = request.getRequestUrl().pathSegments();
        String key = segments.size() > 1 && BUCKET.equals(segments.get(0))
                ? String.join("/", segments.subList(1, segments.size())) : null;
        // Real S3 also takes PUT and DELETE on objects; here only GET and HEAD are served, and
        // every other method gets 405.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
        File file = key == null || key.isEmpty() ? null : new File(folder, key);
        if (file == null || !file.isFile()) {
            return error(404, "NoSuchKey", "The specified key does not exist.", key);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return error(500, "InternalError", e.toString(), key);
        }
        // S3 answers a Range header with 206 and part of the object, and sends the Content-Type
        // stored with it; this always sends the whole file with 200 and application/octet-stream.
        return new MockResponse()
                .setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())))
                .setHeader("ETag", "\"" + ByteString.of(data).md5().hex() + "\"")
                .setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(data));
    }

    private static MockResponse error(int code, String s3Code, String message, String key) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + s3Code + "</Code><Message>"
                        + message + "</Message>" + (key != null ? "<Key>" + key + "</Key>" : "")
                        + "<BucketName>" + BUCKET + "</BucketName></Error>");
    }
}
