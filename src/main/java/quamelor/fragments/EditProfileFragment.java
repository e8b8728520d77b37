/*
 * Lets the user edit their profile (name, about text, username, phone and avatar) from a user
 * passed in as JSON arguments that onCreate parses and setViews copies into the fields. Taps and
 * keyboard send actions only post events carrying this fragment, and the matching onEventAsync
 * handlers check the event came from this instance, validate the input, wrap a blocking network
 * call in a loading dialog and hand view changes back through ViewHelper.runOnUiThread or
 * MainHandler. Changing the phone takes two steps in order: RegisterPhoneEvent obtains loginToken
 * and remembers phoneForConfirmation, then RegisterCodeEvent sends the typed code with that token.
 * Saving uploads the username, name, about text and the untransformed bitmap of a newly picked
 * avatar.
 */
package quamelor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.serverdata.RegisterCodeEvent;
import quamelor.events.serverdata.RegisterDetailDataEvent;
import quamelor.events.serverdata.RegisterPhoneEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.events.ui.UpdateCurrentUserProfileUIEvent;
import quamelor.interfaces.RoundedImageLoadingInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class EditProfileFragment extends BaseMainScreenFragment implements RoundedImageLoadingInterface
{
	private ImageView profilePhotoIV;
	private EditText nameET;
	private EditText aboutMeET;
	private EditText phoneET;
	private EditText usernameET;
	private TextView profilePhotoBlurTV;
	private TextView confirmPhoneTV;

	private LinearLayout codeLL;
	private EditText codeET;
	private TextView sendCodeTV;

	/**
	 * Written by every phone request, so a failed request leaves it null, and read by the code
	 * handler as the first argument of registerCode.
	 */
	private String loginToken = null;		// token, необходимый для подтверждения кода
	/**
	 * The number typed when the code was requested, not the field's current text, so edits made
	 * after requesting the code don't change which number is stored; cleared after a successful
	 * confirmation.
	 */
	private String phoneForConfirmation = null;

	private Bitmap loadedImage = null;
	/**
	 * Filled only by onLoadingComplete and passed to registerDetail on save; it stays null unless
	 * a new image finished loading.
	 */
	private Bitmap noTransformBitmap;
	/**
	 * Set to the current time each time the picker is opened from the photo or its overlay, and
	 * passed to every displayRoundedImage call.
	 */
	private long captureTime = 0;

	/**
	 * Parsed in onCreate; its phone is compared against new input and updated after a confirmed
	 * code.
	 */
	private SignedServerUser baseServerUser;


	/**
	 * Computed in setViews before setBaseUserData, because displayAvatar builds its square target
	 * size from it.
	 */
	private int profilePhotoSize;

	/**
	 * The user goes in as a JSON string under the "user" key, the same key onCreate reads back.
	 */
	public static Fragment newInstance(SignedServerUser user)
	{
		EditProfileFragment fragment = new EditProfileFragment();
		Bundle arguments = new Bundle();
		arguments.putString("user", Json.toJson(user));

		fragment.setArguments(new Bundle(arguments));
		return fragment;
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		baseServerUser = Json.fromJson(getArguments().getString("user"), SignedServerUser.class);
	}

	@Override protected int getViewId()
	{
		return R.layout.fragment_edit_profile;
	}

	/**
	 * codeLL starts hidden and appears only after a phone request returns a token; the cyan
	 * overlay covers the photo until a picked image loads.
	 */
	@Override protected void setViews(View view)
	{
		Tracer.print();
		profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
		nameET = (EditText) view.findViewById(R.id.nameET);
		aboutMeET = (EditText) view.findViewById(R.id.aboutMeET);
		phoneET = (EditText) view.findViewById(R.id.phoneET);
		usernameET = (EditText) view.findViewById(R.id.usernameET);
		profilePhotoBlurTV = (TextView) view.findViewById(R.id.profilePhotoBlurTV);
		confirmPhoneTV = (TextView) view.findViewById(R.id.confirmPhoneTV);

		codeET = (EditText) view.findViewById(R.id.codeET);
		sendCodeTV = (TextView) view.findViewById(R.id.sendCodeTV);
		codeLL = (LinearLayout) view.findViewById(R.id.codeLL);
		codeLL.setVisibility(View.GONE);

		profilePhotoSize = ViewHelper.getDimensionPixelSize(R.dimen.large_profile_photo_height);

		profilePhotoBlurTV.setVisibility(View.VISIBLE);
		GraphicsUtils.setCyanTransparentBackground(getBaseActivity(), profilePhotoBlurTV, profilePhotoSize);

		setBaseUserData();
	}

	/**
	 * Only traces the bundle; field values come from arguments, not from saved state.
	 */
	@Override public void restoreState(Bundle savedInstanceState)
	{
		Tracer.print(Dumper.dump(savedInstanceState));
	}

	/**
	 * Handled by onEventAsync(RegisterDetailDataEvent), which validates the fields and saves them.
	 */
	@Override public void onClickSaveInActionBar()
	{
		getEventBus().post(new RegisterDetailDataEvent(this));
	}

	/**
	 * With no user, every field gets an empty string and the avatar URL is null.
	 */
	private void setBaseUserData()
	{
		Tracer.print();

		String avatarUrl = null;
		String name = "";
		String nick = "";
		String phone = "";
		String profileDescription = "";

		if(baseServerUser != null)
		{
			avatarUrl = baseServerUser.getAvatarUrl();
			name = baseServerUser.getFullName();
			phone = baseServerUser.getPhone();
			profileDescription = baseServerUser.getStatus();
			nick = baseServerUser.getNick();
		}

		if(nameET != null)
		{
			nameET.setText(name);
			Tracer.print("set name = " + name);
		}
		if(aboutMeET != null)
		{
			aboutMeET.setText(profileDescription);
		}
		if(phoneET != null)
		{
			phoneET.setText(phone);
		}
		if(usernameET != null)
		{
			usernameET.setText(nick);
		}
		displayAvatar(avatarUrl, false);
	}

	/**
	 * Loads into a profilePhotoSize-square NonViewAware target with crop scaling and with memory
	 * and disk caching both off. The fragment is passed as the loading listener only when isNew is
	 * true, so the stored initial avatar never sets loadedImage or noTransformBitmap.
	 */
	private void displayAvatar(String avatarUrl, boolean isNew)
	{
		ImageSize targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);
		ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).resetViewBeforeLoading(true);
		GraphicsUtils.displayRoundedImage(getBaseActivity(), avatarUrl, profilePhotoIV, imageAware, builder, isNew ? this : null, true, captureTime);
	}

	/**
	 * Keeps both bitmaps for the save step and removes the overlay once a picked image is shown.
	 */
	@Override public void onLoadingComplete(Bitmap loadedImage, Bitmap noTransformBitmap)
	{
		this.loadedImage = loadedImage;
		this.noTransformBitmap = noTransformBitmap;

		if(profilePhotoBlurTV != null)
		{
			profilePhotoBlurTV.setVisibility(View.GONE);
		}
	}

	public void onExternalImageSelected(String uriString)
	{
		displayAvatar(uriString, true);
	}

	@Override public void onResume()
	{
		super.onResume();
		AnalyticHelper.trackScreen("Экран редактирования пользовательского профиля");
		// Picks up an image chosen through getPhotoFromCameraOrGallery and displays it as new,
		// which makes this fragment the loading listener.
		ViewHelper.checkNewSelectedImage(this, new Callback<String>()
		{
			@Override public void call(String s)
			{
				onExternalImageSelected(s);
			}
		});
	}

	@Override protected void setActions()
	{
		if(confirmPhoneTV != null)
		{
			confirmPhoneTV.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					confirmPhone();
				}
			});
		}
		if(sendCodeTV != null)
		{
			sendCodeTV.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					sendCode();
				}
			});
		}
		if(profilePhotoIV != null)
		{
			profilePhotoIV.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					captureTime = Utils.getCurrentTime();
					getBaseActivity().getPhotoFromCameraOrGallery(EditProfileFragment.this);
				}
			});
		}
		if(profilePhotoBlurTV != null)
		{
			profilePhotoBlurTV.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					captureTime = Utils.getCurrentTime();
					getBaseActivity().getPhotoFromCameraOrGallery(EditProfileFragment.this);
				}
			});
		}

		setValidateUsername(usernameET, true);

		if(phoneET != null)
		{
			phoneET.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The keyboard send action does the same as tapping confirm; returning false
					// leaves the event unconsumed for the default editor handling.
					if(actionId == EditorInfo.IME_ACTION_SEND)
					{
						confirmPhone();
					}
					return false;
				}
			});
		}
		if(codeET != null)
		{
			codeET.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if(actionId == EditorInfo.IME_ACTION_SEND)
					{
						sendCode();
					}
					return false;
				}
			});
		}
	}

	private void sendCode()
	{
		getEventBus().post(new RegisterCodeEvent(this));
	}

	private void confirmPhone()
	{
		getEventBus().post(new RegisterPhoneEvent(this));
	}

	/**
	 * Empty input shows an error toast; input equal to the stored phone shows the
	 * already-confirmed toast and sends no request. Otherwise the code panel is hidden before the
	 * request so an earlier one doesn't stay open, and it is shown again with focus and the
	 * keyboard only when a token comes back. The loading dialog is closed whether the request
	 * succeeded or not.
	 */
	public void onEventAsync(RegisterPhoneEvent event)
	{
		if(event.getBaseFragment() == this && phoneET != null && codeET != null && sendCodeTV != null && codeLL != null)
		{
			String phone = phoneET.getText().toString();
			if(TextUtils.isEmpty(phone))
			{
				AlertHelper.toast(R.string.enter_correct_data);
			}
			else if(TextUtils.equals(phone, baseServerUser.getPhone()))
			{
				AlertHelper.toast(R.string.phone_is_confirmed);
			}
			else
			{
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));

				ViewHelper.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						codeLL.setVisibility(View.GONE);
					}
				});

				loginToken = BaseActivity.getAppNetworkManager().registerPhone(phone, true, false);

				if(loginToken != null)
				{
					phoneForConfirmation = phone;

					ViewHelper.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							codeLL.setVisibility(View.VISIBLE);
							codeET.requestFocus();
							KeyboardHelper.showKeyboard(codeET);
						}
					});
				}
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
			}
		}
	}

	/**
	 * On success, the phone is written to the field, shared preferences, this fragment's user and
	 * the app's current user before the panel is hidden and phoneForConfirmation cleared. An
	 * UpdateCurrentUserProfileUIEvent is then posted so other screens refresh.
	 */
	public void onEventAsync(RegisterCodeEvent event)
	{
		if(event.getBaseFragment() == this && codeET != null)
		{
			String code = codeET.getText().toString();
			if(TextUtils.isEmpty(code))
			{
				AlertHelper.toast(R.string.enter_correct_data);
			}
			else
			{
				Tracer.print();
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));

				boolean success = BaseActivity.getAppNetworkManager().registerCode(loginToken, code, true);
				if(success)
				{
					ViewHelper.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							Tracer.print();
							// The runnable runs later on the UI thread, so the fragment may have
							// been detached meanwhile; in that case nothing is written.
							if(isAdded())
							{
								Tracer.print();
								phoneET.setText(phoneForConfirmation);
								SharedPreferencesManager.setCurrentUserPhone(getBaseActivity(), phoneForConfirmation);
								baseServerUser.setPhone(phoneForConfirmation);

								App.get().getCurrentUser().setPhone(phoneForConfirmation);
								codeLL.setVisibility(View.GONE);
								phoneForConfirmation = null;
								getEventBus().post(new UpdateCurrentUserProfileUIEvent());
								AlertHelper.toast(R.string.phone_is_confirmed);
								Tracer.print();
							}
						}
					});
				}
				Tracer.print();
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
			}
		}
	}

	@Override public int getActionBarType()
	{
		return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE;
	}

	@Override public String getActivityTitle()
	{
		return null;
	}

	@Override public boolean isTopTabsNeeded()
	{
		return false;
	}

	/**
	 * The username is checked with the inherited isUsernameValid before any request. On success
	 * the profile update event is posted and the screen closes through back navigation on the main
	 * handler. Exceptions from that call are logged and reported instead of thrown.
	 */
	public void onEventAsync(RegisterDetailDataEvent event)
	{
		if(event.getBaseFragment() == this && usernameET != null && aboutMeET != null && nameET != null)
		{
			String userName = usernameET.getText().toString();
			String aboutMe = aboutMeET.getText().toString();
			String name = nameET.getText().toString();

			if(!isUsernameValid(userName))
			{
				AlertHelper.toast(R.string.enter_correct_data);
			}
			else
			{
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
				boolean success = BaseActivity.getAppNetworkManager().registerDetail(userName, null, noTransformBitmap, name, aboutMe);
				if(success)
				{
					new MainHandler().post(new Runnable()
					{
						@Override public void run()
						{
							getEventBus().post(new UpdateCurrentUserProfileUIEvent());
							try
							{
								getActivity().onBackPressed();
							}
							catch(Exception e)
							{
								Tracer.e(e);
								CrashlyticsHelper.e(e);
							}
						}
					});
				}
				getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
			}
		}
	}

	@Override public boolean isAdjustResizeWindowMode()
	{
		return true;
	}
}
