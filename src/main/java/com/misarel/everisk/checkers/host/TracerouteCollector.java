package com.misarel.everisk.checkers.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Traces the route to a host with the system ping and a rising TTL: each hop is the address that
 * answers "From x.x.x.x" at that TTL.
 */
public final class TracerouteCollector {

    private static final int MAX_TTL = 30;
    /**
     * "From 10.0.0.1 icmp_seq=1 Time to live exceeded", "64 bytes from 1.2.3.4: ...", and
     * "From name (10.0.0.1) ..." when ping names the hop.
     */
    private static final Pattern FROM_ADDRESS = Pattern.compile("[Ff]rom (?:\\S+ \\()?(\\d{1,3}(?:\\.\\d{1,3}){3})");

    private TracerouteCollector() {
    }

    /**
     * Returns {"host", "ip" (resolved address or ""), "hops": [addresses]}. There are no hops
     * when the host does not resolve or there is no ping program.
     */
    public static JSONObject trace(String host) {
        JSONObject result = new JSONObject();
        JSONArray hops = new JSONArray();
        try {
            result.put("host", host);
            String ip = "";
            try {
                // An empty name would resolve to the local host, so it is not looked up.
                if (host != null && host.length() > 0)
                    ip = InetAddress.getByName(host).getHostAddress();
            } catch (Exception e) {
                new StringBuilder("TracerouteCollector resolve Exception ").append(e.toString());
            }
            result.put("ip", ip);
            result.put("hops", hops);
            if (ip.length() == 0)
                return result;

            for (int ttl = 1; ttl <= MAX_TTL; ttl++) {
                String output = ping(ip, ttl);
                if (output == null)
                    break;
                Matcher matcher = FROM_ADDRESS.matcher(output);
                if (!matcher.find())
                    break;
                String hop = matcher.group(1);
                hops.put(hop);
                if (hop.equals(ip))
                    break;
            }
        } catch (Exception e) {
            new StringBuilder("TracerouteCollector trace Exception ").append(e.toString());
        }
        return result;
    }

    /**
     * Runs one ping with the given TTL and returns its stdout and stderr whatever the exit code
     * (a TTL-exceeded ping exits non-zero), or null when ping cannot be run.
     */
    private static String ping(String ip, int ttl) {
        Process process = null;
        try {
            process = new ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), ip)
                    .redirectErrorStream(true).start();
            // The output of one ping is small, so it fits in the pipe while waiting.
            process.waitFor();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            return out.toString("UTF-8");
        } catch (IOException e) {
            new StringBuilder("TracerouteCollector ping IOException ").append(e.toString());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null)
                process.destroy();
        }
    }
}
