/*
 * Checks that a whole non-empty string holds only CJK ideographs (U+4E00–U+9FA5), ASCII letters or
 * digits.
 */
package com.quamenia.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsInputUtil {

	public static boolean isHanziLettersOrDigits(String str){
		// 编译正则表达式
		Pattern pattern = Pattern.compile("^[\u4e00-\u9fa5A-Za-z0-9]+$");
		Matcher matcher = pattern.matcher(str);
		// 字符串是否与正则表达式匹配
		return matcher.matches();
		
	}
}
