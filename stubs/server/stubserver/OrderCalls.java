/*
 * Part of the backend stand-in (see BackendServer): orders and payment (ordersubmit, getOrderDetail, closeOrder,
 * getPrepayId, getTotalInfo, getBuyerOrderList, getSellerOrderlist, confirmSend, confirmOrder, updateOrder).
 * Table orders: one row per order, kept in the form getOrderDetail answers: {out_trade_no, buyer_easemob,
 * seller_easemob, shop_id, shop_name, consigneeAddress?, delivery_type, payment_type, introduction, count_no,
 * delivery_fee, total_fee, old_total_fee?, status, add_time (Unix seconds), list [{goods_id, type_id, goods_name,
 * type_name, number, price, discount (折), nowprice, goods_url}]}. Prices come from the goods rows (CartCalls).
 * Status: 1 unpaid, 2 paid (or payment on delivery), 3 shipped, 4 finished, 5 closed. A payment is confirmed to
 * the backend by the payment service, which is not here: nothing the app sends moves an order from 1 to 2.
 * getPrepayId answers WeChat's prepay parameters for an unpaid order; no WeChat server stands behind them.
 * An order submitted for payment on delivery (payment_type 0) starts in 2, so that the seller can ship it; stock
 * is taken at submission and given back by closeOrder. getTotalInfo sums the orders in 2-4, as buyer and as the
 * owner of the shop. The lists are newest first, 10 a page, "没有更多" (resultCode 0) past the end. There is no
 * push server here, so the order pushes the app listens to are not sent.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class OrderCalls {

    private static final SecureRandom RANDOM = new SecureRandom();

    private OrderCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("ordersubmit", r -> submit(s, r.data));
        s.calls.put("getOrderDetail", r -> {
            JSONObject order = s.find("orders", "out_trade_no", r.data.getString("out_trade_no"));
            return order == null ? fail("没有该订单") : ok(order);
        });
        s.calls.put("closeOrder", r -> {
            JSONObject order = order(s, r.data, 1);
            if (order == null) {
                return fail("该订单不能撤销");
            }
            JSONArray list = order.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject goods = CartCalls.goodsOfType(s, list.getJSONObject(i).getString("type_id"));
                if (goods != null) {
                    JSONObject type = CartCalls.type(goods, list.getJSONObject(i).getString("type_id"));
                    type.put("number", type.getInt("number") + list.getJSONObject(i).getInt("number"));
                }
            }
            order.put("status", 5);
            return done("订单已撤销");
        });
        s.calls.put("getPrepayId", r -> {
            if (order(s, r.data, 1) == null) {
                return fail("该订单不能支付");
            }
            String nonce = Long.toHexString(RANDOM.nextLong());
            String prepayId = "wx" + r.data.getString("out_trade_no");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // The sign is only a hex hash code of the nonce, prepay id and timestamp. WeChat Pay
            // signs the app payment parameters with the merchant key, so these values do not match
            // a real WeChat signature.
            return ok(new JSONObject().put("noncestr", nonce).put("package", "Sign=WXPay").put("prepayid", prepayId)
                    .put("timestamp", timestamp).put("sign", Integer.toHexString((nonce + prepayId + timestamp).hashCode())));
        });
        s.calls.put("getTotalInfo", r -> {
            JSONObject shop = s.find("shops", "easemob", r.data.getString("easemob"));
            int[] counts = new int[2];
            double[] fees = new double[2];
            for (JSONObject order : s.table("orders")) {
                int status = order.getInt("status");
                boolean bought = order.getString("buyer_easemob").equals(r.data.getString("easemob"));
                boolean sold = shop != null && order.getString("shop_id").equals(shop.getString("shop_id"));
                for (int side = 0; side < 2 && status >= 2 && status <= 4; side++) {
                    if (side == 0 ? bought : sold) {
                        counts[side] += order.getInt("count_no");
                        fees[side] += order.getDouble("total_fee");
                    }
                }
            }
            return ok(new JSONObject().put("buyer_count_no", counts[0]).put("buyer_count_fee", fees[0])
                    .put("seller_count_no", counts[1]).put("seller_count_fee", fees[1]));
        });
        s.calls.put("getBuyerOrderList", r -> page(s, r.data, "buyer_easemob", r.data.getString("easemob")));
        s.calls.put("getSellerOrderlist", r -> page(s, r.data, "shop_id", r.data.getString("shop_id")));
        s.calls.put("confirmSend", r -> move(s, r.data, 2, 3, "已确认发货"));
        s.calls.put("confirmOrder", r -> move(s, r.data, 3, 4, "已确认收货"));
        s.calls.put("updateOrder", r -> {
            JSONObject order = order(s, r.data, 1);
            if (order == null) {
                return fail("只能修改未付款的订单");
            }
            double total = order.getDouble("total_fee");
            double delivery = order.getDouble("delivery_fee");
            if (r.data.has("goods_fee")) {
                total = r.data.getDouble("goods_fee");
                if (total < delivery) {
                    return fail("应付金额不能小于运费");
                }
            } else {
                double fee = r.data.getDouble("delivery_fee");
                total += fee - delivery;
                delivery = fee;
            }
            if (!order.has("old_total_fee")) {
                order.put("old_total_fee", order.getString("total_fee"));
            }
            order.put("total_fee", CartCalls.money(total)).put("delivery_fee", delivery);
            return ok(new JSONObject().put("resultString", "修改成功").put("old_total_fee", order.getString("old_total_fee"))
                    .put("total_fee", order.getString("total_fee")).put("delivery_fee", String.valueOf(delivery)));
        });
    }

    /** The cart lines in cartList, or the one item bought now, become an order of the goods' shop. */
    private static JSONObject submit(BackendServer s, JSONObject data) throws JSONException {
        String buyer = data.getString("buyer_easemob");
        JSONArray items = data.getJSONArray("list");
        JSONArray lines = new JSONArray();
        JSONObject shop = null;
        int count = 0;
        double total = data.optDouble("delivery_fee", 0);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject goods = CartCalls.goodsOfType(s, item.getString("type_id"));
            if (goods == null) {
                return fail("该商品已下架");
            }
            JSONObject type = CartCalls.type(goods, item.getString("type_id"));
            if (type.getInt("number") < item.getInt("number")) {
                return fail(goods.getString("goods_name") + " 库存不足");
            }
            shop = s.find("shops", "shop_id", goods.getString("shop_id"));
            double discount = CartCalls.discount(s, goods);
            double nowprice = type.getDouble("price") * discount / 10;
            lines.put(new JSONObject().put("goods_id", goods.getString("goods_id")).put("type_id", type.getString("id"))
                    .put("goods_name", goods.getString("goods_name")).put("type_name", type.getString("type"))
                    .put("number", item.getInt("number")).put("price", type.getDouble("price")).put("discount", discount)
                    .put("nowprice", nowprice).put("goods_url", item.optString("goods_url", CartCalls.firstImage(goods))));
            count += item.getInt("number");
            total += nowprice * item.getInt("number");
        }
        if (shop == null) {
            return fail("请选择要结算的商品");
        }
        JSONObject address = s.find("addresses", "id", data.optString("delivery_address"));
        if (address != null && !address.getString("easemob").equals(buyer)) {
            address = null;
        }
        if (address == null && data.getInt("delivery_type") == 1) {
            return fail("请设置收货地址");
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject type = CartCalls.type(CartCalls.goodsOfType(s, lines.getJSONObject(i).getString("type_id")),
                    lines.getJSONObject(i).getString("type_id"));
            type.put("number", type.getInt("number") - lines.getJSONObject(i).getInt("number"));
        }
        JSONArray cartList = data.optJSONArray("cartList");
        for (int i = 0; cartList != null && i < cartList.length(); i++) {
            JSONObject line = s.find("carts", "id", cartList.getString(i));
            if (line != null && line.getString("easemob").equals(buyer)) {
                s.table("carts").remove(line);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject order = new JSONObject().put("out_trade_no", now + s.nextId("orders"))
                .put("buyer_easemob", buyer).put("seller_easemob", shop.getString("easemob"))
                .put("shop_id", shop.getString("shop_id")).put("shop_name", shop.getString("shop_name"))
                .put("delivery_type", data.getInt("delivery_type")).put("payment_type", data.getInt("payment_type"))
                .put("introduction", data.optString("introduction")).put("count_no", count)
                .put("delivery_fee", data.optDouble("delivery_fee", 0)).put("total_fee", CartCalls.money(total))
                .put("status", data.getInt("payment_type") == 0 ? 2 : 1).put("add_time", String.valueOf(now))
                .put("list", lines);
        if (address != null) {
            order.put("consigneeAddress", AddressCalls.shown(address));
        }
        s.table("orders").add(order);
        return ok(new JSONObject().put("out_trade_no", order.getString("out_trade_no")));
    }

    /** The order named by out_trade_no if it is in the given status, else null. */
    private static JSONObject order(BackendServer s, JSONObject data, int status) throws JSONException {
        JSONObject order = s.find("orders", "out_trade_no", data.getString("out_trade_no"));
        return order != null && order.getInt("status") == status ? order : null;
    }

    private static JSONObject move(BackendServer s, JSONObject data, int from, int to, String message)
            throws JSONException {
        JSONObject order = order(s, data, from);
        if (order == null) {
            return fail("订单状态已改变");
        }
        order.put("status", to);
        return done(message);
    }

    /** One page of the orders whose key has this value, newest first, in the statuses asked for ([] = all). */
    private static JSONObject page(BackendServer s, JSONObject data, String key, String value) throws JSONException {
        JSONArray statuses = data.getJSONArray("status");
        List<JSONObject> orders = new ArrayList<JSONObject>();
        for (JSONObject order : CartCalls.all(s, "orders", key, value)) {
            boolean wanted = statuses.length() == 0;
            for (int i = 0; i < statuses.length(); i++) {
                wanted |= statuses.getInt(i) == order.getInt("status");
            }
            if (wanted) {
                orders.add(0, order);
            }
        }
        return DiscoveryCalls.page(orders, data);
    }
}
