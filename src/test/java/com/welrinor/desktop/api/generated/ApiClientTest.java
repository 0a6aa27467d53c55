/*
 * Starts a JDK HttpServer on a free loopback port that answers the eight-char calculate path with
 * a fixed 401 JSON body. It points the generated ApiClient at that server and checks that
 * executing the generated call throws an ApiException carrying that status and the exact body. The
 * server is stopped in finally, so a failing assertion still releases the port.
 */
package com.welrinor.desktop.api.generated;

import com.sun.net.httpserver.HttpServer;
import com.welrinor.desktop.api.generated.api.EightCharControllerApi;
import com.welrinor.desktop.api.generated.model.EightCharCalculateRequest;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApiClientTest {

    /** The gateway's session-expiry check reads the status and body from this exception. */
    @Test
    void non2xxThrowsApiExceptionWithStatusAndBody() throws Exception {
        String reply = "{\"success\":false,\"message\":\"登录已过期\",\"error\":\"TokenInvalid\"}";
        // Port 0 lets the OS choose a free port; the real port is read back from getAddress when
        // the base path is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/eightchar/calculate", exchange -> {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written. The UTF-8 byte array is measured
            // because the Chinese message takes more bytes than it has chars.
            exchange.sendResponseHeaders(401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            ApiClient client = new ApiClient(new OkHttpClient())
                    .setBasePath("http://127.0.0.1:" + server.getAddress().getPort());
            EightCharCalculateRequest request = new EightCharCalculateRequest();
            request.setYear(1990);

            ApiException e = assertThrows(ApiException.class, () -> client.execute(
                    new EightCharControllerApi(client).calculateEightCharCall(request, null), String.class));
            assertEquals(401, e.getCode());
            assertEquals(reply, e.getResponseBody());
        } finally {
            server.stop(0);
        }
    }
}
