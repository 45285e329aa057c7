package com.solbelor.sidekick.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images into views through Universal Image Loader, set up in SideKickApp.
 */
public class MyImageLoader {

	public static void showImage(ImageView imageView, String url, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, imageView, listener);
	}

	public static void cancel(ImageView imageView) {
		ImageLoader.getInstance().cancelDisplayTask(imageView);
	}
}
