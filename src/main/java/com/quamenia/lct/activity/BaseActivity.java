/*
 * Loads the province, city and district wheel data once in onCreate into three lookup maps plus a
 * province array. It also sets the current selection to the first province, its first city, that
 * city's first district and its zip code.
 */
package com.quamenia.lct.activity;

import android.os.Bundle;

import com.quamenia.gxb.activity.MediaActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens with province / city / district wheels. It only loads the wheel data (from
 * assets/province_data.txt, one city a line: province|city|district:zip,district:zip) and offers
 * the picture and loading-dialog API of MediaActivity; its subclasses run their own setup steps.
 */
public class BaseActivity extends MediaActivity {

	/**
	 * Provinces appear in the order they first occur in the file.
	 */
	protected String[] mProvinceDatas;
	/** province -> its cities */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** city -> its districts */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** district -> zip code */
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProvinceDatas();
	}

	protected void initProvinceDatas() {
		ArrayList<String> provinces = new ArrayList<String>();
		Map<String, ArrayList<String>> cities = new HashMap<String, ArrayList<String>>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("province_data.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// For example, the line P|C|X:1,Y gives province P, city C, districts X and Y, zip
				// 1 for X and "" for Y.
				String[] parts = line.trim().split("\\|");
				// Lines with fewer than three '|' parts are skipped.
				if (parts.length < 3) {
					continue;
				}
				// The list keeps first-seen order, which the HashMap alone would lose.
				if (!cities.containsKey(parts[0])) {
					provinces.add(parts[0]);
					cities.put(parts[0], new ArrayList<String>());
				}
				cities.get(parts[0]).add(parts[1]);
				String[] districts = parts[2].split(",");
				for (int i = 0; i < districts.length; i++) {
					String[] zip = districts[i].split(":");
					districts[i] = zip[0];
					// A district name seen again replaces the zip code stored for it earlier.
					mZipcodeDatasMap.put(zip[0], zip.length > 1 ? zip[1] : "");
				}
				// A city name seen again replaces its earlier district list.
				mDistrictDatasMap.put(parts[1], districts);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException, the lines read so far are still turned into the arrays.
		mProvinceDatas = provinces.toArray(new String[provinces.size()]);
		for (String province : provinces) {
			mCitisDatasMap.put(province, cities.get(province).toArray(new String[0]));
		}
		// Without this check an empty or missing file would index an empty array.
		if (mProvinceDatas.length > 0) {
			mCurrentProviceName = mProvinceDatas[0];
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		}
	}
}
