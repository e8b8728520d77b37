/*
 * Base class for the app's dialogs. It ties each dialog's lifetime to the shared event bus, fixes
 * the theme and blocks cancelling by an outside touch. Every cancel becomes a DialogUIEvent tagged
 * with the subclass's getType(). The host activity must be a DialogActivity: it is captured in
 * onCreateDialog and returned by getCtx(), which is null until then.
 */
package quamelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;

import de.greenrobot.event.SubscriberExceptionEvent;

import quamelor.R;
import quamelor.activities.DialogActivity;
import quamelor.events.Bus;
import quamelor.events.ui.DialogUIEvent;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.Tracer;

public abstract class BaseDialog extends SimpleDialogFragment {
    private DialogActivity ctx;

    @Override
    public void onDetach() {
        // Unregistering on detach keeps the bus from delivering events to a dialog that is no
        // longer attached to an activity.
        getEventBus().unregister(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check keeps the same instance from being registered twice when the fragment is
        // attached again.
        if (!getEventBus().isRegistered(this)) {
            getEventBus().register(this);
        }
    }

    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber throws; here it is only logged,
     * on the main thread.
     */
    public void onEventMainThread(SubscriberExceptionEvent event) {
        Log.e("quamelorError", "BaseDialog SubscriberExceptionEvent causingEvent="+event.causingEvent+"  causingSubscriber="+event.causingSubscriber+"  throwable="+event.throwable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if a subclass is shown from an activity that is not a
        // DialogActivity.
        ctx = (DialogActivity) getActivity();
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Only touches outside the dialog are ignored; the back key still cancels it, and that
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ошибки создания view логируются, а не пробрасываются дальше
        View view = null;
        // On failure the method returns null, so the dialog is left without the content view from
        // the superclass.
        try {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Failures here are logged and swallowed in the same way, so the fragment keeps running.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e){
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    @Override
    public int getTheme() {
        return R.style.AppDialogTheme;
    }

    public Bus.BusWrapper getEventBus() {
        return Bus.get();
    }

    /**
     * Only posts a DialogUIEvent with getType() and false. It does not call dismiss itself.
     */
    public void cancel() {
        getEventBus().post(new DialogUIEvent(getType(), false));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A system cancel, such as the back key, goes through cancel() too. Subscribers therefore
        // see the same event as when a button cancels the dialog.
        super.onCancel(dialog);

        cancel();
    }

    /**
     * Used as the key in DialogUIEvent and, in several subclasses, as the fragment tag passed to
     * show.
     */
    public abstract String getType();

    public DialogActivity getCtx() {
        return ctx;
    }
}
