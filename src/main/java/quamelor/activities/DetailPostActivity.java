/*
 * Shows a single post's detail screen. It reads the post, the user and an optional starting
 * comment id from the intent extras before opening an argument-less DetailPostFragment. The
 * fragment can reach those values only through this activity's PostInterface getters.
 */
package quamelor.activities;

import android.os.Bundle;

import quamelor.fragments.DetailPostFragment;
import quamelor.interfaces.PostInterface;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;

public class DetailPostActivity extends BaseActivity implements PostInterface {

    private Post post;
    private Peer user;
    /**
     * Null when the intent carries no "COMMENT_ID" extra.
     */
    private String startCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        post = (Post) getIntent().getSerializableExtra("POST");
        startCommentId = getIntent().getStringExtra("COMMENT_ID");
        user = (Peer) getIntent().getSerializableExtra("BASE_SERVER_USER");
        DetailPostFragment detailPostFragment = new DetailPostFragment();
        openFragment(detailPostFragment, true);
    }

    @Override
    public Post getPost() {
        return post;
    }

    @Override
    public Peer getPeer() {
        return user;
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }

    @Override
    public String getStartCommentId() {
        return startCommentId;
    }
}
