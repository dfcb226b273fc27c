/*
 * Connects, rejects a bad status or content type, then streams the body into the partial file and
 * reports progress to the caller's ProgressCallback at chunk intervals. Once the stream ends, it
 * checks the byte count, gives the callback a last chance to stop, and only then replaces the
 * destination.
 */
package com.brirotec.touba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection. The data goes to the file's path plus
 * PARTIAL_SUFFIX and is renamed to the file only when complete, so a failed or stopped download
 * leaves no file behind.
 */
public final class DownloadEngine {
    static final String PARTIAL_SUFFIX = ".part";

    public interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk and once at the end; returning true stops the download.
         */
        boolean onProgress(long totalBytesRead);
    }

    private DownloadEngine() {
    }

    /**
     * Returns normally when done or stopped by the callback; any failure, including an HTTP
     * status other than 2xx, a content type in unacceptableMimeTypes or a connection that ends
     * early, throws IOException.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        File partial = new File(destination.getPath() + PARTIAL_SUFFIX);
        // Set only after the rename succeeds; while it is false, the outer finally deletes the
        // partial file, whether the method ended by exception or by a callback stop.
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // It waits up to 15 s to connect and 30 s between reads; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any code outside 200–299, such as 404 or a 3xx left unfollowed, fails the download.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "Text/HTML; charset=utf-8" becomes
                // "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            long totalBytes = -1;
            // A missing header gives null, which parseLong rejects, so totalBytes stays -1; the
            // callback then sees 0 and the length check below is skipped.
            try {
                totalBytes = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
            }
            callback.setTotalBytes(Math.max(totalBytes, 0));
            // A chunk size of 0 or less becomes 1, so progress is reported after every read.
            long chunkSize = Math.max(callback.getChunkSize(), 1);
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long bytesRead = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                long nextReport = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // There is at most one report per read: with a chunk size of 100000 and full
                    // 16384-byte reads, the first report comes at 114688 bytes, on the seventh
                    // read, and the next is due at 214688.
                    if (bytesRead >= nextReport) {
                        if (callback.onProgress(bytesRead)) {
                            return;
                        }
                        nextReport = bytesRead + chunkSize;
                    }
                }
            } finally {
                // Closing here, before the length check and rename, flushes the file so renameTo
                // sees it complete.
                out.close();
                in.close();
            }
            // Only fewer bytes than announced is an error; more is accepted.
            if (totalBytes >= 0 && bytesRead < totalBytes) {
                throw new IOException("Connection closed after " + bytesRead + " of " + totalBytes + " bytes");
            }
            if (callback.onProgress(bytesRead)) {
                return;
            }
            // File.renameTo may not overwrite an existing file, so the old copy is removed first.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace " + destination);
            }
            if (!partial.renameTo(destination)) {
                throw new IOException("Unable to write " + destination);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
    }
}
