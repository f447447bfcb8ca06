/*
 * Lets the user write a message with a title, a body and up to four pictures, then sends it as one
 * multipart POST. Pictures come from the camera (request 1) or a local picker (request 2). Worker
 * threads shrink and save each picture, then post the saved File to the handler, which adds it to
 * fileList and refreshes the grid. pathList drives the grid, and fileList holds what is uploaded;
 * the two are matched by absolute path. Both lists are saved and restored with the instance state.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.lct.activity.PictureFileListDisplay;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.MyGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePublishActivity extends MediaActivity {

	private MyGridView gridView;
	/**
	 * Paths in grid order; an entry containing Tools.SERVER + "/app/" is loaded by URL and has no
	 * File in fileList.
	 */
	private ArrayList<String> pathList = new ArrayList<String>();
	/**
	 * Files to upload; their order sets the imageFile0, imageFile1 ... part names in submit.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	private ImageAdapter adapter;
	private int width;
	private int height;
	/**
	 * Side of each square grid cell, scaled from a 720-pixel-wide design to the real screen width.
	 */
	private int reqWidth;
	private Button btn_submit;
	private ImageView iv_back;
	private TextView tv_title;
	private InputMethodManager manager;
	private EditText et_msg;
	private EditText et_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_publish);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		int bgOriWidth = Tools.getWidth(R.drawable.uploadphoto_bg, this);
		// For example, a 180 px wide background gives a ratio of 0.25, so a 1080 px screen gets
		// reqWidth = 270.
		float ratio = bgOriWidth / 720f;
		reqWidth = Math.round(ratio
				* getResources().getDisplayMetrics().widthPixels);
		gridView = (MyGridView) findViewById(R.id.gridView);
		et_title = (EditText) findViewById(R.id.title);
		et_msg = (EditText) findViewById(R.id.msg);
		// Target size passed to Tools.getimage when each picked or shot picture is shrunk.
		width = Tools.getWidth(R.drawable.goods_pic_loading, this);
		height = Tools.getHeight(R.drawable.goods_pic_loading, this);
		// The close icon is decoded only to read its height, and is recycled once the grid height
		// is set.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.uploadphoto_icon_close);
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// One row of cells plus half the close icon, e.g. 270 + 40 / 2 = 290 px.
		params.height = reqWidth + bitmap.getHeight() / 2;
		gridView.setLayoutParams(params);
		bitmap.recycle();
		adapter = new ImageAdapter();
		gridView.setAdapter(adapter);
		iv_back = (ImageView) findViewById(R.id.back);
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		btn_submit = (Button) findViewById(R.id.navigation_btn_right);
		tv_title.setText("信息发布");
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onResume() {
		hideSoftInput();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putSerializable("fileList", fileList);
			outState.putStringArrayList("pathList", pathList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// The restored lists replace those the adapter reads directly, so the grid must be
			// told to rebind; an OutOfMemoryError here closes the screen instead.
			fileList = (ArrayList<File>) savedInstanceState
					.getSerializable("fileList");
			pathList = savedInstanceState.getStringArrayList("pathList");
			adapter.notifyDataSetChanged();
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				System.gc();
				finish();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order and stop at the first failure: empty title, title over two lines, empty
	 * body, then no local picture.
	 */
	private void submit() {
		String titile = et_title.getText().toString().trim();
		String content = et_msg.getText().toString().trim();
		if (TextUtils.isEmpty(titile)) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// getLineCount counts lines as laid out in the field, so wrapping counts as well as line
		// breaks.
		if (et_title.getLineCount() > 2) {
			Toast.makeText(this, "标题内容不能超过两行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "正文不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Server-URL entries in pathList do not count here; at least one local File is needed.
		if (fileList.isEmpty()) {
			Toast.makeText(this, "请上产图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog shown by the inherited showDialog stays up until a callback calls dismiss.
		showDialog();
		loadingDialog.setMessage("正在上传");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "addMessage");
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			data.put("title", titile);
			// The body is sent as HTML built from the field's styled text, while the empty check
			// above used the trimmed plain text.
			data.put("content", Html.toHtml(et_msg.getText()));
			// The server is told how many imageFile parts follow.
			data.put("length", fileList.size());
			data.put("shop_id", PreferenceUtils.getInstance().getShopId());
			json.put("data", data);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("jsonStr", json.toString());
			for (int i = 0, size = fileList.size(); i < size; i++) {
				params.addBodyParameter("imageFile" + i, fileList.get(i));
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							dismiss();
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dismiss();
							// Only a 200 reply shows the server's result text and closes the
							// screen; other codes just dismiss the dialog and keep the form.
							if (responseInfo.statusCode == 200) {
								try {
									Toast.makeText(getApplicationContext(),
											Tools.getResultString(responseInfo.result), Toast.LENGTH_SHORT)
											.show();
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void selectPicFromLocal() {
		Intent intent = new Intent(this, PictureFileListDisplay.class);
		// Tells the picker how many pictures are already listed.
		intent.putExtra("pic_num", pathList.size());
		startActivityForResult(intent, 2);
	}

	public void hideSoftInput() {

		// The keyboard is hidden only when the window's soft input state is not HIDDEN and some
		// view has focus.
		if (!(getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
				&& getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void show(View view) {
		hideSoftInput();
		showWindow(view);
	}

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One cell per listed path, plus a trailing add cell.
			return pathList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position < pathList.size()) {
				return pathList.get(position);
			}
			// The add cell has no item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.seller_image_layout, null);

				holder.iv_imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.iv_clear = (ImageView) convertView
						.findViewById(R.id.image_clear);
				ViewGroup.LayoutParams params = holder.iv_imageView.getLayoutParams();
				params.width = reqWidth;
				params.height = reqWidth;
				holder.iv_imageView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled cell may be the hidden add cell, so each bind shows it again.
			convertView.setVisibility(View.VISIBLE);
			// The add cell is hidden once four pictures are listed, which caps the grid at four.
			if (position == pathList.size()) {
				if (pathList.size() == 4) {
					convertView.setVisibility(View.GONE);
				} else {
					PicassoUtils
							.getInstance(getApplicationContext())
							.load(R.drawable.uploadphoto_bg)
							.placeholder(R.drawable.uploadphoto_bg).centerCrop()
							.resize(reqWidth, reqWidth).into(holder.iv_imageView);
					holder.iv_clear.setVisibility(View.GONE);
					holder.iv_imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							show(v);
						}
					});
				}
			} else {
				String path = pathList.get(position);
				// A local path is drawn from its matching File; if the worker thread has not yet
				// posted that File, no image load starts until the handler refreshes the grid.
				if (!path.contains(Tools.SERVER + "/app/")) {
					for (int i = 0; i < fileList.size(); i++) {
						if (path.equals(fileList.get(i).getAbsolutePath())) {

							PicassoUtils.getInstance(getApplicationContext())
									.load(fileList.get(i))
									.placeholder(R.drawable.uploadphoto_bg)
									.centerCrop().resize(reqWidth, reqWidth)
									.into(holder.iv_imageView);
							break;
						}
					}
				} else {
					PicassoUtils.getInstance(getApplicationContext())
							.load(path)
							.placeholder(R.drawable.uploadphoto_bg).centerCrop()
							.resize(reqWidth, reqWidth)
							.into(holder.iv_imageView);
				}
				holder.iv_clear.setVisibility(View.VISIBLE);
				holder.iv_clear.setTag(position);
				holder.iv_clear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes by the position captured at bind time, then drops the File with
						// the same path so both lists stay in step.
						String path = pathList.remove(position);
						if (!path.contains(Tools.SERVER + "/app/")) {
							for (int i = 0; i < fileList.size(); i++) {
								if (path.equals(fileList.get(i)
										.getAbsolutePath())) {
									fileList.remove(i);
									break;
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}

		class ViewHolder {

			ImageView iv_imageView;
			ImageView iv_clear;
		}

	}

	/**
	 * Background decode threads post each saved picture here, so it is listed and the grid
	 * refreshed on the main thread. what 1 is a camera picture, whose path is listed already.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both message kinds add the File; only kind 0 (local pick) also lists its path.
			File file = (File) msg.obj;
			fileList.add(file);
			if (msg.what == 0)
				pathList.add(file.getAbsolutePath());
			adapter.notifyDataSetChanged();
			hideSoftInput();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		hideSoftInput();
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: {
				try {
					// The path is listed at once, but compression runs off the main thread and the
					// handler puts the File into fileList later. getView matches entries by
					// absolute path, so this relies on Tools.save keeping that path.
					if (file.exists() && file.length() > 0) {
						pathList.add(file.getAbsolutePath());
						new Thread() {
							public void run() {
								// The file field is swapped for the saved result, posted as kind
								// 1, then cleared.
								Bitmap bitmap = Tools.getimage(
										file.getAbsolutePath(), width,
										height);
								file = Tools.save(file, bitmap);
								handler.obtainMessage(1, file).sendToTarget();
								bitmap.recycle();
								file = null;
							};
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 2: {// 本地
				try {
					// Decoding runs on a worker thread; the picked paths are read from the result
					// extras there.
					final Bundle bundle = data.getExtras();
					if (bundle != null
							&& bundle.getStringArrayList("files") != null) {
						new Thread() {
							@Override
							public void run() {
								ArrayList<String> list = bundle
										.getStringArrayList("files");
								for (int i = 0; i < list.size(); i++) {
									String path = list.get(i);
									Bitmap bitmap = Tools.getimage(path, width,
											height);
									// Each pick is resampled to the goods_pic_loading size and
									// saved under a millisecond-timestamp name. The handler lists
									// the saved copy's path, so it matches fileList.
									File file = new File(Tools
											.getFile(getApplicationContext()),
											System.currentTimeMillis() + ".jpg");
									file = Tools.save(file, bitmap);
									// Kind 0 makes the handler list the saved copy's path.
									handler.obtainMessage(0, file).sendToTarget();
									bitmap.recycle();
								}
							};
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
		// Super still gets every result, including cancelled ones and request codes not handled
		// here.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
