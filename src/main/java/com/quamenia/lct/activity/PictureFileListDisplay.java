/*
 * Lists the device's picture folders and passes the one tapped on to ImgsActivity. dataInit fills
 * folders from Util and tells FolderAdapter, which reads that same list, to redraw. A tap sends
 * the folder as a parcel together with this screen's own pic_num. When ImgsActivity answers
 * RESULT_OK, its intent goes back unchanged to whoever started this screen, and both screens
 * close; any other answer leaves the folder list open.
 */
package com.quamenia.lct.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.utils.FileTraversal;
import com.quamenia.utils.Util;

import java.util.ArrayList;

/**
 * The picture folders of the device. A folder opens in ImgsActivity (extras "data", the folder,
 * and "pic_num", the pictures already chosen); its "files" come back to this screen's caller.
 */
public class PictureFileListDisplay extends com.quamenia.gxb.activity.BaseActivity {

	private static final int REQUEST_IMGS = 1;

	/**
	 * Shared by the click listener and FolderAdapter, so a position taken from the list always
	 * indexes this same list.
	 */
	private ArrayList<FileTraversal> folders = new ArrayList<FileTraversal>();
	private FolderAdapter adapter = new FolderAdapter();

	@Override
	protected void setContentView() {
		setContentView(R.layout.picture_file_list);
	}

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void initView() {
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PictureFileListDisplay.this, ImgsActivity.class);
				// FileTraversal is Parcelable, so the whole folder, its name and all its paths,
				// travels inside the intent.
				intent.putExtra("data", folders.get(position));
				// Passed on as this screen received it; 0 when its caller gave none.
				intent.putExtra("pic_num", getIntent().getIntExtra("pic_num", 0));
				startActivityForResult(intent, REQUEST_IMGS);
			}
		});
	}

	@Override
	protected void registerListener() {
	}

	/** The pictures MediaStore knows, newest first, grouped by folder. */
	@Override
	protected void dataInit() {
		folders.addAll(new Util(this).LocalImgFileList());
		// Without this the ListView keeps the row count it last read and shows none of the folders
		// just added.
		adapter.notifyDataSetChanged();
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from ImgsActivity also arrives here but is ignored, so the user stays on the
		// folder list.
		if (requestCode == REQUEST_IMGS && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public FileTraversal getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a row is inflated only when there is none to reuse; its text
			// is set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(PictureFileListDisplay.this).inflate(R.layout.text_item, parent, false);
			}
			// Each row reads "name (n)", where n is the number of picture paths in the folder,
			// e.g. "Camera (12)".
			FileTraversal folder = folders.get(position);
			((TextView) convertView.findViewById(R.id.text)).setText(folder.filename + " (" + folder.filecontent.size() + ")");
			return convertView;
		}
	}
}
