/*
 * Two static helpers for the sticker server: getData fetches a text body, and server moves a
 * built-in address to the host set in preferences. Callers pass an address through server before
 * fetching it or downloading from it, so one setting redirects all of them.
 */
package com.garmevo.cameracy.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP GET for the sticker server. The setting "pref_server" (default SharedPreferences,
 * e.g. "http://127.0.0.1:8080") points the server's addresses at another host.
 */
public class HttpManager {
    /**
     * Matches the leading scheme and authority, up to but not including the first slash after ://.
     */
    private static final Pattern ORIGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*");

    /** The body of a GET as UTF-8 text, or null on any failure or an answer other than 200. */
    public static String getData(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 15 s between reads, so a dead server ends the call
            // instead of stalling the background task.
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The whole body is buffered before decoding, so a multi-byte character split across
            // reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** The url as given, or with its scheme://host[:port] replaced by the "pref_server" setting. */
    public static String server(Context context, String url) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_server", "");
        Matcher m = ORIGIN.matcher(url);
        // An empty setting (the default) or an address without a scheme leaves the url unchanged.
        if (host.isEmpty() || !m.find()) {
            return url;
        }
        return host.replaceAll("/+$", "") + url.substring(m.end());
    }
}
