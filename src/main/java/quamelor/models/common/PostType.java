/*
 * Enumerates every combination of location, duration, media source and media type for a new post
 * and maps each to a fixed Russian-language action label. Callers pass the four separate enum
 * values to the static getActionName, which resolves them to one constant through the private
 * getType and then asks that constant for its label. An invalid combination is reported through
 * CrashlyticsHelper rather than thrown, so the static entry point returns null instead of failing.
 */
package quamelor.models.common;

import quamelor.utils.helpers.CrashlyticsHelper;

import static quamelor.models.common.MediaSource.CAMERA;
import static quamelor.models.common.MediaSource.GALLERY;
import static quamelor.models.common.MediaType.PHOTO;
import static quamelor.models.common.MediaType.VIDEO;
import static quamelor.models.common.PostDuration.MOMENT;
import static quamelor.models.common.PostDuration.POST;
import static quamelor.models.common.PostLocation.BAND;
import static quamelor.models.common.PostLocation.PROFILE;

/**
 * The sixteen constants are the 2 × 2 × 2 × 2 combinations; names without a BAND prefix are the
 * PROFILE location, and inside each group of four the order is camera photo, camera video, gallery
 * photo, gallery video.
 */
public enum PostType {

    POST_CAMERA_PHOTO,
    POST_CAMERA_VIDEO,
    POST_GALLERY_PHOTO,
    POST_GALLERY_VIDEO,

    MOMENT_CAMERA_PHOTO,
    MOMENT_CAMERA_VIDEO,
    MOMENT_GALLERY_PHOTO,
    MOMENT_GALLERY_VIDEO,

    BAND_POST_CAMERA_PHOTO,
    BAND_POST_CAMERA_VIDEO,
    BAND_POST_GALLERY_PHOTO,
    BAND_POST_GALLERY_VIDEO,

    BAND_MOMENT_CAMERA_PHOTO,
    BAND_MOMENT_CAMERA_VIDEO,
    BAND_MOMENT_GALLERY_PHOTO,
    BAND_MOMENT_GALLERY_VIDEO;

    /**
     * Tests the sixteen combinations one by one as full conjunctions; a value added to any of the
     * four enums would fall through to the else branch and throw until matching branches and a
     * constant are added.
     */
    private static PostType getType(
            final PostLocation postLocation,
            final PostDuration postDuration,
            final MediaSource mediaSource,
            final MediaType mediaType) {

        PostType postType;

        if (postLocation == PROFILE && postDuration == POST && mediaSource == CAMERA && mediaType == PHOTO) {
            postType = POST_CAMERA_PHOTO;

        } else if (postLocation == PROFILE && postDuration == POST && mediaSource == CAMERA && mediaType == VIDEO) {
            postType = POST_CAMERA_VIDEO;

        } else if (postLocation == PROFILE && postDuration == POST && mediaSource == GALLERY && mediaType == PHOTO) {
            postType = POST_GALLERY_PHOTO;

        } else if (postLocation == PROFILE && postDuration == POST && mediaSource == GALLERY && mediaType == VIDEO) {
            postType = POST_GALLERY_VIDEO;

        } else if (postLocation == PROFILE && postDuration == MOMENT && mediaSource == CAMERA && mediaType == PHOTO) {
            postType = MOMENT_CAMERA_PHOTO;

        } else if (postLocation == PROFILE && postDuration == MOMENT && mediaSource == CAMERA && mediaType == VIDEO) {
            postType = MOMENT_CAMERA_VIDEO;

        } else if (postLocation == PROFILE && postDuration == MOMENT && mediaSource == GALLERY && mediaType == PHOTO) {
            postType = MOMENT_GALLERY_PHOTO;

        } else if (postLocation == PROFILE && postDuration == MOMENT && mediaSource == GALLERY && mediaType == VIDEO) {
            postType = MOMENT_GALLERY_VIDEO;

        } else if (postLocation == BAND && postDuration == POST && mediaSource == CAMERA && mediaType == PHOTO) {
            postType = BAND_POST_CAMERA_PHOTO;

        } else if (postLocation == BAND && postDuration == POST && mediaSource == CAMERA && mediaType == VIDEO) {
            postType = BAND_POST_CAMERA_VIDEO;

        } else if (postLocation == BAND && postDuration == POST && mediaSource == GALLERY && mediaType == PHOTO) {
            postType = BAND_POST_GALLERY_PHOTO;

        } else if (postLocation == BAND && postDuration == POST && mediaSource == GALLERY && mediaType == VIDEO) {
            postType = BAND_POST_GALLERY_VIDEO;

        } else if (postLocation == BAND && postDuration == MOMENT && mediaSource == CAMERA && mediaType == PHOTO) {
            postType = BAND_MOMENT_CAMERA_PHOTO;

        } else if (postLocation == BAND && postDuration == MOMENT && mediaSource == CAMERA && mediaType == VIDEO) {
            postType = BAND_MOMENT_CAMERA_VIDEO;

        } else if (postLocation == BAND && postDuration == MOMENT && mediaSource == GALLERY && mediaType == PHOTO) {
            postType = BAND_MOMENT_GALLERY_PHOTO;

        } else if (postLocation == BAND && postDuration == MOMENT && mediaSource == GALLERY && mediaType == VIDEO) {
            postType = BAND_MOMENT_GALLERY_VIDEO;

        } else {
            // Reached when any argument is null, since no branch matches null; the message names
            // all four values.
            throw new IllegalStateException("location = " + postLocation + " duration = " + postDuration + " mediaSource = " + mediaSource + " mediaType = " + mediaType);
        }

        return postType;
    }

    /**
     * Returns null instead of throwing, so callers must handle a missing label; e.g. (PROFILE,
     * MOMENT, GALLERY, VIDEO) gives the label of MOMENT_GALLERY_VIDEO, while a null mediaType
     * gives null after the exception is passed to CrashlyticsHelper.e.
     */
    public static String getActionName(final PostLocation postLocation,
                                       final PostDuration postDuration,
                                       final MediaSource mediaSource,
                                       final MediaType mediaType) {
        String actionName = null;
        try {
            actionName = getType(postLocation, postDuration, mediaSource, mediaType).getActionName();
        } catch (Exception e) {
            CrashlyticsHelper.e(e);
        }
        return actionName;
    }

    /**
     * Each constant has its own hard-coded label; the text is built here with no lookup in
     * resources, so changing a label means editing this switch.
     */
    public String getActionName() {
        String actionName;
        switch (this) {
            // Moment labels differ from post labels only in their opening words, and the source
            // and media wording follows the constant's name.
            case POST_CAMERA_PHOTO:
                actionName = "Постинг - фото с камеры(главная лента)";
                break;
            case POST_CAMERA_VIDEO:
                actionName = "Постинг - видео с камеры(главная лента)";
                break;
            case POST_GALLERY_PHOTO:
                actionName = "Постинг - фото из галереи(главная лента)";
                break;
            case POST_GALLERY_VIDEO:
                actionName = "Постинг - видео из галереи(главная лента)";
                break;
            case MOMENT_CAMERA_PHOTO:
                actionName = "Постинг момента - фото с камеры(главная лента)";
                break;
            case MOMENT_CAMERA_VIDEO:
                actionName = "Постинг момента - видео с камеры(главная лента)";
                break;
            case MOMENT_GALLERY_PHOTO:
                actionName = "Постинг момента - фото из галереи(главная лента)";
                break;
            case MOMENT_GALLERY_VIDEO:
                actionName = "Постинг момента - видео из галереи(главная лента)";
                break;
            // Band labels repeat the profile text with ", от банды" added inside the parentheses.
            case BAND_POST_CAMERA_PHOTO:
                actionName = "Постинг - фото с камеры(главная лента, от банды)";
                break;
            case BAND_POST_CAMERA_VIDEO:
                actionName = "Постинг - видео с камеры(главная лента, от банды)";
                break;
            case BAND_POST_GALLERY_PHOTO:
                actionName = "Постинг - фото из галереи(главная лента, от банды)";
                break;
            case BAND_POST_GALLERY_VIDEO:
                actionName = "Постинг - видео из галереи(главная лента, от банды)";
                break;
            case BAND_MOMENT_CAMERA_PHOTO:
                actionName = "Постинг момента - фото с камеры(главная лента, от банды)";
                break;
            case BAND_MOMENT_CAMERA_VIDEO:
                actionName = "Постинг момента - видео с камеры(главная лента, от банды)";
                break;
            case BAND_MOMENT_GALLERY_PHOTO:
                actionName = "Постинг момента - фото из галереи(главная лента, от банды)";
                break;
            case BAND_MOMENT_GALLERY_VIDEO:
                actionName = "Постинг момента - видео из галереи(главная лента, от банды)";
                break;
            // Unreachable while every constant has a case; a constant added without a label throws
            // an IllegalStateException carrying its name, which the static getActionName turns
            // into null.
            default:
                throw new IllegalStateException("" + this);
        }
        return actionName;
    }
}
