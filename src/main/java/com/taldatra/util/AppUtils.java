/*
 * Collects helpers that the app calls through a lazily created singleton or as static methods:
 * bitmap decoding and scaling, text file reading and writing, device and locale details,
 * SharedPreferences flags, date parsing and relative-time text, and toasts and dialogs. Image
 * loading runs loadScaledBitmap, which uses computeScaledSize and calculateSampleSize.
 * setAppLanguage saves a language code under "languageSelected", getSelectedLanguage reads it back
 * with a default chosen from resources, and ensureLanguage applies it again when it differs from
 * the current locale. Persistent state sits in named SharedPreferences files that each method
 * opens for itself, and the singleton is the only field.
 */
package com.taldatra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordenex.main.OpenPageApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class AppUtils {

	/**
	 * Lazily created shared instance; the class has no other fields, so each helper works only
	 * from its arguments, system services and SharedPreferences.
	 */
	private static AppUtils instance;

	public static AppUtils getInstance() {
		if (instance == null)
			instance = new AppUtils();
		return instance;
	}

	/**
	 * Creates the same singleton as getInstance without returning it, for callers that only need
	 * it to exist.
	 */
	public static void ensureInstance() {
		if (instance == null)
			instance = new AppUtils();
	}

	/**
	 * Decodes an image file to fit within maxImgapectw by maxImgapectH in three steps: a
	 * bounds-only decode to read the full size, a subsampled decode, then an exact resize to the
	 * size computeScaledSize gives for the original dimensions. A file that decodes to null yields
	 * the bitmap of resource dfaultId instead. On OutOfMemoryError it runs garbage collection and
	 * retries a plain full-size decode; if that also fails, bmp keeps whatever it last held, which
	 * may be null.
	 */
	public Bitmap loadScaledBitmap(String path, Context context, int dfaultId, int maxImgapectw, int maxImgapectH) {
		Bitmap bmp = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// returns null, so no pixel memory is used yet.
			options.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeFile(path, options);

			int dimmensions[] = computeScaledSize(options.outWidth, options.outHeight, maxImgapectw, maxImgapectH);
			// Both sizes come from the original bounds; example: a 4000x3000 file with limits
			// 1000x800 gets a sample size of 2, decodes at 2000x1500, and the resize below brings
			// it to 1000x750.
			options.inSampleSize = calculateSampleSize(options, maxImgapectw, maxImgapectH);
			// Must be cleared before the second decode, or decodeFile would again return only
			// bounds.
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(path, options);
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(context.getResources(), dfaultId);
			} else {
				bmp = Bitmap.createScaledBitmap(bmp, dimmensions[0], dimmensions[1], true);
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			try {
				bmp = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			}
		}
		return bmp;
	}

	/**
	 * Returns {width, height}. The image keeps its size when its longer side is at most the larger
	 * of the two limits. Otherwise the axis with the larger overshoot ratio is pinned to its limit
	 * and the other axis is divided by that same ratio, which keeps the aspect. Example: 3000x1000
	 * within 1000x800 gives ratios 3 and 1.25, so the result is 1000x333 after int truncation.
	 */
	public int[] computeScaledSize(int imageWidth, int imageHeight, int maxImgapectw, int maxImgapectH) {
		int[] dimmensions = new int[2];
		int maxImageWH = maxImgapectw;
		if (maxImgapectH > maxImgapectw) {
			maxImageWH = maxImgapectH;
		}
		if (Math.max(imageWidth, imageHeight) <= maxImageWH) {
			dimmensions[0] = imageWidth;
			dimmensions[1] = imageHeight;
		} else {
			double r = 0;
			float widthRatio = (float) imageWidth / (float) maxImgapectw;
			float heightRatio = (float) imageHeight / (float) maxImgapectH;
			if (widthRatio > heightRatio) {
				r = widthRatio;
				dimmensions[0] = maxImgapectw;
				dimmensions[1] = (int) (imageHeight / r);
			} else {
				r = heightRatio;
				dimmensions[0] = (int) (imageWidth / r);
				dimmensions[1] = maxImgapectH;
			}
		}
		return dimmensions;
	}

	public int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that exceeds neither limit keeps 1. Example: width 1000 and height 2000 with
		// limits 200x200 give halves 500 and 1000; the sample doubles to 2 and then 4, and stops
		// because 500/4 = 125 is not above 200.
		if (height > maxHeight || width > maxWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > maxHeight && (halfWidth / inSampleSize) > maxWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Looks up a string resource by name in the app's own package at run time; getIdentifier
	 * returns 0 when no such name exists.
	 */
	public int getStringResourceId(Context context, String name) {
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		return res.getIdentifier(name, "string", pkgName);
	}

	/**
	 * Sets the grid height to the summed heights of the first itemCount items.
	 */
	@SuppressWarnings("deprecation")
	public void setGridViewHeight(GridView gridview, int itemCount) {
		// With no adapter the grid is left unchanged.
		ListAdapter listadp = gridview.getAdapter();
		if (listadp == null) {
			return;
		} else {
			// Starts from a 10 px margin before the item heights are added.
			int totalHeight = 10;
			for (int i = 0; i < itemCount; i++) {
				// A fresh view is inflated for each position because no convertView is passed;
				// itemCount must not exceed the adapter's count.
				View listItem = listadp.getView(i, null, gridview);
				// Gives ViewGroup items WRAP_CONTENT layout params before they are measured, since
				// they have no parent yet.
				if (listItem instanceof ViewGroup) {
					listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// UNSPECIFIED lets each item report its full natural height, unconstrained by the
				// grid.
				listItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = gridview.getLayoutParams();
			params.height = totalHeight;
			gridview.setLayoutParams(params);
		}
	}

	/**
	 * Reads the whole file as UTF-8 with a single read into a buffer sized from File.length. It
	 * returns null for a null or blank path or when any exception is thrown. An empty file makes
	 * read return -1, the String constructor then throws, and the result is null.
	 */
	public String readTextFile(String path) {
		String result = null;
		if (path == null || path.trim().length() <= 0)
			return null;
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer = new byte[(int) f.length()];

			int len = fis.read(buffer);
			result = new String(buffer, 0, len, "UTF-8");
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Overwrites the file with the string's bytes in the platform default charset, but only when
	 * the file already exists; a missing file is not created and nothing is reported. I/O errors
	 * are printed, and the stream is closed in finally either way.
	 */
	public void writeTextFile(String path, String filecontent) {

		File file = new File(path);
		if (file.exists()) {
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(file);
				output.write(filecontent.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The visible display frame excludes the status bar, so its top edge equals the status bar
	 * height while the bar is shown.
	 */
	public int getStatusBarHeight(Activity activity) {
		Rect rectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	/**
	 * Prefixing "" turns a null ANDROID_ID into the string "null" rather than returning null.
	 */
	public String getAndroidId(Context mContext) {
		String android_id = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return android_id;
	}

	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 1.5 prints as 1.5
	 * and 2.0 prints as 2.
	 */
	private String formatDecimal(double number) {
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(number);
	}

	/**
	 * Picks the largest 1024-based unit the size reaches and formats the quotient with
	 * formatDecimal. Example: 1536 bytes is at least k and below m, so 1536/1024 = 1.5 gives "1.5
	 * KB", and 1024 gives "1 KB". The RTL check changes the JVM-wide default locale, and that
	 * change stays in effect for the rest of the process.
	 */
	public String formatFileSize(long fileSizeInBytes, Context context) {
		// if the layout is RTL, force the default locale to English so that
		// the decimal format is not localized.
		if (isRtlLayout(context))
			Locale.setDefault(new Locale("en"));

		// Powers of 1024 up to exbibytes; the largest long is about 8 EB, so the EB branch covers
		// the rest of the range.
		long k = 1024;
		long m = k * k;
		long g = m * k;
		long t = g * k;
		long p = t * k;
		long e = p * k;

		if (fileSizeInBytes < k) {
			return formatDecimal(fileSizeInBytes) + " Bytes";
		} else if (fileSizeInBytes >= k && fileSizeInBytes < m) {
			return formatDecimal(fileSizeInBytes / (double) k) + " KB";
		} else if (fileSizeInBytes >= m && fileSizeInBytes < g) {
			return formatDecimal(fileSizeInBytes / (double) m) + " MB";
		} else if (fileSizeInBytes >= g && fileSizeInBytes < t) {
			return formatDecimal(fileSizeInBytes / (double) g) + " GB";
		} else if (fileSizeInBytes >= t && fileSizeInBytes < p) {
			return formatDecimal(fileSizeInBytes / (double) t) + " TB";
		} else if (fileSizeInBytes >= p && fileSizeInBytes < e) {
			return formatDecimal(fileSizeInBytes / (double) p) + " PB";
		} else if (fileSizeInBytes >= e) {
			return formatDecimal(fileSizeInBytes / (double) e) + " EB";
		}
		return "";
	}

	/**
	 * Base64-decodes the input and turns the bytes into a String with the default charset. It then
	 * XORs each character with the key character at the same position modulo the key length, so
	 * the key repeats as needed. The key must be non-empty.
	 */
	public static String decodeXorBase64(String Xorstring, byte[] keyBytes) {
		String key = new String(keyBytes);
		byte[] encoded = Base64.decodeBase64(Xorstring.getBytes());
		String convertDecode = new String(encoded);
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < convertDecode.length(); i++) {
			output.append((char) (convertDecode.charAt(i) ^ key.charAt(i % key.length())));
		}
		return output.toString();
	}

	/**
	 * True only when the product name contains the given identifier and the device runs exactly
	 * API 17.
	 */
	public boolean isLegacyDevice() {
		return Build.PRODUCT.contains("TR10CS1")
				&& Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Switches the JVM default locale and the context's resource configuration to the given
	 * language code, including layout direction so that RTL languages flip. It then saves the code
	 * in the file and key that getSelectedLanguage reads, using commit, which writes
	 * synchronously. The Configuration is built new, so none of its other fields are copied from
	 * the current one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void setAppLanguage(Context context, String language) {
		Locale myLocale = new Locale(language);
		Locale.setDefault(myLocale);
		Configuration dconfig = new Configuration();
		dconfig.locale = myLocale;
		dconfig.setLayoutDirection(myLocale);
		Resources resources = context.getResources();
		resources.updateConfiguration(dconfig, null);
		SharedPreferences pref = context.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("languageSelected", language);
		editor.commit();
	}

	/**
	 * Restart app
	 */
	public void restartApp(Context context) {
		// Starts the app's own launcher activity in a cleared new task, then System.exit ends the
		// current process so the app comes back from a fresh start.
		Intent mStartActivity = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(mStartActivity);
		System.exit(0);
	}
	
	/**
	 * Saves the selected sort type
	 */
	public void setSortType(Context context, String text) {
		SharedPreferences pref = context.getSharedPreferences("sortType", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("sortType", text);
		editor.commit();
	}
	
	/**
	 * Reads what setSortType saved, or "" when nothing has been saved.
	 */
	public String getSortType(Context context) {
		SharedPreferences pref = context.getSharedPreferences("sortType",Context.MODE_PRIVATE);
		return pref.getString("sortType", "");
	}

	/**
	 * Applies the saved language if it differs from the current default
	 * language.
	 */
	public void ensureLanguage(Context context) {
		// Example: a saved "vi" with a current default of "en" applies Vietnamese again; when the
		// saved and current languages are both empty, English is applied.
		String languagetobeSet = getSelectedLanguage(context);
		String currentLanguage = Locale.getDefault().getLanguage();
		if (!languagetobeSet.equals(currentLanguage)) {
			setAppLanguage(context, languagetobeSet);

		} else {
			if (languagetobeSet.equals(""))
				setAppLanguage(context, "en");
		}
	}

	/**
	 * Get current selected language.
	 * 
	 * @return language
	 */
	public String getSelectedLanguage(Context context) {
		// When nothing was saved, the default depends on the first entry of R.array.language,
		// lowercased and compared with three string resources. A match gives "vi", "ja" or "ar",
		// and anything else gives "". The array needs at least two entries for any of these
		// defaults to apply.
		SharedPreferences pref = context.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
		String[] langs = context.getResources().getStringArray(R.array.language);
		final Resources res = context.getResources();
		if (langs != null && langs.length >= 2
				&& langs[0].toLowerCase().equals(res.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE)))
			return pref.getString("languageSelected", "vi");
		else if (langs != null && langs.length >= 2 && langs[0].toLowerCase().equals(res.getString(R.string.JAPANESE)))
			return pref.getString("languageSelected", "ja");
		else if (langs != null && langs.length >= 2
				&& langs[0].toLowerCase().equals(res.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC)))
			return pref.getString("languageSelected", "ar");
		else
			return pref.getString("languageSelected", "");
	}

	/*
	 * Parse date string to millis, 0 if it can't be parsed.
	 */
	public long parseDateToMillis(String strDate) {
		// Returns 0 for unparseable input, which callers cannot tell apart from the epoch itself.
		Date date = parseDate(strDate);
		if (date != null)
			return date.getTime();
		else
			return 0;
	}
	
	/*
	 * Parse the date in the format (Eg. Wed Jan 01 2014 00:00:00)
	 */
	public Date parseDate(String strDate) {

		// The pattern reads English day and month names whatever the device locale, and parsing
		// uses the device's default time zone; failures are printed and give null.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);

		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return date;
	}
	/**
	 * Same as parseDateToMillis but for strings that carry a time zone, giving 0 when parsing
	 * fails.
	 */
	public long parseZonedDateToMillis(String strDate){
		Date date = parseZonedDate(strDate);
		if (date != null)
			return date.getTime();
		else
			return 0;
	}
	private Date parseZonedDate(String strDate) {
		// kk is the 1-24 hour field and ZZZZ reads the zone written in the string; parse errors
		// are swallowed silently.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss ZZZZ", Locale.US);
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {
			// unparseable dates give null
		}
		return date;
	}
	 public static String getCurrentTimestamp (){
		 // Formats the current time with the year last, an order that differs from the patterns
		 // the parse methods expect.
		 SimpleDateFormat dmyHmsFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy",Locale.US);
		return dmyHmsFormat.format(Calendar.getInstance().getTime());	
	} 

	/**
	 * Parses time with the same pattern as parseDate and returns the elapsed time in the largest
	 * whole unit, followed by a localized unit label. It returns "" when time can't be parsed, and
	 * times at or after now read as 0 seconds.
	 */
	public static String getTimeAgo(String time, Context mContext) {
		 SimpleDateFormat dmyHmsFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss",Locale.US);
		 Date past = null;
		try {
			past = dmyHmsFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 Date now = new Date();
		 if(past!=null){
			 long diff = now.getTime() - past.getTime();

		        if (diff<=0) {
		            return "0 " +mContext.getResources().getString(R.string.COMMON_SECONDS);
		        }

		        // Example: a difference of 3,700,000 ms gives 40 seconds, 1 minute, 1 hour and 0
		        // days, so the result is "1" plus the hours label. Years are days/365, ignoring
		        // leap days.
		        long seconds= diff/1000%60;
		        long minutes= diff/(60*1000)%60;
		        long hours  = diff/(60*60*1000)%24;
		        long days   =  diff/(24*60*60*1000);
		        long year   = days/365;
		        // display the elapsed time in the largest suitable unit
		        if(year >= 1)
		            return year +" "+ mContext.getResources().getString(R.string.COMMON_YEARS);
		        else if (days >= 1) 
		            return days +" "+ mContext.getResources().getString(R.string.COMMON_DAYS);
		        else if (hours > 0 && hours <24)
		            return hours +" "+ mContext.getResources().getString(R.string.COMMON_HOURS);
		        else if(minutes > 0 && minutes < 60)
		            return minutes +" "+ mContext.getResources().getString(R.string.COMMON_MINUTES);
		        else 
		            return seconds +" "+ mContext.getResources().getString(R.string.COMMON_SECONDS);
		 }
		
		return "";

	}

	/*
	 * Tells whether the provided time is after, before or equal to the current time.
	 */
	public String compareToNow(long time) {
		// Compares time, in epoch millis, with the current clock and returns "isGreater",
		// "isLesser" or "isEqual"; callers must match these exact strings.
		Date date = new Date();
		long now = date.getTime();
		String isGreaterOrLess = "";
		if (time > now)
			isGreaterOrLess = "isGreater";
		else if (time < now)
			isGreaterOrLess = "isLesser";
		else
			isGreaterOrLess = "isEqual";
		return isGreaterOrLess;
	}
	/*
	 * Check if layout size is large or not
	 */
	public static boolean isLargeScreen(Context context) {
	       // Masks the size bits of screenLayout; LARGE and XLARGE both pass because the size
	       // constants rise with screen size.
	       return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	               >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	   }

	/**
	 * Phones stay in portrait; large screens follow the device.
	 */
	public static void setOrientation(Activity activity) {
		activity.setRequestedOrientation(isLargeScreen(activity) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	   
   /*
   * To check if the email is valid or not
   */
    public boolean isValidEmail(CharSequence target){
		// Null or empty input is rejected before the platform email pattern is matched against the
		// whole text.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
    
    public static boolean getPrefBoolean(Context context, String prefName, boolean defaultValue) {
    	// Reads from the app's default SharedPreferences, returning defaultValue when the key is
    	// absent.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean accept=defaultValue;
    	if(pref!=null)
    		accept = pref.getBoolean(prefName, defaultValue);
        return accept;
    }

    /**
     * Writes with commit, so the write is synchronous and the return value reports whether it
     * succeeded.
     */
    public static boolean setPrefBoolean(Context context, String prefName, boolean value) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        if (pref != null) {
            editor = pref.edit();
            editor.putBoolean(prefName, value);
            return editor.commit();
        }
        return false;
    }
    
    /**
     * Whether the help overlay is displayed
     */
	public static boolean isHelpOverlayDisplayed(Context context){
		// Each help-overlay flag lives in its own preferences file with its own key; the matching
		// setter below writes it, and it reads false until set.
		SharedPreferences pref = context.getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
		return pref.getBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", false);
	}

	/**
	 * Whether bookshelf help overlay is displayed.
	 */
	public static boolean isBookshelfHelpOverlayDisplayed(Context context){
		SharedPreferences pref = context.getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
		return pref.getBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", false);
	}
	public static void setBookshelfHelpOverlayDisplayed(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
	    editor.putBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", value);
		editor.commit();
	}

	public static void setHelpOverlayDisplayed(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
	    editor.putBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", value);
		editor.commit();
	}
	
	/**
	 * Saves the first launch flag.
	 */
	public void setFirstLaunch(Context activity, boolean value){
		// Shares the package-named preferences file with saveAppVersion.
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = pref.edit();
	    editor.putBoolean("isfirstlaunch", value);
		editor.commit();
	}
	
	/**
	 * Saves the package versionCode to preference
	 */
	public void saveAppVersion(Context activity){
		// Stores versionCode from the package manager; any failure, such as a missing package
		// entry, is printed and nothing is saved.
		try {
			SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putInt("appVersion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the screen density of the device
	 */
	public float getScreenDensity(Activity activity) {
		// density is the scale from dp to pixels, for example 2.0 on a 320 dpi screen.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.density;
	}
	
	/**
	 * Matching is case-sensitive, and unknown types fall back to the note icon.
	 */
	public int getFeedIcon(String feedType) {
		int feedIcon = R.drawable.ic_feed_note;
		if (feedType.equals("note")) {
			feedIcon = R.drawable.ic_feed_note;
		} else if (feedType.equals("weblink")) {
			feedIcon = R.drawable.ic_feed_weblink;
		} else if (feedType.equals("hyperlink")) {
			feedIcon = R.drawable.ic_feed_link;
		} else if (feedType.equals("voice")) {
			feedIcon = R.drawable.ic_feed_voice;
		} else if (feedType.equals("highlight")) {
			feedIcon = R.drawable.ic_feed_highlight;
		} else if (feedType.equals("file")) {
			feedIcon = R.drawable.ic_feed_file;
		}
		return feedIcon;
	}

	/**
	 * Shows a toast with its text at center.
	 */
	public static void showToast(Context context, String text, int duration){
		Toast t = Toast.makeText(context, text, duration);
		if(t==null)
			return;
		// A text toast has no view when the app targets API 30 or later.
		TextView toastTV = t.getView() == null ? null : (TextView)t.getView().findViewById(android.R.id.message);
		if(toastTV != null)
		toastTV.setGravity(Gravity.CENTER);
		t.show();
	}
	
	/**
     * Sets screen info to analytics.
     */
    public static void sendScreenAnalytics(OpenPageApplication app, String fname) {
        // Setting the screen name on the tracker before sending makes this screen view carry it,
        // and the name stays on the tracker for later hits.
        Tracker mTracker = app.getAnalyticsTracker();
        // Set screen name.
        mTracker.setScreenName(fname);
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    public boolean isNetworkAvailable(Activity mActivity){
    	// Delegates to NetworkChangeReceiver with the application context, and the Boolean is
    	// unboxed on return.
    	Boolean isInternetConnected = NetworkChangeReceiver.isConnected(mActivity.getApplicationContext());
        return isInternetConnected;
    } 
    
    /**
     * Whether plan id is selected
     * @return flag
     */
    public static boolean hasPlanSelected(Context context){
    	// Any non-empty planId in the "subjectFilter" preferences counts as a selected plan.
    	SharedPreferences pref = context.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		String planId = pref.getString("planId", "");
		if(planId.equals(""))
			return false;
		else
			return true;
    }

	/**
	 * Whether layout type is rtl or not
     */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isRtlLayout(Context context) {
	  // Reads the current configuration's layout direction, which setAppLanguage updates;
	  // formatFileSize checks it before formatting.
	  return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
	
	/**
	 * Shows an alert dialog with message and title passed.
	 */
	public static void showAlertDialog(Context c, String title, String message) {
		// The OK button needs no code because AlertDialog buttons dismiss the dialog on their own.
		new AlertDialog.Builder(c)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Shows the dialog only while the flag string in default preferences is empty. It marks the
	 * flag "shown" right after showing, before the user responds, so the dialog appears once until
	 * app data is cleared, even if it is dismissed.
	 */
	public static void showDeprecationDialogOnce(final Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String isDeprecationDialogPref = pref.getString("IS_DEPRECATION_DIALOG_SHOWN_PREFERNCE", "");
		if(isDeprecationDialogPref.equals("")) {
			AppUtils.showDeprecationDialog(context, R.string.goodbye_ati_reader_hello_ati_go, R.string.we_re_sorry_the_ati_reader_app_is_no_longer_being_supported_press_ok_to_download_ati_go_to_access_your_focused_review_and_ebooks);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("IS_DEPRECATION_DIALOG_SHOWN_PREFERNCE", "shown");
			editor.commit();
		}
	}

	public static void showDeprecationDialog(final Context context, int title,
	                                         int message) {
		// Custom dialog without a title bar; it is not cancelable, so back presses and outside
		// touches leave it open and only its two buttons close it.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_app_deprecation);
		dialog.setCancelable(false);

		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Opens the store listing link with ACTION_VIEW; if no app can handle it, the
				// exception is printed and nothing else happens.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ascendlearning.ati.fr2")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		dialog.show();
	}
}
