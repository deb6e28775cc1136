/*
 * Replacement for the OpenStreetMap and GSI tile servers (they can't be reached here): an HTTP
 * server on loopback that answers every /{z}/{x}/{y}.png request with a 256x256 PNG, a light
 * checkerboard square framed by a grid line, and counts the tiles it served. The app's TileCache
 * reaches it through the JVM's standard http.proxyHost and http.proxyPort settings, which
 * useProxy sets. Run it alone with: java -cp <classes> tiles.TileServer [port]
 */
package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TileServer {
    static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$");

    final HttpServer http;
    public final AtomicInteger served = new AtomicInteger();

    TileServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TileServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static TileServer start(int port) throws IOException {
        return new TileServer(port);
    }

    /** Sends this JVM's plain-http requests, such as the tile requests, through this server. */
    public void useProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TileServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("Tile replacement at 127.0.0.1:" + server.http.getAddress().getPort());
    }

    void handle(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        // The zoom level in the first group is never read, so every zoom gets the same two
        // alternating squares. The OpenStreetMap and GSI servers return map imagery for each z, x
        // and y.
        byte[] body = m.find() ? tile(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : new byte[0];
        if (body.length > 0) served.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 256x256 RGB PNG: tiles alternate between two light greys, with a darker grid line. */
    static byte[] tile(int x, int y) throws IOException {
        int fill = ((x + y) & 1) == 0 ? 0xeeeeee : 0xdddddd;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int py = 0; py < 256; py++) {
            rows.write(0);
            for (int px = 0; px < 256; px++) {
                int c = (px == 0 || py == 0) ? 0x9e9e9e : fill;
                rows.write(c >> 16);
                rows.write(c >> 8);
                rows.write(c);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) data.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(256).putInt(256).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
