/*
 * Exposes both the base server user and the user model.
 */
package quamelor.interfaces;

import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.User;

public interface UserInterface {
	BaseServerUser getBaseServerUser();
	User getUser();
}
