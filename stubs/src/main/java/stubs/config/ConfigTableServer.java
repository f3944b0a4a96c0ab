// Stand-in for the config table service that CloudConfigClient reads (a hosted service that can't
// be had here): HTTPS on 127.0.0.1:443 with a certificate for "localhost" made at start.
// GET /1.1/classes/<Class>?where=<JSON> with the X-LC-Id and X-LC-Key headers answers
// {"results":[rows...]}, keeping the held rows whose fields match the filter ({"field":{"$in":[...]}}
// or {"field":value}); a wrong id or key gives 401, an unknown class 404, another method 405, a
// filter that is not JSON 400. Any other path serves the plain file added under it, else 404.
package stubs.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Tests add rows and files, then call start, which serves HTTPS on port 443 with the certificate
 * built here; a client trusts it through the PKCS12 store that writeTrustStore writes. Every
 * request passes through the dispatcher to answer, which checks the path, then the id and key,
 * then the method, then the class, so a wrong key on an unknown class gives 401, not 404. A row is
 * kept only when every key of the filter matches it, and the rows go out in the order they were
 * added.
 */
public class ConfigTableServer implements Closeable {
    private final String appId;
    private final String appKey;
    private final Map<String, List<JSONObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final HeldCertificate certificate = new HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
            .duration(1, TimeUnit.DAYS).build();
    private final MockWebServer server = new MockWebServer();

    public ConfigTableServer(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public ConfigTableServer addRow(String className, String row) throws JSONException {
        tables.computeIfAbsent(className, k -> new ArrayList<>()).add(new JSONObject(row));
        return this;
    }

    public ConfigTableServer addFile(String path, String body) {
        files.put(path, body);
        return this;
    }

    /** Writes a PKCS12 trust store holding the server's certificate. */
    public void writeTrustStore(File file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("localhost", certificate.certificate());
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }

    public void start() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (JSONException e) {
                    return error(400, 107, "Invalid JSON.");
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.size() != 3 || !path.get(0).equals("1.1") || !path.get(1).equals("classes")) {
            String file = files.get(url.encodedPath());
            return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(file);
        }
        if (!appId.equals(request.getHeader("X-LC-Id")) || !appKey.equals(request.getHeader("X-LC-Key"))) {
            return error(401, 401, "Unauthorized.");
        }
        if (!"GET".equals(request.getMethod())) {
            return error(405, 405, "Method not allowed.");
        }
        List<JSONObject> rows = tables.get(path.get(2));
        if (rows == null) {
            return error(404, 101, "Class or object doesn't exists.");
        }
        String where = url.queryParameter("where");
        JSONObject filter = new JSONObject(where == null ? "{}" : where);
        JSONArray results = new JSONArray();
        for (JSONObject row : rows) {
            if (matches(row, filter)) {
                results.put(row);
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("results", results).toString());
    }

    private static boolean matches(JSONObject row, JSONObject filter) throws JSONException {
        for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.opt(key);
            Object condition = filter.get(key);
            JSONArray in = condition instanceof JSONObject ? ((JSONObject) condition).optJSONArray("$in") : null;
            boolean found = false;
            for (int i = 0; in != null && i < in.length(); i++) {
                found |= in.get(i).equals(value);
            }
            if (in == null ? !condition.equals(value) : !found) {
                return false;
            }
        }
        return true;
    }

    private static MockResponse error(int status, int code, String message) {
        try {
            return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                    .setBody(new JSONObject().put("code", code).put("error", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
