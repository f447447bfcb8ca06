/*
 * Exercises the app's data helpers end to end over HTTP. UserHelper and CityHelper build the
 * requests, which are sent either at once through Tools.doHttpPost or asynchronously through
 * HttpUtils, and the answers go back through the app's own parsers. The asynchronous path goes
 * through send, which runs the Robolectric main looper until the callback arrives. Registration
 * leaves the verification code in PreferenceUtils, so register must request the code before it
 * builds the User. The destination city is also process-wide preference state, and each test sets
 * what it reads.
 */
package com.quamenia.datahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quamenia.bean.Image;
import com.quamenia.bean.User;
import com.quamenia.utils.PasswordUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/** The account, city and upload jobs, through the app's helpers and transports against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Registers as the registration screen does: a code for a new number, then User.toJson() with that code. */
	private void register(String phone, String password) throws Exception {
		// Type 0 asks for a code for a new number. veriCodeParser stores the code in
		// PreferenceUtils, which is read back below, so this call has to come first.
		UserHelper.veriCodeParser(Tools.doHttpPost(UserHelper.getCode(phone, 0)), context);
		User user = new User();
		user.phoneNumber = phone;
		user.user_name = "user" + phone;
		// The password goes through PasswordUtils.generatePassword before it is put in the user,
		// as the app sends it.
		user.password = PasswordUtils.generatePassword(password);
		user.verificationCode = PreferenceUtils.getInstance().getVerificationCode();
		UserHelper.Registerparser(Tools.doHttpPost(new JSONObject().put("transCode", "userRegister").put("data", user.toJson())));
	}

	/** The reset of a known number is AccountJobsTest.resetAForgottenPassword. */
	@Test
	public void anUnknownNumberGetsNoResetCode() throws Exception {
		try {
			// Type 1 asks for a reset code. For a number never registered, the parser throws with
			// the server's message instead of returning.
			UserHelper.veriCodeParser(Tools.doHttpPost(UserHelper.getCode("13800000002", 1)), context);
			fail("a code was sent to reset an unknown number");
		} catch (Exception e) {
			assertEquals("该手机号尚未注册", e.getMessage());
		}
	}

	@Test
	public void citiesComeThroughHttpUtilsAndDistrictsThroughDoHttpPost() throws Exception {
		// The city request travels as the form field jsonStr, the field this receive.php endpoint
		// reads.
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", CityHelper.submit().toString());
		ResponseInfo<String> answer = send(Tools.SERVER + "/api/receive.php", params);
		assertEquals(200, answer.statusCode);
		JSONObject data = new JSONObject(answer.result).getJSONObject("data");
		JSONArray hot = data.getJSONArray("hot");
		assertEquals("北京市", hot.getJSONObject(0).getString("cityName"));
		assertEquals("131", hot.getJSONObject(0).getString("cityCode"));
		// The full city list must hold more entries than the hot list.
		assertTrue(data.getJSONArray("city").length() > hot.length());

		// getArea reads the destination city from PreferenceUtils, so setting it first chooses
		// whose districts come back.
		PreferenceUtils.getInstance().setDstCity("杭州市");
		ArrayList<String> districts = CityHelper.parserArea(Tools.doHttpPost(CityHelper.getArea()));
		assertTrue(districts.contains("西湖区"));
		// For a city the server doesn't know, parserArea throws, with the message checked below.
		PreferenceUtils.getInstance().setDstCity("无名市");
		try {
			CityHelper.parserArea(Tools.doHttpPost(CityHelper.getArea()));
			fail("districts of an unknown city");
		} catch (Exception e) {
			assertEquals("没有获取到", e.getMessage());
		}
	}

	@Test
	public void anUploadedPhotoIsServedBackAtItsAddress() throws Exception {
		register("13800000003", "pw");
		String easemob = PreferenceUtils.getInstance().getEasemob();
		File photo = File.createTempFile("photo", ".jpg");
		// These bytes are compared one by one after the round trip, so any change the multipart
		// upload makes to the file content would fail the test.
		byte[] content = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, '\r', '\n', '-', '-', 4, (byte) 0xff, (byte) 0xd9};
		Files.write(photo.toPath(), content);
		// as MyInfoActivity.imageUpload sends it
		RequestParams params = new RequestParams();
		params.addBodyParameter("imageFile", photo);
		// One request carries both the file and the jsonStr field, with the updateUserInfo call
		// for this user's easemob id.
		params.addBodyParameter("jsonStr", UserHelper.submit("updateUserInfo", easemob).toString());
		ResponseInfo<String> answer = send(Tools.SERVER + "/app/API/receive.php", params);
		// The data value is itself a JSON string, so it is parsed a second time to reach photo.
		String url = new JSONObject(new JSONObject(answer.result).getString("data")).getString("photo");
		assertTrue(url.startsWith(Tools.SERVER + "/quamenia/"));
		InputStream in = new URL(url).openStream();
		assertArrayEquals(content, in.readAllBytes());
		in.close();

		// The address read back through GET_USER_PHOTO must equal the one the upload returned.
		Image image = Tools.getImage(Tools.doHttpPost(UserHelper.submit(UserHelper.TransCode.GET_USER_PHOTO, easemob)));
		assertEquals(url, image.path);
		assertEquals("user13800000003", image.user_name);
		try {
			Tools.getImage(Tools.doHttpPost(UserHelper.submit(UserHelper.TransCode.GET_USER_PHOTO, "nobody")));
			fail("a photo of an unknown user");
		} catch (Exception e) {
			// For an unknown easemob id, getImage throws with the message "0".
			assertEquals("0", e.getMessage());
		}
	}

	/** HttpUtils.send, waiting on the main looper for its callback. */
	private static ResponseInfo<String> send(String url, RequestParams params) throws Exception {
		// The callback fills this list on the main looper; the final list is what lets the
		// anonymous class write to it.
		final ArrayList<ResponseInfo<String>> answers = new ArrayList<ResponseInfo<String>>();
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// HttpUtils must deliver its callback on the main thread, which is why the wait
				// below has to idle the main looper.
				assertTrue(Looper.getMainLooper().isCurrentThread());
				answers.add(responseInfo);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				fail(msg);
			}
		});
		// Waits up to 10 s. Each pass runs the queued main-looper tasks, then sleeps 10 ms so the
		// network thread can progress.
		for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// On timeout this fails with "no answer" instead of an IndexOutOfBoundsException from
		// get(0).
		assertNotNull("no answer", answers.isEmpty() ? null : answers.get(0));
		return answers.get(0);
	}
}
