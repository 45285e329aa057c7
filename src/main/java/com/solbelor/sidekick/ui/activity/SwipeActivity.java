/*
 * Full-screen pager over images passed in through static fields: callers set markerGalleryList,
 * curSelNumber and mIsEditable before starting it and read the same list back once it ends. Each
 * page is a RectImageView built when the pager asks for it and removed when it leaves. In edit
 * mode a result is set at creation, and Select replaces it.
 */
package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseFile;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.ui.view.RectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through markerGalleryList from curSelNumber. When mIsEditable, Select returns the shown
 * index in EK_SELETED_MARKER_IMAGE and Delete removes the shown file from markerGalleryList; the
 * caller takes the list back on RESULT_OK.
 */
public class SwipeActivity extends BaseActionBarActivity {
	/**
	 * Static, so these values stay from the previous launch unless the caller sets them again.
	 */
	public static boolean mIsEditable = false;
	public static int curSelNumber = 0;
	public static List<ParseFile> markerGalleryList = new ArrayList<ParseFile>();

	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTitle(R.string.title_swipe, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_swipe);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return markerGalleryList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page's view is itself the page object, which is why isViewFromObject
				// compares identity.
				RectImageView image = new RectImageView(SwipeActivity.this);
				image.showImage(markerGalleryList.get(position));
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			// Pages are rebuilt after a delete.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		});
		// Set after the adapter, so the pager can clamp the index to the page count; a
		// curSelNumber past the end shows the last page.
		pager.setCurrentItem(curSelNumber);

		if (mIsEditable) {
			// Back also returns OK (no selection, -1), so deletes reach the caller.
			setResult(RESULT_OK, new Intent());
			findViewById(R.id.btn_select).setOnClickListener(this);
			findViewById(R.id.btn_delete).setOnClickListener(this);
		} else {
			// Outside edit mode the Select and Delete bar is hidden.
			findViewById(R.id.layout_edit).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_select:
			// With an empty list the result stays the empty intent set in onCreate.
			if (markerGalleryList.size() > 0) {
				setResult(RESULT_OK, new Intent().putExtra(AppConstant.EK_SELETED_MARKER_IMAGE, pager.getCurrentItem()));
			}
			myBack();
			break;
		case R.id.btn_delete:
			if (markerGalleryList.size() > 0) {
				// Example: with three images and index 2 shown, deleting leaves two and the pager
				// falls back to index 1, the new last page.
				markerGalleryList.remove(pager.getCurrentItem());
				pager.getAdapter().notifyDataSetChanged();
			}
			// Leaves once the last image is deleted, since nothing remains to show.
			if (markerGalleryList.size() == 0) {
				myBack();
			}
			break;
		}
	}
}
