/*
 * A UserItem whose view type is set explicitly to TYPE_LINE_RECOMMENDATION, for list-line rows.
 */
package quamelor.models.viewdata;

import quamelor.models.apimodels.BaseServerUser;

public class UserLineRecommendation extends UserItem {
    public UserLineRecommendation(BaseServerUser user) {
        super(user);
        viewType = TYPE_LINE_RECOMMENDATION;
    }
}
