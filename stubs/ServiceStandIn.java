/*
 * ServiceStandIn: a small stand-in for the REST API of the hosted accounting service that orgsync
 * synchronizes, which can't be had here. It is not that service: it serves only the calls that
 * orgsync makes, keeps each organization's records in memory and computes every answer from them.
 *
 * Start it after `mvn -B package`, with the port and each organization with its API key:
 *   java -cp target/orgsync.jar stubs/ServiceStandIn.java 8080 alpha=alphakey beta=betakey
 * and point orgsync at it with -Dorgsync.url=http://localhost:8080/%s
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceStandIn {

    private final Map<String, String> keys;
    /** organization -> kind (such as "person/category") -> id -> record */
    private final Map<String, Map<String, Map<Integer, JsonObject>>> records = new HashMap<>();
    /** "organization/fileId" -> uploaded content */
    private final Map<String, byte[]> contents = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        Map<String, String> keys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            keys.put(pair[0], pair[1]);
        }
        ServiceStandIn standIn = new ServiceStandIn(Integer.parseInt(args[0]), keys);
        System.out.println("stand-in serving " + keys.keySet() + " on http://localhost:" + standIn.port() + "/<organization>");
    }

    public ServiceStandIn(int port, Map<String, String> keys) throws IOException {
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The path is /<organization>/api/v1/<kind>/<action>, or /<organization>/upload/<fileId>.
    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/", 3);
        String org = parts.length > 1 ? parts[1] : "";
        String path = parts.length > 2 ? "/" + parts[2] : "";
        String authorization = "Basic " + Base64.getEncoder().encodeToString((keys.get(org) + ":").getBytes(StandardCharsets.UTF_8));
        int status = 200;
        Object answer;
        if (!keys.containsKey(org)) {
            status = 404;
            answer = failure("unknown organization " + org);
        } else if (!path.startsWith("/upload/") && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = failure("wrong or missing API key");
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            try {
                answer = answer(org, path, params, body);
            } catch (RuntimeException exception) {
                answer = failure(exception.toString());
                status = 400;
            }
            if (answer == null) {
                status = 404;
                answer = failure("not found: " + path);
            }
        }
        byte[] bytes = answer instanceof byte[] content ? content : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Answers one call of an organization with a JSON object, a file's bytes, or null if there is no such call. */
    public synchronized Object answer(String org, String path, Map<String, String> params, byte[] body) {
        if (path.startsWith("/upload/")) {
            contents.put(org + "/" + path.substring(8), body);
            return success();
        }
        if (!path.startsWith("/api/v1/") || path.lastIndexOf('/') < 8) {
            return null;
        }
        String kind = path.substring(8, path.lastIndexOf('/'));
        String action = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
        Map<Integer, JsonObject> table = table(org, kind);
        JsonObject record = params.containsKey("id") ? table.get(Integer.parseInt(params.get("id"))) : null;
        switch (action) {
            case "list":
                return data(list(org, kind, params));
            case "tree":
                return data(tree(table, params.getOrDefault("id", "")));
            case "create":
                return create(org, kind, params);
            case "prepare":
                return prepare(org, params.get("files"));
            case "get":
                return record == null ? null : contents.getOrDefault(org + "/" + record.get("id"), new byte[0]);
            case "delete":
                for (String id : params.get("ids").split(",")) {
                    table.remove(Integer.parseInt(id));
                }
                return success();
        }
        if (record == null) {
            return failure("there is no " + kind + " with the id " + params.get("id"));
        }
        switch (action) {
            case "read":
                return data(show(org, kind, record));
            case "update":
                write(record, params);
                return success();
            case "update_attachments":
                JsonArray attachments = new JsonArray();
                for (String fileId : params.get("fileIds").split(",")) {
                    JsonObject file = fileId.isEmpty() ? null : table(org, "file").get(Integer.parseInt(fileId));
                    if (file != null) {
                        JsonObject attachment = new JsonObject();
                        attachment.add("fileId", file.get("id"));
                        attachment.add("name", file.get("name"));
                        attachments.add(attachment);
                    }
                }
                record.add("attachments", attachments);
                return success();
        }
        return null;
    }

    private Map<Integer, JsonObject> table(String org, String kind) {
        return records.computeIfAbsent(org, name -> new HashMap<>()).computeIfAbsent(kind, name -> new LinkedHashMap<>());
    }

    private JsonArray list(String org, String kind, Map<String, String> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : table(org, kind).values()) {
            boolean otherCategory = params.containsKey("categoryId") && !params.get("categoryId").equals(text(record, "categoryId"));
            boolean inactive = "true".equals(params.get("onlyActive")) && "true".equals(text(record, "isInactive"));
            if (!otherCategory && !inactive) {
                found.add(show(org, kind, record));
            }
        }
        if (params.containsKey("sort")) {
            Comparator<JsonObject> order = Comparator.comparing(record -> text(record, params.get("sort")));
            found.sort("DESC".equalsIgnoreCase(params.get("dir")) ? order.reversed() : order);
        }
        JsonArray data = new JsonArray();
        found.stream().limit(Long.parseLong(params.getOrDefault("limit", "" + found.size()))).forEach(data::add);
        return data;
    }

    // The categories whose parent is parentId ("" for the top level), each with its sub-categories.
    private JsonArray tree(Map<Integer, JsonObject> table, String parentId) {
        JsonArray level = new JsonArray();
        for (JsonObject category : table.values()) {
            if (text(category, "parentId").equals(parentId)) {
                JsonObject node = category.deepCopy();
                JsonArray children = tree(table, category.get("id").getAsString());
                node.addProperty("leaf", children.isEmpty());
                if (!children.isEmpty()) {
                    node.add("data", children);
                }
                level.add(node);
            }
        }
        return level;
    }

    // A file is created under the id that prepare gave it; every other record gets a new id.
    private JsonObject create(String org, String kind, Map<String, String> params) {
        JsonObject record;
        if (kind.equals("file")) {
            record = table(org, "file/prepared").remove(Integer.parseInt(params.get("id")));
            if (record == null) {
                return failure("no file was prepared with the id " + params.get("id"));
            }
        } else {
            record = new JsonObject();
            record.addProperty("id", nextId++);
        }
        write(record, params);
        table(org, kind).put(record.get("id").getAsInt(), record);
        JsonObject answer = success();
        answer.add("insertId", record.get("id"));
        return answer;
    }

    private JsonObject prepare(String org, String files) {
        JsonArray data = new JsonArray();
        for (JsonElement element : JsonParser.parseString(files).getAsJsonArray()) {
            JsonObject file = element.getAsJsonObject().deepCopy();
            file.remove("size");
            file.addProperty("id", nextId++);
            table(org, "file/prepared").put(file.get("id").getAsInt(), file);
            JsonObject writeUrl = new JsonObject();
            writeUrl.add("fileId", file.get("id"));
            writeUrl.addProperty("writeUrl", "http://localhost:" + port() + "/" + org + "/upload/" + file.get("id"));
            data.add(writeUrl);
        }
        JsonObject answer = success();
        answer.add("data", data);
        return answer;
    }

    // The fields sent overwrite the record's; a value that is a JSON array or object stays JSON.
    private static void write(JsonObject record, Map<String, String> params) {
        params.forEach((field, value) -> {
            if (!field.equals("id")) {
                record.add(field, json(value));
            }
        });
        record.addProperty("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    // A file shows the size of its content and whether a person or an article has it attached.
    private JsonObject show(String org, String kind, JsonObject record) {
        if (kind.equals("file")) {
            JsonElement id = record.get("id");
            record.addProperty("size", contents.getOrDefault(org + "/" + id, new byte[0]).length);
            boolean attached = false;
            for (String owner : new String[]{"person", "inventory/article"}) {
                for (JsonObject other : table(org, owner).values()) {
                    for (JsonElement attachment : other.has("attachments") ? other.getAsJsonArray("attachments") : new JsonArray()) {
                        attached |= attachment.getAsJsonObject().get("fileId").equals(id);
                    }
                }
            }
            record.addProperty("isAttached", attached);
        }
        return record;
    }

    private static JsonElement json(String value) {
        try {
            JsonElement json = JsonParser.parseString(value);
            if (json.isJsonArray() || json.isJsonObject()) {
                return json;
            }
        } catch (JsonParseException exception) {
            // not JSON, so it is kept as text
        }
        return new JsonPrimitive(value);
    }

    private static String text(JsonObject record, String field) {
        return record.has(field) && record.get(field).isJsonPrimitive() ? record.get(field).getAsString() : "";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] field = pair.split("=", 2);
                params.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }
}
