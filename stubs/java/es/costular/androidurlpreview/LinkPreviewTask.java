package es.costular.androidurlpreview;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for androidurlpreview's LinkPreviewTask: the library is not served. Fetches the page in the
// background and reads its og: title, description and image (else its <title>); the listener hears
// on the main thread.
public class LinkPreviewTask extends AsyncTask<Void, Void, Web> {
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LinkListener listener;
    private final String url;
    private String error;

    public LinkPreviewTask(LinkListener listener, String url) {
        this.listener = listener;
        this.url = url.contains("://") ? url : "http://" + url;
    }

    @Override
    protected void onPreExecute() {
        listener.onWebLoading();
    }

    @Override
    protected Web doInBackground(Void... params) {
        try {
            URLConnection connection = new URL(url).openConnection();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            String html = page.toString("UTF-8");
            String title = og(html, "title");
            if (title.isEmpty()) {
                Matcher matcher = TITLE.matcher(html);
                title = matcher.find() ? text(matcher.group(1)) : "";
            }
            String image = og(html, "image");
            if (!image.isEmpty()) {
                image = new URL(connection.getURL(), image).toString();
            }
            return new Web(title, og(html, "description"), image);
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    private static String og(String html, String name) {
        Pattern property = Pattern.compile("(?:property|name)\\s*=\\s*[\"']og:" + name + "[\"']", Pattern.CASE_INSENSITIVE);
        Pattern content = Pattern.compile("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            if (property.matcher(meta.group()).find()) {
                Matcher value = content.matcher(meta.group());
                if (value.find()) {
                    return text(value.group(2) != null ? value.group(2) : value.group(3));
                }
            }
        }
        return "";
    }

    private static String text(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    @Override
    protected void onPostExecute(Web web) {
        listener.onWebFinishedLoading();
        if (web != null) {
            listener.onWebLoaded(web);
        } else {
            listener.onWebError(error);
        }
    }
}
