package quamelor.views;

import android.support.annotation.ColorRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import quamelor.App;
import quamelor.R;
import quamelor.utils.helpers.ViewHelper;

public class SnackbarHelper {

    /**
     * Set when the action is clicked so the later detach doesn't also report a dismiss. It is
     * reset on that detach so later snackbars report their dismissals again.
     */
    private boolean mAction;

    /**
     * Show Cancel button with white text color and custom action text color
     */
    public void showWithCancel(View parentView, String text, @ColorRes int actionTextColor,
                               OnFinishListener listener) {
        // The message text defaults to white.
        showWithCancel(parentView, text, R.color.white_color, actionTextColor, listener);
    }

    /**
     * Show Cancel button with custom colors
     */
    public void showWithCancel(View parentView, String text, @ColorRes int textColor, @ColorRes int actionTextColor,
                               OnFinishListener listener) {
        // The action label is the localized cancel string.
        showWithAction(parentView, text, App.get().getString(R.string.cancel), textColor, actionTextColor, listener);
    }

    /**
     * Show custom Action with custom colors
     */
    public void showWithAction(View parentView, String text, String buttonText, @ColorRes int textColor,
                               @ColorRes int actionTextColor, OnFinishListener listener) {
        Snackbar snackbar = Snackbar.make(parentView, text, Snackbar.LENGTH_LONG)
                .setAction(buttonText, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mAction = true;
                        // listener is called without a null check, so it must not be null.
                        listener.onAction();
                    }
                });

        // set text color
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ViewHelper.getColor(textColor));

        // set action text color
        snackbar.setActionTextColor(ViewHelper.getColor(actionTextColor));

        // listen for dismiss
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!mAction) {
                    listener.onDismiss();
                }
                mAction = false;
            }
        });

        // show
        snackbar.show();
    }

    public interface OnFinishListener {
        void onAction();

        void onDismiss();
    }
}
