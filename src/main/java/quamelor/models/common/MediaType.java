/*
 * Whether a post carries a photo or a video; one PostType axis.
 */
package quamelor.models.common;

public enum MediaType {
    PHOTO,
    VIDEO
}
