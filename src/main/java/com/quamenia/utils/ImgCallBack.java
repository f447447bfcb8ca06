package com.quamenia.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片回调
 */
public interface ImgCallBack {

    /**
     * 结果回调
     */
    public void resultImgCall(ImageView view, Bitmap bitmap);
}
