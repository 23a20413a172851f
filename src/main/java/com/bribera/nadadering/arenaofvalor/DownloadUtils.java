/*
 * Streams an HTTP response into a file after checking its status and Content-Type. The body goes
 * to a .part sibling, which is renamed onto the target only once the whole body is read and the
 * listener has not stopped it. The ProgressListener is told the expected length once, then asked
 * after each interval of bytes whether to stop; a stop deletes the partial file.
 */
package com.bribera.nadadering.arenaofvalor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads to a file. */
final class DownloadUtils {
    /** Told of a download's size and progress; onProgress returns true to stop it. */
    interface ProgressListener {
        int getProgressIntervalBytes();

        boolean onProgress(long downloaded);

        void setTotalBytes(long total);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads uri into file. A refused MIME type or an HTTP error throws; a download the
     * listener stops leaves no file and returns null.
     */
    static File download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 passes, while 304 or 404 throws
            // before any byte is written.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // Parameters after ';' and letter case are dropped, so "Text/HTML; charset=utf-8" is
            // checked as "text/html"; a missing header is checked as the empty string.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + ": " + uri);
            }
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length, so the listener may
                // be told -1.
                listener.setTotalBytes(connection.getContentLength());
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            File part = new File(file.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[16384];
                long downloaded = 0;
                // With no listener the threshold is Long.MAX_VALUE, so the report branch, which
                // calls the listener without a null check, never runs.
                long nextReport = listener != null ? listener.getProgressIntervalBytes() : Long.MAX_VALUE;
                for (int count; !stopped && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        stopped = listener.onProgress(downloaded);
                        // The next threshold is counted from the bytes actually written: with a
                        // 100000-byte interval and 16384-byte reads, reports come at 114688 bytes
                        // and then at 229376.
                        nextReport = downloaded + listener.getProgressIntervalBytes();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                return null;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
