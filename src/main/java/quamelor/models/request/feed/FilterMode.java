/*
 * Maps each filter mode to the moments_filter value sent with the profile posts request: only
 * moments, or posts without moments.
 */
package quamelor.models.request.feed;

public enum FilterMode {
    MOMENTS, MAIN_FEED_POSTS;

    public String getFilterParameter() {
        String str;
        switch (this) {
            case MOMENTS: {
                str = "only-moments";
                break;
            }
            case MAIN_FEED_POSTS: {
                str = "no-moments";
                break;
            }
            default: {
                str = "";
                break;
            }
        }
        return str;
    }
}
