package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Handle {

    /**
     * Returns the body of a GET to reqUrl as UTF-8 text, or null when the request fails.
     */
    public String makeServiceCall(String reqUrl) {
        HttpURLConnection conn = null;
        try {
            // This is a blocking call; on the main thread Android throws
            // NetworkOnMainThreadException, which ends in null here.
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            // For HTTP status 400 and above this throws, so error responses return null rather
            // than their body.
            InputStream in = conn.getInputStream();
            String response = new String(FileUltils.getBytes(in), "UTF-8");
            in.close();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
