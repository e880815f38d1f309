/*
 * Stand-in for the geo-IP service (http://ip-api.com/json), which can't be had: it answers the caller's
 * country code from its address through a small table of address ranges.
 */
package de.obvovex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GeoIpService implements StubServers.Handler {
    /** network, prefix length, country */
    private static final String[][] RANGES = {{"127.0.0.0", "8", "DE"}, {"10.0.0.0", "8", "AT"}, {"192.168.0.0", "16", "CH"}};

    public void handle(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/json")) {
            StubServers.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        InetAddress caller = ex.getRemoteAddress().getAddress();
        JSONObject answer = new JSONObject().put("query", caller.getHostAddress());
        for (String[] range : RANGES) {
            // Loopback and private callers get a country here, whereas ip-api.com answers such
            // addresses with status fail and no countryCode.
            if (caller.getAddress().length == 4 && (bits(caller.getAddress()) ^ bits(InetAddress.getByName(range[0]).getAddress())) >>> (32 - Integer.parseInt(range[1])) == 0) {
                StubServers.json(ex, 200, answer.put("status", "success").put("countryCode", range[2]));
                return;
            }
        }
        StubServers.json(ex, 200, answer.put("status", "fail").put("message", "reserved range"));
    }

    private static int bits(byte[] address) {
        return ByteBuffer.wrap(address).getInt();
    }
}
