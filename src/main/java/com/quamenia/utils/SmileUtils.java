/*
 * Draws a circle over each emoji code in a text. The code's characters stay in the text underneath
 * the picture.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the chat's emoji codes, such as [):], as small pictures in the text.
 */
public class SmileUtils {
	/** The same code form that the notification text replaces with [表情]. */
	private static final Pattern EMOJI = Pattern.compile("\\[.{2,3}\\]");

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = new SpannableString(text);
		// 18 dp at the screen's density; at density 2 this is 36 px.
		int size = Math.round(18 * context.getResources().getDisplayMetrics().density);
		Matcher matcher = EMOJI.matcher(text);
		// Any two or three characters inside brackets count, so [):] matches but [abcd] does not,
		// and every match gets the same yellow circle.
		while (matcher.find()) {
			// A new drawable for each match, each with its own bounds.
			GradientDrawable face = new GradientDrawable();
			face.setShape(GradientDrawable.OVAL);
			face.setColor(Color.rgb(255, 200, 0));
			face.setBounds(0, 0, size, size);
			// The span covers the whole code, so its brackets and characters draw as the picture
			// but stay in the text.
			spannable.setSpan(new ImageSpan(face), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
