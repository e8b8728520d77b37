/*
 * Loads remote or local images through Universal Image Loader and turns them into circular avatars
 * with optional rings, RenderScript-blurred backgrounds, or orientation-corrected pictures. Every
 * public displayRoundedImage variant funnels into the thirteen-argument private overload: it sets
 * a placeholder, starts the load, and builds the rounded bitmap in the listener once loading
 * completes. Blur and rotation run as BitmapProcessor post-processors, so the listener already
 * receives the processed bitmap. The rounding helpers compose larger discs behind a smaller image
 * disc to draw rings.
 */
package quamelor.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.interfaces.RoundedImageLoadingInterface;
import quamelor.models.TransitionDrawableForBlur;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ViewHelper;

public class GraphicsUtils
{
	// image is downscaled by this factor before blurring
	private static final float BITMAP_SCALE = 0.08f;
	/**
	 * Applied to the already shrunken bitmap, so the visible softness on the full-size view is far
	 * larger than 7.5 original pixels; ScriptIntrinsicBlur accepts radii only in (0, 25].
	 */
	private static final float BLUR_RADIUS = 7.5f;

	/**
	 * Shows the placeholder, then swaps in the image drawn inside a white ring.
	 */
	public static void displayRoundedImageWithWhiteRing(final BaseActivity ctx, final String url, final ImageView imageView,
														final ImageAware imageAware)
	{
		displayRoundedImage(ctx, url, imageView, true, imageAware, null, null, false, 0, true, false);

	}

	/**
	 * The white flag is false and the cyan flag true, so getRoundedWithWhiteRingImage later picks
	 * the app cyan colour for the ring.
	 */
	public static void displayRoundedImageWithCyanRing(final BaseActivity ctx, final String url, final ImageView imageView,
														final ImageAware imageAware)
	{
		displayRoundedImage(ctx, url, imageView, false, imageAware, null, null, false, 0, true, true);

	}

	/**
	 * Despite its name it returns nothing: it starts the load and draws the two-ring avatar later,
	 * with the placeholder left off.
	 */
	public static void getRoundedImageWithWhiteAndCyanRingIsSelected(final Context ctx, final String url, final ImageView imageView,
														final ImageAware imageAware, boolean isSelected)
	{
		displayRoundedImage(ctx, url, imageView, false, imageAware, null, null, false, 0, false, false, true, isSelected);
	}

	/**
	 * Lets the caller supply load options and a completion callback, and can correct rotation; the
	 * result has no ring and the placeholder is shown.
	 */
	public static void displayRoundedImage(final BaseActivity ctx, final String url, final ImageView imageView,
										   final ImageAware imageAware,
										   DisplayImageOptions.Builder optionsBuilder,
										   RoundedImageLoadingInterface roundedImageLoadingInterface,
										   boolean isCheckRotation, long captureTime)
	{
		displayRoundedImage(ctx, url, imageView, false, imageAware, optionsBuilder,
				roundedImageLoadingInterface, isCheckRotation, captureTime, true, false);
	}

	public static void displayRoundedImage(final Context ctx, final String url, final ImageView imageView,
										   final ImageAware imageAware)
	{
		displayRoundedImage(ctx, url, imageView, false, imageAware, null, null, false, 0, true, false);
	}

	public static void displayRoundedImage(final BaseActivity ctx, final String url, final ImageView imageView,
										   final ImageAware imageAware, boolean isSetPlaceholder)
	{
		displayRoundedImage(ctx, url, imageView, false, imageAware, null, null, false, 0, isSetPlaceholder, false);
	}

	/**
	 * Fills in false for the two-ring mode so the older call sites keep their behaviour.
	 */
	private static void displayRoundedImage(final Context ctx, final String url, final ImageView imageView,
											final boolean isWithWhiteRing, final ImageAware imageAware,
											DisplayImageOptions.Builder optionsBuilder,
											final RoundedImageLoadingInterface roundedImageLoadingInterface,
											final boolean isCheckRotation, final long captureTime,
											final boolean isSetPlaceholder, final boolean isWithCyanRing)
	{
		displayRoundedImage(ctx, url, imageView, isWithWhiteRing, imageAware, optionsBuilder,
				roundedImageLoadingInterface, isCheckRotation, captureTime, isSetPlaceholder, isWithCyanRing, false, false);
	}

	/**
	 * Only this overload does the work; the others differ only in the flags they pass. Which
	 * bitmap is built is chosen in order: the two-ring mode wins, then a white or cyan single
	 * ring, else a plain circle.
	 */
	private static void displayRoundedImage(final Context ctx, final String url, final ImageView imageView,
											final boolean isWithWhiteRing, final ImageAware imageAware,
											DisplayImageOptions.Builder optionsBuilder,
											final RoundedImageLoadingInterface roundedImageLoadingInterface,
											final boolean isCheckRotation, final long captureTime,
											final boolean isSetPlaceholder, final boolean isWithCyanRing,
											final boolean isWithWhiteAndCyanRingIsSelected, final boolean isSelected)
	{
		// The view is changed right away and the listener writes to it later, so calls must come
		// from the main thread.
		ViewHelper.assertUiThread();
		if (imageView != null)
		{
			// The placeholder or null clears any avatar left from a recycled view before the new
			// load finishes.
			imageView.setImageDrawable(isSetPlaceholder ? ctx.getResources().getDrawable(R.drawable.circle_placeholder) : null);
			ImageLoadingListener listener = new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// A failed or cancelled load leaves the placeholder (or empty view) in place
					// and the callback is never invoked.
					if (loadedImage != null)
					{
						Bitmap bitmap;
						if (isWithWhiteAndCyanRingIsSelected)
						{
							bitmap = getRoundedImageWithWhiteAndCyanRingIsSelected(ctx, loadedImage, isSelected);
						} else
						{
							// With isWithWhiteRing false and isWithCyanRing true the helper draws
							// a cyan ring; a withBackground of 0 makes getRoundedImage crop the
							// picture itself.
							bitmap = isWithWhiteRing || isWithCyanRing ? getRoundedWithWhiteRingImage(ctx, loadedImage, isWithWhiteRing)
									: getRoundedImage(loadedImage, 0);
						}
						imageView.setImageBitmap(bitmap);
						if (roundedImageLoadingInterface != null)
						{
							// The callback gets both the rounded bitmap shown and the unmodified
							// loaded bitmap.
							roundedImageLoadingInterface.onLoadingComplete(bitmap, loadedImage);
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			};

			DisplayImageOptions options = null;

			if (optionsBuilder != null)
			{
				// The rotation processor is appended to the caller's builder, so its other
				// settings such as caching are kept.
				optionsBuilder = isCheckRotation ? optionsBuilder.postProcessor(new BitmapProcessor()
				{
					@Override
					public Bitmap process(Bitmap bitmap)
					{
						// Runs on the decoded bitmap before the listener sees it, so rounding
						// works on the upright picture.
						return bitmap != null ? checkRotate(ctx, url, bitmap, captureTime) : bitmap;
					}
				}) : optionsBuilder;
				options = optionsBuilder.build();
			} else
			{
				// With no builder and no rotation check, options stays null and the loader's
				// configured defaults apply.
				if (isCheckRotation)
				{
					options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
							.resetViewBeforeLoading(true).postProcessor(new BitmapProcessor()
							{
								@Override
								public Bitmap process(Bitmap bitmap)
								{
									return bitmap != null ? checkRotate(ctx, url, bitmap, captureTime) : bitmap;
								}
							}).build();
				}
			}

			if (options == null)
			{
				ImageLoader.getInstance().displayImage(url, imageAware, listener);
			} else
			{
				ImageLoader.getInstance().displayImage(url, imageAware, options, listener);
			}
		}
	}

	/**
	 * Draws only a grey ring, with no image, into a size-square bitmap. The stroke is centred on
	 * an oval inset by ringSize and reaches ringSize/2 to each side, so for size 100 and ringSize
	 * 8 it spans from 4 to 12 pixels in from each edge.
	 */
	public static void displayGreyRing(Context ctx, ImageView imageView, int size)
	{
		if (imageView != null && ctx != null)
		{
			Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			int ringSize = ctx.getResources().getDimensionPixelSize(R.dimen.ring_size_for_empty_profile_image);

			Paint paint_path = new Paint();
			paint_path.setStrokeWidth(ringSize);
			paint_path.setColor(ContextCompat.getColor(ctx, R.color.light_light_grey_color));
			paint_path.setStyle(Paint.Style.FILL_AND_STROKE);
			paint_path.setAntiAlias(true);
			paint_path.setPathEffect(null);
			paint_path.setRasterizer(null);

			RectF oval = new RectF(ringSize, ringSize, size - ringSize, size - ringSize);
			Path myPath = new Path();
			// The path is built from 361 one-degree arcs (0 through 360), so the last arc overlaps
			// the first and the circle has no gap.
			for (int cnt = 0; cnt <= 360; cnt++)
			{
				myPath.addArc(oval, (float) cnt, 1f);
			}

			canvas.drawPath(myPath, paint_path);

			imageView.setImageBitmap(output);
		}
	}

	/**
	 * A corner radius equal to the full size is clamped to half the side, which turns the rounded
	 * rect into a filled circle of the translucent cyan colour.
	 */
	public static void setCyanTransparentBackground(Context ctx, View view, int size)
	{
		if (view != null && ctx != null)
		{
			Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, size, size);
			RectF rectF = new RectF(rect);
			float roundPx = size;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(ContextCompat.getColor(ctx, R.color.transparent_cyan_color));
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			view.setBackground(new BitmapDrawable(output));
		}
	}

	/**
	 * Stacks discs of decreasing size to draw the rings. With an image side s = 100 and ringSize r
	 * = 4 the output is 116 wide. When selected, a 116 cyan disc sits at 0, a 108 white disc at 4
	 * and the 100 image at 8, giving one-pixel-wide rings of r each. Otherwise a 116 white disc
	 * sits under the image, a single white ring 2r wide.
	 */
	private static Bitmap getRoundedImageWithWhiteAndCyanRingIsSelected(Context ctx, Bitmap bitmap, boolean isSelected)
	{
		Bitmap output;
		if (bitmap == null)
		{
			output = null;
		} else
		{
			int ringSize = ctx.getResources().getDimensionPixelSize(R.dimen.ring_size_around_profile_image);
			Bitmap imageAvatar = getRoundedImage(bitmap, 0, Color.WHITE);

			// Room for a ring of ringSize on each side twice over: 2r for the outer ring plus 2r
			// for the inner one.
			int size = imageAvatar.getWidth() + 4 * ringSize;

			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();

			canvas.drawARGB(0, 0, 0, 0);

			if (isSelected)
			{
				Bitmap cyanAvatar = getRoundedImage(bitmap, 4 * ringSize, ContextCompat.getColor(ctx, R.color.app_cyan_color));
				Bitmap whiteAvatar = getRoundedImage(bitmap, 2 * ringSize, Color.WHITE);

				canvas.drawBitmap(cyanAvatar, 0, 0, paint);

				canvas.translate(ringSize, ringSize);

				canvas.drawBitmap(whiteAvatar, 0, 0, paint);
			} else
			{
				Bitmap whiteAvatar = getRoundedImage(bitmap, 4 * ringSize, Color.WHITE);

				canvas.drawBitmap(whiteAvatar, 0, 0, paint);

				// Together with the shared translate below, this brings the origin to (2r, 2r) in
				// both branches, so the image sits in the same place whether selected or not.
				canvas.translate(ringSize, ringSize);
			}

			canvas.translate(ringSize, ringSize);

			canvas.drawBitmap(imageAvatar, 0, 0, paint);
		}

		return output;
	}

	/**
	 * Draws a disc 2*ringSize wider than the image circle and centres the image on it, which
	 * leaves a ring ringSize wide. For s = 100 and r = 4 the output is 108 and the image sits at
	 * (4, 4).
	 */
	private static Bitmap getRoundedWithWhiteRingImage(Context ctx, Bitmap bitmap, boolean isWithWhiteRing)
	{
		Bitmap output;
		if (bitmap == null)
		{
			output = null;
		} else
		{
			int color = isWithWhiteRing ? Color.WHITE : ContextCompat.getColor(ctx, R.color.app_cyan_color);

			int ringSize = ctx.getResources().getDimensionPixelSize(R.dimen.ring_size_around_profile_image);
			Bitmap imageAvatar = getRoundedImage(bitmap, 0, color);
			Bitmap whiteImageAvatar = getRoundedImage(bitmap, 2 * ringSize, color);

			int size = whiteImageAvatar.getWidth();

			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();

			canvas.drawARGB(0, 0, 0, 0);

			canvas.drawBitmap(whiteImageAvatar, 0, 0, paint);

			canvas.translate(ringSize,ringSize);

			canvas.drawBitmap(imageAvatar, 0, 0, paint);
		}

		return output;
	}

	public static Bitmap getRoundedImage(final Bitmap bitmap, int withBackground)
	{
		return getRoundedImage(bitmap, withBackground, Color.WHITE);
	}

	/**
	 * Produces one of two bitmaps. When withBackground is 0 it crops the image to a circle. When
	 * withBackground is non-zero it returns only a solid disc of backgroundColor, withBackground
	 * pixels wider than the image's shorter side, and never draws the image. A null input yields
	 * null.
	 */
	public static Bitmap getRoundedImage(final Bitmap bitmap, int withBackground, int backgroundColor)
	{
		Bitmap output;
		if (bitmap == null)
		{
			output = null;
		} else
		{
			boolean isOnlyBackground = withBackground != 0;

			int xTranslate = 0;
			int size = bitmap.getWidth();
			// For a landscape image only the width is trimmed: a 300x200 input gets side 200 and
			// xTranslate 50, so the centre square is kept. For a portrait image the side is the
			// width and the bitmap is drawn at y = 0, which keeps the top square.
			if (size > bitmap.getHeight())
			{
				xTranslate = Math.abs(size - bitmap.getHeight()) / 2;
				size = bitmap.getHeight();
			}

			if (isOnlyBackground)
			{
				size = size + withBackground;
			}

			output = Bitmap.createBitmap(size,
					size, Bitmap.Config.ARGB_8888);
			if (output == null)
			{
				throw new NullPointerException("Filed create " + size + "x" + size + " bitmap");
			}

			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, size, size);
			RectF rectF = new RectF(rect);
			float roundPx = size;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(backgroundColor);
			// This disc is the mask: SRC_IN below keeps image pixels only where it is opaque, so
			// the backgroundColor never shows in the cropped mode.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			if (!isOnlyBackground)
			{
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, -xTranslate, 0, paint);
			}
		}

		return output;
	}

	/**
	 * The processor blurs on the loader's worker thread and stores both the original and the
	 * blurred bitmap in the holder. It returns the original, so imageAware shows the sharp
	 * picture. Only after that does onLoadingComplete ask the holder to build its transition, so
	 * both bitmaps are already set when setTransitionDrawable runs.
	 */
	public static void loadAndBlurImage(final BaseActivity ctx, final String url, final ImageAware imageAware,
										final TransitionDrawableForBlur transitionDrawableForBlur)
	{
		if (ctx != null && transitionDrawableForBlur != null)
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.postProcessor(new BitmapProcessor()
					{
						@Override
						public Bitmap process(Bitmap bitmap)
						{
							Bitmap blurBitmap = blur(ctx, bitmap);
							transitionDrawableForBlur.setBitmap(bitmap);
							transitionDrawableForBlur.setBlurBitmap(blurBitmap);
							return bitmap;
						}
					}).build();

			ImageLoader.getInstance().displayImage(url, imageAware, options, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					transitionDrawableForBlur.setTransitionDrawable(ctx);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			});
		}

	}

	/**
	 * Because the processor returns the blurred bitmap, loadedImage in the listener is already
	 * blurred. loadImage decodes to targetSize without binding the view, and the listener sets the
	 * result on it itself.
	 */
	public static void loadAndBlurImage(final BaseActivity ctx, String url, final ImageView imageView,
										ImageSize targetSize, boolean showPlaceholder)
	{
		if (ctx != null && imageView != null)
		{
			if (showPlaceholder)
				imageView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.placeholder));

			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.postProcessor(new BitmapProcessor()
					{
						@Override
						public Bitmap process(Bitmap bitmap)
						{
							return blur(ctx, bitmap);
						}
					}).build();

			ImageLoader.getInstance().loadImage(url, targetSize, options, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if (loadedImage != null)
					{
						imageView.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			});
		}
	}

	/**
	 * Shrinks the image by BITMAP_SCALE, then blurs the small copy. The result stays small and
	 * relies on the view to scale it up. A null image or context yields null.
	 */
	public static Bitmap blur(Context context, Bitmap image)
	{
		Bitmap bitmap;
		if (image != null && context != null)
		{
			try
			{
				int width = Math.round(image.getWidth() * BITMAP_SCALE);
				int height = Math.round(image.getHeight() * BITMAP_SCALE);

				// An image whose scaled side rounds to 0 (for example a width of 5, since 5 * 0.08
				// = 0.4) makes createScaledBitmap throw; the catch then returns the original image
				// unblurred.
				Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
				// A second bitmap of the same size receives the blur output, because the intrinsic
				// reads and writes separate allocations.
				bitmap = Bitmap.createBitmap(inputBitmap);

				RenderScript rs = RenderScript.create(context);
				ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
				Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
				theIntrinsic.setRadius(BLUR_RADIUS);
				theIntrinsic.setInput(tmpIn);
				theIntrinsic.forEach(tmpOut);
				// Copies the result from the output allocation back into the bitmap; the
				// RenderScript objects are then released in reverse order of creation.
				tmpOut.copyTo(bitmap);
				tmpIn.destroy();
				tmpOut.destroy();
				theIntrinsic.destroy();
				rs.destroy();
			} catch (Throwable e)
			{
				CrashlyticsHelper.e(e);
				bitmap = image;
			}
		} else
		{
			bitmap = null;
		}

		return bitmap;
	}

	public static Bitmap checkRotate(Context context, String path, Bitmap bm, long captureTime)
	{
		if (bm != null && context != null && path != null)
		{
			boolean isFile = path.startsWith("file://");
			StringBuilder debugStr = new StringBuilder();
			debugStr.append("checkRotate.\n path=" + path);
			try
			{
				Matrix m = new Matrix();
				int orientation = 0;
				boolean isRecreateBitmap = true;
				if (isFile)
				{
					ExifInterface exif = new ExifInterface(path.substring("file://".length()));
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					debugStr.append(". \n ExifInterface orientation=" + orientation);

					// An EXIF tag of 0 means undefined. MediaStore DATE_ADDED is in seconds while
					// captureTime is in milliseconds, so 12,345,678 ms becomes the bound 12344,
					// with a one-second margin. Rows come newest first.
					if (orientation == 0 && captureTime != 0)
					{
						// no EXIF orientation: look up the freshly captured image in MediaStore by file size
						Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
								MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE
						}, MediaStore.Images.Media.DATE_ADDED + ">=?", new String[]{
								String.valueOf(captureTime / 1000 - 1)
						}, MediaStore.Images.Media.DATE_ADDED + " desc");
						debugStr.append(". \n mediaCursor =" + cursor);
						debugStr.append(". \n captureTime =" + captureTime);
						long fileSize = new File(path.substring("file://".length())).length();
						debugStr.append(". \n fileSize =" + fileSize);
						if (cursor != null && captureTime != 0 && cursor.getCount() != 0 && fileSize != 0)
						{
							debugStr.append(". \n mediaCursor.getCount() =" + cursor.getCount());
							// The first row whose stored size equals the file's byte length is
							// taken as the same picture; if none matches, orientation stays 0 and
							// no new bitmap is made.
							while (cursor.moveToNext())
							{
								long size = cursor.getLong(1);
								debugStr.append(". \n size =" + size);


								if (size == fileSize)
								{
									orientation = cursor.getInt(0);
									debugStr.append(". \n orientation =" + orientation);
									break;
								}
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}
					}

					switch (orientation)
					{
						case ExifInterface.ORIENTATION_NORMAL:
						// Orientation 0, NORMAL and any unknown value leave the bitmap as is.
						default:
							isRecreateBitmap = false;
							break;
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 2
							m.setScale(-1, 1);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180: // 3
							m.setRotate(180);
							break;
						case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 4
							m.setRotate(180);
							m.postScale(-1, 1);
							break;
						case ExifInterface.ORIENTATION_TRANSPOSE: // 5
							// Transpose is built as a 90 degree rotation followed by a horizontal
							// mirror; transverse below uses -90 plus the same mirror.
							m.setRotate(90);
							m.postScale(-1, 1);
							break;
						case ExifInterface.ORIENTATION_ROTATE_90: // 6
							m.setRotate(90);
							break;
						case ExifInterface.ORIENTATION_TRANSVERSE: // 7
							m.setRotate(-90);
							m.postScale(-1, 1);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270: // 8
							m.setRotate(-90);
							break;
					}
				} else
				{
					String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
					Cursor cur = context.getContentResolver().query(Uri.parse(path),
							orientationColumn, null, null, null);
					debugStr.append(". \n MediaStore cur=" + cur);

					if (cur != null && cur.moveToFirst())
					{
						orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
						if (orientation == 0)
						{
							isRecreateBitmap = false;
						} else
						{
							// Here the column holds degrees, so 90 rotates the picture a quarter
							// turn clockwise.
							m.postRotate(orientation);
						}
					} else
					{
						isRecreateBitmap = false;
					}
					if (cur != null)
					{
						cur.close();
					}
					debugStr.append(". \n MediaStore orientation=" + orientation);
				}

				if (isRecreateBitmap)
				{
					// Filtering smooths the resampled pixels; the new bitmap replaces bm and the
					// input bitmap is not recycled here.
					Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
					bm = bmRotated;
				}
			} catch (Exception e)
			{
				Log.e("quamelorError", "GraphicsUtils checkRotate path=" + path + " e=" + e);
				if (context instanceof BaseActivity)
				{
					AlertHelper.toast(R.string.has_error_occurred);
				}
				if (Fabric.isInitialized())
				{
					CrashlyticsHelper.e(e);
				}
			}
		}

		return bm;
	}

	/**
	 * Decodes to targetSize through a NonViewAware, so the loader sizes and crops or fits the
	 * bitmap without touching the view. The listener sets the rotated result on image itself. With
	 * a null ctx, checkRotate returns the bitmap unrotated.
	 */
	public static void displayImageWithCheckRotate(final BaseActivity ctx, final ImageView image,
												   final String url, ImageSize targetSize,
												   boolean isCrop, final long captureTime)
	{
		ImageAware ia = new NonViewAware(targetSize,
				isCrop ? ViewScaleType.CROP : ViewScaleType.FIT_INSIDE);
		DisplayImageOptions options = new DisplayImageOptions.Builder().postProcessor(new BitmapProcessor()
		{
			@Override
			public Bitmap process(Bitmap bitmap)
			{
				return bitmap != null ? checkRotate(ctx, url, bitmap, captureTime) : bitmap;
			}
		}).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();

		ImageLoader.getInstance().displayImage(url, ia, options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				image.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{

			}
		});
	}
}
