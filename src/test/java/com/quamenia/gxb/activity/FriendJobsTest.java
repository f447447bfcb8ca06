/*
 * Drives the contacts, add-friend, scan, friend-profile and friend-request screens against the
 * stub backend reached through SocialScreens. SocialScreens creates users, makes friendships,
 * signs in and sends chat-server commands such as invite, accept and poll. Tests build each screen
 * with an explicit intent and act through views or handler methods. They wait with idleUntil for
 * the asynchronous contact list, toasts or counters to change. They then assert on adapters,
 * started intents, server tables and the application's contact map. Signing out after each test
 * ends the shared session.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.AccountScreens.idleUntil;
import static com.quamenia.gxb.activity.SocialScreens.befriend;
import static com.quamenia.gxb.activity.SocialScreens.chat;
import static com.quamenia.gxb.activity.SocialScreens.server;
import static com.quamenia.gxb.activity.SocialScreens.signIn;
import static com.quamenia.gxb.activity.SocialScreens.started;
import static com.quamenia.gxb.activity.SocialScreens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.InviteMessage;
import com.quamenia.dao.InviteMessgeDao;
import com.quamenia.gxb.adapter.ContactAdapter;
import com.quamenia.view.Sidebar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** Contacts, finding a friend, a friend's profile and friend requests (jobs.md §K1-K5, N2) through their screens. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

	@After
	public void signOut() {
		SocialScreens.signOut();
	}

	/**
	 * setClass sets the component on the caller's own intent, so extras put on it beforehand are
	 * kept.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent starter) {
		return Robolectric.buildActivity(screen, starter.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static Friends friendsOf(Intent intent) {
		return intent.getParcelableExtra("friends");
	}

	/** The names the contacts screen's rows show. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Every row is inflated fresh with no convertView, including the requests row at position
		// 0.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/** Fills in and confirms the app's edit dialog. */
	private static void confirm(String text) {
		// Relies on the dialog just opened being the latest one: its content field takes the text,
		// and comfirm submits it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText(text);
		dialog.findViewById(R.id.comfirm).performClick();
	}

	@Test
	public void contactsListTheServersFriendsByLetterFindOneAndDeleteOne() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三"), li = user("李四");
		// both asked me, so no new contact reaches my cache before the screen fetches the list
		befriend(zhang, me);
		befriend(li, me);
		// A remark for li is stored on me's side, so li's row shows the remark and sorts by the
		// remark's letter.
		server().table("friends").add(new JSONObject().put("user_easemob", me.getString("easemob"))
				.put("friends_easemob", li.getString("easemob")).put("remarkname", "阿李"));
		signIn(me);
		ConstactListActivity contacts = open(ConstactListActivity.class, new Intent());
		final ListView list = (ListView) contacts.findViewById(android.R.id.list);
		final ContactAdapter adapter = (ContactAdapter) list.getAdapter();
		// Four rows: the requests row plus three contacts, me included.
		idleUntil(() -> adapter.getCount() == 4);
		// the requests row first, then by the pinyin letter of the name shown
		assertEquals(Arrays.asList("新的朋友", "阿李", "王五", "张三"), names(list));

		Sidebar sideBar = (Sidebar) contacts.findViewById(R.id.sideBar);
		long now = SystemClock.uptimeMillis();
		// y at 25.5/27 of the height is the middle of the 26th of 27 equal slots; the assertion
		// expects the list to jump to row 3, zhang's, filed under Z.
		float z = sideBar.getHeight() * (25.5f / 27);
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, z, 0));
		// The selected position counts the list's header views, so the header count is added to
		// the adapter position.
		assertEquals(3 + list.getHeaderViewsCount(), list.getSelectedItemPosition());

		((EditText) contacts.findViewById(R.id.search)).setText("张");
		ListView results = (ListView) contacts.findViewById(R.id.search_list);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		assertEquals(zhang.getString("easemob"), friendsOf(started(contacts)).easemob);

		// The item reports adapter position 3, zhang's row, as its menu info, so
		// onContextItemSelected deletes him without a real long press.
		final RoboMenuItem delete = new RoboMenuItem(R.id.delete_contact) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 3, 3);
			}
		};
		contacts.onContextItemSelected(delete);
		idleUntil(() -> adapter.getCount() == 3);
		// Afterwards the server's chat contacts for me hold only li, and the local contact map no
		// longer has zhang.
		assertEquals(Collections.singletonList(li.getString("easemob")), server().chat.contacts(me.getString("easemob")));
		assertFalse(QuameNiaApplication.getInstance().getContactList().containsKey(zhang.getString("easemob")));
	}

	@Test
	public void findAFriendByPhoneWithMyCodeAndIdToCopy() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		signIn(me);
		AddFriendsActivity find = open(AddFriendsActivity.class, new Intent().putExtra("type", 1));
		// Long-pressing the number view copies me's chat id to the clipboard.
		find.findViewById(R.id.number).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) find.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(me.getString("easemob"), clipboard.getText().toString());

		((EditText) find.findViewById(R.id.phone)).setText("13000000000");
		find.ok(null);
		idleUntil(() -> "没查询到该用户.".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) find.findViewById(R.id.phone)).setText(zhang.getString("phoneNumber"));
		find.ok(null);
		Friends found = friendsOf(started(find));
		assertEquals(zhang.getString("easemob"), found.easemob);
		assertEquals("张三", found.username);
		// isFriends 0 marks zhang as not yet a friend.
		assertEquals(0, found.isFriends);

		// The tip view opens the scanner screen.
		find.findViewById(R.id.tip).performClick();
		assertEquals(MyBarScanActivity.class.getName(), started(find).getComponent().getClassName());
	}

	/**
	 * Native graphics mode gives the code bitmap real pixels, so the PNG written below can be
	 * decoded by the scanner.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanningAFriendsCodeOpensTheirProfile() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		// the picture of the code that 张三's screen shows
		signIn(zhang);
		AddFriendsActivity his = open(AddFriendsActivity.class, new Intent().putExtra("type", 1));
		// The code is taken from zhang's own screen while zhang is signed in, so it holds zhang's
		// id.
		Bitmap code = ((BitmapDrawable) ((ImageView) his.findViewById(R.id.qr)).getDrawable()).getBitmap();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		code.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The shadow content resolver is told to return the PNG bytes for this URI, so any content
		// URI works here.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(png.toByteArray()));

		signIn(me);
		MyBarScanActivity scan = open(MyBarScanActivity.class, new Intent());
		scan.pick(null);
		Intent pick = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeding the pick result back makes the scanner decode the picture and open zhang's
		// profile.
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(zhang.getString("easemob"), friendsOf(started(scan)).easemob);
	}

	@Test
	public void aStrangersProfileSendsAFriendRequestWithTheReasonAndTheAcceptedFriendJoinsMyContacts() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		signIn(me);
		ConstactListActivity contacts = open(ConstactListActivity.class, new Intent());
		final ListView list = (ListView) contacts.findViewById(android.R.id.list);
		// Two rows before any friend exists: the requests row and me.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		Friends stranger = new Friends();
		stranger.easemob = zhang.getString("easemob");
		stranger.username = "张三";
		stranger.shopId = "0";
		FriendsMsgActivity profile = open(FriendsMsgActivity.class, new Intent().putExtra("friends", stranger));
		TextView send = (TextView) profile.findViewById(R.id.send);
		// For a stranger, the send button offers to add a friend.
		assertEquals("加为好友", send.getText().toString());
		send.performClick();
		confirm("我是王五");
		idleUntil(() -> "发送请求成功,等待对方验证".equals(ShadowToast.getTextOfLatestToast()));
		// Polling zhang's events shows a single invite from me carrying the typed reason.
		JSONArray events = chat(zhang, "poll").getJSONArray("events");
		assertEquals(1, events.length());
		assertEquals(me.getString("easemob"), events.getJSONObject(0).getString("from"));
		assertEquals("我是王五", events.getJSONObject(0).getString("reason"));

		// zhang accepts on the chat server, and the open contacts screen grows to three without
		// being reopened.
		chat(zhang, "accept", "from", me.getString("easemob"));
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("新的朋友", "王五", "张三"), names(list));
	}

	@Test
	public void aFriendsProfileChatsRemarksAndOpensTheirShop() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		befriend(zhang, me);
		String shopId = server().nextId("shops") + "f";
		zhang.put("shop_id", shopId);
		// The shop row is added straight to the server table, and its id is also set on zhang's
		// user record.
		server().table("shops").add(new JSONObject().put("shop_id", shopId).put("easemob", zhang.getString("easemob"))
				.put("shop_name", "张三小店").put("shop_ad", new JSONArray().put("seed/banner4.png")).put("Introduction", "")
				.put("telNumber", "").put("province", "湖北省").put("city", "武汉市").put("district", "洪山区")
				.put("address", "").put("latitude", 30.5).put("longtitude", 114.3));
		signIn(me);
		// as the contacts screen holds him
		Friends friend = new Friends();
		friend.easemob = zhang.getString("easemob");
		friend.username = "张三";
		// Being in the contact map makes the profile treat zhang as a friend, so send opens a chat
		// instead of a request.
		QuameNiaApplication.getInstance().getContactList().put(friend.easemob, friend);
		final FriendsMsgActivity profile = open(FriendsMsgActivity.class, new Intent().putExtra("friends", friend));
		// The address arrives from a request after the screen opens, so the test waits until the
		// text is non-empty.
		idleUntil(() -> ((TextView) profile.findViewById(R.id.address)).getText().length() > 0);
		assertEquals("湖北省 武汉市", ((TextView) profile.findViewById(R.id.address)).getText().toString());

		// update opens the remark dialog; the name changes on screen at once, while the server
		// write is confirmed later by a toast.
		profile.update(null);
		confirm("老张");
		assertEquals("老张", ((TextView) profile.findViewById(R.id.name)).getText().toString());
		idleUntil(() -> "备注修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老张", server().find("friends", "friends_easemob", friend.easemob).getString("remarkname"));

		profile.shopEnter(null);
		Intent shop = started(profile);
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("张三小店", ((com.quamenia.bean.Shop) shop.getParcelableExtra("shop")).shop_name);

		FriendsMsgActivity again = open(FriendsMsgActivity.class, new Intent().putExtra("friends", friend));
		again.findViewById(R.id.send).performClick();
		Intent chatting = started(again);
		assertEquals(ChattingActivity.class.getName(), chatting.getComponent().getClassName());
		assertEquals(friend.easemob, chatting.getStringExtra("userId"));

		// A profile of oneself, marked as a friend, refuses to chat and shows a toast.
		Friends self = new Friends();
		self.easemob = me.getString("easemob");
		self.isFriends = 1;
		open(FriendsMsgActivity.class, new Intent().putExtra("friends", self)).findViewById(R.id.send).performClick();
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRequestThatArrivedIsListedAcceptedJoinsMyContactsAndOpensTheProfile() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三"), li = user("李四");
		befriend(me, li);
		signIn(me);
		// The invite arrives while me is signed in, so the requests row's unread count reaches 1.
		chat(zhang, "invite", "to", me.getString("easemob"), "reason", "我是张三");
		final Friends requests = QuameNiaApplication.getInstance().getContactList().get("new_friends");
		idleUntil(() -> requests.unReaderMsg == 1);
		// the contacts, fetched from the server, keep the requests row and its count
		ConstactListActivity contacts = open(ConstactListActivity.class, new Intent());
		final ListView list = (ListView) contacts.findViewById(android.R.id.list);
		final ContactAdapter adapter = (ContactAdapter) list.getAdapter();
		// Three rows: the requests row, li and me.
		idleUntil(() -> adapter.getCount() == 3);
		assertEquals("1", ((TextView) adapter.getView(0, null, list).findViewById(R.id.tv_number)).getText().toString());
		// Clicking the first data row, past the headers, opens the invitations screen.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent starter = started(contacts);
		assertEquals(NewFriendsInviteActivity.class.getName(), starter.getComponent().getClassName());

		NewFriendsInviteActivity invitations = open(NewFriendsInviteActivity.class, starter);
		// Opening the invitations screen resets the unread count to 0.
		assertEquals(0, requests.unReaderMsg);
		ListView rows = (ListView) invitations.findViewById(R.id.chat_list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("我是张三", ((TextView) row.findViewById(R.id.reason)).getText().toString());
		final TextView accept = (TextView) row.findViewById(R.id.button);
		accept.performClick();
		// The button text changes once accepting has finished; the server then lists li and zhang,
		// in that order.
		idleUntil(() -> "已同意".equals(accept.getText().toString()));
		assertEquals(Arrays.asList(li.getString("easemob"), zhang.getString("easemob")), server().chat.contacts(me.getString("easemob")));
		List<InviteMessage> stored = new InviteMessgeDao(invitations).getMessagesList();
		assertEquals(InviteMessage.InviteMesageStatus.AGREED, stored.get(0).status);
		// the contacts screen, still open, lists the new friend
		idleUntil(() -> adapter.getCount() == 4);
		assertEquals(Arrays.asList("新的朋友", "李四", "王五", "张三"), names(list));

		// Tapping the accepted row opens zhang's profile.
		rows.performItemClick(row, 0, 0);
		Friends profile = friendsOf(started(invitations));
		assertEquals(zhang.getString("easemob"), profile.easemob);
		assertEquals("张三", profile.username);
	}

	@Test
	public void aRequestRowDrawnAgainForAnotherRequestShowsOnlyThatUserAndCanAcceptIt() throws Exception {
		// AsyncTasks run inline on the calling thread, so tasks started by the screens finish
		// before the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		JSONObject me = user("王五"), zhang = user("张三"), li = user("李四");
		signIn(me);
		final Friends requests = QuameNiaApplication.getInstance().getContactList().get("new_friends");
		chat(li, "invite", "to", me.getString("easemob"), "reason", "");
		idleUntil(() -> requests.unReaderMsg == 1);
		ListView rows = (ListView) open(NewFriendsInviteActivity.class, new Intent()).findViewById(R.id.chat_list);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.button).performClick();
		idleUntil(() -> QuameNiaApplication.getInstance().getContactList().containsKey(li.optString("easemob")));
		chat(zhang, "invite", "to", me.getString("easemob"), "reason", "");
		idleUntil(() -> requests.unReaderMsg == 1);

		// Wraps the server's getUserPhoto handler to count lookups; the finally block puts the
		// original back.
		final int[] lookups = { 0 };
		final BackendServer.Call photo = server().calls.get("getUserPhoto");
		server().calls.put("getUserPhoto", r -> {
			lookups[0]++;
			return photo.answer(r);
		});
		try {
			// rows drawn before any lookup answers: 张三's request, then 李四's accepted one
			rows = (ListView) Robolectric.buildActivity(NewFriendsInviteActivity.class).create().start().resume().get()
					.findViewById(R.id.chat_list);
			// One view is taken for position 1, then reused for position 0 twice and back for 1,
			// as a list recycles rows.
			View row = rows.getAdapter().getView(1, null, rows);
			rows.getAdapter().getView(0, row, rows);
			rows.getAdapter().getView(0, row, rows);
			// After binding zhang's pending request, the reused row's button is enabled.
			assertTrue(row.findViewById(R.id.button).isEnabled());
			rows.getAdapter().getView(1, row, rows);
			shadowOf(Looper.getMainLooper()).idle();
			// After all four bindings and idling, the row shows only li's name and exactly one
			// photo lookup ran, so lookups from the earlier bindings neither overwrote the row nor
			// repeated.
			assertEquals("李四", ((TextView) row.findViewById(R.id.name)).getText().toString());
			assertEquals(1, lookups[0]);
		} finally {
			server().calls.put("getUserPhoto", photo);
		}
	}
}
