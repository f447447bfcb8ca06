package com.quamenia.bean;

/**
 * A city: its centre, its centre district (area) and the index letter (header) it is sorted by.
 */
public class City {
	public String cityName;
	public double center_lat;
	public double center_lng;
	public String cityCode;
	public String area;
	public String header;
}
