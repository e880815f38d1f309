/*
 * Stand-in for the licence server (https://www.license-host.example), which can't be had: it refuses every
 * request, so the app's licence download (MainActivity -> XMLDownloadHelper) stores no licence.
 */
package de.obvovex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

public class LicenseServer implements StubServers.Handler {
    public void handle(HttpExchange ex) throws Exception {
        StubServers.send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
    }
}
