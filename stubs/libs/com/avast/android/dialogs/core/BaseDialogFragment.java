/*
 * Stand-in for com.avast:android-styled-dialogs (BaseDialogFragment), which Maven Central does not
 * serve. Only the members the app calls: subclasses fill a Builder in build(Builder), and the
 * fragment shows a plain Dialog whose content is the title, message, custom view and button row
 * given to that Builder.
 */
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog fragment whose content is described by a {@link Builder}. onCreateDialog gives a plain
 * Dialog in the fragment's theme; onCreateView runs build(Builder) and returns the view the Builder
 * makes, which DialogFragment then puts into that Dialog. Buttons call their listeners and do not
 * dismiss the dialog by themselves.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        // The Builder draws its own title, so the window's title bar is not used.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Builder builder = new Builder(getActivity(), inflater);
        return build(builder).create();
    }

    /**
     * Fills the builder with the dialog's title, message, view and buttons, and returns it.
     */
    protected abstract Builder build(Builder builder);

    /**
     * Collects the parts of the dialog and lays them out top to bottom: title, message, custom
     * view, then a right-aligned row with the negative and the positive button.
     */
    public static class Builder {
        private final Context mContext;
        private final LayoutInflater mInflater;

        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveButtonText;
        private View.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private View.OnClickListener mNegativeButtonListener;

        public Builder(Context context, LayoutInflater inflater) {
            mContext = context;
            mInflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return mInflater;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            mPositiveButtonText = mContext.getText(textId);
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            mNegativeButtonText = mContext.getText(textId);
            mNegativeButtonListener = listener;
            return this;
        }

        /**
         * Builds the dialog's content view from what was set.
         */
        public View create() {
            int padding = dp(24);

            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (!TextUtils.isEmpty(mTitle)) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setPadding(padding, padding, padding, dp(8));
                content.addView(title);
            }

            if (!TextUtils.isEmpty(mMessage)) {
                TextView message = new TextView(mContext);
                message.setText(mMessage);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                message.setPadding(padding, dp(8), padding, dp(8));
                content.addView(message);
            }

            if (mView != null) {
                if (mView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                content.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            if (mNegativeButtonText != null || mPositiveButtonText != null) {
                LinearLayout buttons = new LinearLayout(mContext);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.END);
                buttons.setPadding(dp(8), dp(8), dp(8), dp(8));
                if (mNegativeButtonText != null) {
                    buttons.addView(button(mNegativeButtonText, mNegativeButtonListener));
                }
                if (mPositiveButtonText != null) {
                    buttons.addView(button(mPositiveButtonText, mPositiveButtonListener));
                }
                content.addView(buttons);
            }

            return content;
        }

        private Button button(CharSequence text, View.OnClickListener listener) {
            Button button = new Button(mContext);
            button.setText(text);
            button.setOnClickListener(listener);
            return button;
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }
    }
}
