/*
 * Wraps a page of Tuple entries plus the query string for the next page, and supplies the static
 * helpers that Tuple and UsersTuple use to read paging values. The helpers put a placeholder
 * scheme and host in front of a bare query string so Android's Uri can parse it, then read one
 * named parameter, most often created_after. printForDebug writes the loaded posts to the log when
 * the app is in debug mode.
 */
package quamelor.models.apimodels;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import quamelor.activities.BaseActivity;
import quamelor.utils.helpers.Log;

public class Tuples implements Serializable {

    @SerializedName("next_tuples_page")
    private String nextTuplesPage;
    private ArrayList<Tuple> tuples;

    public Tuples() {
    }

    public Tuples(boolean isSetEmptyData) {
        if (isSetEmptyData) {
            tuples = new ArrayList<>();
        }
    }

    public ArrayList<Tuple> getTuples() {
        return tuples;
    }

    public void setTuples(ArrayList<Tuple> tuples) {
        this.tuples = tuples;
    }

    public String getNextTuplesPage() {
        return nextTuplesPage;
    }

    public void setNextTuplesPage(String nextTuplesPage) {
        this.nextTuplesPage = nextTuplesPage;
    }

    public long getNextTuplesPagePointer() {
        return getNextPagePointer(nextTuplesPage);
    }

    public String getNextTuplesPagePointerString() {
        return getNextPagePointerString(nextTuplesPage);
    }

    public static long getNextPagePointer(String urlParameters) {
        final long offset = getLongUrlParameterValue(urlParameters, "created_after");
        return offset;
    }

    public static String getNextPagePointerString(String urlParameters) {
        return getStringUrlParameterValue(urlParameters, "created_after");
    }


    /**
     * Returns 0 when either string is empty, when the parameter is absent (parseLong then gets
     * null and throws) or when the value is not a long; e.g. "created_after=1500" gives 1500 and
     * "created_after=abc" gives 0.
     */
    public static long getLongUrlParameterValue(String urlParameters, String parameterName) {
        long offsetLong = 0;
        if (!TextUtils.isEmpty(urlParameters) && !TextUtils.isEmpty(parameterName)){
            // Without the prefix the text would have no scheme and no query part for
            // getQueryParameter to read.
            Uri uri=Uri.parse("http://test?"+urlParameters);
            final String offset = uri.getQueryParameter(parameterName);
            try {
                offsetLong = Long.parseLong(offset);
            } catch (Exception e) { }
        }
        return offsetLong;
    }

    /**
     * Same parsing as the long variant but returns the decoded text, or null when either input is
     * empty or the parameter is missing.
     */
    public static String getStringUrlParameterValue(String urlParameters, String parameterName) {
        String offset = null;
        if (!TextUtils.isEmpty(urlParameters) && !TextUtils.isEmpty(parameterName)){
            Uri uri=Uri.parse("http://test?"+urlParameters);
            offset = uri.getQueryParameter(parameterName);
        }
        return offset;
    }

    public void printForDebug(final BaseActivity ctx, final boolean isOnlyStartPost){
        if (ctx.getApp().isDebugMode() && tuples != null) {
            for (Tuple tuple: tuples){
                if (tuple != null && tuple.getPosts() != null) {
                    String nick = "";
                    if (tuple.getUser() != null) {
                        nick = tuple.getUser().getNick();
                    }
                    Log.d("quamelorPrintDebugData", "   user=" + nick);
                    for (Post post: tuple.getPosts()) {
                        if (post != null) {
                            Log.d("quamelorPrintDebugData", "id="+post.getId()+" createdAt="+post.getFormattedTime(ctx)+" "+post.getDescription());
                            // Stops after the first non-null post of each tuple; null posts are
                            // skipped and do not count toward that first post.
                            if (isOnlyStartPost) break;
                        }
                    }
                }
            }
        }
    }
    /**
     * True for null, empty, blank or "0" after trimming, e.g. " 0 "; "00" is false because the
     * check compares text, not numbers.
     */
    public static boolean isZeroOffset(final String offset) {
        return TextUtils.isEmpty(offset) || TextUtils.isEmpty(offset.trim()) || offset.trim().equals("0");
    }


}
