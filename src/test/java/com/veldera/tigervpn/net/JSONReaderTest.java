/*
 * Starts a loopback HTTP server that answers with its request's query, decoded, as JSON, then
 * sends one value through JSONReader's GET constructor and its three-argument one and expects it
 * back unchanged.
 */
package com.veldera.tigervpn.net;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.veldera.tigervpn.AppTest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The query strings of the API calls: a value reaches the server as it was given.
 */
public class JSONReaderTest extends AppTest {

    @Test
    public void queryValuesOfGetAndQueryPostReachTheServerWhole() throws Exception {
        // answers the query it was sent, decoded
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            JSONObject answer = new JSONObject();
            try {
                // The raw query is split on & and each pair at its first = before decoding, so the
                // value comes back whole only if JSONReader encoded its &, +, space and #.
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    answer.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
            } catch (JSONException e) {
                // The handler may only throw IOException, so a JSON error is wrapped in one.
                throw new IOException(e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        // The port the system chose for port 0 is read back from the bound address.
        String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("api_key", "k1"));
        params.add(new Pair<>("comment", "R&D + ops #1"));
        try {
            assertEquals("R&D + ops #1", call(l -> new JSONReader(JSONReader.GET, url, params, l)).getString("comment"));
            assertEquals("R&D + ops #1", call(l -> new JSONReader(url, params, l)).getString("comment"));
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread do not
            // outlive the test.
            echo.stop(0);
        }
    }
}
