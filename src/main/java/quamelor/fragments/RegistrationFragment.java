/*
 * Runs a two-step phone sign-up, or password recovery when setData(true) is called before the view
 * is built. The first step sends the phone number, prefixed with the dial code picked in the
 * spinner, and gets back a login token. Holding that token switches the screen to the code step,
 * whose submit either registers with the code or sets a new password. Buttons and keyboard actions
 * post events on the event bus, and the onEventAsync handlers do the network work off the UI
 * thread, return to it for view changes, then open the main activity or the detail registration
 * screen.
 */
package quamelor.fragments;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.events.serverdata.GetCountryCodesEvent;
import quamelor.events.serverdata.RegisterCodeEvent;
import quamelor.events.serverdata.RegisterPhoneEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.CountryCode;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ViewHelper;

public class RegistrationFragment extends BaseMainScreenFragment {

	private TextView titleTV, registrationTV, loginBtn, remindBtn;
	private EditText codeET, usernameET, newPasswordET, newPasswordAgainET;
	/**
	 * Null until registerPhone returns a token; whether it is set picks between the phone step and
	 * the code step in every handler.
	 */
	private String loginToken = null;
	/**
	 * Volatile because the async country-codes handler replaces it while the UI thread reads it;
	 * it is replaced as a whole once built.
	 */
	private volatile List<Integer> countryDialCodes = new ArrayList<Integer>();
    /**
     * Dial code such as "+44" of the current country, set by the country-codes handler and matched
     * when filling the spinner.
     */
    private String startSelectionCountryCode = null;
    private Spinner countryCodeSp;
	/**
	 * Must be set through setData before setViews, since the layout, button states and listeners
	 * depend on it.
	 */
	private boolean isRestorePassword = false;

	public void setData(boolean isRestorePassword) {
		this.isRestorePassword = isRestorePassword;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticHelper.trackScreen(isRestorePassword ? "Экран восстановления пароля" : "Экран регистрации");
	}

	@Override
	protected int getViewId() {
		return R.layout.fragment_login;
	}

	@Override
	protected void setViews(View view) {
		countryCodeSp = (Spinner) view.findViewById(R.id.countryCodeSp);
		usernameET = (EditText) view.findViewById(R.id.usernameET);
		codeET = (EditText) view.findViewById(R.id.codeET);
		newPasswordET = (EditText) view.findViewById(R.id.newPasswordET);
		newPasswordAgainET = (EditText) view.findViewById(R.id.newPasswordAgainET);
		remindBtn = (TextView) view.findViewById(R.id.remindBtn);
		loginBtn = (TextView) view.findViewById(R.id.loginBtn);
		titleTV = (TextView) view.findViewById(R.id.titleTV);
		registrationTV = (TextView) view.findViewById(R.id.registrationTV);
		registrationTV.setVisibility(View.GONE);

		// In recovery mode the form is centred with its top and bottom margins removed, and the
		// title is hidden.
		if (isRestorePassword) {
			LinearLayout regContainerLL = (LinearLayout) view.findViewById(R.id.regContainerLL);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) regContainerLL.getLayoutParams();
			p.setMargins(p.leftMargin, 0, p.rightMargin, 0);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			titleTV.setVisibility(View.GONE);
		}

		usernameET.setHint(R.string.phone);
		codeET.setHint(R.string.code);
		usernameET.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeET.setInputType(InputType.TYPE_CLASS_NUMBER);

		titleTV.setTypeface(App.get().getMainActivityTitleFont());
		setButtonText();
		usernameET.requestFocus();
		KeyboardHelper.showKeyboard(usernameET);

		countryCodeSp.setVisibility(View.VISIBLE);
		fillCountyCodesSpinner();

		// Codes are requested only when none are loaded yet, so recreating the view reuses the
		// earlier list.
		if (countryDialCodes.size() == 0) {
			getEventBus().post(new GetCountryCodesEvent(this));
		}
	}

	/**
	 * Builds spinner entries as "+" plus each dial code, in the sorted order of countryDialCodes,
	 * so entry position equals list index; with no codes it shows a single "+" entry. Example:
	 * codes [1, 44, 49] and start code "+44" give entries "+1", "+44", "+49" with entry 1
	 * selected. Skipped when not attached, since the adapter needs the activity.
	 */
	private void fillCountyCodesSpinner() {
		if (isAdded()) {
            int selection = -1;
            String[] codes;
            int size = countryDialCodes.size();

			if (size == 0) {
				codes = new String[] { "+" };
			} else {
				codes = new String[size];
				for (int i = 0; i < size; i++) {
					codes[i] = "+" + countryDialCodes.get(i);

                    if (TextUtils.equals(codes[i], startSelectionCountryCode))
                        selection = i;
				}
			}

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getBaseActivity(), R.layout.spinner_item, codes);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			countryCodeSp.setAdapter(spinnerAdapter);

            if (selection != -1) {
                countryCodeSp.setSelection(selection);
            }
		}
	}

	private void setButtonText() {
		// Does nothing until the views it changes exist.
		if (isRestorePassword && (newPasswordET == null || newPasswordAgainET == null))
			return;
		if (loginBtn == null || remindBtn == null)
			return;

		// Phone step: the code field is locked, the phone field's keyboard action is Send, and in
		// recovery mode the code and password fields are hidden.
		if (loginToken == null) {
			loginBtn.setText(R.string.get_code);
			remindBtn.setVisibility(View.GONE);
			codeET.setEnabled(false);
			codeET.setFocusable(false);
			codeET.setFocusableInTouchMode(false);
			usernameET.setImeOptions(EditorInfo.IME_ACTION_SEND);

			if (isRestorePassword) {
				codeET.setVisibility(View.GONE);
				newPasswordET.setVisibility(View.GONE);
				newPasswordAgainET.setVisibility(View.GONE);
			}
		} else {
			// Code step: offers resending, unlocks the code field and turns the phone field's
			// action into Next.
			remindBtn.setText(R.string.get_again);
			remindBtn.setVisibility(View.VISIBLE);
			loginBtn.setText(R.string.done);
			codeET.setEnabled(true);
			codeET.setFocusable(true);
			codeET.setFocusableInTouchMode(true);
			usernameET.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			if (isRestorePassword) {
				codeET.setVisibility(View.VISIBLE);
				newPasswordET.setVisibility(View.VISIBLE);
				newPasswordAgainET.setVisibility(View.VISIBLE);
				codeET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}
		}
	}

	/**
	 * The same button sends either the phone or the code, depending on whether a token is held.
	 */
	private void handleLoginBtnClick() {
		if (loginToken == null) {
			getEventBus().post(new RegisterPhoneEvent(this));
		} else {
			getEventBus().post(new RegisterCodeEvent(this));
		}
	}

	@Override
	protected void setActions() {
		if (loginBtn != null) {
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleLoginBtnClick();
				}
			});
		}

		usernameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					handleLoginBtnClick();
				}
				// Returning false lets the system also apply its default handling of the action.
				return false;
			}
		});

		if (isRestorePassword && newPasswordAgainET != null) {
			newPasswordAgainET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						handleLoginBtnClick();
					}
					return false;
				}
			});
		}

		codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					handleLoginBtnClick();
				}
				return false;
			}
		});

		if (remindBtn != null) {
			remindBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resend works only in the code step and goes through the same throttled phone
					// request.
					if (loginToken != null) {
						getEventBus().post(new RegisterPhoneEvent(RegistrationFragment.this));
					}
				}
			});
		}
	}

	@Override
	public int getActionBarType() {
		return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT;
	}

	@Override
	public String getActivityTitle() {
		return (isRestorePassword && isAdded()) ? getString(R.string.password_recovery) : null;
	}

	@Override
	public boolean isTopTabsNeeded() {
		return false;
	}

	/**
	 * Runs on an event-bus background thread; the fragment check ignores events posted by other
	 * instances.
	 */
	public void onEventAsync(RegisterPhoneEvent event) {
		if (event.getBaseFragment() != this || usernameET == null || countryCodeSp == null)
			return;

		// minimum interval between SMS code requests, in ms
		long sendingSmsCodeLastTime = App.get().getSendingSmsCodeLastTime();
		// Refuses with a toast when the previous code was sent less than SEND_NEW_SMS_CODE_DELAY
		// ago, measured with getCurrentTime.
		if ((Utils.getCurrentTime()) - sendingSmsCodeLastTime < Constants.Data.SEND_NEW_SMS_CODE_DELAY) {
			AlertHelper.toast(R.string.send_sms_again_minute_later);
			return;
		}

		String phone = usernameET.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			AlertHelper.toast(R.string.enter_correct_data);
			return;
		}

		getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));

		String code = "";
		if (countryDialCodes.size() != 0) {
			// For an ArrayAdapter the selected item id is its position, which matches the index
			// into countryDialCodes. Example: choosing "+44" at position 1 and typing 12345 sends
			// "+4412345"; with no codes loaded only "+" is prefixed.
			code += String.valueOf(countryDialCodes.get((int) countryCodeSp.getSelectedItemId()));
		}
		phone = "+" + code + phone;

		String newToken = BaseActivity.getAppNetworkManager().registerPhone(phone, false, isRestorePassword);

		// Without a token the screen stays in the phone step; the loading dialog is still hidden
		// below.
		if (newToken != null) {
			loginToken = newToken;
			ViewHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setButtonText();
					codeET.requestFocus();
					KeyboardHelper.showKeyboard(codeET);
				}
			});
		}

		getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
	}

	/**
	 * Parses each dial code by dropping its first character and any spaces, so "+1 268" becomes
	 * 1268; entries that fail to parse are logged and skipped. The list is sorted ascending before
	 * being published, and nothing changes when no codes come back.
	 */
	public void onEventAsync(GetCountryCodesEvent event) {
		List<CountryCode> countryCodes = BaseActivity.getAppNetworkManager().getCountryCodeList();
		String currentCountryCode = BaseActivity.getAppNetworkManager().getCurrentCountryCode();
		if (countryCodes.size() > 0) {
			int size = countryCodes.size();
			final List<Integer> dialCodes = new ArrayList<Integer>();
			for (int i = 0; i < size; i++) {
				CountryCode code = countryCodes.get(i);
				if (code != null && !TextUtils.isEmpty(code.getDialCode())) {
					Integer codeInteger = -1;

					try {
						codeInteger = Integer.parseInt(code.getDialCode().substring(1, code.getDialCode().length()).replace(" ", ""));
					} catch (Exception e) {
						Log.e("quamelorError", "RegistrationFragment fillCountyCodesSpinner code=" + code);
					}
					if (codeInteger != -1) {
						dialCodes.add(codeInteger);
                        // Remembers the dial code of the entry whose country code matches the
                        // current one, ignoring case, for preselection.
                        if (!TextUtils.isEmpty(currentCountryCode) && !TextUtils.isEmpty(code.getCode()) && currentCountryCode.equalsIgnoreCase(code.getCode())) {
                            startSelectionCountryCode = "+"+codeInteger;
                        }
					}
				}
			}
			Collections.sort(dialCodes, new Comparator<Integer>() {
				public int compare(Integer s1, Integer s2) {
					return s1.compareTo(s2);
				}
			});
			// Published only after sorting, so readers never see a partly built list.
			countryDialCodes = dialCodes;
			ViewHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillCountyCodesSpinner();
				}
			});
		}
	}

	/**
	 * Needs loginToken from the phone step. In recovery mode both password fields must be filled
	 * and equal before anything is sent.
	 */
	public void onEventAsync(RegisterCodeEvent event) {
		if (event.getBaseFragment() != this || codeET == null || (isRestorePassword && (newPasswordET == null || newPasswordAgainET == null)))
			return;

		String code = codeET.getText().toString();
		if (TextUtils.isEmpty(code)) {
			AlertHelper.toast(R.string.enter_correct_data);
			return;
		}

		String newPassword = null;
		if (isRestorePassword) {
			newPassword = newPasswordET.getText().toString();
			String newPasswordAgain = newPasswordAgainET.getText().toString();
			if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPasswordAgain)) {
				AlertHelper.toast(R.string.enter_correct_data);
				return;
			}
			if (!TextUtils.equals(newPasswordAgain, newPassword)) {
				AlertHelper.toast(R.string.passwords_do_not_match);
				return;
			}
		}

		getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));

		// Recovery calls restorePassword with the new password; otherwise registerCode confirms
		// the number.
		final boolean success;
		if (isRestorePassword) {
			success = BaseActivity.getAppNetworkManager().restorePassword(loginToken, code, newPassword);
		} else {
			success = BaseActivity.getAppNetworkManager().registerCode(loginToken, code, false);
		}
		// On success, if App already has a current user the main activity starts and this one
		// finishes; otherwise sign-up continues in DetailRegistrationFragment. Failure leaves the
		// screen as it is.
		new MainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					if (App.get().getCurrentUser() != null) {
						Intent intent = new Intent(getBaseActivity(), MainActivity.class);
						getBaseActivity().startNextActivity(intent);
						getBaseActivity().finish();
					} else {
						DetailRegistrationFragment fragment = new DetailRegistrationFragment();
						getBaseActivity().openFragment(fragment, true);
					}
				}
			}
		});
		getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
	}

}
