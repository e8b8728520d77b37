/*
 * Shows a screen where a photo or video is previewed, a comment is typed with hashtag and user
 * suggestions, a venue can be picked, a room is chosen from a paged list, and the post is
 * published. onViewCreated loads the media from the arguments and PostActivity's statics into the
 * media fields through setData. setViews then builds the preview and room list, and setActions
 * wires the buttons; both branch on whether video is set. Publishing a photo uploads the image and
 * then creates the post on TaskManager's upload thread, while a video is copied to a cache folder
 * and handed to TaskManager.postToFeed. The chosen venue lives in foursquareVenues and is drawn by
 * setViewsForLocation, deferred through isLocationToSet while the screen is not resumed.
 */
package quamelor.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.adapters.BandAdapter;
import quamelor.adapters.HashTagsAndUsersSearchAdapter;
import quamelor.events.Bus;
import quamelor.events.ui.DialogUIEvent;
import quamelor.events.ui.UpdateRoomListEvent;
import quamelor.interfaces.AppSharedManagerInterface;
import quamelor.interfaces.LocationFragmentInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.AppSharedManager;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;
import quamelor.models.common.MediaSource;
import quamelor.models.common.MediaType;
import quamelor.models.common.PostDuration;
import quamelor.models.common.PostLocation;
import quamelor.models.common.PostType;
import quamelor.models.request.factory.RoomFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.views.AppAutoCompleteTextView;
import quamelor.views.AppListView;

/**
 * Экран публикации поста в ленте
 */
public class PostPublicationFragment extends Fragment implements LocationFragmentInterface, AppSharedManagerInterface {
	private ImageView twIV;
	private ImageView inIV;
	private AppAutoCompleteTextView commentET;
	private LinearLayout locationLL;
	private TextView locationTV;
	private ImageView clearLocationIV;
	private ImageView previewPublicationPhotoIV;
	private TextView publishPhotoTV;

	/**
	 * Shown as the preview; in makePost a non-null value selects PHOTO, otherwise VIDEO is
	 * assumed.
	 */
	private Bitmap croppedImage;
	/**
	 * The bitmap actually uploaded, opened in the photo viewer and returned by getBitmap.
	 */
	private Bitmap fullImage;
	/**
	 * Non-null switches setViews into video mode; also read from the preview click listener.
	 */
	private volatile File video;

	private String imageOrVideoId;
	private HashTagsAndUsersSearchAdapter hashTagsAndUsersSearchAdapter;
	private AppSharedManager appSharedManager;
	/**
	 * Set when a venue arrives while the fragment is not resumed; onResume consumes it and redraws
	 * the location views.
	 */
	private boolean isLocationToSet = false;
	/**
	 * Null means no location; passed as is to addPost and postToFeed.
	 */
	private FoursquareVenuesSearchResultItem foursquareVenues = null;
	private boolean isLocationPermittedChecked = false;
	private Handler handler = new Handler();

	private ProgressBar uploadProgressBar;
	private AppListView listView;
	private BandAdapter adapter;
	private PaginationLoader<RoomsAdapterItem> mPaginationLoader = new PaginationLoader<>();

	/**
	 * The bundle's mappings are copied, so later changes by the caller do not reach this fragment;
	 * onViewCreated reads IS_IMAGE and VIDEO_PATH from these arguments.
	 */
	public static Fragment newInstance(Bundle bundle) {
		PostPublicationFragment fragment = new PostPublicationFragment();
		if (bundle != null) {
			fragment.setArguments(new Bundle(bundle));
		}
		return fragment;
	}

	/**
	 * Выставляет видео для публикации
	 *
	 * @param video - видео
	 */
	public void setData(File video) {
		// Only the video is set; the image fields keep whatever they held.
		this.video = video;
		imageOrVideoId = null;
	}

	/**
	 * Выставляет картинку для публикации
	 *
	 * @param image - картинка
	 */
	public void setData(Bitmap image) {
		// The same bitmap serves as both the preview and the uploaded image.
		croppedImage = image;
		fullImage = image;
		imageOrVideoId = null;
	}

	/**
	 * The cropped bitmap is previewed, while the full one is uploaded and opened in the viewer.
	 */
	public void setData(Bitmap croppedImage, Bitmap fullImage) {
		this.croppedImage = croppedImage;
		this.fullImage = fullImage;
		imageOrVideoId = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDetach; between the two the UpdateRoomListEvent and
		// DialogUIEvent handlers below receive events.
		Bus.get().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Bus.get().unregister(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_post_publication, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Tracer.print(Dumper.dump(getArguments()));
		Bitmap image = null;
		Bitmap croppedImage = null;
		boolean isImage = getArguments().getBoolean("IS_IMAGE");
		if (isImage) {
			image = PostActivity.getImage();
			croppedImage = PostActivity.getCroppedBitmap();
		}
		String videoPath = getArguments().getString("VIDEO_PATH");
		// Example: IS_IMAGE true with a cropped bitmap gives setData(cropped, full); IS_IMAGE true
		// with no cropped bitmap gives setData(image); IS_IMAGE false builds a File from
		// VIDEO_PATH.
		if (croppedImage != null) {
			setData(croppedImage, image);
		} else if (isImage) {
			setData(image);
		} else {
			setData(new File(videoPath));
		}
		// setViews must run first: setActions uses the views it finds and, like it, branches on
		// video.
		setViews(view);
		setActions();
	}

	/**
	 * Устанавливает вьюхи и зависимые параметры
	 */
	protected void setViews(View rootView) {
		uploadProgressBar = (ProgressBar) rootView.findViewById(R.id.uploadProgressBar);
		commentET = (AppAutoCompleteTextView) rootView.findViewById(R.id.commentET);
		commentET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Tracer.print("hasFocus = " + hasFocus + " " + Dumper.DumpUtils.dumpViewState(v));
			}
		});
		previewPublicationPhotoIV = (ImageView) rootView.findViewById(R.id.previewPublicationPhotoIV);
		publishPhotoTV = (TextView) rootView.findViewById(R.id.publishPhotoTV);
		locationLL = (LinearLayout) rootView.findViewById(R.id.locationLL);
		locationTV = (TextView) rootView.findViewById(R.id.locationTV);
		clearLocationIV = (ImageView) rootView.findViewById(R.id.clearLocationIV);


		if (video != null) {
			//для видео
			RelativeLayout previewPublicationPhotoRL = (RelativeLayout) rootView.findViewById(R.id.previewPublicationPhotoRL);
			View previewPublicationVideoStartIV = rootView.findViewById(R.id.previewPublicationVideoStartIV);

			// A square side of a third of the usable width, e.g. screen 1080 px with a 48 px
			// large_offset gives (1080 - 48) / 3 = 344 px for the container, image and play icon.
			int optSize = (ViewHelper.getScreenWidth() - ViewHelper.getDimensionPixelSize(R.dimen.large_offset)) / 3;
			LinearLayout.LayoutParams pParams = (LinearLayout.LayoutParams) previewPublicationPhotoRL.getLayoutParams();
			pParams.height = optSize;
			pParams.width = optSize;
			previewPublicationPhotoRL.setLayoutParams(pParams);

			RelativeLayout.LayoutParams pImParams = (RelativeLayout.LayoutParams) previewPublicationPhotoIV.getLayoutParams();
			pImParams.height = optSize;
			pImParams.width = optSize;
			previewPublicationPhotoIV.setLayoutParams(pImParams);

			RelativeLayout.LayoutParams pSVParams = (RelativeLayout.LayoutParams) previewPublicationVideoStartIV.getLayoutParams();
			pSVParams.height = optSize;
			pSVParams.width = optSize;
			previewPublicationVideoStartIV.setLayoutParams(pSVParams);

			//ставим превью
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			previewPublicationPhotoIV.setImageBitmap(bitmap);

			previewPublicationVideoStartIV.setVisibility(View.VISIBLE);
			publishPhotoTV.setText(R.string.publish_video);

			// In video mode tapping the preview plays the file; setActions skips its photo-viewer
			// listener when video is set, so this one stays.
			previewPublicationPhotoIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (video != null) {
						BaseActivity.openMP4Video(getActivity(), video.getAbsolutePath());
					}
				}
			});
		} else {
			previewPublicationPhotoIV.setImageBitmap(croppedImage);
		}


		final ImageView fbIV = (ImageView) rootView.findViewById(R.id.fbIV);
		final ImageView vkIV = (ImageView) rootView.findViewById(R.id.vkIV);

		// The fragment passes itself as the AppSharedManagerInterface, exposing getBitmap,
		// getVideo, getComment and isScreenResumed, along with the share icons and a flag telling
		// whether the content is video.
		appSharedManager = new AppSharedManager(getActivity(), PostPublicationFragment.this, fbIV, vkIV, video != null);

		listView = (AppListView) getView().findViewById(R.id.list);
		// The room list is hidden unless App.isShowBands(), but it is still set up and loaded
		// either way.
		listView.setVisibility(App.isShowBands() ? View.VISIBLE : View.GONE);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLinearLayoutManager(linearLayoutManager);
		setAdapter();
	}

	private void setAdapter() {
		// The same BandAdapter instance is kept when the view is rebuilt and attached to the new
		// list.
		if (adapter == null) {
			adapter = new BandAdapter(this, true);
		}
		listView.setAdapter(adapter);
		initPaginationLoader();
	}

	/**
	 * Refresh results replace the adapter's items, next pages are appended, and refresh() starts
	 * loading the first page right away.
	 */
	private void initPaginationLoader() {
		mPaginationLoader.setList(listView, 20);
		mPaginationLoader.setRequestFactory(new RoomFeedFactory());
		mPaginationLoader.setRefreshCallback(new Callback<ArrayList<RoomsAdapterItem>>() {
			@Override
			public void call(ArrayList<RoomsAdapterItem> posts) {
				adapter.setItems(posts, true);
			}
		});
		mPaginationLoader.setNextCallback(new Callback<ArrayList<RoomsAdapterItem>>() {
			@Override
			public void call(ArrayList<RoomsAdapterItem> posts) {
				adapter.addAll(posts);
			}
		});
		mPaginationLoader.refresh();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(UpdateRoomListEvent event) {
		// Any room-list update event reloads the list from its first page.
		mPaginationLoader.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// appSharedManager exists only after setViews, hence the null check.
		if (appSharedManager != null) {
			appSharedManager.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Устанавливает действия на кнопки и вьюхи
	 */
	protected void setActions() {
		if (publishPhotoTV != null) {
			publishPhotoTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					Tracer.print();
					makePost();
				}
			});
		}
		if (twIV != null) {
			twIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
				}
			});
		}
		if (inIV != null) {
			inIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
				}
			});
		}
		if (locationLL != null) {
			locationLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					// The picker opens only when no venue is chosen; to change it the venue must
					// first be cleared with clearLocationIV. The fragment passes itself so
					// handleLocationSelected receives the pick.
					if (foursquareVenues == null) {
						LocationFragment locationFragment = (LocationFragment) LocationFragment.newInstance(PostPublicationFragment.this, null);

						Debuger.wrap(getActivity().getSupportFragmentManager())
								.beginTransaction()
								.add(R.id.topLayerContainer, locationFragment)
								.addToBackStack(LocationFragment.class.getSimpleName())
								.commitAllowingStateLoss();
					}
				}
			});
		}
		if (clearLocationIV != null) {
			clearLocationIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					// Resetting to null shows the add-location text again and hides the clear
					// icon.
					foursquareVenues = null;
					setViewsForLocation();
				}
			});
		}
		// Only photos get the full-size viewer; video previews got their click listener in
		// setViews.
		if (video == null && previewPublicationPhotoIV != null) {
			previewPublicationPhotoIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					openPhotoView(fullImage, false);
				}
			});
		}

		setPrompts();
	}

	/**
	 * Публикует фото или видео в выбранную ленту
	 */
	private void makePost() {
		//прячем клавиатуру
		KeyboardHelper.hideKeyboard(getActivity());

		// The source comes from the host activity's IS_FROM_CAMERA extra; when it is missing it
		// defaults to GALLERY.
		boolean isFromCamera = getActivity().getIntent().getBooleanExtra("IS_FROM_CAMERA", false);
		MediaSource mediaSource;
		if (isFromCamera) {
			mediaSource = MediaSource.CAMERA;
		} else {
			mediaSource = MediaSource.GALLERY;
		}

		String tmpBandId = null;
		// Any exception while reading the selected room is logged and reported, leaving bandId
		// null, and publishing continues with that value.
		try {
			RoomsAdapterItem band = adapter.getSelectedBand();
			Tracer.print(Json.toJson(band));
			tmpBandId = band.getBand().getId();
		} catch (Exception e) {
			Tracer.e(e);
			CrashlyticsHelper.e(e);
		}
		final String bandId = tmpBandId;

		// Disables the publish button and shows the progress bar through the main handler.
		showUploadProgress();
		final String description = commentET.getText().toString();
		// Missing content is only logged; execution does not stop here.
		if (croppedImage == null && video == null) {
			Tracer.e("No content");
		}
		// With both fields null this falls through to VIDEO.
		MediaType mediaType = croppedImage != null ? MediaType.PHOTO : MediaType.VIDEO;
		if (mediaType == MediaType.PHOTO) {
			// Queued tasks are dropped and the thread interrupted before this upload is posted, so
			// work from an earlier tap does not run ahead of it.
			TaskManager.uploadImageThread.clearAllTasks();
			TaskManager.uploadImageThread.interrupt();
			TaskManager.uploadImageThread.post(new Runnable() {
				@Override
				public void run() {
					ViewHelper.consumeInterrupt();
					// On the upload thread the full image goes up first, and the post is created
					// only with the returned image id. An empty id means no post is created, a
					// toast is shown and the publish button is enabled again.
					String imageId = BaseActivity.getAppNetworkManager().addPostImage(fullImage);
					if (TextUtils.isEmpty(imageId)) {
						Tracer.print();
						AlertHelper.toast(R.string.has_error_occurred_when_sending_post);
						new MainHandler().post(new Runnable() {
							@Override
							public void run() {
								publishPhotoTV.setEnabled(true);
								uploadProgressBar.setVisibility(View.GONE);
							}
						});
					} else {
						//постим пост
						Post result = BaseActivity.getAppNetworkManager().addPost(bandId, description, imageId, foursquareVenues);
						Tracer.print(Json.toJson(result));
						//открываем окно с лентой и убиваем окно создания поста
						showFeed();
						hideUploadProgress();
					}
				}
			});

			// Tracked as soon as the upload is queued, before its outcome is known; the post
			// location is derived from bandId.
			AnalyticHelper.trackEvent(PostType.getActionName(
					PostLocation.get(bandId),
					PostDuration.POST,
					mediaSource,
					mediaType));
		} else {
			// This branch runs on the thread that called makePost, the click handler, including
			// the file copy below.
			String filePath = video.getAbsolutePath();
			File videoFile = new File(filePath);

			Tracer.print(ViewHelper.getVideoFileInfo(videoFile));

			Profiler.Timing timing = Profiler.getNewInstance().start();
			// A timestamp-named copy goes into the upload_moments cache folder, and the copy time
			// is logged; postToFeed still gets the original path.
			File dir = new File(Utils.getAppCacheDir(), "upload_moments");
			FileHelper.createDirectory(dir);
			FileHelper.copyFile(videoFile, new File(dir, "" + System.currentTimeMillis()));
			Tracer.print(timing.stop().getFullReport());
			Tracer.print(ViewHelper.getVideoFileInfo(videoFile));

			TaskManager.postToFeed(filePath, mediaType, mediaSource, bandId, description, foursquareVenues);
			// The activity is finished right after queuing, while TaskManager carries on with the
			// upload.
			hideUploadProgress();
		}
	}

	/**
	 * Posting to MainHandler lets this be called from any thread.
	 */
	private void showUploadProgress() {
		MainHandler mainHandler = new MainHandler();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				publishPhotoTV.setEnabled(false);
				uploadProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Restores the button, hides the progress, closes the keyboard and finishes the host activity;
	 * exceptions are swallowed because getActivity() can be null by the time the runnable runs.
	 */
	private void hideUploadProgress() {
		MainHandler mainHandler = new MainHandler();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				publishPhotoTV.setEnabled(true);
				uploadProgressBar.setVisibility(View.GONE);
				try {
					KeyboardHelper.hideKeyboard(getActivity());
					getActivity().finish();
				} catch (Exception e) {
					// активити может быть уже закрыта
				}
			}
		});
	}

	/**
	 * The null check covers the runnable running after the fragment has been detached.
	 */
	private void showFeed() {
		MainHandler mainHandler = new MainHandler();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.startActivity(MainActivity.buildIntent(activity, MainActivity.Tab.FEED));
				}
			}
		});
	}

	/**
	 * Открывает фрагмент для просмотра картинок
	 *
	 * @param bitmap          - картинка для просмотра
	 * @param isSaveAvailable - признак доступности кнопки сохранения
	 */
	public void openPhotoView(Bitmap bitmap, boolean isSaveAvailable) {
		// Added over topLayerContainer and pushed on the back stack so Back removes it;
		// commitAllowingStateLoss commits even after state has been saved, at the cost of the
		// transaction being lost on restore.
		PhotoViewFragment photoViewFragment = (PhotoViewFragment) PhotoViewFragment.newInstance(bitmap, isSaveAvailable);

		Debuger.wrap(getActivity().getSupportFragmentManager())
				.beginTransaction()
				.add(R.id.topLayerContainer, photoViewFragment)
				.addToBackStack(PhotoViewFragment.class.getSimpleName())
				// Commit the transaction
				.commitAllowingStateLoss();
	}

	/**
	 * Устанавливает подсказки проставления хеш-тегов и упоминания людей
	 */
	private void setPrompts() {
		// A threshold of 1 starts suggestions after a single typed character; the adapter also
		// gets the edit text.
		if (commentET != null) {
			hashTagsAndUsersSearchAdapter = new HashTagsAndUsersSearchAdapter(PostPublicationFragment.this);
			commentET.setThreshold(1);
			commentET.setAdapter(hashTagsAndUsersSearchAdapter);
			hashTagsAndUsersSearchAdapter.setEditText(commentET);
		}
	}

	private boolean isPanorama() {
		// Float division keeps the fraction: a 1500x1000 image gives 1.5, where integer division
		// would give 1.
		return fullImage != null && ((float) fullImage.getWidth() / (float) fullImage.getHeight() >= Constants.Data.CorrectDataLimitValues.PANORAMA_PHOTO_ASPECT_RATIO);
	}

	private boolean isMomentEnabled() {
		// True when there is no full image or its width-to-height ratio is below
		// MAX_MOMENT_PANORAMA_ASPECT_RATIO.
		return fullImage == null || !((float) fullImage.getWidth() / (float) fullImage.getHeight() >= Constants.Data.CorrectDataLimitValues.MAX_MOMENT_PANORAMA_ASPECT_RATIO);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0441\u0442\u0438\u043d\u0433\u0430 \u0432 \u043b\u0435\u043d\u0442\u0443");
		// Applies a venue that arrived while paused, now that the views can be updated.
		if (isLocationToSet) {
			isLocationToSet = false;
			setViewsForLocation();
		}

		if (!isLocationPermittedChecked) {
			isLocationPermittedChecked = true;
		}

		if (appSharedManager != null) {
			appSharedManager.onResume();
		}

		if (video != null && commentET != null) {
		}
	}

	private void showKeyBoard() {
		// Shows the keyboard on commentET after Constants.Data.SHOW_KEYBOARD_DELAY through the
		// fragment's handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				KeyboardHelper.showKeyboard(commentET);
			}
		}, Constants.Data.SHOW_KEYBOARD_DELAY);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(DialogUIEvent dialogUIEvent) {
		if (!dialogUIEvent.isShow() && dialogUIEvent.getType() == "PUBLICATION_FRAGMENT_EXIT_DIALOG") {
		}
	}

	@Override
	public void handleLocationSelected(FoursquareVenuesSearchResultItem location) {
		// A null pick is ignored and any earlier venue is kept; otherwise the UI is updated now if
		// resumed, or flagged for onResume.
		if (location != null) {
			this.foursquareVenues = location;
			if (isResumed()) {
				setViewsForLocation();
			} else {
				isLocationToSet = true;
			}
		}
	}

	private void setViewsForLocation() {
		if (clearLocationIV != null) {
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			clearLocationIV.setVisibility(foursquareVenues == null ? View.INVISIBLE : View.VISIBLE);
		}

		if (locationTV != null) {
			locationTV.setText(foursquareVenues == null ? getString(R.string.add_location) : foursquareVenues.getName());
			locationTV.requestLayout();
		}
	}


	@Override
	public Bitmap getBitmap() {
		// Returns the full image, not the cropped preview.
		return fullImage;
	}

	@Override
	public File getVideo() {
		return video;
	}

	@Override
	public String getComment() {
		// An empty string is returned before the view exists.
		return commentET == null ? "" : commentET.getText().toString();
	}

	@Override
	public boolean isScreenResumed() {
		return isResumed();
	}
}
