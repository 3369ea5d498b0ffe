// Stand-in for the SHOUTcast-style stream server the app talks to (outside software that can't be
// had here), for local runs and tests. It serves a folder's files over HTTP on 127.0.0.1 and
// answers /7.html from its own state: listeners = connections streaming a file right now, peak,
// the max given to it (only reported), unique client addresses, bitrate (WAV only, else 0) and
// title of the file served last.
//   java stubs/StreamServer.java <folder> <port> [max listeners]
// In a test: new StreamServer(folder, 0).start(); ... port(); ... stop();
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

    private final File folder;
    private final int maxListeners;
    private final Set<InetAddress> clients = new HashSet<>();
    private final int requestedPort;
    private int current;
    private int peak;
    private int bitrate;
    private String title = "";
    private HttpServer server;
    private ExecutorService executor;

    public StreamServer(File folder, int port) {
        this(folder, port, 100);
    }

    public StreamServer(File folder, int port, int maxListeners) {
        this.folder = folder;
        this.requestedPort = port;
        this.maxListeners = maxListeners;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(folder, name);
        if (name.equals("7.html")) {
            String body;
            synchronized (this) {
                // The second field is fixed at 1, so the stream is always reported as up, even
                // while no file is being served; a real stream server puts its actual stream
                // status there.
                body = "<html><body>" + current + ",1," + peak + "," + maxListeners + ","
                        + clients.size() + "," + bitrate + "," + title + "</body></html>";
            }
            send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
        } else if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            int rate = name.endsWith(".wav") ? wavByteRate(file) * 8 / 1000 : 0;
            synchronized (this) {
                current++;
                peak = Math.max(peak, current);
                clients.add(exchange.getRemoteAddress().getAddress());
                bitrate = rate;
                title = name;
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", contentType(name));
                // Each listener receives a whole file from its first byte, and the response ends
                // when the file does, unlike a live stream, which listeners join mid-broadcast and
                // which runs on.
                exchange.sendResponseHeaders(200, file.length());
                try (InputStream in = Files.newInputStream(file.toPath());
                     OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            } finally {
                synchronized (this) {
                    current--;
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** Bytes per second from a WAV header (little-endian int at offset 28). */
    private static int wavByteRate(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(28);
            return Integer.reverseBytes(raf.readInt());
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 100);
        server.start();
        System.out.println("StreamServer serving " + args[0] + " on http://127.0.0.1:" + server.port() + "/");
    }
}
