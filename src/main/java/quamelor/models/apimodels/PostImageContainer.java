/*
 * Groups a post's or avatar's picture and optional video as parsed from JSON. Its getters return
 * null or 0 when a part is missing. The thumbnail and grid getters fall back to the full-size
 * image URL when their variant has no URL.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PostImageContainer implements Serializable {

    @Key
    private PostImage img;

    @Key
    private ServerVideo video;

    public PostImageContainer() {
    }

    /**
     * Builds a container that holds only a full-size image URL, with no thumbnail, grid or video.
     */
    @SuppressWarnings("unused")
    public PostImageContainer(String url) {
        img = new PostImage();
        img.setUrl(url);
    }

    public PostImage getImg() {
        return img;
    }

    public void setImg(PostImage img) {
        this.img = img;
    }

    /**
     * Tries the thumbnail URL first and falls back to the full-size URL when the thumbnail is
     * missing or its URL is null. For example, if img exists but has no thumb, img.getUrl() is
     * returned. It returns null only when img is null or no URL is found.
     */
    public String getThumbOrImageUrl() {
        String res = null;

        if (img != null) {
            if (img.getThumb() != null) {
                res = img.getThumb().getUrl();
            }

            if (res == null) {
                res = img.getUrl();
            }
        }

        return res;
    }

    public String getVideoUrl() {
        return video == null ? null : video.getUrl();
    }

    public String getVideoRawUrl() {
        return video == null ? null : video.getRawUrl();
    }

    public double getVideoDuration() {
        return video == null ? 0 : video.getDuration();
    }

    /**
     * Uses the same fallback order as getThumbOrImageUrl, but with the grid variant.
     */
    public String getGridOrImageUrl() {
        String res = null;

        if (img != null) {
            if (img.getGrid() != null) {
                res = img.getGrid().getUrl();
            }

            if (res == null) {
                res = img.getUrl();
            }
        }

        return res;
    }

    public String getImageUrl() {
        return img == null ? null : img.getUrl();
    }

    public ServerVideo getVideo() {
        return video;
    }

    public void setVideo(ServerVideo video) {
        this.video = video;
    }
}
