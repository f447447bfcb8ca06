/*
 * Creates or edits one goods listing for the current shop: its pictures (at most four), name,
 * description, a recommend switch and a list of types. A "goods" intent extra switches on edit
 * mode and preloads the server images and types. New pictures from the camera or local storage are
 * scaled on worker threads and handed to the main-thread handler, which appends them to both
 * pathList and fileList. Types are added or edited through TypeEditActivity and come back via
 * onActivityResult. submit validates the form and posts one JSON request, with the new image files
 * as parts, to receive.php; a successful reply broadcasts my_shop_refresh_action and closes the
 * screen.
 */
package com.quamenia.lct.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.gxb.activity.MediaActivity;
import com.quamenia.gxb.activity.TypeEditActivity;
import com.quamenia.lct.adapter.GoodsTypeAdapter;
import com.quamenia.utils.BitmapUtil;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.QuameniaTipsDialog;
import com.quamenia.view.MyGridView;
import com.quamenia.view.MyListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsUploadActivity extends MediaActivity {
    /**
     * Request code for editing an existing type. The result replaces the goodsTypes entry at pos.
     * Codes 1 and 2 in onActivityResult handle the camera and the local picker.
     */
    public static final int REQUEST_TYPE_MODIFY = 230;
    /**
     * Request code for adding a type. Its result is appended to goodsTypes.
     */
    public static final int REQUEST_TYPE_ADD = 240;

    private InputMethodManager manager;
    private MyGridView gridView;
    private TextView tv_title, tv_delete;
    private ImageView iv_back;
    private Button btn_submit;
    private EditText et_name, et_des;
    private CheckBox cb_switch;
    private MyListView myListView;
    private GoodsTypeAdapter typeAdapter;
    /**
     * Backing list of typeAdapter, so every change here is followed by notifyDataSetChanged. A
     * type with an empty id exists only locally; one with an id can be deleted on the server.
     */
    private ArrayList<GoodsType> goodsTypes = new ArrayList<GoodsType>();
    private GoodsType gtype;
    /**
     * The index in goodsTypes of the type opened for editing. The REQUEST_TYPE_MODIFY result
     * replaces the entry at this index.
     */
    private int pos;
    private ImageAdapter adapter;
    /**
     * True when the intent carried a goods. It makes submit send upDategoods instead of addGoods,
     * and initView shows the delete view.
     */
    private boolean modify = false;
    // Indexes of server images removed by the user
    private JSONArray removedIndexes = new JSONArray();
    /**
     * Every shown picture in grid order: server URLs for existing images and absolute file paths
     * for new ones. Its size sets the grid count and the four-picture limit.
     */
    private ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Scaled local files awaiting upload. Each pathList entry without the server prefix matches
     * one entry here by absolute path. Its size is sent as length, and each file is sent as
     * imageFile0, imageFile1 and so on.
     */
    private ArrayList<File> fileList = new ArrayList<File>();
    /**
     * Goods read from the "goods" intent extra; null when adding.
     */
    private Goods goods;
    /**
     * Side in pixels of each square grid cell, set in initView.
     */
    private int reqWidth;
    /**
     * Worker threads post each scaled image here. It is listed and the grid refreshed on the
     * thread that created the handler, which is the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            File file = (File) msg.obj;
            fileList.add(file);
            pathList.add(file.getAbsolutePath());
            adapter.notifyDataSetChanged();
            hideSoftInput();
        }
    };
    /**
     * Target size for scaled pictures, set in initView from the loading drawable.
     */
    private int width, height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_goods_upload);
        manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The lists are emptied and removedIndexes is dropped only as the activity is destroyed.
        fileList.clear();
        pathList.clear();
        removedIndexes = null;
        handler.removeCallbacks(null);
        super.onDestroy();
    }

    public void hideSoftInput() {
        // The keyboard is hidden only when the window's soft input mode is not exactly
        // STATE_HIDDEN and some view holds focus, because the window token comes from that focused
        // view.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (this.getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSoftInput();
    }

    public void initView() {
        float ratio = 0.0f;
        // Cell size maps the background drawable's width, measured against a 720-pixel reference,
        // onto this screen. For example, a 180-pixel drawable gives a ratio of 0.25, so on a
        // 1080-pixel-wide screen reqWidth is 270.
        int bgOriWidth = Tools.getWidth(R.drawable.uploadphoto_bg, this);
        ratio = bgOriWidth / 720f;
        reqWidth = Math.round(getResources().getDisplayMetrics().widthPixels * ratio);
        gridView = (MyGridView) this.findViewById(R.id.gridView);
        width = Tools.getWidth(R.drawable.goods_pic_loading, this);
        height = Tools.getHeight(R.drawable.goods_pic_loading, this);
        // Width is fixed at 480 and height is adjusted by rat = drawable width / 480. A 960x640
        // drawable gives rat 2 and a height of 320. A 240x360 one gives rat 0.5, and the else
        // branch multiplies, giving 180.
        float rat = width / 480f;
        width = 480;
        if (rat >= 1.0F)
            height = (int) (height / rat);
        else
            height = (int) (height * rat);
        // The grid is one cell tall plus half the close icon's height, e.g. 270 + 40/2 = 290. The
        // decoded icon is recycled once its height has been read.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uploadphoto_icon_close);
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = reqWidth + bitmap.getHeight() / 2;
        gridView.setLayoutParams(params);
        bitmap.recycle();
        iv_back = (ImageView) this.findViewById(R.id.back);
        tv_title = (TextView) this.findViewById(R.id.navigation_title_bar);
        btn_submit = (Button) this.findViewById(R.id.navigation_btn_right);
        et_name = (EditText) this.findViewById(R.id.goods_name);
        et_des = (EditText) this.findViewById(R.id.des);
        cb_switch = (CheckBox) this.findViewById(R.id.cb);
        myListView = (MyListView) this.findViewById(R.id.myListView);
        // The type list starts hidden. It is shown when existing types load or when hideAndShow
        // starts adding one.
        myListView.setVisibility(View.GONE);
        typeAdapter = new GoodsTypeAdapter(this, goodsTypes);
        myListView.setAdapter(typeAdapter);
        tv_delete = (TextView) this.findViewById(R.id.delete);
        goods = getIntent().getParcelableExtra("goods");
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        if (goods != null) {
            modify = true;
            tv_title.setText("修改商品");
            // Edit mode fills pathList with the server URLs from goods.url. These entries have no
            // fileList match, so the grid and the clear button treat them as server images.
            for (int i = 0; i < goods.url.length; i++)
                pathList.add(goods.url[i]);
            adapter.notifyDataSetChanged();
            et_name.setText(goods.goods_name);
            et_des.setText(goods.introduction);
            tv_delete.setVisibility(View.VISIBLE);
            if (goods.is_recommand == 1)
                cb_switch.setChecked(true);
            // Types copied from the goods keep their server ids, so a long press deletes them
            // through typeDelete.
            if (goods.list.size() > 0) {
                myListView.setVisibility(View.VISIBLE);
                goodsTypes.addAll(goods.list);
                typeAdapter.notifyDataSetChanged();
            }
        } else {
            modify = false;
            tv_title.setText("上传商品");
            tv_delete.setVisibility(View.GONE);
        }
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The list id is used as the index into goodsTypes.
                final GoodsType type = goodsTypes.get((int) id);
                // After confirmation, a type with an empty id is simply removed from the list. A
                // type with an id is removed only after typeDelete's request succeeds. In both
                // paths the list is hidden once it is empty.
                if (TextUtils.isEmpty(type.id)) {
                    QuameniaTipsDialog mDialog = QuameniaTipsDialog.modeNomarl(GoodsUploadActivity.this);
                    mDialog.setTitle("提示");
                    mDialog.setMessage("确定要删除该型号？");
                    mDialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
                        @Override
                        public void onConfirm(View v, QuameniaTipsDialog dialog) {
                            dialog.dismiss();
                            goodsTypes.remove(type);
                            if (goodsTypes.size() == 0)
                                myListView.setVisibility(View.GONE);
                            typeAdapter.notifyDataSetChanged();
                            hideSoftInput();
                        }

                        @Override
                        public void onCancel(View v, QuameniaTipsDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    mDialog.show();
                } else {
                    QuameniaTipsDialog mDialog = QuameniaTipsDialog.modeNomarl(GoodsUploadActivity.this);
                    mDialog.setTitle("提示");
                    mDialog.setMessage("确定要删除该型号？");
                    mDialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
                        @Override
                        public void onConfirm(View v, QuameniaTipsDialog dialog) {
                            dialog.dismiss();
                            typeDelete(type, type.id);
                        }

                        @Override
                        public void onCancel(View v, QuameniaTipsDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    mDialog.show();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        typeAdapter.setOnItemClickListener(new GoodsTypeAdapter.onItemClickListener() {
            @Override
            public void OnItemClickListener(int position, GoodsType type) {
                Intent intent = new Intent(getApplicationContext(), TypeEditActivity.class);
                intent.putExtra("type", type);
                // The position is kept so that onActivityResult can replace this entry with the
                // edited copy.
                GoodsUploadActivity.this.pos = position;
                startActivityForResult(intent, REQUEST_TYPE_MODIFY);
            }
        });
        et_des.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pairs with onActivityResult, which sets this field to TYPE_NULL after a type is
                // added or edited. The next touch-down restores plain text input, and returning
                // false lets the field handle the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    et_des.setInputType(InputType.TYPE_CLASS_TEXT);
                return false;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only the two picture lists are saved. ArrayList and File are both Serializable, so
            // fileList fits putSerializable.
            outState.putSerializable("fileList", fileList);
            outState.putStringArrayList("pathList", pathList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // The restored lists replace the field references, and the grid is redrawn from them.
            // On OutOfMemoryError the activity requests a garbage collection and closes.
            fileList = (ArrayList<File>) savedInstanceState.getSerializable("fileList");
            pathList = savedInstanceState.getStringArrayList("pathList");
            adapter.notifyDataSetChanged();
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                System.gc();
                this.finish();
            }
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over pathList plus one trailing add cell. For example, 3 pictures give 4 cells,
     * and the fourth is the add button.
     */
    public class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pathList == null ? 1 : pathList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no item, so any position at or past pathList.size() returns null.
            return position < pathList.size() ? pathList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated once and its image sized to reqWidth square. The holder is
            // stored in the tag so that reused cells skip the view lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.seller_image_layout, null);
                holder.iv_imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.iv_clear = (ImageView) convertView.findViewById(R.id.image_clear);
                ViewGroup.LayoutParams params = holder.iv_imageView.getLayoutParams();
                params.width = reqWidth;
                params.height = reqWidth;
                holder.iv_imageView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled cell may be the hidden add cell, so each bind shows it again.
            convertView.setVisibility(View.VISIBLE);
            // The last cell is the "add picture" button, hidden once 4 pictures are chosen
            if (position == pathList.size()) {
                // With 4 pictures the count is 5, and the fifth cell, the add cell, is hidden.
                // Otherwise the add cell shows the placeholder without a clear icon, and a click
                // passes the view to show.
                if (pathList.size() == 4) {
                    convertView.setVisibility(View.GONE);
                } else {
                    PicassoUtils.getInstance(getApplicationContext()).load(R.drawable.uploadphoto_bg).placeholder(R.drawable.uploadphoto_bg).centerCrop().resize(reqWidth, reqWidth).into(holder.iv_imageView);
                    holder.iv_clear.setVisibility(View.GONE);
                    holder.iv_imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show(v);
                        }
                    });
                }
            } else {
                String path = pathList.get(position);
                // A path without the server prefix is a local file, loaded from its fileList
                // match. A path with the prefix is loaded by URL.
                if (!path.contains(Tools.SERVER + "/quamenia/")) {
                    for (int i = 0; i < fileList.size(); i++) {
                        if (path.equals(fileList.get(i).getAbsolutePath())) {
                            PicassoUtils.getInstance(getApplicationContext()).load(fileList.get(i)).placeholder(R.drawable.uploadphoto_bg).centerCrop().resize(reqWidth, reqWidth).into(holder.iv_imageView);
                            break;
                        }
                    }
                } else {
                    PicassoUtils.getInstance(getApplicationContext()).load(path).placeholder(R.drawable.uploadphoto_bg).centerCrop().resize(reqWidth, reqWidth).into(holder.iv_imageView);
                }
                holder.iv_clear.setVisibility(View.VISIBLE);
                holder.iv_clear.setTag(position);
                holder.iv_clear.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener uses the position captured at bind time. Removing an entry
                        // shifts later entries down, and the refresh rebinds every cell with its
                        // new position. A local picture is also dropped from fileList, so it is
                        // not uploaded.
                        String path = pathList.remove(position);
                        if (!path.contains(Tools.SERVER + "/quamenia/")) {
                            for (int i = 0; i < fileList.size(); i++) {
                                if (path.equals(fileList.get(i).getAbsolutePath())) {
                                    fileList.remove(i);
                                    break;
                                }
                            }
                        } else {
                            if (path.contains(Tools.SERVER + "/quamenia/"))
                                for (int i = 0; i < goods.url.length; i++) {
                                    if (goods.url[i].equals(path)) {
                                        removedIndexes.put(i);
                                        break;
                                    }
                                }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iv_imageView, iv_clear;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the type list before any result arrives and opens TypeEditActivity without a "type"
     * extra under REQUEST_TYPE_ADD.
     */
    public void hideAndShow(View view) {
        hideSoftInput();
        myListView.setVisibility(View.VISIBLE);
        Intent intent = new Intent(GoodsUploadActivity.this, TypeEditActivity.class);
        startActivityForResult(intent, REQUEST_TYPE_ADD);
    }

    /**
     * Hides the keyboard before handing the clicked view to showWindow from the parent activity.
     */
    public void show(View view) {
        hideSoftInput();
        showWindow(view);
    }

    public void submit() {
        String name = et_name.getText().toString().trim();
        String des = et_des.getText().toString().trim();
        int is_recommand = cb_switch.isChecked() ? 1 : 0;
        // Checks run in order and stop at the first failure, each with its own toast: at least one
        // picture, a name, a description, then at least one type. Name and description are
        // trimmed, so input made only of spaces fails.
        if (pathList.size() == 0)
            Toast.makeText(getApplicationContext(), "请上传商品图片", Toast.LENGTH_LONG).show();
        else if (TextUtils.isEmpty(name))
            Toast.makeText(getApplicationContext(), "商品名称不能为空", Toast.LENGTH_LONG).show();
        else if (TextUtils.isEmpty(des))
            Toast.makeText(getApplicationContext(), "商品描述不能为空", Toast.LENGTH_LONG).show();
        else if (goodsTypes.size() == 0)
            Toast.makeText(getApplicationContext(), "请添加商品型号", Toast.LENGTH_LONG).show();
        else if (modify) {
            JSONObject data = new JSONObject();
            JSONObject json = new JSONObject();
            try {
                data.put("goods_name", name);
                data.put("introduction", des);
                data.put("shop_id", PreferenceUtils.getInstance().getShopId());
                data.put("is_recommend", is_recommand);
                // length counts only new local files. For example, two new photos give 2, matching
                // the imageFile0 and imageFile1 parts that goodsUpdate adds; kept server images
                // are not resent.
                data.put("length", fileList.size());
                data.put("goods_id", goods.goods_id);
                // site carries the goods.url indexes of server pictures the user removed.
                data.put("site", removedIndexes);
                JSONArray js = new JSONArray();
                for (int j = 0; j < goodsTypes.size(); j++) {
                    JSONObject jo = new JSONObject();
                    GoodsType type = goodsTypes.get(j);
                    // Each type sends its id, which is empty for types added in this session.
                    jo.put("id", type.id);
                    jo.put("price", type.price);
                    jo.put("type", type.type);
                    jo.put("number", type.count);
                    js.put(jo);
                }
                data.put("list", js);
                json.put("data", data);
                json.put("transCode", "upDategoods");
                // The request is sent before the log line runs.
                goodsUpdate(json);
                LogUtils.logV("提交数据:" + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!modify) {
            LogUtils.logV("goodsType.size():" + goodsTypes.size());
            JSONObject data = new JSONObject();
            JSONObject json = new JSONObject();
            try {
                data.put("goods_name", name);
                data.put("introduction", des);
                data.put("shop_id", PreferenceUtils.getInstance().getShopId());
                data.put("is_recommend", is_recommand);
                // Add mode sends no goods_id or site, and its types carry no id. length still
                // counts the fileList entries sent as imageFile parts.
                data.put("length", fileList.size());
                JSONArray js = new JSONArray();
                for (int j = 0; j < goodsTypes.size(); j++) {
                    JSONObject jo = new JSONObject();
                    GoodsType type = goodsTypes.get(j);
                    jo.put("price", type.price);
                    jo.put("type", type.type);
                    jo.put("number", type.count);
                    js.put(jo);
                }
                data.put("list", js);
                json.put("data", data);
                json.put("transCode", "addGoods");
                goodsSubmit(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clear(View view) {
        int position = (Integer) view.getTag();
    }

    @Override
    protected void selectPicFromLocal() {
        Intent intent = new Intent(GoodsUploadActivity.this, PictureFileListDisplay.class);
        // Passes the number of pictures already listed as pic_num and waits on request code 2.
        intent.putExtra("pic_num", pathList.size());
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        hideSoftInput();
        // Only RESULT_OK results are handled. super.onActivityResult runs for every result,
        // whatever its code.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case REQUEST_TYPE_MODIFY:
                        // pos was set when this type was opened from the list.
                        gtype = data.getParcelableExtra("type");
                        goodsTypes.set(pos, gtype);
                        typeAdapter.notifyDataSetChanged();
                        et_des.setInputType(InputType.TYPE_NULL);
                        break;
                    case REQUEST_TYPE_ADD:
                        // A type is appended only when the result carries data.
                        if (data != null) {
                            gtype = data.getParcelableExtra("type");
                            goodsTypes.add(gtype);
                            typeAdapter.notifyDataSetChanged();
                            et_des.setInputType(InputType.TYPE_NULL);
                        }
                        break;
                    case 1:
                        // Picture taken with the camera
                        try {
                            // The camera file is used only if it exists and is not empty. Scaling
                            // runs on a worker thread, and the handler lists the copy when it is
                            // done.
                            if (file.exists() && file.length() > 0) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The copy is named after the current time in milliseconds
                                        // and placed in the Tools.getFile directory.
                                        // BitmapUtil.scale's return value replaces desFile, and
                                        // that returned file is what gets listed.
                                        File desFile = new File(Tools.getFile(getApplicationContext()), System.currentTimeMillis() + ".jpg");
                                        desFile = BitmapUtil.scale(file, desFile, width, height);
                                        // Bytes divided by 1000 are logged as kb; for example,
                                        // 153600 bytes logs as 153kb.
                                        LogUtils.logV("size():" + desFile.length() / 1000 + "kb");
                                        handler.obtainMessage(0, desFile).sendToTarget();
                                    }
                                }.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // Pictures chosen from local storage
                        try {
                            // The picker returns absolute paths under "files". Each path is scaled
                            // to width x height on a worker thread and handed to the handler.
                            final Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                if (bundle.getStringArrayList("files") != null)
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // Files are scaled one at a time in list order. Each
                                            // one is posted separately, so the grid grows as each
                                            // finishes.
                                            ArrayList<String> list = bundle.getStringArrayList("files");
                                            for (int i = 0; i < list.size(); i++) {
                                                String path = list.get(i);
                                                File origFile = new File(path);
                                                File file = new File(Tools.getFile(getApplicationContext()), System.currentTimeMillis() + ".jpg");
                                                file = BitmapUtil.scale(origFile, file, width, height);
                                                LogUtils.logV("size():" + file.length() / 1000 + "kb");
                                                handler.obtainMessage(0, file).sendToTarget();
                                            }
                                        }
                                    }.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for confirmation before goodsDelete. The delete view is visible only in edit mode.
     */
    public void delete(View view) {
        QuameniaTipsDialog dialog = QuameniaTipsDialog.modeNomarl(GoodsUploadActivity.this);
        dialog.setTitle("确认");
        dialog.setMessage("确定删除此商品吗?");
        dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
            @Override
            public void onConfirm(View v, QuameniaTipsDialog dialog) {
                dialog.dismiss();
                goodsDelete();
            }

            @Override
            public void onCancel(View v, QuameniaTipsDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts a delGoods request carrying the shop id and goods id in the jsonStr form field. A
     * resultCode of the string "1" toasts, broadcasts delete_goods_action with the goods id and
     * closes the screen. Any other code toasts a failure, and a network failure only dismisses the
     * progress dialog.
     */
    private void goodsDelete() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        showDialog();
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            data.put("shop_id", PreferenceUtils.getInstance().getShopId());
            data.put("goods_id", goods.goods_id);
            request.put("data", data);
            request.put("transCode", "delGoods");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addBodyParameter("jsonStr", request.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismiss();
                // Replies with any status other than 200 only dismiss the progress dialog.
                if (responseInfo.statusCode == 200) {
                    try {
                        JSONObject j = new JSONObject(responseInfo.result);
                        if ("1".equals(j.getString("resultCode"))) {
                            Toast.makeText(getApplicationContext(), "商品删除成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("my_shop_refresh_action");
                            intent.putExtra("action", "delete_goods_action");
                            intent.putExtra("goods_id", goods.goods_id);
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "商品删除失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends jsonStr plus each fileList entry as imageFile0, imageFile1 and so on in list order, so
     * the part names match the length count in the JSON. A 200 reply is parsed by
     * GoodsHelper.newGoodsParser and broadcast as update_goods_action before the screen closes. A
     * parse exception's message is shown as a toast, and a network failure shows a toast.
     */
    private void goodsUpdate(JSONObject json) {
        showDialog();
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr", json.toString());
        for (int i = 0; i < fileList.size(); i++) {
            params.addBodyParameter("imageFile" + i, fileList.get(i));
        }
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
                Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismiss();
                // Replies with any status other than 200 only dismiss the progress dialog.
                if (responseInfo.statusCode == 200) {
                    try {
                        Goods g = GoodsHelper.newGoodsParser(responseInfo.result);
                        LogUtils.logV("返回数据:" + responseInfo.result);
                        Toast.makeText(getApplicationContext(), "商品修改成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent("my_shop_refresh_action");
                        intent.putExtra("action", "update_goods_action");
                        intent.putExtra("goods", g);
                        sendBroadcast(intent);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uploads the same way as goodsUpdate, using the addGoods JSON. Success requires a non-null
     * parsed goods, which is broadcast as add_goods_action before the screen closes. A null result
     * leaves the screen open, and a network failure only dismisses the progress dialog.
     */
    private void goodsSubmit(JSONObject json) {
        showDialog();
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr", json.toString());
        for (int i = 0; i < fileList.size(); i++)
            params.addBodyParameter("imageFile" + i, fileList.get(i));
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismiss();
                if (responseInfo.statusCode == 200) {
                    try {
                        Goods goods = GoodsHelper.newGoodsParser(responseInfo.result);
                        if (goods != null) {
                            Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent("my_shop_refresh_action");
                            intent.putExtra("action", "add_goods_action");
                            intent.putExtra("goods", goods);
                            sendBroadcast(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes one saved type on the server. The type leaves goodsTypes only after a resultCode of
     * 1.
     */
    private void typeDelete(final GoodsType goodsType, String id) {
        showDialog();
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("transCode", "delType");
            data.put("id", id);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr", json.toString());
        // The request carries only the type id under delType.
        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismiss();
                if (responseInfo.statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        // Here resultCode is read as an int. For any code other than 1, the
                        // message is in resultString inside the data field, which is a JSON string
                        // parsed a second time.
                        int code = json.getInt("resultCode");
                        LogUtils.logV("result:" + responseInfo.result);
                        if (code == 1) {
                            // The type is removed by object rather than by the index it had when
                            // the long press happened.
                            goodsTypes.remove(goodsType);
                            if (goodsTypes.size() == 0)
                                myListView.setVisibility(View.GONE);
                            typeAdapter.notifyDataSetChanged();
                            hideSoftInput();
                            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        } else {
                            String dataString = json.getString("data");
                            String resultString = new JSONObject(dataString).getString("resultString");
                            Toast.makeText(getApplicationContext(), resultString, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
