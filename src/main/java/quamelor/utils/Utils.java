/*
 * Static helpers for density conversion, date and relative-time formatting, choosing and creating
 * cache and public media folders, writing bitmaps and byte arrays to files, reading the device id
 * and language, and collecting contact phone numbers. The file savers rely on the folder helpers,
 * which return null when external storage is not mounted or a folder cannot be created; the savers
 * then return a null path. Date formatting goes through shared static SimpleDateFormat instances.
 */
package quamelor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.models.RecommendationContact;
import quamelor.models.RecommendationContacts;
import quamelor.utils.helpers.Log;

/**
 * Some common logic for application
 */
public class Utils {

    private static final String PATTERN_FOURSQUARE_DATE = "yyyyMMdd";
    /**
     * The formatters are built with the default locale and time zone, so month names in the
     * day-and-month pattern follow the device language.
     */
    private static final SimpleDateFormat PATTERN_FOURSQUARE_DATE_PARSER = new SimpleDateFormat(PATTERN_FOURSQUARE_DATE);

    private static final String PATTERN_FORMATTED_DATE_AS_DATE = "dd.MM.yy";
    private static final SimpleDateFormat FORMATTED_DATE_AS_DATE_PARSER = new SimpleDateFormat(PATTERN_FORMATTED_DATE_AS_DATE);

    private static final String PATTERN_FORMATTED_DATE_AS_DATE_AND_TIME = "dd.MM.yy HH:mm Z";
    /**
     * Z appends the numeric zone offset, such as +0000.
     */
    private static final SimpleDateFormat FORMATTED_DATE_AS_DATE_PARSER_AND_TIME = new SimpleDateFormat(PATTERN_FORMATTED_DATE_AS_DATE_AND_TIME);
    private static final String PATTERN_FORMATTED_DATE_AS_DAY_AND_MONTH = "dd MMM";
    private static final SimpleDateFormat FORMATTED_DATE_AS_DAY_AND_MONTH_PARSER = new SimpleDateFormat(PATTERN_FORMATTED_DATE_AS_DAY_AND_MONTH);

    private static final String PATTERN_FORMATTED_DATE_AS_TIME = "HH:mm";
    private static final SimpleDateFormat FORMATTED_DATE_AS_TIME_PARSER = new SimpleDateFormat(PATTERN_FORMATTED_DATE_AS_TIME);

    private static final String PATTERN_FORMATTED_DATE_AS_MIN_SEC = "mm:ss";
    /**
     * Its time zone is switched to UTC on each formatDateAsMinSec call.
     */
    private static final SimpleDateFormat FORMATTED_DATE_AS_MIN_SEC_PARSER = new SimpleDateFormat(PATTERN_FORMATTED_DATE_AS_MIN_SEC);

    private Utils() {
    }

    /**
     * Converts DP value to device Pixels
     * @return Size of DP in device PPI
     * @param dpValue Size in DP (abscent size on each density of devices)
     */
    public static int dpToPx(int dpValue) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Truncates toward zero: at density 2.75, 10 dp gives 27.5 and returns 27. Uses the system
        // Resources metrics rather than those of a particular Context.
        int px = (int) (dpValue * displayMetrics.density);
        return px;
    }

    /**
     * Converts Pixels to Density Pixels
     * @param pixels Pixels count
     * @return Density Pixel count
     */
    public static int pxToDp(int pixels) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Also truncates: 27 px at density 2.75 gives 9.8 and returns 9, so a round trip from dp
        // to px and back can lose one unit.
        int dp = (int) (pixels / displayMetrics.density);
        return dp;
    }

    public static String formatTimeAsDateOrTime(Context ctx, long unixTime) {
        Calendar cal = Calendar.getInstance();
        // The server timestamp is scaled by SERVER_DATE_TO_ANDROID_DATE_FACTOR and the product is
        // used as milliseconds.
        cal.setTimeInMillis(unixTime * Constants.Data.SERVER_DATE_TO_ANDROID_DATE_FACTOR);
        Calendar now = Calendar.getInstance();
        String dateString;
        // Same year and day gives HH:mm, same year on another day gives dd MMM, and any other year
        // gives dd.MM.yy. DAY_OF_YEAR is compared only inside a matching YEAR, so the same date
        // one year earlier does not count as today.
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if (cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                dateString = FORMATTED_DATE_AS_TIME_PARSER.format(cal.getTime());
            } else {
                dateString = FORMATTED_DATE_AS_DAY_AND_MONTH_PARSER.format(cal.getTime());
            }
        } else {
            dateString = FORMATTED_DATE_AS_DATE_PARSER.format(cal.getTime());
        }
        return dateString;
    }

    public static String formatDateAsMinSec(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // UTC keeps the local offset out of a duration: 125000 ms prints 02:05. Hours are not in
        // the pattern, so 3725000 ms also prints 02:05.
        FORMATTED_DATE_AS_MIN_SEC_PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = FORMATTED_DATE_AS_MIN_SEC_PARSER.format(cal.getTime());
        return dateString;
    }

    public static String formatCurrentDateAsFoursquareDate() {
        Calendar cal = Calendar.getInstance();
        // yyyyMMdd of the current moment in the default time zone.
        String dateString = PATTERN_FOURSQUARE_DATE_PARSER.format(cal.getTime());
        return dateString;
    }

    public static String formatCurrentDateAsDate() {
        Calendar cal = Calendar.getInstance();
        String dateString = FORMATTED_DATE_AS_DATE_PARSER.format(cal.getTime());
        return dateString;
    }

    public static String formatTimeAsDateAndTime(long unixTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime * Constants.Data.SERVER_DATE_TO_ANDROID_DATE_FACTOR);
        // Gives the full date, 24-hour time and numeric zone offset in the default time zone.
        String dateString = FORMATTED_DATE_AS_DATE_PARSER_AND_TIME.format(cal.getTime());
        return dateString;
    }

    public static long getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    public static String formatTimeAsPeriodAgo(Context ctx, long unixTime) {
        String formattedTime;
        // Same scaling of the server timestamp into milliseconds as in formatTimeAsDateOrTime.
        unixTime = unixTime * Constants.Data.SERVER_DATE_TO_ANDROID_DATE_FACTOR;
        final Calendar now = Calendar.getInstance();
        // A timestamp of 0, or one later than now, is logged and formatted as an empty string.
        if (now.getTimeInMillis() >= unixTime && unixTime != 0) {
            DateTime dt_past = new DateTime(unixTime);
            DateTime dt_now = new DateTime(now.getTimeInMillis());

            // Each Joda count is in whole units, and the first non-zero unit from years down wins:
            // 1 day 5 hours ago gives months 0 and days 1, so the result is "1" plus days_ago.
            // Anything under a minute prints 0 with minutes_ago.
            int years = Years.yearsBetween(dt_past, dt_now).getYears();
            int months = Months.monthsBetween(dt_past, dt_now).getMonths();
            int days = Days.daysBetween(dt_past, dt_now).getDays();
            int hours = Hours.hoursBetween(dt_past, dt_now).getHours();
            int minutes = Minutes.minutesBetween(dt_past, dt_now).getMinutes();

            if (years != 0)
                formattedTime = Integer.toString(years) + " " + ctx.getString(R.string.years_ago);
            else if (months != 0)
                formattedTime = Integer.toString(months) + " " + ctx.getString(R.string.months_ago);
            else if (days != 0)
                formattedTime = Integer.toString(days) + " " + ctx.getString(R.string.days_ago);
            else if (hours != 0)
                formattedTime = Integer.toString(hours) + " " + ctx.getString(R.string.hours_ago);
            else
                formattedTime = Integer.toString(minutes) + " " + ctx.getString(R.string.minutes_ago);
        } else {
            Log.e("quamelorError", "Utils formatTimeAsPeriodAgo" + unixTime);
            formattedTime = "";
        }
        return formattedTime;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static File getAppCacheDir() {
        Context context = App.get();
        // Prefers the external QuamelorFiles folder and falls back to the internal cache dir
        // whenever that returns null.
        File cacheDir = getAppCacheDirExternal(context);
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    public static File getAppCacheDir(Context context) {
        // Same fallback as the no-argument version, using the caller's Context instead of
        // App.get().
        File cacheDir = getAppCacheDirExternal(context);
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    public static File getAppCacheDirExternal(Context context) {
        if (!isExternalStorageWritable()) {
            return null;
        }
        File cacheDir = context.getExternalCacheDir();

        if (cacheDir == null) {
            return null;
        }

        // QuamelorFiles subfolder of the external cache dir, created if missing.
        File appCacheDirectory = new File(cacheDir.getAbsolutePath() + File.separator + "QuamelorFiles" + File.separator);

        if (!appCacheDirectory.exists()) {
            // A failed mkdirs returns null rather than a folder that does not exist.
            if (!appCacheDirectory.mkdirs()) {
                return null;
            }
        }
        return appCacheDirectory;
    }

    public static File getAppFileDirExternal(Context context, String packageName) {
        if (!isExternalStorageWritable()) {
            return null;
        }

        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        // Swaps the hard-coded package segment in the files path for packageName, creates that
        // folder, and returns its parent. If the segment is absent, the replace changes nothing
        // and the result is the parent of this app's own external files dir.
        dir = new File(dir.getAbsolutePath().replace("spersyandroid.quamelor.com.quamelor", packageName));
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        File file = dir.getParentFile();
        return file;
    }

    /**
     * Returns directory
     */

    public static File getPublicPicturesOrVideoDirectory(boolean isVideo) {
        if (!isExternalStorageWritable()) {
            return null;
        }

        File directory = null;
        try {
            // Quamelor subfolder of the public Movies or Pictures directory; any exception while
            // resolving it returns null.
            directory = new File(Environment.getExternalStoragePublicDirectory(
                    isVideo?Environment.DIRECTORY_MOVIES: Environment.DIRECTORY_PICTURES), "Quamelor");
        } catch (Exception e) {
            Log.e("quamelorError", "Utils getPublicPicturesDirectory error" + e.getMessage());
            return null;
        }
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return null;
            }
        }
        return directory;
    }

    public static String savePublicPicture(Bitmap bitmap) {
        String path = null;
        if (bitmap != null) {
            File dir = getPublicPicturesOrVideoDirectory(false);
            if (dir != null) {
                // Files are named by today's dd.MM.yy date. When that name is taken, _1, _2 and so
                // on are tried until a free name is found, so earlier saves are never overwritten.
                String nameBase = formatCurrentDateAsDate();
                int index = 0;
                File file = new File(dir, nameBase + ".jpg");
                while (file.exists()) {
                    ++index;
                    file = new File(dir, nameBase + "_" + index + ".jpg");
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // JPEG at quality 90. The path is set only after flush and close succeed, so
                    // any failure returns null.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    Log.e("quamelorError", "Utils savePublicPicture error" + e.getMessage());
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e1) {

                        }
                    }
                }
            }
        }
        return path;
    }

    public static String savePublicMediaFile(byte[] data, String extention, boolean isVideo) {
        String path = null;
        if (data != null) {
            File dir = getPublicPicturesOrVideoDirectory(isVideo);
            if (dir != null) {
                // Uses the same date-based naming and _n suffix loop as savePublicPicture, in the
                // Movies or Pictures folder chosen by isVideo.
                String nameBase = formatCurrentDateAsDate();
                int index = 0;
                // extention is appended exactly as given, so the caller must include the dot, as
                // in ".mp4".
                File file = new File(dir, nameBase + extention);
                while (file.exists()) {
                    ++index;
                    file = new File(dir, nameBase + "_" + index + extention);
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(data);
                    out.flush();
                    out.close();
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    Log.e("quamelorError", "Utils savePublicPicture error" + e.getMessage());
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e1) {

                        }
                    }
                }
            }
        }
        return path;
    }

    public static String saveTempFile(Context context, String fileName, byte [] data) {
        File dir = getAppCacheDir(context);
        String path = null;
        if (dir != null) {
            // Writes to fileName in the cache dir with no suffix loop, so an existing file of that
            // name is replaced.
            File file = new File(dir, fileName);
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                out.write(data);
                // Closing the buffered stream flushes it before the path is recorded; any failure
                // leaves the path null.
                out.close();
                path = file.getAbsolutePath();
            } catch (Exception e) {
                Log.e("quamelorError", "Utils saveTempFile error" + e.getMessage());
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e1) {

                    }
                }
            }
        }
        return path;
    }

    public static String getDeviceId() {
        // ANDROID_ID from secure settings, read through the application context.
        final String android_id = Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static String getLanguage() {
        // Gives only the ISO language code of the default locale, such as "en", with no country.
        final String languageCode = Locale.getDefault().getLanguage();
        return languageCode;
    }

    public static RecommendationContacts getPhoneNumbers(Context ctx) {
        final List<RecommendationContact> list = new ArrayList<>();
        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // The user's own phone is read once and used both to complete short numbers in formatPhone
        // and to leave the user out of the list.
        final String currentUserPhone = App.get().getCurrentUser().getPhone();
        final StringBuilder phones = new StringBuilder();

        // With no contacts the loop is skipped, and the method still returns an empty list and an
        // empty phones string.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // Phone rows are queried per contact by CONTACT_ID only when HAS_PHONE_NUMBER is
                // above 0.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        final String notFormattedPhone = phoneNo;
                        // Numbers that formatPhone rejects, or that normalize to the user's own
                        // number, are skipped entirely.
                        phoneNo = formatPhone(phoneNo, currentUserPhone);
                        if (!TextUtils.isEmpty(phoneNo)) {
                            // Each accepted normalized number goes into the comma-separated phones
                            // string, which keeps a trailing comma, even when the contact entry
                            // below is left out. No duplicates are removed.
                            phones.append(phoneNo);
                            phones.append(",");
                            boolean isAdd = true;
                            // If the user's own number ends with this raw number, no contact entry
                            // is made. Listed entries keep the raw, unnormalized number.
                            if (!TextUtils.isEmpty(currentUserPhone) && !TextUtils.isEmpty(notFormattedPhone)) {
                                if (currentUserPhone.endsWith(notFormattedPhone)) {
                                    isAdd = false;
                                }
                            }
                            if (isAdd) {
                                RecommendationContact contact = new RecommendationContact();
                                contact.setName(name);
                                contact.setPhone(notFormattedPhone);
                                list.add(contact);
                            }
                        }
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
        // Only the contact list is sorted; the phones string stays in query order.
        Collections.sort(list, new Comparator<RecommendationContact>() {
            @Override
            public int compare(RecommendationContact o1, RecommendationContact o2) {
                // Entries with a null name sort first, in no defined order among themselves.
                // All others sort case-insensitively.
                String name1 = o1 != null ? o1.getName() : null;
                String name2 = o2 != null ? o2.getName() : null;
                if (name1 != null && name2 != null) {
                    return name1.compareToIgnoreCase(name2);
                }
                return (name1 == null ? 0 : 1) - (name2 == null ? 0 : 1);
            }
        });
        RecommendationContacts recommendationContacts = new RecommendationContacts();
        recommendationContacts.setPhones(phones.toString());
        recommendationContacts.setList(list);
        return recommendationContacts;
    }

    /**
     * Normalizes a contact number to international form, or returns null when it is invalid or
     * equal to currentUserPhone.
     */
    private static String formatPhone(String phoneNo, String currentUserPhone) {
        if (TextUtils.isEmpty(phoneNo)) {
            return null;
        }
        // Strips spaces, hyphens and parentheses, then requires only digits and '+' and at least
        // MIN_SHORT_PHONE_NUMBER_LENGTH characters.
        phoneNo = phoneNo.replaceAll(" ", "");
        phoneNo = phoneNo.replaceAll("-", "");
        phoneNo = phoneNo.replaceAll("\\(", "");
        phoneNo = phoneNo.replaceAll("\\)", "");
        boolean isValid = phoneNo.matches("[0-9+]+");
        if (!isValid || phoneNo.length() < Constants.Data.CorrectDataLimitValues.MIN_SHORT_PHONE_NUMBER_LENGTH) {
            return null;
        }
        if (!phoneNo.startsWith("+")) {
            // A number of RUSSIAN_PHONE_NUMBER_LENGTH_FOR_CORRECTION digits that starts with 8 has
            // that leading 8 replaced by 7.
            if (phoneNo.length() == Constants.Data.RUSSIAN_PHONE_NUMBER_LENGTH_FOR_CORRECTION && phoneNo.startsWith("8")) {
                phoneNo = phoneNo.replaceFirst("8", "7");
            }

            if (!TextUtils.isEmpty(currentUserPhone)) {
                // borrow the missing leading digits (country/area code) from the current user's number
                int difLen = currentUserPhone.length() - phoneNo.length();
                // The pre-decrement and i > 0 copy the user's characters at indices difLen-1 down
                // to 1, skipping index 0. Prepending while counting down keeps their order. A
                // 12-character user number and a 10-digit contact give difLen 2, so only index 1
                // is prepended before the '+' is added. A contact at most one character shorter
                // gets nothing added.
                for (int i = --difLen; i > 0; --i) {
                    phoneNo = currentUserPhone.charAt(i) + phoneNo;
                }
            }
            phoneNo = "+" + phoneNo;
        }
        // Completing the prefix can turn a local number into the user's own, so equality is
        // checked only after normalizing.
        if (TextUtils.equals(phoneNo, currentUserPhone)) {
            return null;
        } else {
            return phoneNo;
        }
    }
}
