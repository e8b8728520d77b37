/*
 * Sends text messages through the platform SmsManager and reports each message's send and delivery
 * outcome to the user with toasts and to the event bus with SmsSentEvent. register must run before
 * any send: it clears the tracking sets, resets the id counter and attaches two receivers for the
 * app's own sent and delivered broadcasts, and unregister detaches them. sendSMS only posts a
 * SendSmsInvitationsEvent carrying this manager and the data. sendSMSAsync assigns an id, splits
 * the text into parts and attaches sent and delivered PendingIntents carrying the SMSData to every
 * part. The receivers read that data back, look its id up in sentSmsIds or receivedSmsIds, and
 * drop the id once an outcome is handled.
 */
package quamelor.managers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.innerdata.SendSmsInvitationsEvent;
import quamelor.events.innerdata.SmsSentEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.models.SMSData;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Log;

public class AppSMSManager {
    private BaseActivity ctx;
    /**
     * Action names for the outgoing broadcasts; the intents built in sendSMSAsync are limited to
     * this package by setPackage, and the receivers are registered with filters on these same
     * strings.
     */
    private String SENT = "QUAMELOR_SMS_SENT";
    private String DELIVERED = "QUAMELOR_SMS_DELIVERED";
    /**
     * Incremented before each send and reset to 0 by register, so ids start at 1; the value is
     * both the SMSData id and the PendingIntent request code.
     */
    private int currentSmsId;
    private boolean isRegistered;
    /**
     * Ids whose sent result has not been handled yet; receivedSmsIds plays the same role for
     * delivery reports.
     */
    private HashSet<Long> sentSmsIds = new HashSet<>();
    private HashSet<Long> receivedSmsIds = new HashSet<>();

    public AppSMSManager(BaseActivity ctx) {
        this.ctx = ctx;
        isRegistered = false;
    }

    /**
     * Builds the label used in toasts: recipient name, then the phone in parentheses, e.g. "Ann"
     * and "123" give "Ann (123)", a phone alone gives " (123)", and neither gives an empty string,
     * which makes the receivers fall back to the generic error text.
     */
    private String smsData(Intent intent) {
        String smsData = "";
        if (intent != null) {
            SMSData data = (SMSData) intent.getSerializableExtra("SMS_DATA");
            if (data != null) {
                if (!TextUtils.isEmpty(data.getRecipient())) {
                    smsData = data.getRecipient();
                }

                if (!TextUtils.isEmpty(data.getPhone())) {
                    smsData = smsData + " (" + data.getPhone() + ")";
                }
            }
        }
        return smsData;
    }

    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (ctx != null) {
                SMSData data = (SMSData) intent.getSerializableExtra("SMS_DATA");
                if (data != null) {
                    String smsData = smsData(intent);
                    // Looked up before the id is removed below, so only the first RESULT_OK
                    // broadcast for a message shows the success toast; later parts of a multipart
                    // message find the id already gone.
                    boolean isContains = sentSmsIds.contains(data.getId());
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            if (isContains && !TextUtils.isEmpty(smsData)) {
                                AlertHelper.toast(String.format(ctx.getString(R.string.sms_invitation_sent), smsData));
                            }
                            sentSmsIds.remove(data.getId());
                            break;
                        }
                        // Failures do not check the set, so every failing part shows a toast and
                        // posts a failed SmsSentEvent.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_RADIO_OFF: {
                            if (!TextUtils.isEmpty(smsData)) {
                                AlertHelper.toast(String.format(ctx.getString(R.string.error_has_occurred_when_sending_sms), smsData));
                            } else {
                                AlertHelper.toast(R.string.has_error_occurred);
                            }
                            ctx.getEventBus().post(new SmsSentEvent(data, false));
                            sentSmsIds.remove(data.getId());
                            break;
                        }
                        // Any other result code leaves the id in the set.
                        default:
                    }
                }
            }
        }
    };

    private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (ctx != null) {
                SMSData data = (SMSData) intent.getSerializableExtra("SMS_DATA");
                if (data != null) {
                    boolean isContains = receivedSmsIds.contains(data.getId());
                    String smsData = smsData(intent);
                    switch (getResultCode()) {
                        // A successful delivery only forgets the id, with no toast or event.
                        case Activity.RESULT_OK: {
                            receivedSmsIds.remove(data.getId());
                            break;
                        }
                        // The failed event is posted only when a label could be built; without one
                        // the user just sees the generic error.
                        case Activity.RESULT_CANCELED: {
                            if (!TextUtils.isEmpty(smsData)) {
                                ctx.getEventBus().post(new SmsSentEvent(data, false));
                                AlertHelper.toast(String.format(ctx.getString(R.string.error_has_occurred_when_delivering_sms), smsData));
                            } else {
                                AlertHelper.toast(R.string.has_error_occurred);
                            }
                            receivedSmsIds.remove(data.getId());
                            break;
                        }
                        default:
                    }
                }
            }
        }
    };

    /**
     * The isRegistered guard keeps receivers from being registered twice; clearing the sets and
     * counter makes ids restart at 1 after each registration.
     */
    public void register() {
        if (ctx != null && !isRegistered) {
            sentSmsIds.clear();
            receivedSmsIds.clear();
            currentSmsId = 0;
            registerOwnReceiver(sentReceiver, SENT);
            registerOwnReceiver(deliveredReceiver, DELIVERED);
            isRegistered = true;
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it; older versions use the two-argument form.
     */
    private void registerOwnReceiver(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Needs register to have run and a non-empty phone and text, otherwise only a generic error
     * toast appears. The loading dialog is shown before sending and hidden after the attempt,
     * whether it succeeded or either catch branch ran.
     */
    public void sendSMSAsync(SMSData data) {
        if (ctx != null) {
            if (isRegistered && data != null) {
                if (!TextUtils.isEmpty(data.getPhone()) && !TextUtils.isEmpty(data.getText())) {
                    ctx.showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
                    currentSmsId++;
                    data.setId(new Long(currentSmsId));
                    sentSmsIds.add(data.getId());
                    receivedSmsIds.add(data.getId());
                    SmsManager sms = SmsManager.getDefault();
                    // divideMessage splits the text into pieces that each fit one SMS; a short
                    // text gives a list of one.
                    ArrayList<String> parts = sms.divideMessage(data.getText());
                    int numParts = parts.size();

                    ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                    ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                    // sendMultipartTextMessage takes one sent and one delivery intent per part.
                    // All parts use the same action, package and request code, so getBroadcast
                    // hands back matching PendingIntents, and FLAG_UPDATE_CURRENT refreshes their
                    // extras with this message's data.
                    for (int i = 0; i < numParts; i++) {
                        Intent sentI = new Intent(SENT);
                        sentI.setPackage(ctx.getPackageName());
                        sentI.putExtra("SMS_DATA", data);
                        PendingIntent sentPI = PendingIntent.getBroadcast(ctx, currentSmsId, sentI, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent deliveredI = new Intent(DELIVERED);
                        deliveredI.setPackage(ctx.getPackageName());
                        deliveredI.putExtra("SMS_DATA", data);
                        PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, currentSmsId, deliveredI, PendingIntent.FLAG_UPDATE_CURRENT);

                        sentIntents.add(sentPI);
                        deliveryIntents.add(deliveredPI);
                    }

                    try {
                        sms.sendMultipartTextMessage(data.getPhone(), null, parts, sentIntents, deliveryIntents);
                    } catch (SecurityException e) {
                        AlertHelper.toast(R.string.error_permission_sms);
                        ctx.getEventBus().post(new SmsSentEvent(data, false));
                    } catch (Exception e) {
                        Log.e("quamelorError", "AppSMSManager sendSMSAsync", e);
                        AlertHelper.toast(R.string.has_error_occurred);
                        ctx.getEventBus().post(new SmsSentEvent(data, false));
                    }

                    ctx.showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } else {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        }
    }

    /**
     * Does not send anything itself: it checks registration and posts an event holding this
     * manager and the data, so the handler of that event gets the manager it can send through.
     */
    public void sendSMS(SMSData data) {
        if (ctx != null) {
            if (isRegistered && data != null) {
                ctx.getEventBus().post(new SendSmsInvitationsEvent(this, data));
            } else {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        }
    }

    /**
     * Only unregisters when registered, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void unregister() {
        if (ctx != null && isRegistered) {
            ctx.unregisterReceiver(sentReceiver);
            ctx.unregisterReceiver(deliveredReceiver);
            isRegistered = false;
        }
    }
}
