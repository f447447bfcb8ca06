/*
 * A single process-wide ImageLoader wraps one xUtils BitmapUtils that loads images from a URI into
 * ImageViews. init must run first, because it creates bitmapUtils and stores the Context used to
 * look up placeholder drawables; before that, both fields are null and every other method fails.
 * The two richer display overloads build a new BitmapDisplayConfig on each call, with RGB_565
 * decoding, centre-crop scaling, loading and failure drawables and UI_NORMAL priority. The plain
 * overload uses only the defaults set in init. Cache lifecycle events are just printed to standard
 * output.
 */
package com.quamenia.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.task.Priority;

/**
 * 图片加载
 */
public class ImageLoader {

	private BitmapUtils bitmapUtils ;
	private static final ImageLoader instance = new ImageLoader();
	private Context context;

	public static ImageLoader getInstance(){
		return instance;
	}

	private ImageLoader(){}

	public void init(Context context){
		this.context = context;
		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, which halves decoded
		// bitmap memory but drops alpha. Up to four loads decode in parallel.
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configThreadPoolSize(4);
		bitmapUtils.configBitmapCacheListener(new BitmapCacheListener() {
			@Override
			public void onInitMemoryCacheFinished() {
				System.out.println("onInitMemoryCacheFinished");
			}

			@Override
			public void onInitDiskFinished() {
				System.out.println("onInitDiskFinished");
			}

			@Override
			public void onFlushCacheFinished() {
				System.out.println("onFlushCacheFinished");
			}

			@Override
			public void onCloseCacheFinished() {
				System.out.println("onCloseCacheFinished");
			}

			@Override
			public void onClearMemoryCacheFinished(String uri) {
				System.out.println("onClearMemoryCacheFinished");
			}

			@Override
			public void onClearMemoryCacheFinished() {
				System.out.println("onClearMemoryCacheFinished");
			}

			@Override
			public void onClearDiskCacheFinished(String uri) {
				System.out.println("onClearDiskCacheFinished");
			}

			@Override
			public void onClearDiskCacheFinished() {
				System.out.println("onClearDiskCacheFinished");
			}

			@Override
			public void onClearCacheFinished(String uri) {
				System.out.println("onClearCacheFinished");
			}

			@Override
			public void onClearCacheFinished() {
				System.out.println("onClearCacheFinished");
			}
		});
	}
	
	public void display(ImageView imageView, String uri,int resErrorImage,int loadingImage,int width,int height) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setBitmapConfig(Bitmap.Config.RGB_565);
		// A zero error id falls back to the loading image, so (0, x) shows x both while loading
		// and on failure. loadingImage must itself be a real resource id, since getDrawable is
		// called on it.
		resErrorImage = resErrorImage == 0 ? loadingImage : resErrorImage;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		config.setLoadFailedDrawable(context.getResources().getDrawable(resErrorImage));
		config.setLoadingDrawable(context.getResources().getDrawable(loadingImage));
		// Width and height are raw pixel values written into the view's own params. A view without
		// params gets plain ViewGroup.LayoutParams, which carry no margins.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if(params!=null){
			params.width = width;
			params.height = height;
		}else{
			params = new ViewGroup.LayoutParams(width,height);
		}
		imageView.setLayoutParams(params);
		config.setPriority(Priority.UI_NORMAL);
		bitmapUtils.display(imageView,uri,config);
	}

	public void display(ImageView imageView, String uri,int resErrorImage,int loadingImage) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setBitmapConfig(Bitmap.Config.RGB_565);
		resErrorImage = resErrorImage == 0 ? loadingImage : resErrorImage;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		config.setLoadFailedDrawable(context.getResources().getDrawable(resErrorImage));
		config.setLoadingDrawable(context.getResources().getDrawable(loadingImage));
		config.setPriority(Priority.UI_NORMAL);
		bitmapUtils.display(imageView,uri,config);
	}

	/**
	 * Gets no per-call config, so the RGB_565 default from init applies, with no placeholders and
	 * no scale type.
	 */
	public void display(ImageView imageView, String uri){
		bitmapUtils.display(imageView,uri);
	}

	public void concel(){
		bitmapUtils.cancel();
	}
	
	/**
	 * Empties both the disk and memory caches, so later displays fetch every image again.
	 */
	public void clearCache(){
		bitmapUtils.clearDiskCache();
		bitmapUtils.clearMemoryCache();
	}
}
