/*
 * Shows one shop, passed in as the "shop" intent extra, as a header above a pull-to-refresh list
 * of its goods laid out two per row. A pull-down clears goodsList and posts a "getShopGoods" query
 * through getData, whose callback appends the parsed goods and refreshes GoodsAdapter; onDestroy
 * nulls goodsList, so the callback and getCount check it for null. The header's collect checkbox
 * posts a collect or remove request on a background task, mirrors a non-empty reply in ShopDao and
 * passes it to each QuameniaEventListener held by ActivityManager. Header buttons open chat,
 * phone, share, map and introduction screens.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.dao.ShopDao;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.MessageUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.TimeLimitLayout;
import com.quamenia.view.TimeLimitLayout.OnStopListener;
import com.quamenia.view.TopView;
import com.easemob.chat.EMChat;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Screen built on BaseActivity's hooks; initView has to run before onResume, because onResume
 * reads cb_collect, dao and shop, all set while initView builds the header.
 */
public class ShopActivity extends BaseActivity {
    /**
     * Pull-to-refresh wrapper whose inner ListView carries the shop header; getData calls
     * onRefreshComplete on both failure and success.
     */
    private PullToRefreshListView listView;
    /**
     * Goods of the shop in server order; the adapter shows items 2k and 2k+1 on row k. Set to null
     * in onDestroy and rebuilt in onRestart.
     */
    private ArrayList<Goods> goodsList = new ArrayList<Goods>();
    private LinearLayout mapRelativeLayout;
    private TextView tv_phone, tv_name, tv_dis, tv_des, tv_address;

    private ImageView iv_new, iv_limit, iv_hot, iv_recommend;

    /**
     * Parcelable read from the "shop" extra in initView; the header, the requests and the intents
     * sent to other screens all read from it.
     */
    private Shop shop;
    private ShopDao dao;
    private CheckBox cb_collect;
    /**
     * Skip flag for the collect checkbox: while false, the next change callback only flips it to
     * true and sends nothing.
     */
    private boolean init = false;

    /**
     * From the "collect" extra, default false; when true, onResume ticks the box even if ShopDao
     * has no record for the user.
     */
    private boolean collect = false;

    /**
     * Reads the extras before getHeaderView runs, since the header is filled from shop; the header
     * goes onto the inner ListView found under android.R.id.list before setAdapter is called.
     */
    @Override
    public void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        dao = new ShopDao(this);
        shop = getIntent().getParcelableExtra("shop");
        collect = getIntent().getBooleanExtra("collect", false);
        adapter = new GoodsAdapter();
        // 通过列表适配器添加一个（listview。addHeader（view））的布局
        ((ListView) listView.findViewById(android.R.id.list)).addHeaderView(getHeaderView());
        listView.setAdapter(adapter);
        // Only pull-down is enabled, so the empty pull-up callback in registerListener is not
        // reached by pulling.
        listView.setMode(Mode.PULL_FROM_START);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When goodsList has been nulled it is recreated and listView.start() is called again to
        // reload; a missing shop closes the screen instead.
        if (goodsList == null && shop != null) {
            goodsList = new ArrayList<Goods>();
            listView.start();
        }
        if (shop == null)
            finish();
    }

    @Override
    protected void onResume() {
        // A stored easemob id marks a logged-in user; with none, the checkbox and init are left
        // untouched.
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (!TextUtils.isEmpty(easemob)) {
            // The setChecked(true) below fires the change listener unless the box is already ticked.
            // With init false, that first callback only sets init back to true, so showing the
            // saved state sends no request; a ticked box fires nothing, so init stays true.
            init = cb_collect.isChecked();// 忽略下面 setChecked 触发的那次回调
            if (dao.isCollection(shop.shop_id, easemob) || collect) {
                cb_collect.setChecked(true);// 在onresume里面根据数据库中数据判断是否被收藏。
            } else {
                // Nothing is ticked here, so no callback comes and the user's next tap must be
                // handled at once.
                init = true;
            }
        }
        super.onResume();
    }

    // 点击联系店家
    public void contactOwner(View view) {
        // Checks in order: no stored id opens login; the user's own shop gives a toast; a chat SDK
        // that is not logged in opens login; otherwise it texts or chats.
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) {
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        } else if (easemob.equals(shop.easemob)) {
            Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
        } else if (!EMChat.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        } else {
            // A shop with no chat id but a phone number is reached by a message through
            // MessageUtils instead of the chat screen.
            if (TextUtils.isEmpty(shop.easemob) && !TextUtils.isEmpty(shop.telNumber)) {
                MessageUtils.sendMessage(shop.telNumber);
            } else {
                // 跳转到聊天界面
                Intent intent = new Intent(this, ChattingActivity.class);
                intent.putExtra("chatType", 1);
                intent.putExtra("userId", shop.easemob);
                startActivity(intent);
            }

        }
    }

    /**
     * Inflates R.layout.shop and fills it from shop; the collect checkbox is looked up in the
     * activity's own layout, not the header, and gets its listener here. Called once from
     * initView.
     */
    public View getHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.shop, null);
        TopView topView = (TopView) view.findViewById(R.id.shop_background);
        mapRelativeLayout = (LinearLayout) view.findViewById(R.id.show_map);
        tv_phone = (TextView) view.findViewById(R.id.phone_number);
        // The banner spans the screen width and takes its height from the loading image via
        // Tools.getHeight; the same height is passed to initData.
        ViewGroup.LayoutParams params = topView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = Tools.getHeight(this, R.drawable.pic_shop_loading);
        topView.setLayoutParams(params);
        topView.initData(shop, null, shop.url, R.drawable.pic_shop_loading,
                Tools.getHeight(this, R.drawable.pic_shop_loading), false);
        // 收藏按钮

        cb_collect = (CheckBox) findViewById(R.id.ico);

        tv_name = (TextView) view.findViewById(R.id.shop_name);
        tv_dis = (TextView) view.findViewById(R.id.distance_number);
        tv_des = (TextView) view.findViewById(R.id.des);
        tv_address = (TextView) view.findViewById(R.id.address);
        iv_new = (ImageView) view.findViewById(R.id.is_new);
        iv_limit = (ImageView) view.findViewById(R.id.is_limit);
        iv_hot = (ImageView) view.findViewById(R.id.is_hot);
        iv_recommend = (ImageView) view.findViewById(R.id.is_recommend);

        tv_name.setText(shop.shop_name);
        // Province, city, area and street are joined with no separators.
        tv_address.setText(new StringBuilder().append(shop.shopAddressProvince).append(shop.shopAddressCity)
                .append(shop.shopAddressArea).append(shop.address).toString());
        // distance is taken as metres: 2500 gives 2.5 with "km", while 1000 gives exactly 1.0,
        // which is not above 1, so it prints in metres.
        if (shop.distance / 1000D > 1)
            tv_dis.setText(new StringBuilder().append(Tools.formatDistance(shop.distance / 1000D)).append("km")
                    .toString());
        else
            tv_dis.setText(new StringBuilder().append(Tools.formatDistance(shop.distance)).append("m").toString());
        // A null or empty introduction falls back to a fixed placeholder text.
        if (TextUtils.isEmpty(shop.Introduction))
            tv_des.setText("这家店老板很懒，什么也没写");
        else
            tv_des.setText(shop.Introduction);
        // Each badge shows only for the value 1; any other value hides it.
        if (shop.is_hot == 1) {
            iv_hot.setVisibility(View.VISIBLE);
        } else {
            iv_hot.setVisibility(View.GONE);
        }
        if (shop.is_new == 1) {
            iv_new.setVisibility(View.VISIBLE);
        } else {
            iv_new.setVisibility(View.GONE);
        }
        if (shop.is_recommand == 1) {
            iv_recommend.setVisibility(View.VISIBLE);
        } else {
            iv_recommend.setVisibility(View.GONE);
        }
        if (shop.is_promotion == 1) {
            iv_limit.setVisibility(View.VISIBLE);
        } else {
            iv_limit.setVisibility(View.GONE);
        }
        // Tapping the description opens the full introduction with the same shop parcel.
        tv_des.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopActivity.this, ShopIntroductionActivity.class);
                intent.putExtra("shop", shop);
                startActivity(intent);
            }
        });
        // 实现点击收藏后向后台发送收藏请求并且更新数据库
        cb_collect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            // Every tick change lands here, including those made in code by onResume and by the
            // no-login branch below.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String easemob = PreferenceUtils.getInstance().getEasemob();
                // Without a stored id the box is unticked and the login screen opens; no request
                // is sent.
                if (TextUtils.isEmpty(easemob)) {
                    cb_collect.setChecked(false);
                    Intent intent = new Intent(ShopActivity.this, UserLoginActivity.class);
                    startActivity(intent);
                } else {
                    LogUtils.logV("初始化收藏...");
                    // Absorbs the callback caused by onResume's setChecked(true) and re-arms the
                    // flag for real taps.
                    if (!init)
                        init = true;
                    else if (isChecked) {// 收藏
                        // Collect: the request JSON from Shophelper.submit(shop_id) is built on
                        // the main thread and posted in doInBackground, with a loading dialog
                        // shown meanwhile.
                        new AsyncTask<JSONObject, Void, String>() {

                            @Override
                            protected void onPreExecute() {
                                showDialog();
                                loadingDialog.setMessage("请稍后..");
                                super.onPreExecute();
                            }

                            @Override
                            protected String doInBackground(JSONObject... params) {
                                // Tools.doHttpPost returns the response body; onPostExecute treats
                                // any non-empty string as success without parsing it.
                                return Tools.doHttpPost(params[0]);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                dismiss();
                                LogUtils.logV("result=" + result);
                                if (!TextUtils.isEmpty(result)) {
                                    String easemob = PreferenceUtils.getInstance().getEasemob();
                                    // The local record is keyed by shop id and the current user's
                                    // id, the same pair onResume checks with isCollection.
                                    dao.saveShop(shop.shop_id, easemob);// 保存到数据库
                                    Intent intent = new Intent();
                                    intent.putExtra("shop_id", shop.shop_id);
                                    // The collect path sends no type, so listeners reload; the
                                    // remove path below tags the event with type "delete".
                                    ArrayList<QuameniaEventListener> list = ActivityManager.getInstance().eventList;
                                    // Each registered listener gets the same intent under the
                                    // "shop_refresh" key, on the main thread where onPostExecute
                                    // runs.
                                    for (int i = 0; i < list.size(); i++) {
                                        list.get(i).onEvent(intent, "shop_refresh");
                                    }
                                    Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "收藏失败，网络异常", Toast.LENGTH_LONG).show();
                                }
                                super.onPostExecute(result);
                            }
                        }.execute(Shophelper.submit(shop.shop_id));
                    } else {// 取消收藏
                        // Remove: same flow as collect, but the body comes from
                        // Shophelper.submitDel and success deletes the local record.
                        new AsyncTask<JSONObject, Void, String>() {

                            @Override
                            protected void onPreExecute() {
                                showDialog();
                                loadingDialog.setMessage("请稍后..");
                                super.onPreExecute();
                            }

                            @Override
                            protected String doInBackground(JSONObject... params) {
                                return Tools.doHttpPost(params[0]);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                dismiss();
                                LogUtils.logV("result=" + result);
                                if (!TextUtils.isEmpty(result)) {
                                    String easemob = PreferenceUtils.getInstance().getEasemob();
                                    dao.deleteShop(shop.shop_id, easemob);// 从数据库删除

                                    Intent intent = new Intent();
                                    intent.putExtra("shop_id", shop.shop_id);
                                    // Only the remove path sets this type extra.
                                    intent.putExtra("type", "delete");
                                    ArrayList<QuameniaEventListener> list = ActivityManager.getInstance().eventList;
                                    for (int i = 0; i < list.size(); i++) {
                                        list.get(i).onEvent(intent, "shop_refresh");
                                    }
                                    Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败，网络异常", Toast.LENGTH_LONG).show();
                                }
                                super.onPostExecute(result);
                            }
                        }.execute(Shophelper.submitDel(shop.shop_id));
                    }
                }

            }
        });

        // The address strip opens MapActivity with the shop parcel.
        mapRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopActivity.this, MapActivity.class);
                intent.putExtra("shop", shop);
                startActivity(intent);
            }
        });
        // With no phone number a fixed notice is shown; tel checks the same field before dialling.
        if (TextUtils.isEmpty(shop.telNumber)) {
            tv_phone.setText("暂未提供联系方式");
        } else {
            tv_phone.setText("" + shop.telNumber);// 设置电话号码
        }
        return view;
    }

    // 到分享页面
    public void shopShare(View view) {
        // The share screen receives the whole shop parcel.
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("shop", shop);
        startActivity(intent);
    }

    // 打电话跳转
    public void tel(View view) {
        // ACTION_CALL dials at once instead of opening the dialler; on Android it needs the
        // CALL_PHONE permission.
        if (TextUtils.isEmpty(shop.telNumber)) {
            Toast.makeText(getApplicationContext(), "没有提供电话哦", Toast.LENGTH_SHORT).show();
        } else {
            // 打电话跳转
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + shop.telNumber));
            startActivity(intent);
        }

    }

    /**
     * Click handler that closes the screen.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The list is cleared and nulled; getData's callback and getCount check for null because a
        // request can finish after this.
        goodsList.clear();
        goodsList = null;
        super.onDestroy();
    }

    /**
     * Posts the JSON as the form field "jsonStr" to the receive.php endpoint; results are
     * appended, not swapped in, so callers clear the list first.
     */
    private void getData(JSONObject json) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("jsonStr", json.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Ends the refresh spinner before the toast, so a failed pull does not
                        // stay spinning.
                        listView.onRefreshComplete();
                        Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        listView.onRefreshComplete();
                        // A success callback with any other status only closes the spinner.
                        if (responseInfo.statusCode == 200) {
                            try {
                                LogUtils.logV(responseInfo.result);
                                // A parse error from GoodsHelper.listParser is caught and printed,
                                // leaving the list as it was.
                                if (goodsList != null) {
                                    goodsList.addAll(GoodsHelper.listParser(responseInfo.result));
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }

                });
    }

    /**
     * Used only to post the right-hand countdown of each row; the left one posts through its own
     * view.
     */
    private Handler handler = new Handler();
    /**
     * Created in initView; it reads goodsList directly, so changes to the list need
     * notifyDataSetChanged to show.
     */
    private GoodsAdapter adapter;

    /**
     * Nothing to do after the content view is set.
     */
    @Override
    protected void setAfterContentView() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_shop);
    }

    /**
     * Pull-down clears the list and notifies the adapter before the request, so new results are
     * not appended to old ones.
     */
    @Override
    protected void registerListener() {
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (goodsList != null) {
                    goodsList.clear();
                    adapter.notifyDataSetChanged();
                }
                // The "getShopGoods" action and the shop id go to Shophelper.submit to build the
                // request body.
                getData(Shophelper.submit("getShopGoods", shop.shop_id));
            }
        });
    }

    /**
     * Initial load of the goods; onRestart calls the same start() after rebuilding goodsList.
     */
    @Override
    protected void dataInit() {
        listView.start();
    }

    /**
     * Shows goodsList two per row: row k holds item 2k on the left and 2k+1 on the right, hiding
     * cells past the end.
     */
    public class GoodsAdapter extends BaseAdapter {
        /**
         * Image size for Picasso; set only when a row is inflated and kept for recycled rows.
         */
        private int width, height;

        @Override
        public int getCount() {
            // Rows are the list size divided by two, rounded up: 5 goods give 3 rows, the last
            // with only a left cell; a null list gives 0.
            return goodsList == null ? 0 : (goodsList.size() % 2 == 0 ? goodsList.size() / 2 : (goodsList.size() / 2 + 1));
        }

        @Override
        public Object getItem(int position) {
            return position % 2 == 0 ? goodsList.get(position / 2) : goodsList.get(position / 2 + 1);
        }

        @Override
        public long getItemId(int position) {
            return position % 2 == 0 ? position / 2 : position / 2 + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Left item index for this row: row 2 starts at item 4.
            int index = position * 2;
            final ViewHolder holder;
            // A fresh row is inflated and its views cached in a ViewHolder tag; a recycled row
            // reuses the tag, so each field below is reset for the new items.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.preview_goods_item, null);
                holder.goods_image1 = (ImageView) convertView.findViewById(R.id.goods_image);
                holder.goods_image2 = (ImageView) convertView.findViewById(R.id.goods_image1);
                // On phones flagged by Tools.isSpecialPhone, images are square at half the screen
                // width minus 20 px: a 1080 px screen gives 520 x 520. Both image views share one
                // LayoutParams object.
                if (Tools.isSpecialPhone(getApplicationContext())) {
                    int width = getResources().getDisplayMetrics().widthPixels / 2 - 20;
                    ViewGroup.LayoutParams params = holder.goods_image1.getLayoutParams();
                    params.height = width;
                    holder.goods_image1.setLayoutParams(params);
                    holder.goods_image2.setLayoutParams(params);
                    this.width = width;
                    this.height = width;
                } else {
                    // Otherwise the view height and the Picasso width and height all take the
                    // value Tools.getHeight gives for the loading image.
                    ViewGroup.LayoutParams params = holder.goods_image1.getLayoutParams();
                    params.height = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopActivity.this);
                    holder.goods_image1.setLayoutParams(params);
                    holder.goods_image2.setLayoutParams(params);
                    this.width = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopActivity.this);
                    this.height = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopActivity.this);
                }
                holder.tv_name1 = (TextView) convertView.findViewById(R.id.goods_name);
                holder.tv_name2 = (TextView) convertView.findViewById(R.id.goods_name1);
                holder.tv_old_price1 = (TextView) convertView.findViewById(R.id.price);
                holder.tv_old_price2 = (TextView) convertView.findViewById(R.id.price1);
                holder.tv_pro_price1 = (TextView) convertView.findViewById(R.id.special_price);
                holder.tv_pro_price2 = (TextView) convertView.findViewById(R.id.special_price1);

                holder.time1 = (TimeLimitLayout) convertView.findViewById(R.id.time1);
                holder.time2 = (TimeLimitLayout) convertView.findViewById(R.id.time2);
                holder.re1 = (RelativeLayout) convertView.findViewById(R.id.left);
                holder.re2 = (RelativeLayout) convertView.findViewById(R.id.right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Left cell: shown while index is inside the list; past the end both cells are hidden.
            if (index < goodsList.size()) {
                holder.re1.setVisibility(View.VISIBLE);
                final Goods goods = goodsList.get(index);

                // Loads the first url into a centre-cropped image of width x height, with the
                // loading image as placeholder and on error.
                PicassoUtils.getInstance(ShopActivity.this).load(goods.url[0])
                        .placeholder(R.drawable.shop_loading_shoplist).error(R.drawable.shop_loading_shoplist)
                        .transform(new BitmapFormation(goods.url[0], width, height)).resize(width, height).centerCrop()
                        .into(holder.goods_image1);
                // The click listener is replaced on each bind, so a recycled row opens the goods
                // it now shows.
                holder.goods_image1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShopActivity.this, GoodsDetailActivity.class);
                        intent.putExtra("goods", goods);
                        intent.putExtra("shop", shop);
                        startActivity(intent);
                    }

                });

                holder.tv_name1.setText(goods.goods_name);
                // Goods without a promotion hide the old price and countdown and detach the stop
                // listener, so a recycled row no longer runs an earlier item's callback.
                if (goods.is_promotion == 0) {// 没有参加活动
                    holder.tv_old_price1.setVisibility(View.GONE);
                    holder.time1.setVisibility(View.GONE);
                    holder.time1.setOnStopListener(null);
                    holder.tv_pro_price1.setText("￥" + Tools.formatPrice(goods.goods_price));
                } else {
                    holder.tv_old_price1.setVisibility(View.VISIBLE);
                    holder.tv_old_price1.setText("￥" + Tools.formatPrice(goods.goods_price));// 设置原价
                    // Adds the strike-through flag to the paint, keeping its other flags.
                    holder.tv_old_price1.getPaint().setFlags(holder.tv_old_price1.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 横线
                    holder.tv_pro_price1.setText("￥" + Tools.formatPrice(goods.promotion_price));// 设置现价
                    long end_time = Long.valueOf(goods.end_time);
                    long start_time = Long.valueOf(goods.start_time);
                    Date date = new Date();
                    // Start and end are compared in seconds: the milliseconds from Date divided by
                    // 1000.
                    long currents = date.getTime() / 1000;

                    // A promotion that has not started shows both prices but no countdown, and a
                    // recycled row's countdown no longer reports to the previous item's listener.
                    if (start_time <= currents) {// 表示已经开始
                        holder.time1.setVisibility(View.VISIBLE);

                        // The countdown gets the end time and is posted to run, as TimeLimitLayout
                        // is itself a Runnable.
                        holder.time1.setTimes(end_time);
                        holder.time1.post(holder.time1);
                        // When the countdown reports a stop, the goods' promotion flag is cleared
                        // so a later bind shows the plain price, and this row switches to it at
                        // once.
                        holder.time1.setOnStopListener(new OnStopListener() {
                            @Override
                            public void stop(boolean stop) {
                                if (stop) {
                                    goods.is_promotion = 0;// 活动结束，取消促销标记
                                    holder.time1.setVisibility(View.GONE);// 隐藏倒计时图层
                                    holder.time1.removeCallbacks(null);// 移除handler死循环
                                    holder.tv_old_price1.setVisibility(View.INVISIBLE);// 把原价显示图层设置为不显示
                                    holder.tv_pro_price1.setText("￥" + Tools.formatPrice(goods.goods_price));// 把最新价格值为原价格
                                }
                            }
                        });

                    } else {
                        // Not started yet: both prices show, with no countdown.
                        holder.time1.setVisibility(View.GONE);
                        holder.time1.setOnStopListener(null);
                    }
                }
            } else {
                holder.re1.setVisibility(View.INVISIBLE);
                holder.re2.setVisibility(View.INVISIBLE);
            }
            // Right cell: the same binding as the left for item index + 1; with an odd count the
            // last row hides it.
            if (index + 1 < goodsList.size()) {
                holder.re2.setVisibility(View.VISIBLE);
                final Goods goods = goodsList.get(index + 1);
                PicassoUtils.getInstance(ShopActivity.this).load(goods.url[0])
                        .placeholder(R.drawable.shop_loading_shoplist).error(R.drawable.shop_loading_shoplist)
                        .transform(new BitmapFormation(goods.url[0], width, height)).resize(width, height).centerCrop()
                        .into(holder.goods_image2);
                holder.goods_image2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShopActivity.this, GoodsDetailActivity.class);
                        intent.putExtra("goods", goods);
                        intent.putExtra("shop", shop);
                        startActivity(intent);
                    }
                });
                holder.tv_name2.setText(goods.goods_name);
                if (goods.is_promotion == 0) {// 没有参加活动
                    holder.tv_old_price2.setVisibility(View.GONE);
                    holder.time2.setVisibility(View.GONE);
                    holder.time2.setOnStopListener(null);
                    holder.tv_pro_price2.setText("￥" + Tools.formatPrice(goods.goods_price));
                } else {
                    holder.tv_old_price2.setVisibility(View.VISIBLE);
                    holder.tv_old_price2.setText("￥" + Tools.formatPrice(goods.goods_price));// 设置原价
                    holder.tv_old_price2.getPaint().setFlags(holder.tv_old_price2.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 横线
                    holder.tv_pro_price2.setText("￥" + Tools.formatPrice(goods.promotion_price));// 设置现价
                    long end_time = Long.valueOf(goods.end_time);
                    long start_time = Long.valueOf(goods.start_time);
                    Date date = new Date();
                    long currents = date.getTime() / 1000;

                    if (start_time <= currents) {// 表示已经开始
                        holder.time2.setVisibility(View.VISIBLE);

                        holder.time2.setTimes(end_time);
                        // Unlike the left cell, this countdown is posted through the activity's
                        // handler.
                        handler.post(holder.time2);
                        // Same end-of-promotion reset as the left cell, applied to the right-hand
                        // views.
                        holder.time2.setOnStopListener(new OnStopListener() {
                            @Override
                            public void stop(boolean stop) {
                                if (stop) {
                                    goods.is_promotion = 0;// 活动结束，取消促销标记
                                    holder.time2.removeCallbacks(null);// 移除handler死循环
                                    holder.time2.setVisibility(View.GONE);// 隐藏倒计时图层
                                    holder.tv_old_price2.setVisibility(View.INVISIBLE);// 把原价显示图层设置为不显示
                                    holder.tv_pro_price2.setText("￥" + Tools.formatPrice(goods.goods_price));// 把最新价格值为原价格

                                }
                            }
                        });
                    } else {
                        holder.time2.setVisibility(View.GONE);
                        holder.time2.setOnStopListener(null);
                    }
                }
            } else
                holder.re2.setVisibility(View.INVISIBLE);
            return convertView;
        }

        /**
         * Cached views of one row: names ending in 1 belong to the left cell and in 2 to the
         * right; re1 and re2 are the cell containers.
         */
        class ViewHolder {
            ImageView goods_image1, goods_image2;
            TextView tv_old_price1, tv_pro_price1, tv_old_price2, tv_pro_price2, tv_name1, tv_name2;
            TimeLimitLayout time1, time2;
            RelativeLayout re1, re2;
        }
    }
}
