/*
 * Chooses profile or band posting; get returns PROFILE for a null or empty band id, otherwise
 * BAND.
 */
package quamelor.models.common;

import android.text.TextUtils;

public enum PostLocation {
    PROFILE,
    BAND;

    public static PostLocation get(String bandId) {
        return TextUtils.isEmpty(bandId) ? PROFILE : BAND;
    }
}
