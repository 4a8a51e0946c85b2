package com.seltatra.hide.request;

import com.seltatra.hide.crypto.AesDecrypter;
import com.seltatra.hide.crypto.AesEncrypter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app's feedback server (the peer of hide.request's AssistRequest), which can't
 * be had. It listens on loopback at /feedback, takes the form field body=<hex> as hide.http posts
 * it, decrypts it with hide.crypto's AES (KeyProvider's key and IV), keeps the decrypted JSON, and
 * answers {"code":200} encrypted the same way. A body that does not decrypt gets HTTP 400.
 * Start: java -cp target/classes com.seltatra.hide.request.FeedbackServer [port]   (default 8080)
 */
public class FeedbackServer {
    private final HttpServer server;
    private final List<String> feedback = new CopyOnWriteArrayList<String>();

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", this::handle);
        server.start();
    }

    /** @return The address to give the app (system property hide.api.server or string api_server). */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** @return The feedback received so far, each the decrypted JSON of the request's params. */
    public List<String> getFeedback() {
        return feedback;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String json = AesDecrypter.getInstance().decrypt(field(readAll(exchange.getRequestBody()), "body"));
        if (json.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        feedback.add(json);
        System.out.println("feedback: " + json);
        byte[] answer = AesEncrypter.getInstance().encrypt("{\"code\":200}").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        FeedbackServer server = new FeedbackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("feedback server at " + server.getAddress());
    }
}
