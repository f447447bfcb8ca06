/*
 * Shows the shopping cart as a pull-to-refresh list of shops, each row holding a nested list of
 * that shop's goods. The user can select goods from one shop, change quantities, delete goods and
 * go on to order confirmation. A pull-down calls getShopCart, which clears all state, posts a
 * getShopCart request and fills dataList for MyAdapter. MyAdapter binds each shop row and creates
 * a ListAdapter for its goods. Both adapters' listeners share keyList (the shop holding the
 * selection), selectList (the selected goods) and allChecked (whole-shop selection), and every
 * total and count shown or sent comes from getTotalMoney and getNumber over selectList. Quantity
 * changes and deletions update the local objects first, then post updateShopCart or
 * delFromShopCart.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.Shop;
import com.quamenia.bean.ShopCart;
import com.quamenia.bean.Size;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.QuameniaTipsDialog;
import com.quamenia.view.MyListView;
import com.quamenia.view.TimeLimitLayout;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车
 */
public class ShoppingCartActivity extends BaseActivity {

    /**
     * These view fields stay null until ViewUtils.inject runs in initView, so nothing may touch
     * them before that call.
     */
    @ViewInject(R.id.navigation_title_bar)
    private TextView tv_title;
    @ViewInject(R.id.navigation_btn_right)
    private Button btn_submit;
    @ViewInject(R.id.listView)
    private PullToRefreshListView listView;
    @ViewInject(R.id.error)
    private RelativeLayout err_container;
    @ViewInject(R.id.error_msg)
    private TextView tv_msg;

    /**
     * One dialog instance serves every goods row. Each delete tap replaces its click listener, so
     * Confirm acts on the item whose delete icon was tapped last.
     */
    private QuameniaTipsDialog dialog;//确认要删除购物车物品的dialog
    /**
     * Every add to this list comes after a clear or an empty check, so it holds at most one shop
     * id: the shop that owns the current selection.
     */
    private ArrayList<String> keyList = new ArrayList<>();//选择要结算店铺的shop_id列表
    /**
     * Holds the same GoodsCarts objects as the shops' lists, so a quantity change made on a row is
     * seen by getTotalMoney and getNumber without copying.
     */
    private ArrayList<GoodsCarts> selectList = new ArrayList<>();//要结算店铺的商品列表（多个）
    /**
     * Filled only by getShopCart and never reassigned. A shop is removed from it when its last
     * goods item is deleted.
     */
    private ArrayList<ShopCart> dataList = new ArrayList<>();//所有的商品数据
    /**
     * Never changed in this class, so every refresh asks for page 1.
     */
    private int pages = 1;//页码
    MyAdapter adapter;
    /**
     * True only while the header box of the keyList shop has selected all its goods. Item
     * listeners branch on it, and the header rebind reads it.
     */
    private boolean allChecked = false;//是否全体勾选

    /**
     * Only the navigation cancel button is bound here, and it closes the cart.
     */
    @OnClick({R.id.navigation_btn_cancel})
    public void click(View view) {
        finish();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_shopping_cart);
    }

    /**
     * Runs setup in an order the rest relies on: views are injected first, then the adapter is
     * attached so getShopCart can notify it. The list is limited to pulling from the start, so
     * only the pull-down callback is ever used.
     */
    @Override
    protected void initView() {
        ViewUtils.inject(this);
        tv_title.setText("购物车");
        ActivityManager.getInstance().pushActivity(this);
        // The right navigation button is hidden, because settling is done by each shop row's own
        // submit button.
        btn_submit.setVisibility(View.GONE);
        // The empty-cart panel starts hidden and is shown only by getShopCart or deleteFromCart
        // when no shops remain.
        err_container.setVisibility(View.GONE);
        adapter=new MyAdapter();
        listView.setAdapter(adapter);
        dialog = QuameniaTipsDialog.modeNomarl(this);
        dialog.setTitle("提示");
        dialog.setMessage("要从购物车中删除这件商品吗?");
        listView.setMode(Mode.PULL_FROM_START);
    }

    @Override
    protected void setAfterContentView() {

    }

    @Override
    protected void registerListener() {
        // Only the pull-down callback reloads; the pull-up one does nothing, matching the
        // start-only mode set in initView.
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                getShopCart();
            }
        });
    }

    @Override
    protected void dataInit() {
        listView.start();
    }
    /**
     * 监听复选框的adapter
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Guards against a null list, though dataList is created with the field and never
            // reassigned.
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public ShopCart getItem(int i) {
            return dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Binds one shop row: its owner name, chat and shop links, summary, a fresh goods adapter
         * and the header checkbox. All listeners are set again on each bind, so a recycled row
         * always acts for the shop now at position i.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder=null;
            // A row view is inflated once and its child views are cached in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if (view==null){
                view=getLayoutInflater().inflate(R.layout.shop_cart_item,null);
                holder=new ViewHolder();
                holder.listView=(MyListView)view.findViewById(R.id.myListView);
                holder.tv_owner=(TextView)view.findViewById(R.id.owner);
                holder.cb_all =(CheckBox)view.findViewById(R.id.cb_all);
                holder.ib_link=(ImageButton)view.findViewById(R.id.ib);
                holder.tv_heji=(TextView)view.findViewById(R.id.heji);
                holder.tv_total=(TextView)view.findViewById(R.id.total_money);
                holder.btn_submit=(Button)view.findViewById(R.id.submit);
                view.setTag(holder);
            }else{
                holder=(ViewHolder)view.getTag();
            }
            final ShopCart shopCart=dataList.get(i);
            holder.tv_owner.setText(shopCart.shop_name);
            // Opens a chat with the shop, passing the shop's easemob value as userId and chat type
            // 1.
            holder.ib_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getApplicationContext(),ChattingActivity.class);
                    intent.putExtra("chatType",1);
                    intent.putExtra("userId",shopCart.easemob);
                    startActivity(intent);
                }
            });
            // Tapping the shop name posts getShopInfo for this shop_id, then parses a 200 reply
            // into a Shop and opens ShopActivity with it. The progress dialog is shown before the
            // post and dismissed in both callbacks.
            holder.tv_owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog();
                    HttpUtils httpUtils=new HttpUtils();
                    RequestParams params=new RequestParams("UTF-8");
                    params.addBodyParameter("jsonStr", Shophelper.submit("getShopInfo", shopCart.shop_id).toString());
                    LogUtils.logV("获取商铺信息:"+ Shophelper.submit("getShopInfo",shopCart.shop_id).toString());
                    httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String s) {
                            dismiss();
                            Toast.makeText(getApplicationContext(),"网路异常",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            dismiss();
                            System.out.println("arg0.result:"+responseInfo.result);
                            // Only status 200 is handled; a parse exception is printed and nothing
                            // opens.
                            if (responseInfo.statusCode==200){
                                try {
                                    Shop shop= Shophelper.parser(responseInfo.result);
                                    Intent intent=new Intent(getApplicationContext(),ShopActivity.class);
                                    intent.putExtra("shop", shop);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });

            // A new child adapter is created on every bind. It shares shopCart.list and this row's
            // header, total and submit views, so changes made by item rows update this row's
            // summary.
            // A reused row shows this shop's summary, not the previous shop's.
            holder.tv_total.setText(keyList.contains(shopCart.shop_id) ? "￥" + Tools.formatPrice(getTotalMoney()) : "");
            holder.btn_submit.setText(keyList.contains(shopCart.shop_id) ? "去结算(" + getNumber() + ")" : "去结算");
            final ListAdapter listAdapter=new ListAdapter(shopCart,shopCart.list,holder.cb_all,shopCart.shop_id,holder.tv_total,holder.btn_submit);
            holder.listView.setAdapter(listAdapter);
            final ViewHolder finalHolder = holder;
            // The listener is set before the setChecked calls below, so those calls run it for
            // this shop whenever they change the box state.
            holder.cb_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Four cases decide a header check, tested in order: another shop holds goods,
                    // another shop is listed with nothing selected, nothing is listed, or this
                    // shop is listed.
                    if (isChecked){
                        // A shop header was checked while another shop's goods are still selected.
                        // Only one shop's goods can be settled together, so the header is
                        // unchecked again. That setChecked(false) re-enters this listener with isChecked
                        // false.
                        if (keyList.size()>0&&!keyList.contains(shopCart.shop_id)&&selectList.size()!=0) {
                            Toast.makeText(getApplicationContext(), "不是同一家店铺的商铺不能合并结算", Toast.LENGTH_SHORT).show();
                            finalHolder.cb_all.setChecked(false);
                        }else if (keyList.size()>0&&!keyList.contains(shopCart.shop_id)) {
                            // Switching shops drops the other shop's stale, empty selection, and
                            // this shop's goods become the whole selection.
                            allChecked=true;
                            keyList.clear();
                            selectList.clear();
                            keyList.add(shopCart.shop_id);
                            // Rebinding every shop row unchecks the headers of shops not in
                            // keyList. It also re-applies the checked header of this shop, because
                            // allChecked is now true.
                            adapter.notifyDataSetChanged();
                            selectList.addAll(shopCart.list);
                            // Rebinding the goods rows now finds the header checked, so every item
                            // box is shown checked.
                            listAdapter.notifyDataSetChanged();
                            // Example: two goods at 20 and 30 with counts 1 and 2 set the total to
                            // 80 and the button count to 3.
                            finalHolder.tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            finalHolder.btn_submit.setText("去结算(" + getNumber() + ")");
                        }else if (keyList.size()==0) {
                            allChecked=true;
                            keyList.add(shopCart.shop_id);
                            selectList.clear();
                            adapter.notifyDataSetChanged();
                            selectList.addAll(shopCart.list);
                            listAdapter.notifyDataSetChanged();
                            finalHolder.tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            finalHolder.btn_submit.setText("去结算(" + getNumber() + ")");
                        }else if (keyList.size()>0&&keyList.contains(shopCart.shop_id)) {
                            allChecked=true;
                            keyList.clear();
                            keyList.add(shopCart.shop_id);
                            adapter.notifyDataSetChanged();
                            selectList.clear();
                            selectList.addAll(shopCart.list);
                            listAdapter.notifyDataSetChanged();
                            finalHolder.tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            finalHolder.btn_submit.setText("去结算(" + getNumber() + ")");
                        }
                    }else {
                        // The id is dropped when nothing is selected. This is reached when
                        // unchecking the only selected item of a whole-shop selection clears the
                        // header. A refusal from another shop's header matches neither unchecked
                        // case, because that shop is not in keyList.
                        if (keyList.contains(shopCart.shop_id)&&selectList.size()==0) {
                            keyList.remove(shopCart.shop_id);
                            adapter.notifyDataSetChanged();
                            finalHolder.tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            finalHolder.btn_submit.setText("去结算(" + getNumber() + ")");
                        }else if (allChecked&&keyList.contains(shopCart.shop_id)&&selectList.size()==shopCart.list.size()){
                            allChecked=false;
                            System.out.println("取消全选");
                            selectList.clear();
                            keyList.remove(shopCart.shop_id);
                            adapter.notifyDataSetChanged();
                            listAdapter.notifyDataSetChanged();
                            finalHolder.tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            finalHolder.btn_submit.setText("去结算(" + getNumber() + ")");
                        }

                    }
                }
            });
            //如果控制全选
            if (allChecked&&keyList.contains(shopCart.shop_id)){
                // If the recycled box was unchecked, this runs the listener above with this shop
                // already in keyList. That takes the last checked case and reloads selectList with
                // all of the shop's goods.
                holder.cb_all.setChecked(true);
            }else {
                // Clears a box left checked by a recycled row. When the shop is not in keyList,
                // the unchecked cases do nothing.
                holder.cb_all.setChecked(false);
            }
            holder.btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Totals and counts are computed from selectList at click time, not read back
                    // from the row's text. Only the row of the shop holding the selection settles.
                    if (selectList.size()==0||!keyList.contains(shopCart.shop_id)){
                        Toast.makeText(getApplicationContext(),"请选择要结算的商品",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent=new Intent(getApplicationContext(),OrderConfirmActivity.class);
                        intent.putExtra("easemob",shopCart.easemob);
                        intent.putExtra("shopName",shopCart.shop_name);
                        // An ArrayList goes through the Serializable overload of putExtra, so the
                        // GoodsCarts elements must be serializable to be sent.
                        intent.putExtra("selectList",selectList);
                        intent.putExtra("totalMoney",getTotalMoney());
                        intent.putExtra("totalNumber",getNumber());
                        startActivity(intent);
                        // The cart closes after handing the selection to order confirmation.
                        finish();
                    }
                }
            });
            return view;
        }
        class ViewHolder{
             MyListView listView;
             TextView tv_owner;
             CheckBox cb_all;
             ImageButton ib_link;
             TextView tv_heji;
             TextView tv_total;
             Button btn_submit;

        }
    }

    /**
     * Adapter for one shop's goods inside a shop row. It reads and edits the activity's shared
     * selection state, writes this row's total and submit text itself, and can uncheck the row's
     * header box. list is the same object as shopCart.list, so removals here change the shop data.
     */
    class ListAdapter extends BaseAdapter{
        private CheckBox checkBox;
        private String shop_id;
        private ArrayList<GoodsCarts> list;
        private TextView tv_total;
        private Button btn_submit;
        private ShopCart shopCart;
        private  Size size;
        public ListAdapter(ShopCart shopCart,ArrayList<GoodsCarts> goodsCartslist,CheckBox checkBox,final String shop_id,TextView tv_total,Button btn_submit){
            this.checkBox=checkBox;
            this.shop_id=shop_id;
            this.shopCart=shopCart;
            list=goodsCartslist;
            this.tv_total=tv_total;
            this.btn_submit=btn_submit;
            // The image size is looked up once per adapter from the placeholder drawable and used
            // for every goods image's layout and resize.
            size= Tools.getWidthandHeight(R.drawable.shoppingcart_pic_jiazai,ShoppingCartActivity.this);
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.shop_cart_goods_item, null);
                holder.tv_name = (TextView) convertView.findViewById(R.id.goods_name);
                holder.iv_image = (ImageView) convertView.findViewById(R.id.image);
                holder.cb_item = (CheckBox) convertView.findViewById(R.id.cb_item);
                holder.tv_oldprice = (TextView) convertView.findViewById(R.id.old_price);
                holder.tv_proprice = (TextView) convertView.findViewById(R.id.pro_price);
                holder.tv_type = (TextView) convertView.findViewById(R.id.type);
                holder.et_number = (EditText) convertView.findViewById(R.id.et_number);
                holder.iv_minus = (ImageView) convertView.findViewById(R.id.minus);
                holder.iv_plus = (ImageView) convertView.findViewById(R.id.plus);
                holder.time = (TimeLimitLayout) convertView.findViewById(R.id.time);
                holder.iv_delete = (ImageView) convertView.findViewById(R.id.delete);
                // Strike-through is added to the paint flags once, at inflation; the flag stays on
                // the reused view.
                holder.tv_oldprice.getPaint().setFlags(holder.tv_oldprice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The quantity field cannot be typed into. It changes only through setText from
                // binding and the plus and minus buttons, and each of these runs the text watcher.
                holder.et_number.setEnabled(false);
                // The image view is given the same size Picasso resizes to, so the centerCrop
                // result fills it.
                ViewGroup.LayoutParams params=holder.iv_image.getLayoutParams();
                params.width=size.getWidth();
                params.height=size.getHeight();
                holder.iv_image.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final GoodsCarts cart=list.get(position);
            holder.tv_name.setText(cart.goods_name);
            holder.et_number.setText(cart.count_no+"");
            // A promotion shows the list price struck through next to price times discount.
            // Example: price 100 with discount 0.8 shows 100 and 80.
            if (cart.is_promotion==1){
                holder.tv_oldprice.setText("￥"+Tools.formatPrice(cart.price));
                holder.tv_proprice.setText("￥"+Tools.formatPrice(cart.price*cart.discount));
            }else{
                holder.tv_oldprice.setVisibility(View.INVISIBLE);
                holder.tv_proprice.setText("￥"+Tools.formatPrice(cart.price));
            }
            PicassoUtils.getInstance(getApplicationContext()).load(cart.image_url).placeholder(R.drawable.shoppingcart_pic_jiazai).resize(size.getWidth(), size.getHeight()).centerCrop().into(holder.iv_image);

            final ViewHolder finalHolder=holder;
            // The listener is attached before the bind sets the box below, so that setChecked also
            // runs it.
            holder.cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // An item was checked outside whole-shop mode. The three checks run in order.
                    // It joins an existing selection of the same shop, or starts a new selection
                    // of this shop alone when nothing is selected, or is refused when another shop
                    // holds the selection. After the second branch adds the shop id, the third
                    // condition is false.
                    if (isChecked&&!allChecked) {//只有同一店铺的商品才能一起结算
                        // The contains check keeps a rebind of an already selected item from
                        // adding it twice.
                        if (keyList.contains(shop_id)&&!selectList.contains(cart)) {
                            selectList.add(cart);
                            tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            btn_submit.setText("去结算("+getNumber()+")");
                        }
                        if (!keyList.contains(shop_id)&&selectList.size()==0) {
                            keyList.clear();
                            keyList.add(shop_id);
                            selectList.add(cart);
                            // Always true right after the add, so the summary is always refreshed
                            // here.
                            if (keyList.contains(shop_id)){
                                tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                                btn_submit.setText("去结算(" + getNumber() + ")");
                            }
                        }
                        if (!keyList.contains(shop_id)&&selectList.size()!=0) {
                            Toast.makeText(getApplicationContext(),"不是同一家店铺的商品不能一起结算",Toast.LENGTH_SHORT).show();
                            // Unchecking re-enters this listener. The removal finds nothing and
                            // the shop is not in keyList, so no state changes.
                            finalHolder.cb_item.setChecked(false);
                        }
                    }
                    // In whole-shop mode, all of the shop's goods are already selected, so
                    // checking an item not in selectList, such as one in another shop's row, is
                    // refused and the box is unchecked.
                    if (isChecked&&allChecked&&!selectList.contains(cart)){
                        Toast.makeText(getApplicationContext(),"不是同一家店铺的商品不能一起结算",Toast.LENGTH_SHORT).show();
                        finalHolder.cb_item.setChecked(false);
                    }
                    // Unchecking removes the item. In whole-shop mode it also clears the header
                    // and leaves that mode, so the shop's other goods stay selected one by one.
                    // keyList keeps the shop id even when selectList becomes empty; a later check
                    // in another shop replaces it because the selection is empty.
                    if (!isChecked) {
                        selectList.remove(cart);
                        if (allChecked) {
                            checkBox.setChecked(false);
                            allChecked=false;
                        }
                        if (keyList.contains(shop_id)){
                            tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            btn_submit.setText("去结算("+getNumber()+")");
                        }
                    }
                }
            });

            holder.tv_type.setText(cart.type);
            //全选框勾选时所有子条目都勾选，否则按已选列表勾选
            if (checkBox.isChecked()) {
                holder.cb_item.setChecked(true);
            }else if (selectList.contains(cart)){
                    holder.cb_item.setChecked(true);
                }else {
                    holder.cb_item.setChecked(false);
            }
            // Asks for confirmation through the shared dialog, then removes the item locally,
            // updates this row's summary if the item was selected, and posts the deletion. A shop
            // left with no goods is removed from dataList.
            holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.show();
                    dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
                        @Override
                        public void onConfirm(View view, QuameniaTipsDialog dialog1) {
                            dialog.dismiss();
                            // Removal happens before the server request and regardless of its
                            // outcome.
                            list.remove(cart);
                            if (selectList.contains(cart)) {
                                selectList.remove(cart);
                                if (keyList.contains(shop_id)){
                                    tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                                    btn_submit.setText("去结算("+getNumber()+")");
                                }
                            }
                            notifyDataSetChanged();
                            // The request's callback checks dataList only when the reply arrives,
                            // so it sees the shop row already removed below when this was its last
                            // item.
                            deleteFromCart(cart.id);
                            if (list.size()==0) {
                                dataList.remove(shopCart);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onCancel(View view, QuameniaTipsDialog dialog1) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            // Example: text 3 becomes 4, but if cart.number is 4, text 4 stays 4 and an update is
            // still posted. The count is parsed as a double and truncated, so 3.0 reads as 3.
            holder.iv_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numberText = finalHolder.et_number.getText().toString().trim();
                    double num = Double.valueOf(numberText);
                    int number= (int) num;
                    number=number+1;
                    if (number>cart.number){
                        number=cart.number;
                    }
                    // count_no is set on the shared object, so getTotalMoney sees the new count.
                    cart.count_no=number;
                    upDateNumber(cart.count_no,cart.id);
                    finalHolder.et_number.setText(number+"");
                    // Removing and re-adding moves the item to the end of selectList. Totals are
                    // then recomputed from the new count; for example, price 10 going from count 2
                    // to 3 adds 10.
                    if (selectList.contains(cart)) {
                        selectList.remove(cart);
                        selectList.add(cart);
                        if (keyList.contains(shop_id)) {
                            tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            btn_submit.setText("去结算(" + getNumber() + ")");
                        }
                    }
                }
            });

            // Has no lower bound of its own; the text watcher disables this button once the count
            // reaches 1. For example, text 2 becomes 1 and the button is disabled.
            holder.iv_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numberText = finalHolder.et_number.getText().toString().trim();
                    double num = Double.valueOf(numberText);
                    int number= (int) num;
                    number=number-1;
                    finalHolder.et_number.setText(number + "");
                    cart.count_no=number;
                    upDateNumber(cart.count_no, cart.id);
                    if (selectList.contains(cart)) {
                        selectList.remove(cart);
                        selectList.add(cart);
                        if (keyList.contains(shop_id)) {
                            tv_total.setText("￥" + Tools.formatPrice(getTotalMoney()));
                            btn_submit.setText("去结算(" + getNumber() + ")");
                        }
                    }
                }
            });
            // Only counts above one set the enabled state here. For a count of one or less, this
            // bind leaves the button as it was, and the watcher sets it when the text next
            // changes.
            if (cart.count_no>1) {
                holder.iv_minus.setImageResource(R.drawable.standard_btn_jian_se);
                holder.iv_minus.setEnabled(true);
            }

            // The item is looked up by position in shopCart.list at click time, then getGoodsInfo
            // is posted. A 200 reply opens GoodsDetailActivity with the parsed Goods; a parse
            // error is printed and nothing opens.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final GoodsCarts carts=shopCart.list.get(position);
                    showDialog();
                    HttpUtils httpUtils=new HttpUtils();
                    RequestParams params=new RequestParams("UTF-8");
                    params.addBodyParameter("jsonStr", GoodsHelper.submit("getGoodsInfo",carts.goods_id).toString());
                    httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String s) {
                            dismiss();
                            Toast.makeText(getApplicationContext(),"网路异常",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            dismiss();
                            if (responseInfo.statusCode==200){
                                try {
                                    Goods goods= GoodsHelper.parser(responseInfo.result);
                                    Intent intent=new Intent(getApplicationContext(),GoodsDetailActivity.class);
                                    intent.putExtra("goods", goods);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });

            // Keeps the minus button in step with the number text: disabled at 1 or less, enabled
            // above 1.
            holder.et_number.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String numberText =finalHolder.et_number.getText().toString().trim();
                    try {
                        // Empty text is reset to 1; that setText runs the watcher again, which
                        // then takes the at-most-one case.
                        if (TextUtils.isEmpty(numberText)){
                            finalHolder.iv_minus.setImageResource(R.drawable.standard_btn_jian);
                            finalHolder.iv_minus.setEnabled(false);
                            finalHolder.et_number.setText("1");
                        }else if (!TextUtils.isEmpty(numberText)&&Double.valueOf(numberText)<=1){
                            finalHolder.iv_minus.setImageResource(R.drawable.standard_btn_jian);
                            finalHolder.iv_minus.setEnabled(false);
                        }else if (!TextUtils.isEmpty(numberText)&&Double.valueOf(numberText)>1){
                            finalHolder.iv_minus.setImageResource(R.drawable.standard_btn_jian_se);
                            finalHolder.iv_minus.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }
        class ViewHolder{
             TextView tv_name;
             ImageView iv_image;
             CheckBox cb_item;
             TextView tv_oldprice;
             TextView tv_proprice;
             TextView tv_type;
             EditText et_number;
             ImageView iv_minus;
             ImageView iv_plus;
             TimeLimitLayout time;
             ImageView iv_delete;
        }
    }

    /**
     * 计算选中的结算商品中的总价
     * @return 总价
     */
    private double getTotalMoney(){
        // Sums price times count, using price times discount for promotion goods. Example: a
        // promotion item at 50 with discount 0.8 and count 2 gives 80, and a plain item at 30 with
        // count 1 adds 30, for 110. An empty selection gives 0.
        double money=0.00;
        for (int i=0;i<selectList.size();i++){
            GoodsCarts carts=selectList.get(i);
            if (carts.is_promotion==1){
                money=money+carts.price*carts.discount*carts.count_no;
            }else {
                money = money + carts.price * carts.count_no;
            }
        }
        return money;
    }

    /**
     * 计算选商品的总件数
     * @return 总件数
     */
    private int getNumber(){
        // Adds up count_no, not the number of selected entries; counts 2 and 1 give 3.
        int number=0;
        for (int i=0;i<selectList.size();i++){
            GoodsCarts carts=selectList.get(i);
            number=number+carts.count_no;
        }
        return number;
    }

    /**
     * 获取购物车详情
     */
    public void getShopCart(){
        // The list and the selection are cleared and redrawn before the request. While loading,
        // the list is empty, and a failed load leaves it empty.
        dataList.clear();
        selectList.clear();
        keyList.clear();
        allChecked = false;
        adapter.notifyDataSetChanged();
        // The request body is transCode getShopCart with a data object holding easemob and pages,
        // sent as the form field jsonStr like every other post here.
        JSONObject json=new JSONObject();
        JSONObject data=new JSONObject();
        try {
            json.put("transCode", "getShopCart");
            data.put("easemob", PreferenceUtils.getInstance().getEasemob());
            data.put("pages",pages);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils httpUtils=new HttpUtils();
        RequestParams params=new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr",json.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                // The refresh indicator is stopped on both outcomes; on failure the cleared list
                // stays empty.
                listView.onRefreshComplete();
                Toast.makeText(getApplicationContext(),"网络异常",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                listView.onRefreshComplete();
                if (responseInfo.statusCode==200){
                    try {
                        System.out.println("购物车返回数据:"+responseInfo.result);
                        JSONObject json=new JSONObject(responseInfo.result);
                        // resultCode 1 means shops were returned, and they are appended to the
                        // already cleared dataList.
                        if (json.getInt("resultCode")==1){
                            dataList.addAll(ShopCartHelper.listParserCarts(json));
                            dismiss();
                            adapter.notifyDataSetChanged();
                        }else {
                            dismiss();
                            String msg = json.getJSONObject("data").getString("resultString");
                            // The empty-cart panel is shown only when no shops are loaded and the
                            // server message matches that exact text; any other message is shown
                            // as a toast.
                            if (dataList.size()==0&&msg.equals("没有更多")) {
                                err_container.setVisibility(View.VISIBLE);
                                tv_msg.setText("您的购物车空空如也");
                            } else {
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    //从购物车中删除
    public void deleteFromCart(String id){
        // Posts delFromShopCart with the cart item id. The item was already removed locally, so a
        // failure only shows a toast. On a 200 reply, the empty-cart panel appears if no shops
        // remain; the reply's content is not read.
        JSONObject json=new JSONObject();
        JSONObject data=new JSONObject();
        try {
            json.put("transCode","delFromShopCart");
            data.put("id",id);
            json.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils httpUtils=new HttpUtils();
        RequestParams params=new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr",json.toString());
        System.out.println("从购物车中删除："+json.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(getApplicationContext(),"网络异常",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo.statusCode==200){
                    if (dataList.size()==0) {
                        err_container.setVisibility(View.VISIBLE);
                        tv_msg.setText("您的购物车空空如也");
                    }
                }
            }
        });
    }
//修改商品的数量
    public void upDateNumber(int number,String id){
      // Posts updateShopCart with the item id and the new count_no. The caller has already changed
      // the local count, so a failure only shows a toast, and the reply is only logged.
      JSONObject json=new JSONObject();
        JSONObject data=new JSONObject();
        try {
            json.put("transCode","updateShopCart");
            data.put("id",id);
            data.put("count_no", number);
            json.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils httpUtils=new HttpUtils();
        RequestParams params=new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr",json.toString());
        System.out.println("更新商品数量json:"+json.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(getApplicationContext(),"网络异常",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
               LogUtils.logV("更新商品数量:"+responseInfo.result);
            }
        });

    }

}
