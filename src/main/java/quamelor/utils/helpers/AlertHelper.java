/*
 * Shows toasts with the application context from any thread, either from string resources or from
 * plain text. The overloads without a duration default to LENGTH_SHORT. Every message is also
 * logged through Tracer before it is shown.
 */
package quamelor.utils.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

import quamelor.App;
import quamelor.R;

public class AlertHelper {

  public static void noNetworkToast() {
    toast(R.string.no_server_connection_msg, Toast.LENGTH_SHORT);
  }

  public static void unknownErrorToast() {
    toast(R.string.has_error_occurred, Toast.LENGTH_SHORT);
  }

  /**
   * The error code is not used: every code shows the same generic error message.
   */
  public static void serverErrorHandle(int errorCode) {
    toast(R.string.has_error_occurred);
  }

  public static void toast(@StringRes int msgRes, int toastDuration) {
    toast(getContext(), getContext().getString(msgRes), toastDuration);
  }

  public static void toast(String message, int toastDuration) {
    toast(getContext(), message, toastDuration);
  }

  public static void toast(@StringRes int msgRes) {
    toast(getContext(), getContext().getString(msgRes), Toast.LENGTH_SHORT);
  }

  public static void toast(String message) {
    toast(getContext(), message, Toast.LENGTH_SHORT);
  }

  private static App getContext() {
    return App.get();
  }

  /**
   * Toasts are shown on the main looper. A call from another thread posts the toast there instead
   * of showing it directly, so it appears after this method has already returned.
   */
  private static void toast(final Context context, final String message, final int toastDuration) {
    Tracer.config().depth(100).print(message);
    if (Looper.getMainLooper() == Looper.myLooper()) {
      Toast.makeText(context, message, toastDuration).show();
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, message, toastDuration).show();
        }
      });
    }
  }
}
