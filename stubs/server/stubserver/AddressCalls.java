/*
 * Part of the backend stand-in (see BackendServer): delivery addresses (getAddress, getDefaultAddress, addAddress,
 * updateAddress, deleteAddress). Table addresses: {id, easemob, linkman, phoneNumber, province, city, district,
 * address, status (1 = the user's default; saving one with status 1 clears it on the user's others)}.
 * updateAddress is sent with the keys provice and phone, addAddress with province and phoneNumber.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class AddressCalls {

    private static final String[] KEYS = {"id", "linkman", "phoneNumber", "province", "city", "district", "address", "status"};

    private AddressCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("getAddress", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject address : CartCalls.all(s, "addresses", "easemob", r.data.getString("easemob"))) {
                data.put(shown(address));
            }
            return data.length() == 0 ? fail("您还没有收货地址") : ok(data);
        });
        s.calls.put("getDefaultAddress", r -> {
            for (JSONObject address : CartCalls.all(s, "addresses", "easemob", r.data.getString("easemob"))) {
                if (address.getInt("status") == 1) {
                    return ok(shown(address));
                }
            }
            return fail("请设置收货地址");
        });
        s.calls.put("addAddress", r -> {
            JSONObject address = new JSONObject().put("id", s.nextId("addresses")).put("easemob", r.data.getString("easemob"));
            s.table("addresses").add(address);
            return save(s, address, r.data, r.data.getString("province"), r.data.getString("phoneNumber"));
        });
        s.calls.put("updateAddress", r -> {
            JSONObject address = s.find("addresses", "id", r.data.getString("id"));
            if (address == null || !address.getString("easemob").equals(r.data.getString("easemob"))) {
                return fail("没有该收货地址");
            }
            return save(s, address, r.data, r.data.getString("provice"), r.data.getString("phone"));
        });
        s.calls.put("deleteAddress", r -> {
            JSONObject address = s.find("addresses", "id", r.data.getString("id"));
            if (address == null) {
                return fail("删除失败");
            }
            s.table("addresses").remove(address);
            return done("删除成功");
        });
    }

    private static JSONObject save(BackendServer s, JSONObject address, JSONObject data, String province, String phone)
            throws JSONException {
        address.put("linkman", data.getString("linkman")).put("phoneNumber", phone).put("province", province)
                .put("city", data.getString("city")).put("district", data.getString("district"))
                .put("address", data.getString("address")).put("status", data.getInt("status"));
        if (address.getInt("status") == 1) {
            for (JSONObject other : CartCalls.all(s, "addresses", "easemob", address.getString("easemob"))) {
                if (other != address) {
                    other.put("status", 0);
                }
            }
        }
        return ok(new JSONObject().put("id", address.getString("id")));
    }

    /** An address as the app reads it. */
    static JSONObject shown(JSONObject address) throws JSONException {
        JSONObject shown = new JSONObject();
        for (String key : KEYS) {
            shown.put(key, address.get(key));
        }
        return shown;
    }
}
