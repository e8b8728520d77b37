/*
 * Distinguishes a regular post from a moment; one PostType axis.
 */
package quamelor.models.common;

public enum PostDuration {
    POST,
    MOMENT
}
