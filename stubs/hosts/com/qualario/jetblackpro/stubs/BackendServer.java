/*
 * Imitates the app's LoopBack REST backend on a local MockWebServer, keeping every model as JSON
 * records in memory.
 */
package com.qualario.jetblackpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for the app's LoopBack REST backend (tests and the start only). Keeps customers, access
 * tokens, products, customer products, countries, rider levels, avatars and installations in
 * memory and answers under /api/ with LoopBack's replies and error bodies
 * {error:{statusCode,name,message}}. Requests are authorised by the "Authorization" header holding
 * an access token id.
 */
public class BackendServer {
    /**
     * Id, name and sku; the skus are those of res/raw/preloaded_trainers.
     */
    private static final String[][] PRODUCTS = {
            {"1", "S1 Sport", "S1SPORT"}, {"2", "M1 Pro/M5 Pro", "M1PROM5PRO"}, {"3", "Z1/Z1 Pro Dyno", "Z1Z1PRODYNO"},
            {"4", "WhisperDrive", "WHISPERDRIVE"}, {"5", "WhisperDrive Pro", "WHISPERDRIVEPRO"}};
    private static final String[][] COUNTRIES = {
            {"AUS", "Australia"}, {"AUT", "Austria"}, {"CHN", "China"}, {"DEU", "Germany"}, {"ESP", "Spain"},
            {"FRA", "France"}, {"GBR", "United Kingdom"}, {"JPN", "Japan"}, {"NZL", "New Zealand"},
            {"USA", "United States"}};
    private static final String[] RIDER_LEVELS = {"Beginner", "Intermediate", "Advanced", "Elite"};

    private final MockWebServer server = new MockWebServer();
    /**
     * Records by model name (as in the URL), then by id.
     */
    private final Map<String, Map<String, JsonObject>> models = new LinkedHashMap<>();
    /**
     * Customer id by social provider and provider token.
     */
    private final Map<String, String> socialCustomers = new LinkedHashMap<>();
    private int lastId;

    public BackendServer() {
        for (String[] product : PRODUCTS) {
            JsonObject record = store("Products", product[0]);
            record.addProperty("name", product[1]);
            record.addProperty("sku", product[2]);
        }
        for (String[] country : COUNTRIES) {
            JsonObject record = store("Countries", country[0]);
            record.addProperty("name", country[1]);
            record.addProperty("alpha3", country[0]);
        }
        for (int i = 0; i < RIDER_LEVELS.length; i++) {
            store("RiderLevels", String.valueOf(i + 1)).addProperty("name", RIDER_LEVELS[i]);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /**
     * Listens on the loopback address, on a free port.
     */
    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * The API root, e.g. http://127.0.0.1:port/api/.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * Copies of the stored records of a model, e.g. "installations" or "AccessTokens".
     */
    public synchronized List<JsonObject> find(String model) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : records(model).values()) {
            records.add(record.deepCopy());
        }
        return records;
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.size() < 2 || !"api".equals(path.get(0))) {
            return error(404, "Error", "Unknown path " + url.encodedPath());
        }
        String model = path.get(1);
        String action = path.size() > 2 ? path.get(2) : null;
        String method = request.getMethod();
        JsonObject token = records("AccessTokens").get(request.getHeader("Authorization"));
        String userId = token != null ? token.get("userId").getAsString() : null;
        switch (model) {
            case "Customers":
                return customers(method, action, path.size() > 3 ? path.get(3) : null, request, userId);
            case "Avatars":
                if ("POST".equals(method) && "upload".equals(action) && path.size() == 3) {
                    return userId == null ? unauthorized() : uploadAvatar(request, userId);
                }
                break;
            case "Products":
            case "Countries":
            case "RiderLevels":
                if ("GET".equals(method) && path.size() <= 3) {
                    return action == null ? json(200, query(model, url)) : findById(model, action);
                }
                break;
            case "CustomerProducts":
                if (userId == null) {
                    return unauthorized();
                }
                return customerProducts(method, action, request, url);
            case "installations":
                if ("POST".equals(method) && "upsertWithWhere".equals(action)) {
                    String where = url.queryParameter("where");
                    return where == null ? error(400, "Error", "where is a required argument")
                            : upsertInstallation(request, JsonParser.parseString(where).getAsJsonObject());
                }
                if ("DELETE".equals(method) && action != null && path.size() == 3) {
                    return deleteById(model, action);
                }
                break;
        }
        return error(404, "Error", "Shared class \"" + model + "\" has no method handling " + method + " " + url.encodedPath());
    }

    private MockResponse customers(String method, String action, String relation, RecordedRequest request, String userId) {
        if (action == null && "POST".equals(method)) {
            return register(body(request));
        }
        if ("POST".equals(method) && relation == null) {
            switch (action) {
                case "login":
                    return login(body(request));
                case "loginOauth":
                    return loginOauth(body(request));
                case "logout":
                    if (userId == null) {
                        return unauthorized();
                    }
                    records("AccessTokens").remove(request.getHeader("Authorization"));
                    return new MockResponse().setResponseCode(204);
                case "updatePassword":
                    return userId == null ? unauthorized() : updatePassword(userId, body(request));
                case "reset":
                    return reset(body(request));
                case "registerSerial":
                    // A serial or licence registration is always refused.
                    return userId == null ? unauthorized() : error(422, "ValidationError", "The serial number is not valid.");
            }
        }
        if (action == null) {
            return error(404, "Error", "Unknown method");
        }
        if (userId == null) {
            return unauthorized();
        }
        JsonObject customer = records("Customers").get(action);
        if (customer == null) {
            return error(404, "Error", "Unknown \"Customer\" id \"" + action + "\".");
        }
        if (!action.equals(userId)) {
            return unauthorized();
        }
        if ("GET".equals(method) && relation == null) {
            return json(200, withoutPassword(customer));
        }
        if ("PUT".equals(method) && relation == null) {
            return updateCustomer(customer, body(request));
        }
        if ("GET".equals(method) && "avatar".equals(relation)) {
            for (JsonObject avatar : records("Avatars").values()) {
                if (action.equals(avatar.get("customerId").getAsString())) {
                    return json(200, avatar);
                }
            }
            return error(404, "Error", "Customer \"" + action + "\" has no avatar.");
        }
        return error(404, "Error", "Unknown method");
    }

    private MockResponse register(JsonObject body) {
        if (!body.has("email") || !body.has("password")) {
            return error(422, "ValidationError", "The `Customer` instance is not valid. Details: `email` and `password` can't be blank.");
        }
        if (findCustomerByEmail(body.get("email").getAsString()) != null) {
            return duplicateEmail(body);
        }
        String id = nextId();
        body.addProperty("id", id);
        records("Customers").put(id, body);
        return json(200, withoutPassword(body));
    }

    private MockResponse login(JsonObject body) {
        JsonObject customer = body.has("email") ? findCustomerByEmail(body.get("email").getAsString()) : null;
        // Passwords are stored and compared here as the plain text that was sent, unlike a
        // LoopBack User model, which stores only a bcrypt hash and checks against it.
        if (customer == null || !body.has("password") || !body.get("password").equals(customer.get("password"))) {
            return error(401, "Error", "login failed");
        }
        return json(200, createToken(customer));
    }

    /**
     * Any non-empty provider token signs in; the first sign-in with a token creates its customer.
     */
    private MockResponse loginOauth(JsonObject body) {
        String type = body.has("type") ? body.get("type").getAsString() : "";
        String providerToken = body.has("access_token") ? body.get("access_token").getAsString() : "";
        if (type.isEmpty() || providerToken.isEmpty()) {
            return error(401, "Error", "login failed");
        }
        String id = socialCustomers.get(type + " " + providerToken);
        if (id == null) {
            id = nextId();
            JsonObject customer = store("Customers", id);
            customer.addProperty("firstName", type);
            customer.addProperty("lastName", "user");
            customer.addProperty("gender", "other");
            customer.addProperty("email", type + "." + id + "@example.com");
            socialCustomers.put(type + " " + providerToken, id);
        }
        return json(200, createToken(records("Customers").get(id)));
    }

    private MockResponse updatePassword(String userId, JsonObject body) {
        JsonObject customer = records("Customers").get(userId);
        // The old password is compared to the stored plain text, where LoopBack compares it
        // against the stored hash.
        if (!body.has("oldPassword") || !body.get("oldPassword").equals(customer.get("password"))) {
            return error(400, "Error", "Invalid current password");
        }
        if (!body.has("newPassword") || body.get("newPassword").getAsString().isEmpty()) {
            return error(422, "ValidationError", "The `Customer` instance is not valid. Details: `password` can't be blank.");
        }
        customer.add("password", body.get("newPassword"));
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse reset(JsonObject body) {
        if (!body.has("email") || findCustomerByEmail(body.get("email").getAsString()) == null) {
            return error(404, "Error", "Email not found");
        }
        // A known email only returns 204 here. LoopBack's password reset also creates a reset
        // access token and emits a resetPasswordRequest event, neither of which happens in this
        // stub.
        return new MockResponse().setResponseCode(204);
    }

    /**
     * Replaces the customer's data; id and, when none is sent, password are kept.
     */
    private MockResponse updateCustomer(JsonObject customer, JsonObject body) {
        String id = customer.get("id").getAsString();
        if (body.has("email")) {
            JsonObject owner = findCustomerByEmail(body.get("email").getAsString());
            if (owner != null && owner != customer) {
                return duplicateEmail(body);
            }
        }
        if (!body.has("password")) {
            body.add("password", customer.get("password"));
        }
        body.addProperty("id", id);
        records("Customers").put(id, body);
        return json(200, withoutPassword(body));
    }

    /**
     * Takes the multipart "file" part as the customer's only avatar; no resizing, the one variant
     * listed is the upload itself.
     */
    private MockResponse uploadAvatar(RecordedRequest request, String userId) {
        byte[] file = filePart(request);
        if (file == null) {
            return error(400, "Error", "No file content uploaded");
        }
        records("Avatars").values().removeIf(avatar -> userId.equals(avatar.get("customerId").getAsString()));
        String id = nextId();
        JsonObject avatar = store("Avatars", id);
        avatar.addProperty("customerId", userId);
        JsonArray files = new JsonArray();
        JsonObject medium = new JsonObject();
        medium.addProperty("appSubType", "medium");
        medium.addProperty("size", file.length);
        files.add(medium);
        avatar.add("filesResize", files);
        return json(200, avatar);
    }

    private MockResponse customerProducts(String method, String id, RecordedRequest request, HttpUrl url) {
        String model = "CustomerProducts";
        if (id == null && "GET".equals(method)) {
            JsonArray found = query(model, url);
            JsonObject filter = filter(url);
            if (filter.has("include") && "product".equals(filter.get("include").getAsString())) {
                for (JsonElement item : found) {
                    JsonObject customerProduct = item.getAsJsonObject();
                    JsonObject product = records("Products").get(customerProduct.get("productId").getAsString());
                    if (product != null) {
                        customerProduct.add("product", product.deepCopy());
                    }
                }
            }
            return json(200, found);
        }
        if (id == null && "POST".equals(method)) {
            return saveCustomerProduct(nextId(), body(request));
        }
        if (id != null && "PUT".equals(method)) {
            return records(model).containsKey(id) ? saveCustomerProduct(id, body(request)) : unknownId(model, id);
        }
        if (id != null && "DELETE".equals(method)) {
            return deleteById(model, id);
        }
        return error(404, "Error", "Unknown method");
    }

    private MockResponse saveCustomerProduct(String id, JsonObject body) {
        if (!body.has("productId") || !records("Products").containsKey(body.get("productId").getAsString())) {
            return error(422, "ValidationError", "The `CustomerProduct` instance is not valid. Details: `productId` is unknown.");
        }
        body.remove("product");
        body.addProperty("id", id);
        records("CustomerProducts").put(id, body);
        return json(200, body);
    }

    /**
     * Updates the first installation matching every condition of the where filter, else creates one.
     */
    private MockResponse upsertInstallation(RecordedRequest request, JsonObject where) {
        JsonObject body = body(request);
        for (JsonObject installation : records("installations").values()) {
            if (matches(installation, where)) {
                body.add("id", installation.get("id"));
                records("installations").put(installation.get("id").getAsString(), body);
                return json(200, body);
            }
        }
        String id = nextId();
        body.addProperty("id", id);
        records("installations").put(id, body);
        return json(200, body);
    }

    private MockResponse findById(String model, String id) {
        JsonObject record = records(model).get(id);
        return record != null ? json(200, record) : unknownId(model, id);
    }

    private MockResponse deleteById(String model, String id) {
        if (records(model).remove(id) == null) {
            return unknownId(model, id);
        }
        JsonObject count = new JsonObject();
        count.addProperty("count", 1);
        return json(200, count);
    }

    /**
     * The records matching the filter's where (equality or {like: pattern}), at most filter.limit.
     */
    private JsonArray query(String model, HttpUrl url) {
        JsonObject filter = filter(url);
        JsonObject where = filter.has("where") ? filter.getAsJsonObject("where") : new JsonObject();
        int limit = filter.has("limit") ? filter.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray found = new JsonArray();
        for (JsonObject record : records(model).values()) {
            if (found.size() < limit && matches(record, where)) {
                found.add(record.deepCopy());
            }
        }
        return found;
    }

    private static boolean matches(JsonObject record, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement value = record.get(condition.getKey());
            JsonElement expected = condition.getValue();
            if (expected.isJsonObject() && expected.getAsJsonObject().has("like")) {
                if (value == null || !like(expected.getAsJsonObject().get("like").getAsString()).matcher(value.getAsString()).matches()) {
                    return false;
                }
            } else if (value == null || !value.getAsString().equals(expected.getAsString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A case-insensitive SQL LIKE pattern: % any text, _ any character.
     */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
            regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The LoopBack filter given as JSON (filter=...) and/or in brackets (filter[where][name]=...).
     */
    private static JsonObject filter(HttpUrl url) {
        String json = url.queryParameter("filter");
        JsonObject filter = json != null ? JsonParser.parseString(json).getAsJsonObject() : new JsonObject();
        for (String name : url.queryParameterNames()) {
            if (name.startsWith("filter[") && name.endsWith("]")) {
                String[] keys = name.substring(7, name.length() - 1).split("\\]\\[");
                JsonObject node = filter;
                for (int i = 0; i < keys.length - 1; i++) {
                    if (!node.has(keys[i])) {
                        node.add(keys[i], new JsonObject());
                    }
                    node = node.getAsJsonObject(keys[i]);
                }
                node.addProperty(keys[keys.length - 1], url.queryParameter(name));
            }
        }
        return filter;
    }

    /**
     * A JSON or a form-encoded request body as an object.
     */
    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            HttpUrl form = HttpUrl.get("http://form/?" + text);
            JsonObject fields = new JsonObject();
            for (String name : form.queryParameterNames()) {
                fields.addProperty(name, form.queryParameter(name));
            }
            return fields;
        }
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static byte[] filePart(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        ByteString headersEnd = ByteString.encodeUtf8("\r\n\r\n");
        ByteString body = new Buffer().writeUtf8("\r\n").write(request.getBody().readByteString()).readByteString();
        int start = body.indexOf(delimiter);
        int next;
        while (start >= 0 && (next = body.indexOf(delimiter, start + delimiter.size())) >= 0) {
            ByteString part = body.substring(start + delimiter.size() + 2, next);
            int contentStart = part.indexOf(headersEnd);
            if (contentStart >= 0 && part.substring(0, contentStart).utf8().contains("name=\"file\"")) {
                return part.substring(contentStart + headersEnd.size()).toByteArray();
            }
            start = next;
        }
        return null;
    }

    private JsonObject createToken(JsonObject customer) {
        JsonObject token = store("AccessTokens", UUID.randomUUID().toString());
        token.addProperty("ttl", 1209600);
        token.addProperty("created", Instant.now().toString());
        token.add("userId", customer.get("id"));
        JsonObject reply = token.deepCopy();
        reply.add("user", withoutPassword(customer));
        return reply;
    }

    private JsonObject findCustomerByEmail(String email) {
        for (JsonObject customer : records("Customers").values()) {
            if (customer.has("email") && customer.get("email").getAsString().equalsIgnoreCase(email)) {
                return customer;
            }
        }
        return null;
    }

    private static JsonObject withoutPassword(JsonObject customer) {
        JsonObject copy = customer.deepCopy();
        copy.remove("password");
        return copy;
    }

    private Map<String, JsonObject> records(String model) {
        Map<String, JsonObject> records = models.get(model);
        if (records == null) {
            records = new LinkedHashMap<>();
            models.put(model, records);
        }
        return records;
    }

    private JsonObject store(String model, String id) {
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        records(model).put(id, record);
        return record;
    }

    private String nextId() {
        return String.valueOf(++lastId + 100);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse error(int code, String name, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", code);
        error.addProperty("name", name);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return json(code, body);
    }

    private static MockResponse unauthorized() {
        return error(401, "Error", "Authorization Required");
    }

    private static MockResponse unknownId(String model, String id) {
        return error(404, "Error", "Unknown \"" + model + "\" id \"" + id + "\".");
    }

    private static MockResponse duplicateEmail(JsonObject body) {
        return error(422, "ValidationError", "The `Customer` instance is not valid. Details: `email` Email already exists (value: \""
                + body.get("email").getAsString() + "\").");
    }
}
