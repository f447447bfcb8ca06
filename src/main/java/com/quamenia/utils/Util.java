/*
 * Asks the MediaStore for the file path of every external image, newest modification first. It
 * groups the paths by their parent directory into one FileTraversal per directory, in the order
 * each directory is first met.
 */
package com.quamenia.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picture-picker helper: the device's pictures grouped by folder.
 */
public class Util {
	private final Context context;

	public Util(Context context) {
		this.context = context;
	}

	/** The folders that hold pictures, newest picture first, each with its picture paths. */
	public List<FileTraversal> LocalImgFileList() {
		// Keyed by the directory's absolute path; insertion order keeps the folders ordered by
		// their newest picture, because rows arrive newest first.
		LinkedHashMap<String, FileTraversal> folders = new LinkedHashMap<String, FileTraversal>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				File parent = path == null ? null : new File(path).getParentFile();
				// Rows with no path, or with a path that has no parent directory, are skipped.
				if (parent == null) {
					continue;
				}
				FileTraversal folder = folders.get(parent.getAbsolutePath());
				if (folder == null) {
					folder = new FileTraversal();
					folder.filename = parent.getName();
					folders.put(parent.getAbsolutePath(), folder);
				}
				folder.filecontent.add(path);
			}
			cursor.close();
		}
		return new ArrayList<FileTraversal>(folders.values());
	}
}
