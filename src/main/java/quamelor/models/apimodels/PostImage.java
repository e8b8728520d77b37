/*
 * Describes a posted picture: the inherited full-size image plus optional thumbnail and grid
 * variants. PostImageContainer reads these variants for its URLs, falling back to the full-size
 * URL.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PostImage extends BaseServerImage implements Serializable {
    @Key
    private BaseServerImage thumb;

    @Key
    private BaseServerImage grid;

    public BaseServerImage getThumb() {
        return thumb;
    }

    public void setThumb(BaseServerImage thumb) {
        this.thumb = thumb;
    }

    public BaseServerImage getGrid() {
        return grid;
    }

    public void setGrid(BaseServerImage grid) {
        this.grid = grid;
    }
}
