/*
 * A RelativeLayout that holds an image view and a progress spinner and shows an image from a
 * ParseFile. A file with a URL goes through CommonUtil.getCDNUrlFromParseUrl, then to the app's
 * bitmap memory cache, and only on a miss to MyImageLoader, whose callbacks toggle the spinner and
 * fill the cache. A file without a URL is decoded from its bytes. mImageUrl holds the last
 * converted URL, so a repeated request is skipped. The public setters forward to the inner image
 * view and do nothing in edit mode, where the children are never inflated.
 */
package com.solbelor.sidekick.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.MyImageLoader;

public class RectImageView extends RelativeLayout {

	/**
	 * Null in the layout editor, because init is skipped there; this is why the setters check for
	 * null.
	 */
	ImageView img_content;
	ProgressBar pb_loading;
	Context mContext;

	/**
	 * Holds the converted URL last requested; it stays null until the first URL-based showImage
	 * call.
	 */
	String mImageUrl = null;

	public RectImageView(Context context) {
		super(context);
		// The layout editor preview skips inflation, so no child views exist there.
		if (!this.isInEditMode())
			this.init(context);
	}
	
	public RectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode())
			this.init(context);
	}
	
	public RectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode())
			this.init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view makes the inflated children its own, so findViewById below
		// finds them.
		inflater.inflate(R.layout.layout_imageview, this);
		
		img_content = (ImageView) findViewById(R.id.circle_avatar);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		// The spinner stays hidden until a network load starts.
		pb_loading.setVisibility(View.INVISIBLE);
	}
	
	public void showImage(ParseFile file) {
		if (file != null) {
			if(file.getUrl() != null){
				showImage(file.getUrl());
	        }else{
				try {
		            //Get Image data from Parse
		        	byte[] bitmapdata = file.getData();
		        	if(bitmapdata != null){
		        		// decodeByteArray returns null for bytes it cannot decode, and the image
		        		// is then cleared.
		        		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
		        		setImageBitmap(bitmap);
		        	}
		        } catch (ParseException exception) {
		            // The error is only logged, and the view keeps whatever image it showed
		            // before.
		            exception.printStackTrace();
		        }
	        }
		} else {
			// An empty URL leads to the default image below.
			showImage("");
		}
	}
	
	private void showImage(String image_url) {
		// On the first call mImageUrl is null, so even "" passes this check, converts to empty and
		// shows the default image.
		if(!image_url.equals(mImageUrl)){
			mImageUrl = CommonUtil.getCDNUrlFromParseUrl(image_url);
			if(!TextUtils.isEmpty(mImageUrl)){
				Bitmap cachedBmp = SideKickApp.getBitmapCacheManager().getBitmapFromMemCache(mImageUrl);
				// A cache hit is shown at once, without the spinner.
				if(cachedBmp!=null){
					img_content.setImageBitmap(cachedBmp);
				}else{
					MyImageLoader.showImage(img_content, mImageUrl, new SimpleImageLoadingListener(){
			            @Override
			            public void onLoadingStarted(String imageUri, View view) {
			            	pb_loading.setVisibility(View.VISIBLE);
			            }
			            
			            @Override
			            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			            	pb_loading.setVisibility(View.GONE);
			            }

			            @Override
			            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			            	// Caches the result under the loader's URI, so a later request for
			            	// that URI is served by the memory-cache check above.
			            	SideKickApp.getBitmapCacheManager().addBitmapToMemoryCache(imageUri, loadedImage);
			            	pb_loading.setVisibility(View.GONE);
			            }

			            @Override
			            public void onLoadingCancelled(String imageUri, View view) {
			            	pb_loading.setVisibility(View.GONE);
			            }
			        });
				}
			}else{
				// Cancels any load still pending for this image view before the default image is
				// set, so a late result from an earlier URL cannot replace it.
				MyImageLoader.cancel(img_content);
				pb_loading.setVisibility(View.GONE);
				img_content.setImageResource(R.drawable.default_image_bg);
			}
		}
	}
	
	public void setImageDrawable(Drawable d){
		if(img_content != null){
			img_content.setImageDrawable(d);
		}
	}
	
	public void setImageResource(int resId){
		if(img_content != null){
			img_content.setImageResource(resId);
		}
	}
	
	public void setImageBitmap(Bitmap bm){
		if(img_content != null){
			img_content.setImageBitmap(bm);
		}
	}
	
	public void setScaleType(ImageView.ScaleType sc){
		if(img_content != null){
			img_content.setScaleType(sc);
		}
	}
	
	/**
	 * Sets the width and derives the height by truncation, e.g. width 300 and ratio 0.75 give 225.
	 * The view must already have layout params, or the field writes fail.
	 */
	public void fitHeightWithRatio(int width, float ratio){
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = (int)(params.width*ratio);
		setLayoutParams(params);
	}

}
