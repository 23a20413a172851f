// Stand-in for the internet radio (Shoutcast-style) server and the file host that the Radio screen
// (Audio445039) uses: run `java stubs/StreamServer.java [port]` (port 8000 by default, on
// 127.0.0.1). It serves a placeholder tone as a file (/tone.wav), a playlist that lists its live
// stream (/live.pls), the live stream itself (/stream, the tone sent without end at its real pace)
// and the status page /7.html with the figures it counts.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    private static final int RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final String TITLE = "Live Radio";
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.wav", exchange -> send(exchange, "audio/wav", wav(tone(1), tone(1).length)));
        server.createContext("/live.pls", exchange -> send(exchange, "audio/x-scpls", ("[playlist]\nFile1=" + base
                + "/stream\nTitle1=" + TITLE + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/7.html", exchange -> send(exchange, "text/html", ("<html><body>" + listeners.get() + ",1,"
                + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + RATE * 8 / 1000 + "," + TITLE
                + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/stream", StreamServer::stream);
        server.start();
        System.out.println("Serving " + base + "/tone.wav, /live.pls, /stream and /7.html");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The live stream: the tone again and again, one second each second, while the listener stays. */
    private static void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.getResponseHeaders().add("icy-name", TITLE);
        exchange.sendResponseHeaders(200, 0);
        byte[] second = tone(1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav(new byte[0], Integer.MAX_VALUE - 36));
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    /** Seconds of a 440 Hz tone, 8-bit mono PCM. */
    private static byte[] tone(int seconds) {
        byte[] samples = new byte[RATE * seconds];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return samples;
    }

    /** A WAV header for dataLength bytes of 8-bit mono PCM, then the samples given. */
    private static byte[] wav(byte[] samples, int dataLength) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).put(samples);
        return buffer.array();
    }
}
