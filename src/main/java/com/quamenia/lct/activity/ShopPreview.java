/*
 * Shows one shop's page: a header filled from the Shop in the launching Intent, followed by a
 * two-column list of the shop's goods from the same Intent. onCreate inflates the layout, initView
 * reads both extras and attaches the header and adapter, and setListener wires the pull-to-refresh
 * gesture. getHeaderView reads the shop field, so the extras must be read before it runs.
 * GoodsAdapter packs two goods into each row and runs a countdown for each promotion that has
 * started, switching the cell back to the regular price when the countdown signals a stop. Taps
 * open the goods detail, the shop introduction or the share screen, each receiving the shop as an
 * extra.
 */
package com.quamenia.lct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.gxb.activity.ShareActivity;
import com.quamenia.gxb.activity.ShopIntroductionActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.TimeLimitLayout;
import com.quamenia.view.TopView;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * 商铺主页面
 */
@SuppressLint("HandlerLeak")
public class ShopPreview extends Activity {
    private PullToRefreshListView listView;
    private TextView tv_name, tv_des, tv_dis, tv_phone, tv_address;
    private CheckBox cb_collect;
    private ImageView iv_new, iv_hot, iv_limit, iv_recommend, iv_contact;
    private LinearLayout mapRelativeLayout;
    private GoodsAdapter adapter;
    private Shop shop;
    /**
     * initView replaces this with the Intent's list, which is null when the extra is absent;
     * getCount treats null as zero rows, and onDestroy clears and nulls it.
     */
    private ArrayList<Goods> goodsList = new ArrayList<Goods>();
    /**
     * Used only to post the right-hand countdown in getView; setListener declares a local Handler
     * of the same name for refresh, which does not touch this field.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        // Android accepts window features only before content is set, so this call must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shop);
        // Joins the app's activity stack; onDestroy pops it again.
        ActivityManager.getInstance().pushActivity(this);
        initView();
        setListener();
    }

    /**
     * 界面初始化
     */
    public void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        iv_contact = (ImageView) findViewById(R.id.contactOwner);

        // getHeaderView dereferences shop with no null check, so this extra must be present.
        shop = getIntent().getParcelableExtra("shop");
        goodsList = getIntent().getParcelableArrayListExtra("goodslist");

        adapter = new GoodsAdapter();

        ((ListView)findViewById(android.R.id.list)).addHeaderView(getHeaderView());
        listView.setAdapter(adapter);
        // Only the pull-down gesture is enabled, so only onPullDownToRefresh is driven by the
        // user.
        listView.setMode(Mode.PULL_FROM_START);
        iv_contact.setVisibility(View.GONE);
    }

    /**
     * 监听器
     */
    public void setListener() {
        // Nothing is reloaded on refresh: a pull sends an empty message, and this handler, created
        // on the main thread, just ends the refresh animation.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                listView.onRefreshComplete();
            };
        };
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    public void contactOwner(View view) {

    }

    /**
     * Inflates the shop header and fills it from the shop field, so initView must have read the
     * extras first. Most views are looked up inside the inflated header rather than the activity
     * content.
     */
    public View getHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.shop, null);
        TopView indexTopView = (TopView) view.findViewById(R.id.shop_background);
        mapRelativeLayout = (LinearLayout) view.findViewById(R.id.show_map);
        tv_phone = (TextView) view.findViewById(R.id.phone_number);
        ViewGroup.LayoutParams params = indexTopView.getLayoutParams();
        // The banner spans the full screen width, and its height comes from Tools.getHeight for
        // the loading picture, the same height passed to initData.
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = Tools.getHeight(ShopPreview.this,R.drawable.pic_shop_loading);
        indexTopView.setLayoutParams(params);
        indexTopView.initData(shop,null,shop.url,R.drawable.pic_shop_loading,Tools.getHeight(ShopPreview.this,R.drawable.pic_shop_loading),false);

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
        tv_address.setText(shop.shopAddressProvince + shop.shopAddressCity
                + shop.shopAddressArea + shop.address);
        // Values above 1000 are divided by 1000 and given a km suffix; otherwise the raw value
        // gets m. For example, 2500 shows 2500/1000 km, while 800 and exactly 1000 (1000/1000 is
        // not above 1) show as m.
        if (shop.distance / 1000 > 1) {
            tv_dis.setText(Tools.formatDistance(shop.distance / 1000) + "km");
        } else {
            tv_dis.setText(Tools.formatDistance(shop.distance) + "m");
        }
        tv_des.setText(shop.Introduction);

        // Each of the four badges shows only when its flag equals 1; any other value hides it.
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
        // Tapping the description opens the full introduction for this shop.
        tv_des.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopPreview.this,
                        ShopIntroductionActivity.class);
                intent.putExtra("shop", shop);
                startActivity(intent);
            }
        });
        // The collect checkbox is disabled and hidden on this page.
        cb_collect.setEnabled(false);
        cb_collect.setVisibility(View.GONE);

        // Appending an empty string turns telNumber into text whatever its type, so setText
        // receives a String and never treats the value as a resource id.
        tv_phone.setText(shop.telNumber + "");
        return view;
    }

    /**
     * Row n shows goodsList entries 2n on the left and 2n+1 on the right. width and height hold
     * the image size computed when a row is first inflated, and the image loader uses them for
     * every cell.
     */
    public class GoodsAdapter extends BaseAdapter {
        private int width, height;

        @Override
        public int getCount() {
            // Row count is half the goods count, rounded up: 5 goods give 5/2+1 = 3 rows, the last
            // with only a left cell.
            return goodsList == null ? 0 : goodsList.size() % 2 == 0 ? goodsList.size() / 2
                    : goodsList.size() / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            return position % 2 == 0 ? goodsList
                    .get(position / 2) : goodsList.get(position / 2 + 1);
        }

        @Override
        public long getItemId(int position) {
            return position % 2 == 0 ? position / 2 : position / 2 + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Index of this row's left goods; the right one is location + 1. For example, row 2
            // shows goods 4 and 5.
            final int location = position * 2;

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.preview_goods_item, null);
                holder.goods_image1 = (ImageView) convertView
                        .findViewById(R.id.goods_image);

                holder.goods_image2 = (ImageView) convertView
                        .findViewById(R.id.goods_image1);
                // On phones that Tools.isSpecialPhone flags, images are square with a side of half
                // the screen width minus 20 px, so a 1080 px screen gives 520 px. Otherwise both
                // sides come from Tools.getHeight for the list placeholder drawable.
                if (Tools.isSpecialPhone(getApplicationContext())) {
                    int width = getResources().getDisplayMetrics().widthPixels / 2 - 20;
                    ViewGroup.LayoutParams params = holder.goods_image1.getLayoutParams();
                    params.height = width;
                    holder.goods_image1.setLayoutParams(params);
                    // Both image views receive the same LayoutParams instance, so the two cells
                    // share one height.
                    holder.goods_image2.setLayoutParams(params);
                    // Stored on the adapter so every later row, recycled or not, resizes its
                    // images to this same size.
                    this.width = width;
                    this.height = width;
                } else {
                    ViewGroup.LayoutParams params = holder.goods_image1.getLayoutParams();
                    params.height = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopPreview.this);
                    holder.goods_image1.setLayoutParams(params);
                    holder.goods_image2.setLayoutParams(params);
                    this.width = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopPreview.this);
                    this.height = Tools.getHeight(R.drawable.shop_loading_shoplist, ShopPreview.this);
                }
                holder.tv_name1 = (TextView) convertView
                        .findViewById(R.id.goods_name);
                holder.tv_name2 = (TextView) convertView
                        .findViewById(R.id.goods_name1);
                holder.tv_old_price1 = (TextView) convertView
                        .findViewById(R.id.price);
                holder.tv_old_price2 = (TextView) convertView
                        .findViewById(R.id.price1);
                holder.tv_pro_price1 = (TextView) convertView
                        .findViewById(R.id.special_price);
                holder.tv_pro_price2 = (TextView) convertView
                        .findViewById(R.id.special_price1);
                holder.time1 = (TimeLimitLayout) convertView
                        .findViewById(R.id.time1);
                holder.time2 = (TimeLimitLayout) convertView
                        .findViewById(R.id.time2);
                holder.left = (RelativeLayout) convertView
                        .findViewById(R.id.left);
                holder.right = (RelativeLayout) convertView
                        .findViewById(R.id.right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the left goods is checked here; when the row has no left goods, both halves are
            // hidden.
            if (location < goodsList.size()) {
                holder.left.setVisibility(View.VISIBLE);
                final Goods goods = goodsList.get(location);
                // Loads the first image URL at the stored width and height, center-cropped,
                // showing the placeholder while loading and on error. Each goods therefore needs
                // at least one URL.
                PicassoUtils.getInstance(ShopPreview.this).load(goods.url[0]).placeholder(R.drawable.shop_loading_shoplist).error(R.drawable.shop_loading_shoplist)
                                  .transform(new BitmapFormation(goods.url[0], width, height)).resize(width,height).centerCrop().into(holder.goods_image1);
                // A new listener is set on every bind, so a recycled row opens the goods it now
                // shows.
                holder.goods_image1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShopPreview.this,
                                GoodsPreview.class);
                        intent.putExtra("goods", goods);
                        intent.putExtra("shop", shop);
                        startActivity(intent);

                    }
                });
                holder.tv_name1.setText(goods.goods_name);
                // A recycled row drops the previous goods' countdown and stop listener; only a
                // promotion that has started sets them again below.
                holder.time1.setVisibility(View.GONE);
                holder.time1.setOnStopListener(null);
                // When is_promotion is 0, only the regular price shows. Any other value shows the
                // struck-through regular price beside the promotion price.
                if (goods.is_promotion == 0) {
                    holder.tv_old_price1.setVisibility(View.GONE);
                    holder.time1.setVisibility(View.GONE);
                    holder.tv_pro_price1.setText("￥"+Tools.formatPrice(goods.goods_price));
                } else {
                    holder.tv_old_price1.setVisibility(View.VISIBLE);
                    holder.tv_old_price1.setText("￥"+Tools.formatPrice(goods.goods_price));
                    // ORing in the strike-through flag keeps the paint's other flags.
                    holder.tv_old_price1.getPaint().setFlags(holder.tv_old_price1.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.tv_pro_price1.setText("￥"+Tools.formatPrice(goods.promotion_price));
                    // Start and end are taken as epoch seconds, since they are compared with the
                    // current milliseconds divided by 1000. A promotion that has not started yet
                    // keeps its promotion prices but gets no countdown.
                    long end_time = Long.valueOf(goods.end_time);
                    long start_time = Long.valueOf(goods.start_time);
                    Date date = new Date();
                    long currents = date.getTime() / 1000;
                    if (start_time <= currents) {
                        holder.time1.setVisibility(View.VISIBLE);
                        // The countdown receives the end time and is started by posting the view
                        // itself as a Runnable to its own queue.
                        holder.time1.setTimes(end_time);
                        holder.time1.post(holder.time1);
                       final ViewHolder holder1= holder;
                        holder.time1.setOnStopListener(new TimeLimitLayout.OnStopListener() {

                            @Override
                            public void stop(boolean flag) {
                                // On a true flag, is_promotion on the shared Goods object is
                                // cleared, so later binds of this goods take the regular-price
                                // branch, and the cell switches to the regular price now.
                                if (flag) {
                                    goods.is_promotion=0;
                                    holder1.time1
                                    .setVisibility(View.GONE);
                                    holder1.time1.removeCallbacks(null);
                                    // INVISIBLE keeps the old-price slot's space, whereas binding
                                    // a non-promoted goods uses GONE.
                                    holder1.tv_old_price1.setVisibility(View.INVISIBLE);
                                    holder1.tv_pro_price1.setText("￥"+Tools.formatPrice(goods.goods_price));
                                }
                            }
                        });
                    }
                }


            } else {
                // With no left goods, location + 1 is also out of range, so the right-hand check
                // below hides the right half again.
                holder.left.setVisibility(View.INVISIBLE);
                holder.right.setVisibility(View.INVISIBLE);
            }
            // The right cell repeats the left-cell logic, using the second set of views.
            if (location + 1 < goodsList.size()) {
                holder.right.setVisibility(View.VISIBLE);
                final Goods goods = goodsList.get(location + 1);
                PicassoUtils.getInstance(ShopPreview.this).load(goods.url[0]).placeholder(R.drawable.shop_loading_shoplist).error(R.drawable.shop_loading_shoplist)
                                  .transform(new BitmapFormation(goods.url[0], width, height)).resize(width,height).centerCrop().into(holder.goods_image2);
                holder.goods_image2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShopPreview.this,
                                GoodsPreview.class);
                        intent.putExtra("goods", goods);
                        intent.putExtra("shop", shop);
                        startActivity(intent);
                    }
                });
                holder.tv_name2.setText(goods.goods_name);
                holder.time2.setVisibility(View.GONE);
                holder.time2.setOnStopListener(null);
                if (goods.is_promotion == 0) {
                    holder.tv_old_price2.setVisibility(View.GONE);
                    holder.time2.setVisibility(View.GONE);
                    holder.tv_pro_price2.setText("￥"+Tools.formatPrice(goods.goods_price));
                } else {
                    holder.tv_old_price2.setVisibility(View.VISIBLE);
                    holder.tv_old_price2.setText("￥"+Tools.formatPrice(goods.goods_price));
                    holder.tv_old_price2.getPaint().setFlags(holder.tv_old_price2.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.tv_pro_price2.setText("￥"+Tools.formatPrice(goods.promotion_price));
                    long end_time = Long.valueOf(goods.end_time);
                    long start_time = Long.valueOf(goods.start_time);
                    Date date = new Date();
                    long currents = date.getTime() / 1000;
                    if (start_time <= currents) {
                        holder.time2.setVisibility(View.VISIBLE);
                        holder.time2.setTimes(end_time);
                        // Unlike the left countdown, this one is posted through the activity's
                        // handler field rather than the view's own queue.
                        handler.post(holder.time2);
                        final ViewHolder holder1= holder;
                        holder.time2.setOnStopListener(new TimeLimitLayout.OnStopListener() {

                            @Override
                            public void stop(boolean flag) {
                                if (flag) {
                                    goods.is_promotion=0;
                                    holder1.time2.removeCallbacks(null);
                                    holder1.time2
                                    .setVisibility(View.GONE);
                                    holder1.tv_old_price2.setVisibility(View.INVISIBLE);
                                    holder1.tv_pro_price2.setText("￥" + Tools.formatPrice(goods.goods_price));
                                }
                            }
                        });
                    }
                }
            } else {
                holder.right.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Holds one row's left and right views, cached in the row's tag so that recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            ImageView goods_image1, goods_image2;
            TextView tv_name1, tv_name2, tv_old_price1, tv_old_price2,
                    tv_pro_price1, tv_pro_price2;
            RelativeLayout left, right;
            TimeLimitLayout time1, time2;

        }

    }

    /**
     * 分享商铺
     *
     * @param view 分享按钮
     */
    public void shopShare(View view) {
        // Opens the share screen for this shop.
        Intent intent = new Intent(ShopPreview.this, ShareActivity.class);
        intent.putExtra("shop", shop);
        startActivity(intent);

    }

    public void tel(View view) {

    }

    /**
     * 返回键事件
     *
     * @param view 返回按钮
     */
    public void back(View view) {
        // Finishing here triggers onDestroy, which clears the goods list and pops the activity
        // stack.
        finish();
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // Empties and drops the goods list, then leaves the activity stack that onCreate joined.
        if (goodsList != null)
            goodsList.clear();
        goodsList = null;
        LogUtils.logV("ShopAcitivty ondestroy");
        ActivityManager.getInstance().popActivity(ShopPreview.this);
        super.onDestroy();
    }
}
