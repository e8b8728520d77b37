package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * A video on the server: the playable URL, the duration in seconds and, for the moments built
 * into the app, the name of the raw resource that holds the video (SyncHelper reads it from there).
 */
public class ServerVideo implements Serializable {

    @Key
    private String url;
    @Key
    private String raw;
    @Key
    private double duration;

    public String getUrl() {
        return url;
    }

    public String getRawUrl() {
        return raw;
    }

    public double getDuration() {
        return duration;
    }
}
