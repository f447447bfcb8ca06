/*
 * Gives picture-taking screens two sources and a loading dialog. The camera writes to a new file
 * kept in file, and the gallery answers with a content URI that getUriString turns into a path.
 * The subclass's onActivityResult handles both request codes. showDialog and dismiss add and
 * remove the one loadingDialog made in onCreate.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quamenia.dialogFragment.LoadingDialog;
import com.quamenia.utils.PopupWindows;
import com.quamenia.utils.Tools;

import java.io.File;

/**
 * Base of the screens that take a picture: the camera / local / cancel popup (request code 1 for
 * the camera, whose picture goes into file; 2 for a local pick) and the loading dialog. It adds no
 * content: each subclass sets its own.
 */
public class MediaActivity extends FragmentActivity {

	protected File file;
	protected LoadingDialog loadingDialog;
	private PopupWindows popupWindows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new LoadingDialog();
	}

	public void showWindow(View view) {
		popupWindows = new PopupWindows(this, view);
		popupWindows.setOnItemClickListener(new PopupWindows.OnItemClickListener() {
			@Override
			public void onNeedCamera() {
				popupWindows.dismiss();
				// Named by the current millisecond count, so each shot gets a new file. The camera
				// writes there through EXTRA_OUTPUT, so the subclass reads the picture from file,
				// not from the result intent.
				file = new File(Tools.getFile(getApplicationContext()), System.currentTimeMillis() + ".jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 1);
			}

			@Override
			public void onReadLocal() {
				popupWindows.dismiss();
				selectPicFromLocal();
			}

			@Override
			public void onCancel() {
				popupWindows.dismiss();
			}
		});
	}

	/**
	 * A picture from the gallery; the result comes back under request code 2 as a content URI.
	 */
	protected void selectPicFromLocal() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 2);
	}

	/**
	 * The file path behind a picked picture's URI, or null when it has none.
	 */
	public String getUriString(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other URIs are looked up in the media store's DATA column. No cursor or no row gives
		// null, and the cursor is closed in every case.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void showDialog() {
		try {
			// Adds the dialog only when it is not already added, so repeated calls show one
			// dialog. commitAllowingStateLoss avoids the exception a plain commit throws after
			// state is saved, and any other failure is printed, not thrown.
			if (!loadingDialog.isAdded()) {
				getSupportFragmentManager().beginTransaction().add(loadingDialog, null).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismiss() {
		try {
			if (loadingDialog.isAdded()) {
				getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
