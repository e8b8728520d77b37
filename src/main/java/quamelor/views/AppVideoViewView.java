package quamelor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView of a feed post. Once setDimensions is called it measures to that fixed size (the size
 * of the post's picture), whatever the video's own size.
 */
public class AppVideoViewView extends VideoView {

    private int width;
    private int height;

    public AppVideoViewView(Context context) {
        super(context);
    }

    public AppVideoViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppVideoViewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
