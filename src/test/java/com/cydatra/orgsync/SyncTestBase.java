package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.ServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Starts the stand-in service on a free port with two organizations of the test's own, points the
 * program at it and runs OrgSync.main as a user would. Each test class runs in its own JVM.
 */
abstract class SyncTestBase {

    /**
     * Names unique to this JVM, so times stored by earlier runs don't apply; nanoTime is written
     * in base 36.
     */
    static final String ALPHA = "alpha" + Long.toString(System.nanoTime(), 36);
    static final String BETA = "beta" + Long.toString(System.nanoTime(), 36);
    static ServiceStandIn service;

    @BeforeAll
    static void startService() throws IOException {
        service = new ServiceStandIn(0, Map.of(ALPHA, "alphakey", BETA, "betakey"));
        // %s after the port puts the organization into the path, where the service reads it as the
        // first segment.
        System.setProperty("orgsync.url", "http://localhost:" + service.port() + "/%s");
    }

    @AfterAll
    static void stopService() throws BackingStoreException {
        service.stop();
        // Same package as Organization, so this is the node holding the stored times.
        Preferences times = Preferences.userNodeForPackage(OrgSync.class);
        times.remove(ALPHA);
        times.remove(BETA);
        times.flush();
    }

    /** Runs the program with these arguments and gives what it printed. */
    static String run(String... args) {
        // Output is captured by swapping System.out, which is put back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            OrgSync.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Synchronizes the two organizations with these options. */
    static String sync(String... options) {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The organizations and their right keys always follow the given options.
        args.addAll(List.of("-orga", ALPHA, "-keya", "alphakey", "-orgb", BETA, "-keyb", "betakey"));
        return run(args.toArray(new String[0]));
    }

    /**
     * Fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static JsonObject call(String org, String path, String... fields) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        // Calls the service object directly, without HTTP and without the key check.
        return (JsonObject) service.answer(org, "/api/v1/" + path, params, null);
    }

    /** Creates a record of this kind with these field names and values, and gives its id. */
    static int create(String org, String kind, String... fields) {
        return call(org, kind + "/create.json", fields).get("insertId").getAsInt();
    }

    static JsonArray list(String org, String kind) {
        return call(org, kind + "/list.json").getAsJsonArray("data");
    }

    /** The record of this kind whose field has this value, or null. */
    static JsonObject find(String org, String kind, String field, String value) {
        for (JsonElement record : list(org, kind)) {
            // Values are compared as text, so ids are given as strings, e.g. "5".
            if (record.getAsJsonObject().has(field) && record.getAsJsonObject().get(field).getAsString().equals(value)) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    static int id(String org, String kind, String field, String value) {
        // Throws NullPointerException when no record matches.
        return find(org, kind, field, value).get("id").getAsInt();
    }

    /** Puts a file with this content into the organization: prepare, upload, create. */
    static int file(String org, String name, String content, String... fields) {
        // Prepare reserves the id under which create later stores the file.
        int id = call(org, "file/prepare.json", "files", "[{\"mimeType\":\"text/plain\",\"name\":\"" + name + "\"}]")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("fileId").getAsInt();
        service.answer(org, "/upload/" + id, Map.of(), content.getBytes(StandardCharsets.UTF_8));
        List<String> params = new ArrayList<>(List.of("id", "" + id, "name", name));
        params.addAll(Arrays.asList(fields));
        // Extra fields such as categoryId are set on create.
        call(org, "file/create.json", params.toArray(new String[0]));
        return id;
    }

    static String content(String org, int fileId) {
        return new String((byte[]) service.answer(org, "/api/v1/file/get", Map.of("id", "" + fileId), null), StandardCharsets.UTF_8);
    }
}
