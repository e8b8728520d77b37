/*
 * Mutable set of arguments for a dialog: the calling fragments, post, comment and user ids, an
 * image reference with its size, a message, and band and member ids. Every field has a plain
 * getter and setter, and no value is checked, so a reader gets back only what a caller set, or the
 * field's default.
 */
package quamelor.models;

import quamelor.fragments.BaseFragment;
import quamelor.fragments.BaseMainScreenFragment;

public class DialogData {
	/**
	 * Two fragment references are held separately, one typed BaseMainScreenFragment and one typed
	 * BaseFragment, each with its own accessor pair.
	 */
	private BaseMainScreenFragment fragment;
	private BaseFragment mBaseFragment;
	private String postId;
	private String commentId;
	private String title;
	private String userId;
	private String userNick;
	/**
	 * Held as a String, not a Bitmap; bitmapW and bitmapH are stored separately and nothing links
	 * them to it.
	 */
	private String bitmap;
	private int bitmapW;
	private boolean isVideo;
	private boolean isCurrentUserPost;
	private int bitmapH;
	/**
	 * Typed as ChatMessageToSend, so a ChatMessage subclass instance can be stored here too.
	 */
	private ChatMessageToSend message;
	/**
	 * Defaults to null, and isCancelable defaults to false; this class only stores them.
	 */
	private Thread threadToAbort = null;
	private boolean isCancelable = false;

    /**
     * Written only through setBandId and setMemberId.
     */
    private String mBandId;
    private String mMemberId;

    private String url;

    public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public BaseMainScreenFragment getFragment() {
		return fragment;
	}

	public void setFragment(BaseMainScreenFragment fragment) {
		this.fragment = fragment;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public String getBitmap() {
		return bitmap;
	}

	public void setBitmap(String bitmap) {
		this.bitmap = bitmap;
	}

	public int getBitmapW() {
		return bitmapW;
	}

	public void setBitmapW(int bitmapW) {
		this.bitmapW = bitmapW;
	}

	public int getBitmapH() {
		return bitmapH;
	}

	public void setBitmapH(int bitmapH) {
		this.bitmapH = bitmapH;
	}

	public ChatMessageToSend getMessage() {
		return message;
	}

	public void setMessage(ChatMessageToSend message) {
		this.message = message;
	}

	public Thread getThreadToAbort() {
		return threadToAbort;
	}

	public void setThreadToAbort(Thread threadToAbort) {
		this.threadToAbort = threadToAbort;
	}

	public boolean isCancelable() {
		return isCancelable;
	}

	public void setCancelable(boolean isCancelable) {
		this.isCancelable = isCancelable;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isCurrentUserPost() {
		return isCurrentUserPost;
	}

	public void setCurrentUserPost(boolean isCurrentUserPost) {
		this.isCurrentUserPost = isCurrentUserPost;
	}

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setBaseFragment(BaseFragment baseFragment) {
        this.mBaseFragment = baseFragment;
    }

    public BaseFragment getBaseFragment() {
        return mBaseFragment;
    }

    public String getBandId() {
        return mBandId;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setBandId(String mBandId) {
        this.mBandId = mBandId;
    }

    public void setMemberId(String mMemberId) {
        this.mMemberId = mMemberId;
    }
}
