package com.dormerio.edifierdances.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The catalogue host of the server stand-in (admin-app…): the product, series, app and ambient
 * sound lists from stubs/host-data/*.json, filtered by the query, each with an UpdateTime header
 * (a request whose UpdateTime header is already that time gets an empty list: nothing changed);
 * the files under /vendor_provider/public/files/ from stubs/host-data/files/; and the firmware
 * update statistics the app POSTs, kept for tests.
 */
public final class Catalogue implements StandInServer.Host {

    /** Sent as the UpdateTime header of every list. */
    public static final String UPDATE_TIME = "1700000000";
    private static final String ROOT = "/vendor_provider/public/";

    private final Path data;
    private final JsonArray series, atmos;
    private JsonArray products, apps;
    /** The form fields of each POST to addOtaStatistics, in order of arrival. */
    public final List<Map<String, String>> otaStatistics = new CopyOnWriteArrayList<>();

    Catalogue(Path data) {
        this.data = data;
        restore();
        series = read("series.json");
        atmos = read("atmos.json");
    }

    private JsonArray read(String name) {
        try {
            return JsonParser.parseString(Files.readString(data.resolve(name), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the product and app lists again from the data files, undoing the set… methods. */
    public synchronized void restore() {
        products = read("products.json");
        apps = read("apps.json");
    }

    /** Sets the version of the newest app in the app list (the one the about screen compares). */
    public synchronized void setAppVersion(String version) {
        apps.get(apps.size() - 1).getAsJsonObject().addProperty("appVersion", version);
    }

    /** Sets a field of the named product in the product list (e.g. a missing manual link, no series). */
    public synchronized void setProductField(String name, String field, Object value) {
        for (JsonElement e : products) {
            if (name.equals(e.getAsJsonObject().get("Name").getAsString())) e.getAsJsonObject().add(field, new Gson().toJsonTree(value));
        }
    }

    @Override
    public boolean serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case ROOT + "products":
                return list(ex, products, "ProductAppName", StandInServer.query(ex).get("app"));
            case ROOT + "getSeriesForApp":
                return list(ex, series, "support_app", StandInServer.query(ex).get("app"));
            case ROOT + "getVendorDanceList":
                return list(ex, apps, null, null);
            case ROOT + "getAtmosList":
                return list(ex, atmos, null, null);
            case ROOT + "addOtaStatistics":
                if (!ex.getRequestMethod().equals("POST")) return false;
                otaStatistics.add(StandInServer.form(ex));
                StandInServer.sendJson(ex, "{}");
                return true;
            default:
                return path.startsWith(ROOT + "files/")
                        && StandInServer.file(ex, data.resolve("files"), path.substring(ROOT.length() + 6));
        }
    }

    /** The entries whose field equals value (all when value is null). */
    private boolean list(HttpExchange ex, JsonArray all, String field, String value) throws IOException {
        JsonArray out = new JsonArray();
        String body;
        synchronized (this) {
            for (JsonElement e : UPDATE_TIME.equals(ex.getRequestHeaders().getFirst("UpdateTime")) ? new JsonArray() : all) {
                JsonObject o = e.getAsJsonObject();
                if (value == null || o.has(field) && value.equals(o.get(field).getAsString())) out.add(o);
            }
            body = out.toString();
        }
        ex.getResponseHeaders().set("UpdateTime", UPDATE_TIME);
        StandInServer.sendJson(ex, body);
        return true;
    }
}
