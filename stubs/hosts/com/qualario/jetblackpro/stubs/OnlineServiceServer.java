/*
 * Routes each request by its first path segment in answer, which shares the code, refresh-token
 * and access-token maps with token and authorized. Because keys carry the service name and values
 * hold the client id, a code or refresh token is only accepted by the service and client it was
 * issued to, and each use removes it. Every answered call is logged under the server lock, and the
 * segment routes build their JSON from the fixed SEGMENTS table.
 */
package com.qualario.jetblackpro.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for Strava and TrainingPeaks (tests and the start only). One loopback server answers
 * Strava under /strava (OAuth authorize and token, uploads, starred segments, segment streams,
 * segment explore), the TrainingPeaks OAuth host under /trainingpeaks-oauth and its API host under
 * /trainingpeaks-api (file upload). It issues real codes and tokens, checks the Bearer token of
 * every API call (401 when unknown or expired) and keeps what was uploaded.
 */
public class OnlineServiceServer {
    public static final String STRAVA = "strava";
    public static final String TRAINING_PEAKS = "trainingpeaks";
    private static final long STRAVA_TOKEN_SECONDS = 6 * 3600;
    private static final long TRAINING_PEAKS_TOKEN_SECONDS = 3600;
    private static final Segment[] SEGMENTS = {
            new Segment(1001, "Observatory Hill Climb", -33.8590, 151.2040, -33.8602, 151.2052, 10, 42, true),
            new Segment(1002, "Harbour Bridge Sprint", -33.8523, 151.2108, -33.8420, 151.2112, 50, 52, true),
            new Segment(1003, "Centennial Park Straight", -33.8980, 151.2330, -33.8952, 151.2418, 40, 55, false)};
    private static final int SEGMENT_POINTS = 11;

    /**
     * What a client uploaded: the form or JSON fields and the file.
     */
    public static class Upload {
        public final String service;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] file;

        Upload(String service, Map<String, String> fields, String fileName, byte[] file) {
            this.service = service;
            this.fields = fields;
            this.fileName = fileName;
            this.file = file;
        }
    }

    /**
     * A straight segment from start to end, its altitude rising or falling evenly.
     */
    private static class Segment {
        final int id;
        final String name;
        final double[] start;
        final double[] end;
        final boolean starred;

        Segment(int id, String name, double startLat, double startLng, double endLat, double endLng,
                double startAltitude, double endAltitude, boolean starred) {
            this.id = id;
            this.name = name;
            this.start = new double[]{startLat, startLng, startAltitude};
            this.end = new double[]{endLat, endLng, endAltitude};
            this.starred = starred;
        }

        /**
         * Point i of SEGMENT_POINTS: lat, lng, altitude.
         */
        double[] point(int i) {
            double[] point = new double[3];
            for (int k = 0; k < 3; k++) {
                point[k] = Math.round((start[k] + (end[k] - start[k]) * i / (SEGMENT_POINTS - 1)) * 1e6) / 1e6;
            }
            return point;
        }

        /**
         * Metres from start to end (haversine), to a tenth.
         */
        double distance() {
            double lat1 = Math.toRadians(start[0]);
            double lat2 = Math.toRadians(end[0]);
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(end[1] - start[1]) / 2), 2);
            return Math.round(6371000 * 2 * Math.asin(Math.sqrt(a)) * 10) / 10.0;
        }

        double grade() {
            return Math.round((end[2] - start[2]) / distance() * 1000) / 10.0;
        }

        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("id", id);
            object.addProperty("resource_state", 2);
            object.addProperty("name", name);
            object.addProperty("distance", distance());
            object.add("start_latlng", latLng(start));
            object.add("end_latlng", latLng(end));
            object.addProperty("climb_category", 0);
            return object;
        }
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Client id by authorisation code, by refresh token; expiry (epoch seconds) by access token.
     * Keys carry the service name first.
     */
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Long> accessTokens = new LinkedHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private int lastUploadId = 4000;

    public OnlineServiceServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = answer(request);
                synchronized (OnlineServiceServer.this) {
                    calls.add(request.getMethod() + " " + request.getRequestUrl().encodedPath() + " "
                            + response.getStatus().split(" ")[1]);
                }
                return response;
            }
        });
    }

    /**
     * Listens on the loopback address, on a free port.
     */
    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * Stands for https://www.strava.com.
     */
    public String stravaUrl() {
        return root() + "strava";
    }

    /**
     * Stands for https://oauth.trainingpeaks.com.
     */
    public String trainingPeaksOAuthUrl() {
        return root() + "trainingpeaks-oauth";
    }

    /**
     * Stands for https://api.trainingpeaks.com.
     */
    public String trainingPeaksApiUrl() {
        return root() + "trainingpeaks-api";
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /**
     * Every call answered so far as "METHOD path status", e.g. "POST /strava/oauth/token 200".
     */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /**
     * Lets every access token issued so far expire now.
     */
    public synchronized void expireAccessTokens() {
        long now = System.currentTimeMillis() / 1000 - 1;
        accessTokens.replaceAll((token, expiry) -> Math.min(expiry, now));
    }

    private String root() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String method = request.getMethod();
        String route = method + " " + String.join("/", path.subList(1, path.size()));
        switch (path.get(0)) {
            case STRAVA:
                if (route.equals("GET oauth/authorize")) {
                    return authorize(STRAVA, url, "state", "scope");
                }
                if (route.equals("POST oauth/token")) {
                    return token(STRAVA, form(request));
                }
                if (!route.startsWith(method + " api/v3/")) {
                    break;
                }
                if (!authorized(STRAVA, request)) {
                    return stravaError(401, "Authorization Error", "Athlete", "access_token", "invalid");
                }
                if (route.equals("POST api/v3/uploads")) {
                    return stravaUpload(request);
                }
                if (route.equals("GET api/v3/segments/starred")) {
                    return starred();
                }
                if (route.equals("GET api/v3/segments/explore")) {
                    return explore(url.queryParameter("bounds"));
                }
                if (method.equals("GET") && path.size() == 7 && path.get(3).equals("segments")
                        && path.get(5).equals("streams")) {
                    return streams(path.get(4), path.get(6).split(","));
                }
                break;
            case "trainingpeaks-oauth":
                if (route.equals("GET oauth/authorize")) {
                    return authorize(TRAINING_PEAKS, url);
                }
                if (route.equals("POST oauth/token")) {
                    return token(TRAINING_PEAKS, form(request));
                }
                break;
            case "trainingpeaks-api":
                if (route.equals("POST v1/file")) {
                    if (!authorized(TRAINING_PEAKS, request)) {
                        return trainingPeaksError(401, "Authorization has been denied for this request.");
                    }
                    return trainingPeaksUpload(request);
                }
                break;
        }
        return path.get(0).equals(STRAVA) ? stravaError(404, "Record Not Found", "resource", "path", "invalid")
                : trainingPeaksError(404, "No HTTP resource was found that matches the request URI.");
    }

    /**
     * Sends the browser back to redirect_uri with a new code (and the given query values echoed).
     */
    private MockResponse authorize(String service, HttpUrl url, String... echoed) {
        String clientId = url.queryParameter("client_id");
        String redirect = url.queryParameter("redirect_uri");
        if (clientId == null || redirect == null || !"code".equals(url.queryParameter("response_type"))) {
            return new MockResponse().setResponseCode(400).setBody("Bad Request");
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(service + " " + code, clientId);
        StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? "&" : "?");
        for (String name : echoed) {
            if (url.queryParameter(name) != null) {
                location.append(name).append('=').append(URLEncoder.encode(url.queryParameter(name), UTF_8)).append('&');
            }
        }
        // Redirects at once with a fresh code, unlike Strava and TrainingPeaks, which first show
        // the signed-in user a consent page. Strava also checks redirect_uri against the
        // application's callback domain, which is never checked here.
        return new MockResponse().setResponseCode(302).setHeader("Location", location.append("code=").append(code));
    }

    /**
     * grant_type authorization_code (a code issued to this client, usable once) or refresh_token.
     */
    private MockResponse token(String service, Map<String, String> form) {
        String clientId = form.get("client_id");
        // Any non-empty client_id is accepted, and client_secret is only checked for presence,
        // unlike the real services, which reject an unknown client or a wrong secret.
        if (clientId == null || clientId.isEmpty() || form.get("client_secret") == null) {
            return tokenError(service, 401, "Application", "client_id");
        }
        String grant = form.get("grant_type");
        boolean fromCode = "authorization_code".equals(grant);
        String key = service + " " + form.get(fromCode ? "code" : "refresh_token");
        Map<String, String> issued = fromCode ? codes : refreshTokens;
        if (!fromCode && !"refresh_token".equals(grant)) {
            return tokenError(service, 400, "Application", "grant_type");
        }
        if (!clientId.equals(issued.get(key))) {
            return tokenError(service, 400, fromCode ? "AuthorizationCode" : "RefreshToken", fromCode ? "code" : "refresh_token");
        }
        issued.remove(key);
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        long lifetime = service.equals(STRAVA) ? STRAVA_TOKEN_SECONDS : TRAINING_PEAKS_TOKEN_SECONDS;
        long expiresAt = System.currentTimeMillis() / 1000 + lifetime;
        accessTokens.put(service + " " + accessToken, expiresAt);
        refreshTokens.put(service + " " + refreshToken, clientId);
        JsonObject body = new JsonObject();
        body.addProperty("token_type", "Bearer");
        body.addProperty("access_token", accessToken);
        body.addProperty("expires_in", lifetime);
        body.addProperty("refresh_token", refreshToken);
        if (service.equals(STRAVA)) {
            body.addProperty("expires_at", expiresAt);
            if (fromCode) {
                JsonObject athlete = new JsonObject();
                // Every code exchange returns this same athlete, whoever signed in, while Strava
                // returns the athlete who authorised the application.
                athlete.addProperty("id", 134815);
                athlete.addProperty("username", "ann_rider");
                athlete.addProperty("resource_state", 2);
                athlete.addProperty("firstname", "Ann");
                athlete.addProperty("lastname", "Rider");
                body.add("athlete", athlete);
            }
        } else {
            body.addProperty("scope", "file:write");
        }
        return json(200, body);
    }

    private MockResponse tokenError(String service, int code, String resource, String field) {
        if (service.equals(STRAVA)) {
            return stravaError(code, "Bad Request", resource, field, "invalid");
        }
        JsonObject body = new JsonObject();
        body.addProperty("error", code == 401 ? "invalid_client" : "invalid_grant");
        return json(code, body);
    }

    private boolean authorized(String service, RecordedRequest request) {
        String header = request.getHeader("Authorization");
        Long expiresAt = header == null || !header.startsWith("Bearer ") ? null
                : accessTokens.get(service + " " + header.substring(7));
        return expiresAt != null && expiresAt > System.currentTimeMillis() / 1000;
    }

    /**
     * Multipart fields activity_type, data_type, name, trainer, file.
     */
    private MockResponse stravaUpload(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        String[] fileName = new String[1];
        ByteString file = multipart(request, fields, fileName);
        if (file == null || file.size() == 0) {
            return stravaError(400, "Bad Request", "Upload", "file", "not a file");
        }
        if (!String.valueOf(fields.get("data_type")).matches("(fit|tcx|gpx)(\\.gz)?")) {
            return stravaError(400, "Bad Request", "Upload", "data_type", "invalid");
        }
        uploads.add(new Upload(STRAVA, fields, fileName[0], file.toByteArray()));
        JsonObject body = new JsonObject();
        // The upload stays at "still being processed" with a null activity_id. Strava later
        // reports the activity id through its upload status call, but a GET on api/v3/uploads/{id}
        // falls through to the 404 answer here.
        body.addProperty("id", ++lastUploadId);
        body.addProperty("id_str", String.valueOf(lastUploadId));
        body.addProperty("external_id", fileName[0]);
        body.add("error", JsonNull.INSTANCE);
        body.addProperty("status", "Your activity is still being processed.");
        body.add("activity_id", JsonNull.INSTANCE);
        return json(201, body);
    }

    /**
     * JSON {UploadClient, Filename, Data (base64), Title, Type, ...}.
     */
    private MockResponse trainingPeaksUpload(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] data = null;
        try {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(request.getBody().readUtf8())
                    .getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("Data")) {
                    data = Base64.getMimeDecoder().decode(entry.getValue().getAsString());
                } else {
                    fields.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            data = null;
        }
        if (data == null || data.length == 0 || fields.get("Filename") == null) {
            return trainingPeaksError(400, "The request is invalid.");
        }
        uploads.add(new Upload(TRAINING_PEAKS, fields, fields.get("Filename"), data));
        return new MockResponse().setResponseCode(201);
    }

    private MockResponse starred() {
        JsonArray segments = new JsonArray();
        for (Segment segment : SEGMENTS) {
            if (segment.starred) {
                JsonObject summary = segment.toJson();
                summary.addProperty("activity_type", "Ride");
                summary.addProperty("average_grade", segment.grade());
                summary.addProperty("maximum_grade", segment.grade());
                summary.addProperty("elevation_high", Math.max(segment.start[2], segment.end[2]));
                summary.addProperty("elevation_low", Math.min(segment.start[2], segment.end[2]));
                summary.addProperty("city", "Sydney");
                summary.addProperty("state", "NSW");
                summary.addProperty("country", "Australia");
                summary.addProperty("private", false);
                summary.addProperty("starred", true);
                segments.add(summary);
            }
        }
        return json(200, segments);
    }

    /**
     * bounds is "south-west lat,lng,north-east lat,lng"; segments starting inside are returned.
     */
    private MockResponse explore(String bounds) {
        String[] parts = bounds == null ? new String[0] : bounds.split(",");
        if (parts.length != 4) {
            return stravaError(400, "Bad Request", "Segment", "bounds", "invalid");
        }
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(parts[i].trim());
        }
        JsonArray segments = new JsonArray();
        for (Segment segment : SEGMENTS) {
            if (segment.start[0] >= box[0] && segment.start[0] <= box[2] && segment.start[1] >= box[1]
                    && segment.start[1] <= box[3]) {
                JsonObject explorer = segment.toJson();
                explorer.addProperty("climb_category_desc", "NC");
                explorer.addProperty("avg_grade", segment.grade());
                explorer.addProperty("elev_difference", Math.abs(segment.end[2] - segment.start[2]));
                explorer.addProperty("points", polyline(segment));
                explorer.addProperty("starred", segment.starred);
                segments.add(explorer);
            }
        }
        JsonObject body = new JsonObject();
        body.add("segments", segments);
        return json(200, body);
    }

    /**
     * The requested streams of a segment, and always distance, each sampled at SEGMENT_POINTS.
     */
    private MockResponse streams(String id, String[] types) {
        Segment segment = null;
        for (Segment candidate : SEGMENTS) {
            if (String.valueOf(candidate.id).equals(id)) {
                segment = candidate;
            }
        }
        if (segment == null) {
            return stravaError(404, "Record Not Found", "Segment", "id", "invalid");
        }
        List<String> wanted = Arrays.asList(types);
        JsonArray streams = new JsonArray();
        for (String type : new String[]{"latlng", "distance", "altitude"}) {
            if (!type.equals("distance") && !wanted.contains(type)) {
                continue;
            }
            JsonArray data = new JsonArray();
            for (int i = 0; i < SEGMENT_POINTS; i++) {
                double[] point = segment.point(i);
                if (type.equals("latlng")) {
                    data.add(latLng(point));
                } else {
                    data.add(type.equals("distance") ? segment.distance() * i / (SEGMENT_POINTS - 1) : point[2]);
                }
            }
            JsonObject stream = new JsonObject();
            stream.addProperty("type", type);
            stream.add("data", data);
            stream.addProperty("series_type", "distance");
            stream.addProperty("original_size", SEGMENT_POINTS);
            stream.addProperty("resolution", "high");
            streams.add(stream);
        }
        return json(200, streams);
    }

    private static JsonArray latLng(double[] point) {
        JsonArray array = new JsonArray();
        array.add(point[0]);
        array.add(point[1]);
        return array;
    }

    /**
     * Google's encoded polyline of the segment's points.
     */
    private static String polyline(Segment segment) {
        StringBuilder encoded = new StringBuilder();
        long[] previous = new long[2];
        for (int i = 0; i < SEGMENT_POINTS; i++) {
            double[] point = segment.point(i);
            for (int k = 0; k < 2; k++) {
                long value = Math.round(point[k] * 1e5);
                long delta = value - previous[k];
                previous[k] = value;
                delta = delta < 0 ? ~(delta << 1) : delta << 1;
                while (delta >= 0x20) {
                    encoded.append((char) ((0x20 | (delta & 0x1f)) + 63));
                    delta >>= 5;
                }
                encoded.append((char) (delta + 63));
            }
        }
        return encoded.toString();
    }

    /**
     * Reads a multipart/form-data body: text parts into fields, returns the part named "file".
     */
    private static ByteString multipart(RecordedRequest request, Map<String, String> fields, String[] fileName) {
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (!type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return null;
        }
        ByteString body = request.getBody().readByteString();
        ByteString delimiter = ByteString.encodeUtf8("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        ByteString file = null;
        int start = body.indexOf(delimiter);
        while (start >= 0) {
            int from = start + delimiter.size() + 2;
            int next = body.indexOf(delimiter, from);
            if (next < 0) {
                break;
            }
            ByteString part = body.substring(from, next - 2);
            int split = part.indexOf(ByteString.encodeUtf8("\r\n\r\n"));
            String headers = part.substring(0, split).utf8();
            ByteString content = part.substring(split + 4);
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                file = content;
                fileName[0] = attribute(headers, "filename");
            } else if (name != null) {
                fields.put(name, content.utf8());
            }
            start = next;
        }
        return file;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), UTF_8), URLDecoder.decode(pair.substring(at + 1), UTF_8));
            }
        }
        return form;
    }

    private static MockResponse stravaError(int code, String message, String resource, String field, String errorCode) {
        JsonObject error = new JsonObject();
        error.addProperty("resource", resource);
        error.addProperty("field", field);
        error.addProperty("code", errorCode);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.add("errors", errors);
        return json(code, body);
    }

    private static MockResponse trainingPeaksError(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return json(code, body);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
