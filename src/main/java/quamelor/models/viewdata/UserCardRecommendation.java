/*
 * A UserItem whose view type is fixed to TYPE_CARD_RECOMMENDATION, for card-style rows.
 */
package quamelor.models.viewdata;

import quamelor.models.apimodels.BaseServerUser;

public class UserCardRecommendation extends UserItem {
    public UserCardRecommendation(BaseServerUser user) {
        super(user);
        viewType = TYPE_CARD_RECOMMENDATION;
    }
}
