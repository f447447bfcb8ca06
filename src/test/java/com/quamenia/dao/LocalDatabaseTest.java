/*
 * Robolectric tests that drive the app's DAOs against the shared database, one job per test:
 * per-user collections, muted users, friend invitations, the city list and per-city districts. The
 * database is closed after each test.
 */
package com.quamenia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.City;
import com.quamenia.bean.InviteMessage;
import com.quamenia.bean.InviteMessage.InviteMesageStatus;
import com.quamenia.db.DBOperator;
import com.quamenia.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The local database jobs, through the app's own DAOs on DBOperator's tables. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() {
		// DBOperator is a process-wide singleton; each test has a fresh application and files.
		DBOperator.getInstance(context).closeDBDataBase();
	}

	@Test
	public void goodsCollectionIsSavedFoundAndDeletedPerUser() {
		GoodsDao dao = new GoodsDao(context);
		dao.saveGoods("g1", "alice");
		// The same goods id saved for alice is not a collection for bob, so lookups match both the
		// id and the user.
		assertTrue(dao.isCollection("g1", "alice"));
		assertFalse(dao.isCollection("g1", "bob"));
		dao.deleteGoods("g1", "alice");
		assertFalse(dao.isCollection("g1", "alice"));
	}

	/** GoodsCollecFragment deletes on a background thread while GoodsDetailActivity reads and saves on the main one. */
	@Test
	public void goodsCollectionsOnTwoThreadsAtOnce() throws Exception {
		// A second DAO saves bob's goods on its own thread while this thread saves and reads
		// alice's. An exception on that thread would not fail the test by itself, so it is kept in
		// failed and asserted null after join.
		final GoodsDao background = new GoodsDao(context);
		final RuntimeException[] failed = new RuntimeException[1];
		Thread thread = new Thread(() -> {
			try {
				for (int i = 0; i < 20; i++) {
					background.saveGoods("g" + i, "bob");
				}
			} catch (RuntimeException e) {
				failed[0] = e;
			}
		});
		thread.start();
		GoodsDao dao = new GoodsDao(context);
		for (int i = 0; i < 20; i++) {
			dao.saveGoods("g" + i, "alice");
			assertTrue(dao.isCollection("g" + i, "alice"));
		}
		thread.join();
		assertNull(failed[0]);
		// g19 is bob's last save, so finding it shows the last of the thread's writes landed.
		assertTrue(dao.isCollection("g19", "bob"));
	}

	@Test
	public void shopCollectionIsSavedFoundAndDeletedPerUser() {
		ShopDao dao = new ShopDao(context);
		dao.saveShop("12", "alice");
		assertTrue(dao.isCollection("12", "alice"));
		assertFalse(dao.isCollection("12", "bob"));
		dao.deleteShop("12", "alice");
		assertFalse(dao.isCollection("12", "alice"));
	}

	@Test
	public void mutedUsersAreListedByEasemobOncePerOwner() {
		DisableDao dao = new DisableDao(context);
		dao.saveUser("bob", "alice");
		// Saving the same pair twice must still list bob once for alice, and carol, muted by dave,
		// must not appear.
		dao.saveUser("bob", "alice");
		dao.saveUser("carol", "dave");
		assertEquals(Arrays.asList("bob"), dao.getUserList("alice"));
		dao.deleteUser("bob", "alice");
		assertFalse(dao.isDisabled("bob", "alice"));
		// Deleting the only entry leaves an empty list rather than null.
		assertTrue(dao.getUserList("alice").isEmpty());
	}

	@Test
	public void friendInvitationsAreListedAcceptedAndDeleted() {
		InviteMessgeDao dao = new InviteMessgeDao(context);
		InviteMessage invite = new InviteMessage();
		invite.from = "bob";
		invite.reason = "hi";
		invite.status = InviteMesageStatus.BEINVITEED;
		dao.saveMessage(invite);
		InviteMessage apply = new InviteMessage();
		apply.from = "carol";
		apply.groupId = "g1";
		apply.groupName = "group";
		apply.status = InviteMesageStatus.BEAPPLYED;
		dao.saveMessage(apply);

		ArrayList<InviteMessage> list = dao.getMessagesList();
		assertEquals(2, list.size());
		// The order of the list is not asserted, so the invitation from bob is picked by its
		// sender.
		InviteMessage first = list.get(0).from.equals("bob") ? list.get(0) : list.get(1);
		assertNull(first.groupId);
		assertEquals("hi", first.reason);
		assertEquals(InviteMesageStatus.BEINVITEED, first.status);

		// as NewFriendsInviteActivity accepts: the status ordinal is written by id
		ContentValues values = new ContentValues();
		values.put("status", InviteMesageStatus.AGREED.ordinal());
		// first.id comes from the listed row, so the update targets exactly that invitation.
		dao.updateMessage(first.id, values);
		// deleteMessage takes the sender name, and here it removes carol's group application.
		dao.deleteMessage("carol");
		list = dao.getMessagesList();
		assertEquals(1, list.size());
		assertEquals("bob", list.get(0).from);
		assertEquals(InviteMesageStatus.AGREED, list.get(0).status);
	}

	@Test
	public void cityListIsReplacedAndReadBackWithCodes() {
		CityDao dao = new CityDao(context);
		// The second save replaces the first, so Old is gone and only the two new cities remain,
		// in saved order.
		dao.saveCityList(new ArrayList<City>(Arrays.asList(city("Old", "000"))));
		dao.saveCityList(new ArrayList<City>(Arrays.asList(city("Xiamen", "0592"), city("Fuzhou", "0591"))));
		ArrayList<City> list = dao.getCityList();
		assertEquals(2, list.size());
		assertEquals("Xiamen", list.get(0).cityName);
		assertEquals("0592", list.get(0).cityCode);
		assertEquals(24.48, list.get(0).center_lat, 1e-9);
		assertEquals(118.08, list.get(0).center_lng, 1e-9);
	}

	@Test
	public void districtsSavedForTheTargetCityAreCachedByTheApplication() {
		CityDao dao = new CityDao(context);
		// saveArea files districts under the DstCity preference at the time of the call, so the
		// preference is switched between the two saves.
		PreferenceUtils.getInstance().setDstCity("Xiamen");
		dao.saveArea(new ArrayList<String>(Arrays.asList("Siming", "Huli")));
		PreferenceUtils.getInstance().setDstCity("Fuzhou");
		dao.saveArea(new ArrayList<String>(Arrays.asList("Gulou")));
		assertEquals(Arrays.asList("Siming", "Huli"), dao.getAreaList("Xiamen"));
		// A city that was never saved reads back as null, not as an empty list.
		assertNull(dao.getAreaList("Quanzhou"));

		// what ShopListActivity and AreaSelectActivity read: the application's map, filled from CityDao
		QuameNiaApplication app = QuameNiaApplication.getInstance();
		// Both cities appear with the lists saved above, each under the name that was DstCity
		// during its save.
		assertEquals(Arrays.asList("Siming", "Huli"), app.getAreaList().get("Xiamen"));
		assertEquals(Arrays.asList("Gulou"), app.getAreaList().get("Fuzhou"));
	}

	/**
	 * Every test city gets the same centre, 24.48 and 118.08, so only the name and code tell them
	 * apart.
	 */
	private static City city(String name, String code) {
		City city = new City();
		city.cityName = name;
		city.cityCode = code;
		city.center_lat = 24.48;
		city.center_lng = 118.08;
		return city;
	}
}
