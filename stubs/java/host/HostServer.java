package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Stand-in for the theme server and YouTube's search API, and for web pages a link preview reads:
// none is reachable here. One HTTP server on 127.0.0.1 answering from its data folder (stubs/server):
// /setting.json lists themes/*.zip, /youtube/v3/search filters youtube.json by q, any other path is
// the file at that path.
public class HostServer implements HttpHandler {
    private final File root;
    private HttpServer server;
    private ExecutorService executor;

    public HostServer(File root) {
        this.root = root;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Own threads: the theme download opens a second connection while its first is still open.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        byte[] body;
        try {
            if (path.equals("/setting.json")) {
                body = themes().getBytes("UTF-8");
            } else if (path.equals("/youtube/v3/search")) {
                body = search(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * One entry per theme zip, in name order: the app unpacks entry i as theme_(i+1).
     */
    private String themes() throws JSONException {
        File[] zips = new File(root, "themes").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
        Arrays.sort(zips);
        JSONArray list = new JSONArray();
        for (int i = 0; i < zips.length; i++) {
            String name = zips[i].getName().replace(".zip", "");
            list.put(new JSONObject().put("id", i + 1).put("name", name)
                    .put("thumbnail", getBaseUrl() + "/themes/" + name + ".png")
                    .put("theme_zip", getBaseUrl() + "/themes/" + zips[i].getName()));
        }
        return list.toString();
    }

    /**
     * The videos whose title, description or channel holds q (all when q is empty), at most maxResults.
     */
    private String search(String query) throws JSONException, IOException {
        String q = "";
        int max = 5;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("q")) {
                q = value.toLowerCase();
            } else if (kv[0].equals("maxResults")) {
                // Only q and maxResults are read here; YouTube's search API also needs an API key
                // and takes part, type and more, all ignored by this stub, and maxResults is not
                // held to YouTube's 0 to 50 range.
                max = Integer.parseInt(value);
            }
        }
        JSONArray videos = new JSONArray(new String(Files.readAllBytes(new File(root, "youtube.json").toPath()), "UTF-8"));
        JSONArray items = new JSONArray();
        for (int i = 0; i < videos.length() && items.length() < max; i++) {
            JSONObject v = videos.getJSONObject(i);
            String id = v.getString("videoId");
            String text = v.getString("title") + "\n" + v.getString("description") + "\n" + v.getString("channelTitle");
            // A video matches on a lowercase substring test over its title, description and
            // channel, not on YouTube's relevance ranking.
            if (text.toLowerCase().contains(q)) {
                JSONObject thumbnail = new JSONObject().put("url", getBaseUrl() + "/youtube/" + id + ".png");
                // Each item holds only id.videoId and a default thumbnail, where YouTube's results
                // also carry id.kind and medium and high thumbnails.
                items.put(new JSONObject().put("id", new JSONObject().put("videoId", id))
                        .put("snippet", new JSONObject().put("title", v.getString("title"))
                                .put("description", v.getString("description"))
                                .put("channelTitle", v.getString("channelTitle"))
                                .put("thumbnails", new JSONObject().put("default", thumbnail))));
            }
        }
        return new JSONObject().put("items", items).toString();
    }
}
