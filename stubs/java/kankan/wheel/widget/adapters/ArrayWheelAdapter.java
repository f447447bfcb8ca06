/*
 * Stand-in for the kankan wheel library (not served by any registry), a working replacement of the members
 * the app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the kankan wheel library's array adapter: the items a WheelView shows.
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;

	/**
	 * The context is ignored in this stub; the library's adapter uses it to build the item views.
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}
}
