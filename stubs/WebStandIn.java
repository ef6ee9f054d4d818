// Stands in for the web servers Solreto calls (news.google.com, the direct feeds' hosts, publisher
// pages, the filter-list hosts): an HTTP proxy that answers every request from <folder>/<host>/<path>
// and terminates CONNECT tunnels with a server certificate signed by a local CA (see README).
//   java stubs/WebStandIn.java <folder> <port> <keyDir>   serve (CA made in keyDir when missing)
//   java stubs/WebStandIn.java ca <keyDir>                 make keyDir/ca.p12, ca.pem, truststore.p12
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebStandIn {
    /** Password of every key store here, trust store included. */
    public static final String PASS = "changeit";

    public static void main(String[] args) throws Exception {
        if (args[0].equals("ca")) {
            ca(Path.of(args[1]));
            return;
        }
        Handle h = start(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]));
        System.out.println("WebStandIn: serving " + args[0] + " on 127.0.0.1:" + h.port());
        Thread.currentThread().join();
    }

    /** A running stand-in. */
    public static final class Handle implements Closeable {
        private final ServerSocket server;

        Handle(ServerSocket server) { this.server = server; }

        public int port() { return server.getLocalPort(); }

        public void close() throws IOException { server.close(); }
    }

    /** Serves [folder] as a proxy on 127.0.0.1:[port] (0 = any free port). */
    public static Handle start(Path folder, int port, Path keyDir) throws Exception {
        SSLSocketFactory tls = serverTls(folder, keyDir).getSocketFactory();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s, folder, tls));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return new Handle(server);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "WebStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** One request per connection (answers say Connection: close); CONNECT gets one inside TLS. */
    private static void serve(Socket s, Path folder, SSLSocketFactory tls) {
        try (s) {
            String[] req = readLine(s.getInputStream()).split(" ");
            String host = headersHost(s.getInputStream());
            if (!req[0].equals("CONNECT")) {
                answer(req[1], host, folder, s.getOutputStream());
                return;
            }
            String tunnelHost = req[1].replaceFirst(":\\d+$", "");
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            try (SSLSocket t = (SSLSocket) tls.createSocket(s, tunnelHost, s.getPort(), true)) {
                t.setUseClientMode(false);
                String[] inner = readLine(t.getInputStream()).split(" ");
                // No request: the client refused the certificate (a host with no folder here).
                if (inner.length < 2) { System.err.println("WebStandIn: no request for " + tunnelHost); return; }
                headersHost(t.getInputStream());
                answer(inner[1], tunnelHost, folder, t.getOutputStream());
            }
        } catch (Exception e) {
            System.err.println("WebStandIn: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    /** Reads the headers up to the blank line; returns the Host header without its port. */
    private static String headersHost(InputStream in) throws IOException {
        String host = "localhost";
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.regionMatches(true, 0, "host:", 0, 5)) host = h.substring(5).trim().replaceFirst(":\\d+$", "");
        }
        return host;
    }

    /** target: absolute-form (http://host/path) or origin-form (/path, host from Host or the tunnel). */
    private static void answer(String target, String host, Path folder, OutputStream out) throws IOException {
        if (target.contains("://")) {
            String rest = target.substring(target.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            host = (slash < 0 ? rest : rest.substring(0, slash)).replaceFirst(":\\d+$", "");
            target = slash < 0 ? "/" : rest.substring(slash);
        }
        String path = URLDecoder.decode(target.replaceFirst("[?#].*", "").replace("+", "%2B"), UTF_8);
        Path f = folder.resolve(host.toLowerCase() + path);
        Path status = f.resolveSibling(f.getFileName() + ".status");
        Path redirect = f.resolveSibling(f.getFileName() + ".redirect");
        int code;
        if (Files.isRegularFile(status)) {
            code = Integer.parseInt(Files.readString(status).trim());
            send(out, code, "", new byte[0]);
        } else if (Files.isRegularFile(redirect)) {
            code = 302;
            send(out, code, "Location: " + Files.readString(redirect).trim() + "\r\n", new byte[0]);
        } else {
            if (Files.isDirectory(f)) {
                try (Stream<Path> list = Files.list(f)) {
                    f = list.filter(p -> p.getFileName().toString().startsWith("index.")).sorted().findFirst().orElse(f);
                }
            }
            code = Files.isRegularFile(f) ? 200 : 404;
            byte[] body = code == 200 ? Files.readAllBytes(f) : new byte[0];
            send(out, code, code == 200 ? "Content-Type: " + type(f, body) + "\r\n" : "", body);
        }
        System.err.println("WebStandIn: " + code + " " + host + path);
    }

    private static void send(OutputStream out, int code, String headers, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 302 ? "Found" : code == 404 ? "Not Found" : "Status";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\n" + headers + "Content-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** By extension; a name without one is read as xml or html when its text starts with '<'. */
    private static String type(Path f, byte[] body) {
        String name = f.getFileName().toString();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (ext.isEmpty()) {
            String head = new String(body, 0, Math.min(body.length, 64), UTF_8).trim().toLowerCase();
            ext = head.startsWith("<?xml") || head.startsWith("<rss") || head.startsWith("<feed") ? "xml"
                : head.startsWith("<") ? "html" : "txt";
        }
        return switch (ext) {
            case "xml", "rss" -> "application/rss+xml; charset=utf-8";
            case "html", "htm" -> "text/html; charset=utf-8";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png", "gif", "webp" -> "image/" + ext;
            case "svg" -> "image/svg+xml";
            default -> "text/plain; charset=utf-8";
        };
    }

    /** Makes the CA key pair and the trust store holding its certificate, unless present. */
    public static void ca(Path keyDir) throws Exception {
        if (Files.exists(keyDir.resolve("truststore.p12"))) return;
        Files.createDirectories(keyDir);
        keytool(keyDir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=Solreto stand-in CA", "-ext", "bc:c", "-keystore", "ca.p12");
        keytool(keyDir, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
        keytool(keyDir, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "truststore.p12");
    }

    /** A server key whose SAN lists every host folder plus localhost, signed by the CA; kept per host set. */
    private static SSLContext serverTls(Path folder, Path keyDir) throws Exception {
        ca(keyDir);
        List<String> hosts;
        try (Stream<Path> list = Files.list(folder)) {
            hosts = list.filter(Files::isDirectory).map(p -> p.getFileName().toString().toLowerCase())
                .sorted().collect(Collectors.toCollection(ArrayList::new));
        }
        hosts.add("localhost");
        String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
        String name = "server-" + Integer.toHexString(san.hashCode());
        Path store = keyDir.resolve(name + ".p12");
        if (!Files.exists(store)) {
            String tmp = name + ".tmp.p12";
            Files.deleteIfExists(keyDir.resolve(tmp));
            keytool(keyDir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity",
                "3650", "-dname", "CN=localhost", "-keystore", tmp);
            keytool(keyDir, "-certreq", "-alias", "server", "-keystore", tmp, "-file", name + ".csr");
            keytool(keyDir, "-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", name + ".csr",
                "-outfile", name + ".pem", "-validity", "3650", "-ext", "SAN=" + san);
            keytool(keyDir, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", tmp);
            keytool(keyDir, "-importcert", "-alias", "server", "-file", name + ".pem", "-keystore", tmp);
            Files.move(keyDir.resolve(tmp), store, StandardCopyOption.REPLACE_EXISTING);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        // The first TLS provider: under Robolectric that is Conscrypt, which leaves SunJSSE unusable.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Runs the JDK's keytool (this JVM's, else the one on PATH) in [dir]. */
    private static void keytool(Path dir, String... args) throws Exception {
        Path exe = Path.of(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = new ArrayList<>(List.of(Files.isExecutable(exe) ? exe.toString() : "keytool"));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASS));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }
}
