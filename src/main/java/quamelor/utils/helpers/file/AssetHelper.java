/*
 * Reads bundled app data through the Android Context: string resources looked up by name, and
 * files under the assets folder returned as bytes, as one string or as a list of strings. The
 * asset readers open a stream, hand it to StreamReader and close it in finally, turning any
 * IOException into a null result. The listing walks the asset tree recursively from the root and
 * appends one line per folder or file to a single StringBuilder that the recursive calls share.
 */
package quamelor.utils.helpers.file;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.stream.StreamReader;

public class AssetHelper {

	/**
	 * The name is resolved at run time as "string/" + resName in the app's own package; an unknown
	 * name yields id 0, getString then throws, and that failure is logged so the caller gets ""
	 * instead of an exception.
	 */
	public String getString(Context context, String resName) {
		String result = "";

		try {
			Resources resources = context.getResources();
			int nameId = resources.getIdentifier("string/" + resName, null, context.getPackageName());

			result = resources.getString(nameId);
		} catch (Exception e) {
			Tracer.w("no resource", e);
		}

		return result;
	}

	/**
	 * Returns null when the asset cannot be opened or read; a failing close after a good read is
	 * ignored and the bytes are still returned.
	 */
	public static byte[] getFileContent(Context context, String path) {
		byte[] result = null;
		InputStream is = null;

		try {
			is = context.getAssets().open(path);
			result = StreamReader.streamToBytes(is);
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Same open, read and close pattern as getFileContent, but the content comes back as one
	 * string; null on any IOException.
	 */
	public static String getFileString(Context context, String path) {
		String result = null;
		InputStream is = null;

		try {
			is = context.getAssets().open(path);
			if (is != null) {
				result = StreamReader.streamToString(is);
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Same pattern again, giving the content as a list of strings; null on any IOException.
	 */
	public static List<String> getFileStrings(Context context, String path) {
		List<String> result = null;
		InputStream is = null;

		try {
			is = context.getAssets().open(path);
			if (is != null) {
				result = StreamReader.streamToStringList(is);
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * On any failure the exception and the part listed so far are logged and null is returned
	 * rather than a partial listing. Example: assets holding only fonts/a.ttf yield "assets:\n[D]
	 * : fonts\n[F] : fonts/a.ttf\n".
	 */
	public static String getAssetList(Context context) {
		StringBuilder assetListBuilder = new StringBuilder();
		assetListBuilder.append("assets:\n");
		try {
			getAssetList(context, "", assetListBuilder);
		} catch (Exception e) {
			Tracer.e(e);
			Tracer.e("read chunk: " + assetListBuilder.toString());
			return null;
		}
		return assetListBuilder.toString();
	}

	/**
	 * The empty path stands for the assets root, which is descended into but never printed itself.
	 * Below it, an entry that lists children is printed as [D] and each child is visited with its
	 * name joined by File.separator; an entry that lists nothing is printed as [F], so an empty
	 * folder also shows as [F].
	 */
	public static void getAssetList(Context context, String path, StringBuilder assetListBuilder) throws IOException {
		String[] list = context.getAssets().list(path);
		if (path.length() == 0) {
			// root of the assets
			if (list != null && list.length > 0) {
				for (String fileOrDir : list) {
					getAssetList(context, fileOrDir, assetListBuilder);
				}
			} else {
				// Reached only when the root itself lists nothing.
				assetListBuilder.append("No files found").append("\n");
			}
			return;
		}
		if (list != null && list.length > 0) {
			assetListBuilder.append("[D] : ").append(path).append("\n");
			// This is a folder
			for (String file : list) {
				getAssetList(context, path + File.separator + file, assetListBuilder);
			}
		} else {
			// This is a file
			assetListBuilder.append("[F] : ").append(path).append("\n");
		}
	}
}
