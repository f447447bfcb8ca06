/*
 * Lets the user pick up to three categories for a shop from a grid and returns the chosen ids to
 * the caller. onCreate has MyShop.myShopHelper initialise its types and copies their values into
 * typeList, and the Intent's shop, when present, supplies categories that start out ticked. The
 * adapter keeps selectedIds in step with each checkbox, and submit hands that list back with
 * RESULT_OK.
 */
package com.quamenia.lct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.bean.Type;
import com.quamenia.utils.ActivityManager;

import java.util.ArrayList;

@SuppressLint("CutPasteId")
public class ShopType extends Activity {
    private TypeAdapter adapter;
    private GridView gridView;
    private Shop shop;
    private ArrayList<Type> typeList;
    /**
     * Ids ticked so far, in tick order. submit returns this list, and the checkbox listener caps
     * it at three.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shop_type);
        ActivityManager.getInstance().pushActivity(this);
        gridView = (GridView) findViewById(R.id.gridView);
        // initType must run before getTypeList is read. The grid follows the iteration order of
        // the map's values, since they are copied into a list.
        MyShop.myShopHelper.initType();
        typeList = new ArrayList<Type>(MyShop.myShopHelper.getTypeList()
                .values());
        // May be null; the adapter checks for that before reading shopCat.
        shop = getIntent().getParcelableExtra("shop");
        adapter = new TypeAdapter();
        gridView.setAdapter(adapter);
    }

    class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeList == null ? 0 : typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.type_item,
                        null);
                holder = new ViewHolder();
                holder.cb_type = (CheckBox) convertView.findViewById(R.id.cb);
                holder.iv_image = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.tv_name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Type type = typeList.get(position);
            // The image carries the type id as its tag. Tapping the image toggles the checkbox,
            // which runs the checked-change listener below.
            holder.iv_image.setImageResource(type.resId);
            holder.tv_name.setText(type.name);
            holder.iv_image.setTag(type.id);
            final ViewHolder holder1 = holder;
            holder.iv_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder1.cb_type.setChecked(!holder1.cb_type.isChecked());
                }
            });

            // The previous row's listener goes first, so the tick set below reaches no listener.
            holder.cb_type.setOnCheckedChangeListener(null);
            // Types already in the shop's categories are added to selectedIds the first time they are
            // drawn, so they count toward the limit of three. They are taken out of this screen's
            // copy of the shop, so an untick stays.
            if (shop != null && shop.shopCat.remove(type.id)) {
                if (!selectedIds.contains(type.id))
                    selectedIds.add(type.id);
            }
            // The tick is taken from selectedIds, not from the recycled view, so a reused cell
            // shows its own type's state.
            holder.cb_type.setChecked(selectedIds.contains(type.id));
            holder.cb_type
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The Type's ischecked flag mirrors the box on every change.
                            type.ischecked = isChecked;
                            if (isChecked) {
                                // With three selected, a fourth tick is undone here.
                                // setChecked(false) re-enters this listener with isChecked false,
                                // leaves selectedIds unchanged because the id was never added, and sets
                                // ischecked back to false.
                                if (selectedIds.size() >= 3) {
                                    Toast.makeText(getApplicationContext(), "最多不能超过三个",
                                            Toast.LENGTH_SHORT).show();
                                    holder1.cb_type.setChecked(false);
                                } else {
                                    if (!selectedIds.contains(type.id))
                                        selectedIds.add(type.id);
                                }
                            } else {
                                // Unticking drops the id, which frees a slot under the limit of
                                // three.
                                if (selectedIds.contains(type.id))
                                    selectedIds.remove(type.id);
                            }
                        }
                    });
            return convertView;
        }

        class ViewHolder {
            CheckBox cb_type;
            ImageView iv_image;
            TextView tv_name;

        }
    }

    /**
     * 返回上一个Activity
     *
     * @param view 返回键
     */
    public void back(View view) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no ids.
        finish();
    }

    /**
     * 提交
     *
     * @param view 完成
     */
    public void submit(View view) {
        Intent intent = new Intent();
        // The id list, possibly empty, goes out as a serializable extra under "type".
        intent.putExtra("type", selectedIds);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // Leaves the activity stack that onCreate joined.
        ActivityManager.getInstance().popActivity(ShopType.this);
        super.onDestroy();
    }
}
