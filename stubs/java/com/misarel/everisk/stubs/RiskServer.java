// Stand-in for the risk server: a JDK HttpServer on 127.0.0.1 (ephemeral port) serving
// /everisk/api/v4/receiver/{upload,download,keepalive}. Bodies in and out are JSON, gzipped,
// then Base64 text. Its licence answer always refuses. Test source only.
package com.misarel.everisk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RiskServer {

    private static final String PATH = "/everisk/api/v4/receiver/";

    private final HttpServer server;
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Queue<JSONObject> instructions = new ConcurrentLinkedQueue<JSONObject>();
    private final AtomicInteger refusals = new AtomicInteger();
    private volatile JSONObject config = new JSONObject();

    private RiskServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String kind : new String[]{"upload", "download", "keepalive"}) {
            server.createContext(PATH + kind, exchange -> handle(exchange, kind));
        }
    }

    /** Makes and starts a server on a free port. */
    public static RiskServer start() throws IOException {
        RiskServer riskServer = new RiskServer();
        riskServer.server.start();
        return riskServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every message accepted so far, in order. */
    public List<JSONObject> messages() {
        synchronized (messages) {
            return new ArrayList<JSONObject>(messages);
        }
    }

    public List<JSONObject> messages(String protolType) {
        return messages().stream().filter(m -> protolType.equals(m.optString("protol_type")))
                .collect(Collectors.toList());
    }

    /** What download replies carry under "config". */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The next keepalive reply carries this under "instruction", once. */
    public void queueInstruction(JSONObject instruction) {
        instructions.add(instruction);
    }

    /** Answers the next n uploads with HTTP 503; those are not kept. */
    public void refuse(int n) {
        refusals.set(n);
    }

    private void handle(HttpExchange exchange, String kind) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("upload".equals(kind) && refusals.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            JSONObject reply;
            try {
                JSONObject message = new JSONObject(decode(body));
                synchronized (messages) {
                    messages.add(message);
                }
                reply = answer(kind, message, new JSONObject().put("status", 0).put("msg", "ok"));
            } catch (Exception e) {
                reply = new JSONObject().put("status", -1).put("msg", "bad body: " + e);
            }
            byte[] out = encode(reply.toString());
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private JSONObject answer(String kind, JSONObject message, JSONObject reply) throws Exception {
        if ("download".equals(kind)) {
            JSONObject data = message.optJSONObject("data");
            JSONArray types = data == null ? null : data.optJSONArray("type");
            for (int i = 0; types != null && i < types.length(); i++) {
                if ("config".equals(types.optString(i))) {
                    reply.put("config", config);
                } else if ("license".equals(types.optString(i))) {
                    // Always refused: the licence ended yesterday (GMT).
                    String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1)
                            .format(DateTimeFormatter.ofPattern("yy-MM-dd"));
                    reply.put("license", new JSONObject().put("end_time", yesterday));
                }
            }
        } else if ("keepalive".equals(kind)) {
            JSONObject instruction = instructions.poll();
            if (instruction != null) {
                reply.put("instruction", instruction);
            }
        }
        return reply;
    }

    private static String decode(byte[] body) throws IOException {
        byte[] zipped = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] encode(String json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(zipped.toByteArray()).getBytes(StandardCharsets.US_ASCII);
    }
}
