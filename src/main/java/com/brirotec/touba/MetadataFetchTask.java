package com.brirotec.touba;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page, 7.html at the root of the stream's
 * host ("current,status,peak,max,unique,bitrate,song title" in its body). The listener gets the
 * status, or, when the page can't be had, an error with the stream's URL and then
 * ShoutcastInfo.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The page could not be read (connection refused, HTTP error ...). */
    static final int ERROR_UNREADABLE = -1;
    /** The server did not answer in time; worth asking again later. */
    static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_CHARS = 8192;

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * url is the stream whose status page failed; errorCode one of the ERROR_ codes.
         */
        void onError(String url, int errorCode);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = read(statusPageUrl(url));
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
            return null;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null)
            errorCode = ERROR_NOT_STATUS_PAGE;
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }

    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    private static String read(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers answer a player with the stream itself and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int n;
                while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1)
                    page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body's comma-separated fields; a page whose first field is not a number is no status
     * page (null). Missing fields stay 0 or empty.
     */
    static ShoutcastInfo parse(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            body = page.substring(start + 6, end >= 0 ? end : page.length());
        }
        String[] fields = body.trim().split(",", 7);
        int[] numbers = new int[6];
        for (int i = 0; i < 6 && i < fields.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                if (i == 0)
                    return null;
            }
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        if (fields.length == 7)
            info.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }
}
