/*
 * Lists the views of one moment, using a LikedFragment of the moment-views type fed with the
 * "POST_ID" extra.
 */
package quamelor.activities;

import android.os.Bundle;

import quamelor.Constants;
import quamelor.fragments.LikedFragment;

public class MomentsViewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String postId = getIntent().getStringExtra("POST_ID");
        // The middle argument is passed as null, and the post id is the third argument.
        LikedFragment likedFragment = (LikedFragment) LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.MOMENT_VIEWS_TYPE, null, postId);
        openFragment(likedFragment, true);
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
