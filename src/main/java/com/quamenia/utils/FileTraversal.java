/*
 * A Parcelable holder for a folder name and its picture paths, so that a folder can travel through
 * an Intent to another screen.
 */
package com.quamenia.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture folder: its name and the paths of its pictures.
 */
public class FileTraversal implements Parcelable {
	public String filename;
	/**
	 * Never null, because both the constructor and CREATOR start from this empty list.
	 */
	public List<String> filecontent = new ArrayList<String>();

	public FileTraversal() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel must read in this same order: the name first, then the paths.
		dest.writeString(filename);
		dest.writeStringList(filecontent);
	}

	public static final Parcelable.Creator<FileTraversal> CREATOR = new Parcelable.Creator<FileTraversal>() {
		@Override
		public FileTraversal createFromParcel(Parcel source) {
			FileTraversal ft = new FileTraversal();
			ft.filename = source.readString();
			// Fills the list the constructor made instead of replacing it.
			source.readStringList(ft.filecontent);
			return ft;
		}

		@Override
		public FileTraversal[] newArray(int size) {
			return new FileTraversal[size];
		}
	};
}
