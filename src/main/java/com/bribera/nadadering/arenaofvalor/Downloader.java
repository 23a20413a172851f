/*
 * Fetches a Shoutcast server's 7.html status page on a background thread and parses its
 * comma-separated fields into a DownloadResult. onPostExecute hands that result to the Listener,
 * and any failure hands over the shared DownloadResult.empty() instead.
 */
package com.bribera.nadadering.arenaofvalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server's 7.html, whose body reads
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class Downloader extends TrackInfoTask<String> {
    interface Listener {
        void onDownloadFinished(DownloadResult result);
    }

    private final Listener listener;

    Downloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // Tags are stripped and the split is capped at 7 parts, so commas in the song title
            // stay in the last field; fewer than 7 fields or a non-number throws and is caught
            // below.
            String[] fields = body.toString().replaceAll("<[^>]*>", "").split(",", 7);
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.listenerLimit = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.description = fields[6].trim();
            return result;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Every failure returns the same shared instance, so a listener must not modify what
            // it receives.
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onDownloadFinished((DownloadResult) result);
    }
}
