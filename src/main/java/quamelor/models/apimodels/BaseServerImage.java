package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One image file on the server: its URL and pixel size.
 */
public class BaseServerImage implements Serializable {

    @Key
    private String url;
    @Key
    private int width;
    @Key
    private int height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Width divided by height, e.g. 0.75 for 600 x 800. 0 when the size is unknown.
     */
    public float getAspectRatio() {
        return width <= 0 || height <= 0 ? 0 : (float) width / height;
    }
}
