/*
 * A pickable shop-category entry with public fields, so a list can toggle ischecked in place.
 */
package com.quamenia.bean;

/**
 * A shop category: id "1"-"15", its name and drawable, and whether it is picked.
 */
public class Type {
	public String id;
	public String name;
	public int resId;
	public boolean ischecked;
}
