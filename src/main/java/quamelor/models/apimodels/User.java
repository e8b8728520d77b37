package quamelor.models.apimodels;

/**
 * The user a history (moments of one author) belongs to. It has the same JSON fields as
 * BaseServerUser.
 */
public class User extends BaseServerUser {
}
