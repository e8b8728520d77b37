package quamelor.models;

/**
 * One picture of the device gallery shown in the library grid, by its URL.
 */
public class LibraryImage {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
