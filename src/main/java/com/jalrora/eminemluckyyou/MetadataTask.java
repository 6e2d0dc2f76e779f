/*
 * Runs as an AsyncTask that must be executed with the stream uri as its first parameter.
 * doInBackground builds the status URL from that uri's protocol, host and port, reads the whole
 * page, takes the body and splits it into seven fields. It leaves the uri and any error code in
 * fields, which onPostExecute reads on the main thread to call onError first and then onMetadata.
 */
package com.jalrora.eminemluckyyou;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page /7.html on the stream's host and port. Its body holds
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". A page that cannot be
 * read (-1) or parsed (-3) is reported through onError with the stream's uri, and then
 * onMetadata gets ShoutcastMetadata.empty().
 */
public class MetadataTask extends LoadTask<String, ShoutcastMetadata> {

    public interface ResultCallback {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String uri, int code);
    }

    private static final Pattern BODY =
            Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultCallback callback;
    private String uri;
    /**
     * Set only on the failure paths; AsyncTask runs onPostExecute after doInBackground, so it is
     * read after it is written.
     */
    private int error;

    public MetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(),
                    url.getHost(), url.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // The "\\A" delimiter makes next() return the whole stream as one token, and an
                // empty body gives "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas in the title: "1,1,5,100,9,128,Artist, Song" gives the title
        // "Artist, Song". A page without a body gives no fields, which fails below with code -3.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Null is returned only by the two failure paths.
        if (metadata == null) {
            callback.onError(uri, error);
            metadata = ShoutcastMetadata.empty();
        }
        callback.onMetadata(metadata);
    }
}
