/*
 * Part of the backend stand-in (see BackendServer): a user's friends. Friendship is made in chat (invitations
 * accepted in ChatServer), so getFriends lists the user's chat contacts that the backend knows, with their names,
 * photos and sex, and the remark the user gave each; updateRemark keeps that remark; addFriend gives a new contact's
 * name, photo and sex (its resultString a JSON string). Table friends: one row per remark, {user_easemob,
 * friends_easemob, remarkname}.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class FriendCalls {

    private FriendCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("getFriends", r -> {
            String easemob = r.data.getString("easemob");
            JSONArray data = new JSONArray();
            for (String contact : s.chat.contacts(easemob)) {
                JSONObject user = s.find("users", "easemob", contact);
                if (user != null) {
                    JSONObject remark = remark(s, easemob, contact);
                    data.put(new JSONObject().put("friends_easemob", contact).put("user_name", user.getString("user_name"))
                            .put("remarkname", remark == null ? "" : remark.getString("remarkname"))
                            .put("photo", user.optString("photo")).put("sex", user.optInt("sex")));
                }
            }
            return ok(data);
        });
        s.calls.put("updateRemark", r -> {
            String easemob = r.data.getString("user_easemob");
            String contact = r.data.getString("friends_easemob");
            if (!s.chat.contacts(easemob).contains(contact)) {
                return fail("对方不是你的好友");
            }
            JSONObject remark = remark(s, easemob, contact);
            if (remark == null) {
                remark = new JSONObject().put("user_easemob", easemob).put("friends_easemob", contact);
                s.table("friends").add(remark);
            }
            remark.put("remarkname", r.data.getString("remarkname"));
            return done("备注修改成功");
        });
        s.calls.put("addFriend", r -> {
            JSONObject user = s.find("users", "easemob", r.data.getString("easemob"));
            if (user == null) {
                return fail("没查询到该用户.");
            }
            return done(new JSONObject().put("user_name", user.getString("user_name")).put("easemob", user.getString("easemob"))
                    .put("photo", user.optString("photo")).put("sex", user.optInt("sex")).toString());
        });
    }

    /** The user's remark row for the contact, or null. */
    private static JSONObject remark(BackendServer s, String easemob, String contact) throws JSONException {
        for (JSONObject row : s.table("friends")) {
            if (row.getString("user_easemob").equals(easemob) && row.getString("friends_easemob").equals(contact)) {
                return row;
            }
        }
        return null;
    }
}
