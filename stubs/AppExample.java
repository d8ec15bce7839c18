/*
 * Stand-in for https://app.example, the quote web app's server, which can't be had here: only what
 * the app fetches itself, over HTTPS on 127.0.0.1:443 with a certificate for app.example
 * (stubs/app-example.p12, password changeit). The session is the request's PHPSESSID cookie.
 *   GET /app-status.php      {"due": N, "signature": SHA-256 of the session's due quotes}; no session: 401
 *   GET /quote-pdf.php?id=N  the session's quote N as a one-page PDF; no session: a redirect to the
 *                            login page; another session's quote: 404
 * Run from the project's root, as root (port 443): java stubs/AppExample.java stubs/app-example.txt
 * The data file is read on each request, one quote a line: session|number|client|total|state|follow-up
 * (state draft, sent, won or lost; follow-up yyyy-mm-dd or -). Drafts are due, and sent quotes
 * once their follow-up date has come.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppExample {
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/app-example.p12"), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("listening on https://app.example (127.0.0.1:443)");
    }

    static void answer(HttpExchange exchange, Path data) throws Exception {
        String session = null, path = exchange.getRequestURI().getPath();
        for (String pair : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
            if (pair.startsWith("PHPSESSID=")) session = pair.substring("PHPSESSID=".length());
        List<String[]> quotes = new ArrayList<>();
        for (String line : Files.readAllLines(data))
            if (!line.isBlank() && !line.startsWith("#") && line.split("\\|")[0].equals(session)) quotes.add(line.split("\\|"));
        if (quotes.isEmpty() && path.equals("/quote-pdf.php")) {
            exchange.getResponseHeaders().set("Location", "/login.php");
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (quotes.isEmpty()) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/app-status.php")) {
            MessageDigest due = MessageDigest.getInstance("SHA-256");
            int count = 0;
            for (String[] q : quotes)
                if (q[4].equals("draft") || q[4].equals("sent") && !q[5].equals("-") && !LocalDate.parse(q[5]).isAfter(LocalDate.now())) {
                    due.update((String.join("|", q) + "\n").getBytes(StandardCharsets.UTF_8));
                    count++;
                }
            send(exchange, 200, "application/json", ("{\"due\": " + count + ", \"signature\": \"" + HexFormat.of().formatHex(due.digest()) + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            for (String[] q : quotes)
                if (path.equals("/quote-pdf.php") && ("id=" + q[1]).equals(exchange.getRequestURI().getQuery())) {
                    send(exchange, 200, "application/pdf", pdf("Orçamento nº " + q[1], "Cliente: " + q[2], "Total: R$ " + q[3]));
                    return;
                }
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A one-page PDF showing the lines in Helvetica, with its cross-reference table. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 760 Td");
        for (String line : lines)
            text.append(" (").append(line.replaceAll("[\\\\()]", "\\\\$0")).append(") Tj 0 -28 Td");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // One byte a character (ISO-8859-1, which WinAnsi matches for Portuguese), so the offsets hold.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
