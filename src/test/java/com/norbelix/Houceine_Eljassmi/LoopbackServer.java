/*
 * Serves set HTTP responses from a loopback socket and makes itself the JVM's HTTP proxy, so a
 * test decides what each requested URL returns. The constructor binds a free port, starts a daemon
 * accept thread that gives each connection its own daemon handler thread, and then sets the proxy
 * properties. Tests register answers by URL through the serve methods, which write to a concurrent
 * map that handler threads read, and they can read how often each URL was asked for. close clears
 * the proxy host and port and closes the socket, which ends the accept loop.
 */
package com.norbelix.Houceine_Eljassmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that the JVM uses as its HTTP proxy, so the app's requests for the
 * example hosts of the shipped data reach it and never the internet. It answers each full URL
 * with the response put under it, and 404 otherwise.
 */
final class LoopbackServer implements AutoCloseable {

    private static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final CountDownLatch release;

        Response(int status, String type, byte[] body, CountDownLatch release) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.release = release;
        }
    }

    /**
     * Bound once in the constructor; accept runs only while it is open.
     */
    private final ServerSocket socket;
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    /**
     * Counts requests per request-line target. A client talking to a proxy sends the full URL
     * there, so the keys are full URLs. Handler threads write this map while tests read it.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, with a backlog of 50, on the loopback interface
        // only.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "loopback-server");
        acceptor.setDaemon(true);
        acceptor.start();
        // Set after binding, so getLocalPort gives the real port; an empty nonProxyHosts leaves no
        // host exempt from the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    LoopbackServer serve(String url, String type, String body) {
        return serve(url, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    LoopbackServer serve(String url, int status, String type, byte[] body) {
        responses.put(url, new Response(status, type, body, null));
        return this;
    }

    /**
     * Closes the connection without an answer.
     */
    LoopbackServer serveBroken(String url) {
        // A null body is the marker answer checks to close the socket without writing, so status
        // and type are never sent.
        responses.put(url, new Response(200, "text/html", null, null));
        return this;
    }

    /**
     * Sends the first half of the body at once, then a byte every 20 ms, and the rest when the
     * latch opens.
     */
    LoopbackServer serveSlowly(String url, String type, byte[] body, CountDownLatch release) {
        responses.put(url, new Response(200, type, body, release));
        return this;
    }

    private void accept() {
        // Ends when close makes the blocked accept throw, which returns from the loop.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread handler = new Thread(() -> answer(client), "loopback-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (Socket connection = client) {
            // ISO-8859-1 maps each byte to one char, so the request line and headers read byte for
            // byte.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            // Reads headers up to the blank line before any reply is written.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            // The second token of "GET <url> HTTP/1.1" is the full URL, the same key the serve
            // methods register under.
            String url = requestLine[1];
            // Counted before the lookup, so unregistered and broken URLs show up in requests too.
            requests.merge(url, 1, Integer::sum);
            Response response = responses.get(url);
            OutputStream out = connection.getOutputStream();
            if (response == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (response.body == null) {
                // Returning closes the socket through try-with-resources, so the client sees the
                // connection drop with no status line.
                return;
            }
            // Content-Length is always the full body length, also in slow mode, so the client
            // keeps reading until every byte has arrived.
            out.write(("HTTP/1.1 " + response.status + " X\r\nContent-Type: " + response.type + "\r\nContent-Length: "
                    + response.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (response.release == null) {
                out.write(response.body);
            } else {
                // For a 60000-byte body, 30000 bytes go at once; each 20 ms wait that ends without
                // the latch opening sends one more byte, up to 59999. The write after the loop
                // sends the rest whether or not the latch opened, so without a release the body
                // still ends after 29999 waits.
                int sent = response.body.length / 2;
                out.write(response.body, 0, sent);
                out.flush();
                while (!response.release.await(20, TimeUnit.MILLISECONDS) && sent < response.body.length - 1) {
                    out.write(response.body[sent++]);
                    out.flush();
                }
                out.write(response.body, sent, response.body.length - sent);
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the blocked accept throw and the acceptor thread exit; handler
        // threads already running finish on their own.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        socket.close();
    }
}
