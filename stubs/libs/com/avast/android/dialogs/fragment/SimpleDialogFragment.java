/*
 * Stand-in for com.avast:android-styled-dialogs (SimpleDialogFragment), which Maven Central does
 * not serve. The app's dialogs extend it and describe themselves in build(Builder).
 */
package com.avast.android.dialogs.fragment;

import com.avast.android.dialogs.core.BaseDialogFragment;

/**
 * Simple title/message/buttons dialog. It adds nothing of its own to the Builder: what the
 * subclass set is what is shown.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    @Override
    protected Builder build(Builder builder) {
        return builder;
    }
}
