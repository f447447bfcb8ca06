/*
 * Static helpers used across the app. The HTTP helpers post a JSON envelope as the form field
 * jsonStr to SERVER plus a fixed path, and they block until the body comes back. getResultString
 * and getImage read those answers, where other text may come before the JSON and the data field
 * itself holds JSON. The other helpers format prices and distances, check identity numbers,
 * measure drawables, decode and save images, query the device, and derive chat display names and
 * index letters.
 */
package com.quamenia.utils;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quamenia.R;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Image;
import com.quamenia.bean.Size;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the whole app: the backend's address and calls, number formats, sizes taken from
 * drawables, images on disk, and the state of the device.
 */
public class Tools {

	/** The backend's root: the system property quamenia.server, else the address the app was built for. */
	public static final String SERVER = System.getProperty("quamenia.server", "https://203.0.113.10");

	/** Posts the envelope as jsonStr and returns the body; null when the call failed. Blocks: call it off the main thread. */
	public static String doHttpPost(JSONObject json) {
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", String.valueOf(json));
		// post returns null on any failure, so callers must check for null.
		return post("/quamenia/API/receive.php", params);
	}

	/** Posts the envelope with the file as the part imageFile; null when the call failed. Blocks. */
	public static String uploadFile(JSONObject json, File file) {
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", String.valueOf(json));
		// The file is sent as a multipart part next to jsonStr.
		params.addBodyParameter("imageFile", file);
		// Uploads go to a different path than doHttpPost uses.
		return post("/app/API/receive.php", params);
	}

	private static String post(String path, RequestParams params) {
		try {
			// sendSync runs on the calling thread; every error, whether in the network or in
			// reading the body, ends in null.
			return new HttpUtils().sendSync(HttpRequest.HttpMethod.POST, SERVER + path, params).readString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The server's message: data.resultString, or data itself when it is plain text. */
	public static String getResultString(String response) {
		try {
			// Skips anything before the first {. With no { at all, the substring call throws and
			// the catch returns 网络异常, as it also does for a null response or a missing data field.
			String data = new JSONObject(response.substring(response.indexOf("{"))).getString("data");
			try {
				// data is a string holding its own JSON; when that string is not JSON, it is
				// itself the message.
				return new JSONObject(data).getString("resultString");
			} catch (JSONException e) {
				return data;
			}
		} catch (Exception e) {
			return "网络异常";
		}
	}

	/** Parses a getUserPhoto answer; throws "0" when the server has no such user. */
	public static Image getImage(String response) throws Exception {
		if (TextUtils.isEmpty(response)) {
			throw new Exception("网络异常");
		}
		// Skips to the first { in the same way as getResultString.
		JSONObject main = new JSONObject(response.substring(response.indexOf("{")));
		// A resultCode other than 1 ends the call with an exception; a missing resultCode makes
		// getInt throw JSONException.
		if (main.getInt("resultCode") != 1) {
			throw new Exception("0");
		}
		// data is parsed a second time because it arrives as a JSON string; a missing photo or
		// user_name becomes an empty string through optString.
		JSONObject data = new JSONObject(main.getString("data"));
		Image image = new Image();
		image.path = data.optString("photo");
		image.user_name = data.optString("user_name");
		return image;
	}

	/** A price with two decimals: 8.5 gives "8.50". */
	public static String formatPrice(double price) {
		// Locale.US keeps a point as the decimal separator whatever the device language.
		return String.format(Locale.US, "%.2f", price);
	}

	/** A distance with at most one decimal, in the unit the caller appends: 2.5 gives "2.5", 350.0 gives "350". */
	public static String formatDistance(double distance) {
		// Rounds half-up to one place and then drops trailing zeros, so 2.45 gives "2.5" and 2.0
		// gives "2"; toPlainString stops 350 from printing as 3.5E+2.
		return BigDecimal.valueOf(distance).setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** The drawable's height when it is shown across the full screen width. */
	public static int getHeight(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// The float cast keeps the product from being cut before the division; a 720 x 200
		// drawable on a 1080 px screen gives 200 x 1080 / 720 = 300.
		return Math.round((float) drawable.getIntrinsicHeight() * context.getResources().getDisplayMetrics().widthPixels
				/ drawable.getIntrinsicWidth());
	}

	/** The drawable's own height in pixels. */
	public static int getHeight(int resId, Context context) {
		// The argument order is resId first here and context first in the full-width variant
		// above, so the two overloads stay apart.
		return context.getResources().getDrawable(resId).getIntrinsicHeight();
	}

	/** The drawable's own width in pixels. */
	public static int getWidth(int resId, Context context) {
		return context.getResources().getDrawable(resId).getIntrinsicWidth();
	}

	/**
	 * A Size built from the intrinsic width, then the intrinsic height.
	 */
	public static Size getWidthandHeight(int resId, Context context) {
		return new Size(getWidth(resId, context), getHeight(resId, context));
	}

	/** Screens wider than the 720 px the drawables were made for take their sizes from the screen width. */
	public static boolean isSpecialPhone(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels > 720;
	}

	/** Decodes the image file sampled down to fit within w x h. */
	public static Bitmap getimage(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while half the image at the next sample still reaches w or h in
		// either direction; 4000 x 3000 into 1000 x 1000 stops at 4 and decodes 1000 x 750. An
		// unreadable file leaves no positive bounds, so the sample stays 1 and the decode returns
		// null.
		while (options.outWidth / (sample * 2) >= w || options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Writes the bitmap as JPEG into file and returns the same file. */
	public static File save(File file, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same file is returned whether or not the write succeeded; only the printed stack
		// trace shows a failure.
		return file;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		// Stretches to exactly w x h; the aspect ratio is not kept.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/** The app's image folder, quamenia on external storage (or in the app's files without it). */
	public static File getFile(Context context) {
		// Falls back to the app's internal files when external storage is not mounted; the folder
		// is created if it is missing.
		File dir = new File(isExitsSdcard() ? Environment.getExternalStorageDirectory() : context.getFilesDir(), "quamenia");
		dir.mkdirs();
		return dir;
	}

	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when no process of the app is in the foreground. */
	public static boolean isBackground(Context context) {
		android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					// Only the process named like the package counts, and its importance must be
					// exactly foreground; a process that is merely visible still counts as
					// background.
					return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// No process list, or no process of this app in it, counts as background.
		return true;
	}

	public static boolean isNetWorkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives false instead of failing.
		return info != null && info.isConnected();
	}

	/** The device's own line number, or null when it is not known. */
	public static String getPhoneNumber(Context context) {
		try {
			// Without the phone permission the system throws SecurityException, and the method
			// returns null for it.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Cuts a label to n characters, marking the cut. */
	public static String ellipsize(String text, int n) {
		// For example ("abcdefg", 5) gives "abcde…"; null or text that is short enough comes back
		// unchanged.
		return text == null || text.length() <= n ? text : text.substring(0, n) + "…";
	}

	/** One line for a chat message: its text, or the kind of message (as ChatAllHistoryAdapter shows it). */
	public static String getMessageDigest(EMMessage message, Context context) {
		switch (message.getType()) {
		case LOCATION:
			// For a received location, the location_recv string names the sender.
			return message.direct == EMMessage.Direct.RECEIVE
					? context.getString(R.string.location_recv, message.getFrom()) : context.getString(R.string.location_prefix);
		case IMAGE:
			// For a picture, the picture label followed by the file name.
			return context.getString(R.string.picture) + ((ImageMessageBody) message.getBody()).getFileName();
		case VOICE:
			return context.getString(R.string.voice);
		case VIDEO:
			return context.getString(R.string.video);
		case TXT:
			String text = ((TextMessageBody) message.getBody()).getMessage();
			// Text sent for a voice call carries the is_voice_call attribute and gets the
			// voice_call label in front.
			return message.getBooleanAttribute("is_voice_call", false) ? context.getString(R.string.voice_call) + text : text;
		case FILE:
			return context.getString(R.string.file);
		// Any other message type gives an empty line.
		default:
			return "";
		}
	}

	/** The name a friend is shown under: the remark, else the user name, else the chat id. */
	public static String getDisplayName(Friends friend) {
		if (!TextUtils.isEmpty(friend.name)) {
			return friend.name;
		}
		// When the remark and the user name are both empty, the chat id is used, and it may itself
		// be empty.
		return TextUtils.isEmpty(friend.username) ? friend.easemob : friend.username;
	}

	/** Files the friend under the first letter of the name shown. */
	public static void setUserHearder(String easemob, Friends friend) {
		String name = getDisplayName(friend);
		// The easemob argument is used only when every name the friend has is empty.
		friend.header = getHeader(TextUtils.isEmpty(name) ? easemob : name);
	}

	/** The index letter of a name: the first pinyin letter, upper-case; "#" for a digit or anything not a-z. */
	public static String getHeader(String name) {
		if (TextUtils.isEmpty(name)) {
			return "#";
		}
		char first = name.charAt(0);
		// Characters with no Hanyu pinyin, such as Latin letters and digits, give null and are
		// kept as they are; a Chinese character is replaced by the first letter of its first
		// reading.
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
		if (pinyin != null && pinyin.length > 0) {
			first = pinyin[0].charAt(0);
		}
		first = Character.toUpperCase(first);
		// Only A to Z pass, so a name starting with a digit or a symbol is filed under #.
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}

	/** Checks a resident identity card number: 15 digits, or 17 digits and a check character, with a real birth date. */
	public static boolean IsIDcard(String id) {
		// Exactly 15 digits, or 17 digits followed by a digit or an X in either case.
		if (id == null || !id.matches("\\d{15}|\\d{17}[\\dXx]")) {
			return false;
		}
		// The birth date starts at index 6: 6 digits with 19 put in front in the 15-digit form, 8
		// digits in the 18-character form.
		String birth = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Strict parsing rejects dates such as month 13 or day 32.
		format.setLenient(false);
		try {
			// A birth date later than now fails the check.
			if (format.parse(birth).after(new Date())) {
				return false;
			}
		} catch (ParseException e) {
			return false;
		}
		if (id.length() == 15) {
			return true;
		}
		int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Each of the first 17 digits is multiplied by its weight, and the products are
			// summed.
			sum += (id.charAt(i) - '0') * weights[i];
		}
		// The sum modulo 11 picks the expected check character from this string; a lower-case x is
		// upper-cased before the comparison.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
