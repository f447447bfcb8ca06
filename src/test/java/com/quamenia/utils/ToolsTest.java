/*
 * Pins Tools' outputs for fixed inputs: rounding of prices and distances, ID-card validation in
 * the 18- and 15-digit forms, the display test behind isSpecialPhone, the server message read from
 * a response, and the header letter of a name.
 */
package com.quamenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of Tools that prices, distances, identity checks, screen sizes and messages rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void pricesHaveTwoDecimalsAndDistancesAtMostOne() {
		assertEquals("8.50", Tools.formatPrice(8.5));
		assertEquals("0.00", Tools.formatPrice(0));
		assertEquals("12.35", Tools.formatPrice(12.345678));
		// HotShopActivity: 2500 m is shown as formatDistance(2.5) + "km", 350 m as formatDistance(350) + "m"
		assertEquals("2.5", Tools.formatDistance(2500 / 1000d));
		// At most one decimal and no trailing zero: 350.0 gives 350, and 1.26 rounds to 1.3.
		assertEquals("350", Tools.formatDistance(350.0));
		assertEquals("1.3", Tools.formatDistance(1.26));
	}

	@Test
	public void identityCardNeedsItsCheckCharacterAndARealBirthDate() {
		assertTrue(Tools.IsIDcard("11010519491231002X"));
		assertTrue(Tools.IsIDcard("11010519491231002x"));
		// These are the first case's digits with a different last character, so the check
		// character is what fails.
		assertFalse(Tools.IsIDcard("110105194912310021"));
		assertTrue(Tools.IsIDcard("110105491231002"));
		// The 15-digit form carries a two-digit year, and month 13 makes the birth date invalid.
		assertFalse(Tools.IsIDcard("110105491331002"));
		assertFalse(Tools.IsIDcard("1101051949123100"));
		assertFalse(Tools.IsIDcard(""));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aPhoneOfTheDrawablesWidthIsNotSpecial() {
		assertFalse(Tools.isSpecialPhone(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void aWiderPhoneIsSpecial() {
		assertTrue(Tools.isSpecialPhone(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void theServersMessageIsReadFromObjectOrPlainData() {
		assertEquals("没有更多", Tools.getResultString("{\"resultCode\":0,\"data\":{\"resultString\":\"没有更多\"}}"));
		assertEquals("没有更多", Tools.getResultString("{\"resultCode\":0,\"data\":\"{\\\"resultString\\\":\\\"没有更多\\\"}\"}"));
		// Text before the first brace is skipped, and a plain string in data is itself the
		// message.
		assertEquals("该手机号尚未注册", Tools.getResultString("xx{\"resultCode\":0,\"data\":\"该手机号尚未注册\"}"));
		assertEquals("网络异常", Tools.getResultString(""));
	}

	@Test
	public void namesAreFiledUnderTheirFirstPinyinLetter() {
		assertEquals("B", Tools.getHeader("北京市"));
		assertEquals("S", Tools.getHeader("上海市"));
		assertEquals("A", Tools.getHeader("anna"));
		assertEquals("#", Tools.getHeader("9号"));
	}
}
