package com.welvivo.swshaiwu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Starts the backend stand-in (stubs/server/server.py) when nothing answers on 127.0.0.1:80. */
public final class Backend {
    /**
     * Set only when this JVM starts the server itself.
     */
    private static Process process;

    private Backend() {
    }

    /**
     * Synchronized so that concurrent callers cannot both start a server.
     */
    public static synchronized void ensure() {
        if (answers()) return;
        // Resolved against user.dir, so tests must run from the project directory that holds
        // stubs/server.
        File script = new File(System.getProperty("user.dir"), "stubs/server/server.py");
        try {
            // Server output is discarded while its errors reach the test log.
            process = new ProcessBuilder("python3", script.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start " + script, e);
        }
        // Local final copy so the hook ends the process started by this call.
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                started.destroy();
            }
        });
        // Gives up early when the process has exited, which is the usual sign that the script
        // failed to start or the port is taken.
        long deadline = System.currentTimeMillis() + 15000;
        while (!answers()) {
            if (!started.isAlive() || System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the backend stand-in does not answer on 127.0.0.1:80");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            // Any accepted connection within 500 ms counts as a running backend; the socket is
            // then closed by try-with-resources.
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last session cookie that a POST was answered with. */
    public static String cookie;

    /** POST of form fields (name, value, ...) with a session cookie or null; the answer's body. */
    public static String post(String path, String session, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            // Fields come as name, value pairs, so their count must be even; only values are
            // URL-encoded, e.g. ("mobile", m, "password", h) gives "mobile=m&password=h".
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The session is sent as is, in the "name=value" form that post stores.
            if (session != null) c.setRequestProperty("Cookie", session);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            String set = c.getHeaderField("Set-Cookie");
            // Keeps the part before the first ';', dropping attributes such as Path.
            if (set != null) cookie = set.split(";")[0];
            // For a status of 400 or more HttpURLConnection throws here, and that becomes an
            // IllegalStateException.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a plain GET to http://127.0.0.1:80 + path (e.g. "/sms/13800000000"). */
    public static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80" + path).openConnection();
            // Error bodies are read as well, so callers can still parse the backend's JSON.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
