/*
 * Shows the user's QR-code screen: the title bar, the stored user name, an avatar and a QR image
 * that encodes the stored Easemob value. initView sizes both image views from bundled drawables
 * and records the qr drawable's size in width and height. It then calls qr_code, which reads those
 * fields to choose the matrix size, so they must be set first. When a stored photo URL is
 * non-empty, Picasso loads it into the avatar view.
 */
package com.quamenia.gxb.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Hashtable;

public class BarCodeActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title_bar)
    private TextView tv_title;
    @ViewInject(R.id.navigation_btn_right)
    private Button btn_submit;

    @ViewInject(R.id.qr)
    private ImageView iv_code;
    @ViewInject(R.id.head)
    private ImageView iv_head;
    @ViewInject(R.id.name)
    private TextView tv_name;

    /**
     * Pixel size requested for the QR matrix. It is zero until initView copies it from the qr
     * drawable, and qr_code reads it.
     */
    private int width,height;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_bar_code);
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        ActivityManager.getInstance().pushActivity(this);

        tv_title.setText("我的二维码");
        btn_submit.setVisibility(View.GONE);

        tv_name.setText(PreferenceUtils.getInstance().getUserName());

        // Decoded only to read its dimensions. The view shows the generated code, not this
        // drawable, and the bitmap is recycled once its size has been copied.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.qr);

        ViewGroup.LayoutParams params = iv_code.getLayoutParams();
        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        iv_code.setLayoutParams(params);

        // Decoded only so the avatar view can be sized to match it, then recycled at once.
        Bitmap headBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.head_portrait);

        ViewGroup.LayoutParams headParams = iv_head.getLayoutParams();
        headParams.height = headBitmap.getHeight();
        headParams.width = headBitmap.getWidth();
        iv_head.setLayoutParams(headParams);
        headBitmap.recycle();
        iv_head.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // QR code is rendered at the size of the placeholder drawable
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        bitmap.recycle();
        try {
            // If encoding throws, the stack trace is printed and the QR view does not receive the
            // generated image.
            Bitmap qrCode=qr_code(PreferenceUtils.getInstance().getEasemob(), BarcodeFormat.QR_CODE);
            iv_code.setImageBitmap(qrCode);
            iv_code.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_code.setAdjustViewBounds(true);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // The placeholder shows flat light grey while the photo downloads.
        if(!TextUtils.isEmpty(PreferenceUtils.getInstance().getPhoto())){
             PicassoUtils.getInstance(getApplicationContext()).load(PreferenceUtils.getInstance().getPhoto()).placeholder(new ColorDrawable(Color.parseColor("#f5f5f5"))).into(iv_head);
        }
    }

    @Override
    protected void setAfterContentView() {

    }

    @Override
    protected void registerListener() {

    }

    @Override
    protected void dataInit() {

    }

    @OnClick(R.id.back)
    public void back(View view){
        finish();
    }

    /**
     * Encodes str with a UTF-8 character-set hint into a BitMatrix of the requested width and
     * height. It then copies the matrix into an ARGB_8888 bitmap, one pixel per cell. The bitmap
     * uses the matrix's own dimensions rather than the request. Throws WriterException when
     * encoding fails.
     */
    public Bitmap qr_code(String str, BarcodeFormat barcodeFormat) throws WriterException {
        MultiFormatWriter multiFormatWriter=new MultiFormatWriter();
        Hashtable<EncodeHintType, String> hst=new Hashtable<EncodeHintType, String>();
        //编码
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = multiFormatWriter.encode(str, barcodeFormat,width,height, hst);
        int widths=bitMatrix.getWidth();//该QR二维码的宽。
        int heights=bitMatrix.getHeight();//该QR二维码的高度
        int[] data = new int[widths * heights];
        // only set modules are drawn black; the rest stays transparent
        for (int y = 0; y < heights; y++) {
            // Row-major index: in a 300-wide matrix, cell (5, 2) lands at 2*300+5 = 605.
            int offSet = y * widths;
            for (int x = 0; x < widths; x++) {
                if (bitMatrix.get(x, y)) {
                    data[offSet + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(widths, heights,Bitmap.Config.ARGB_8888);
        // The stride equals the row width, which matches the offsets used to fill data.
        bitmap.setPixels(data, 0, widths, 0, 0,widths, heights);
        return bitmap;
    }

}
