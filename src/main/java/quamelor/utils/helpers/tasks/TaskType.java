/*
 * The kinds of queued upload: a moment or a main feed post.
 */
package quamelor.utils.helpers.tasks;

public enum TaskType {
    PostMoment,
    MainFeedPost
}
