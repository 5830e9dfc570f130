package example.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the campaign server at ads.example, which can't be had here. It serves the files of a
 * folder on 127.0.0.1 by request path, a path that ends in / by the file index.json in it (the
 * campaign is interstitial-ad/index.json, whatever the query), and 404 for what isn't there.
 * Starting it points this JVM's HTTP proxy at it, so that the app's requests for
 * http://ads.example/... reach it with their path and query.
 */
public class CampaignServer
{
    public static HttpServer start(final File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.endsWith("/") ? path + "index.json" : path);
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
