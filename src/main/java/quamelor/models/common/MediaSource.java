/*
 * Where a post's media comes from; one of the four axes PostType combines.
 */
package quamelor.models.common;

public enum MediaSource {
    CAMERA,
    GALLERY
}
