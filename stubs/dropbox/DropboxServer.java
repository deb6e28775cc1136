/*
 * Replacement for the Dropbox API v2 servers (Dropbox's hosts can't be reached here): an HTTPS
 * server on loopback for the calls the app makes through the Dropbox SDK, files/list_folder (two
 * entries a page), files/list_folder/continue, files/upload and files/download. It keeps the
 * files in a folder, accepts the access tokens it issued and answers errors the SDK's way. Its
 * certificate comes from the keystore it is started with. The SDK names no port in its URLs, so
 * the app reaches it on port 443. Run it alone with:
 * java -cp <classes and android-all> dropbox.DropboxServer 443 folder keystore.p12 password
 */
package dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {
    static final int PAGE = 2;

    final HttpsServer http;
    final File folder;
    final Set<String> tokens = new HashSet<>();

    DropboxServer(int port, File folder, InputStream keystore, char[] password) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(keystore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DropboxServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on the port, or on a free one for 0, keeping its files in the folder. */
    public static DropboxServer start(int port, File folder, InputStream keystore, char[] password) throws Exception {
        return new DropboxServer(port, folder, keystore, password);
    }

    /** The host the SDK is pointed at, for all four of its host names; it serves on port 443. */
    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    /** An access token for the folder, as Dropbox's sign-in would issue one. */
    public synchronized String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        DropboxServer server = start(Integer.parseInt(args[0]), new File(args[1]), new FileInputStream(args[2]), args[3].toCharArray());
        System.out.println("Dropbox replacement at " + server.host() + ", token " + server.newToken());
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            String token = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (token == null || !tokens.contains(token.replaceFirst("^Bearer ", ""))) {
                    throw new ApiError(401, "invalid_access_token", null);
                }
            }
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            switch (ex.getRequestURI().getPath()) {
                case "/2/files/list_folder":
                    // list_folder here ignores the path and the other arguments in the request
                    // body, and it lists only the files directly in the folder, never subfolders.
                    // Dropbox lists the path it is given, folders included.
                    out = page(0).toString().getBytes(StandardCharsets.UTF_8);
                    break;
                case "/2/files/list_folder/continue":
                    // The cursor is only the index of the next file, written as a decimal string,
                    // so a file added or removed between pages shifts what the next page holds.
                    // Dropbox's cursors are opaque strings that the SDK passes back unread.
                    out = page(Integer.parseInt(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("cursor"))).toString().getBytes(StandardCharsets.UTF_8);
                    break;
                case "/2/files/upload": {
                    File file = file(new JSONObject(arg).getString("path"));
                    // Upload always overwrites a file of the same name, whatever write mode the
                    // argument asks for. Dropbox adds by default, and it reports a conflict when a
                    // different file already has that name.
                    Files.write(file.toPath(), body);
                    out = metadata(file).toString().getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "/2/files/download": {
                    File file = file(new JSONObject(arg).getString("path"));
                    if (!file.isFile()) throw new ApiError(409, "path", "not_found");
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
                    out = Files.readAllBytes(file.toPath());
                    type = "application/octet-stream";
                    break;
                }
                default:
                    throw new ApiError(404, "not_found", null);
            }
        } catch (ApiError e) {
            status = e.status;
            out = e.body().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            out = ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One page of the root folder's files, in name order; the cursor is where the next page starts. */
    JSONObject page(int from) throws JSONException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        JSONArray entries = new JSONArray();
        for (int i = from; i < Math.min(files.length, from + PAGE); i++) entries.put(metadata(files[i]));
        int next = Math.min(files.length, from + PAGE);
        return new JSONObject().put("entries", entries).put("cursor", String.valueOf(next)).put("has_more", next < files.length);
    }

    File file(String path) throws ApiError {
        String name = path.replaceFirst("^/", "");
        // Any path below the root is refused here as malformed. Dropbox accepts nested paths and
        // creates the folders an upload needs.
        if (name.isEmpty() || name.contains("/")) throw new ApiError(409, "path", "malformed_path");
        return new File(folder, name);
    }

    static JSONObject metadata(File file) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = iso.format(new Date(file.lastModified()));
        return new JSONObject().put(".tag", "file").put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(file.getName().hashCode()))
                .put("client_modified", time).put("server_modified", time)
                .put("rev", String.format("%016x", file.lastModified()))
                .put("size", file.length())
                .put("path_lower", "/" + file.getName().toLowerCase(Locale.ROOT))
                .put("path_display", "/" + file.getName());
    }

    /** An error in the shape the SDK reads: a summary and a tagged error, with an optional inner tag. */
    static final class ApiError extends Exception {
        final int status;
        final String tag;
        final String inner;

        ApiError(int status, String tag, String inner) {
            super(tag);
            this.status = status;
            this.tag = tag;
            this.inner = inner;
        }

        String body() {
            try {
                JSONObject error = new JSONObject().put(".tag", tag);
                if (inner != null) error.put(tag, new JSONObject().put(".tag", inner));
                return new JSONObject().put("error_summary", tag + "/" + (inner == null ? "" : inner + "/")).put("error", error).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
