/*
 * Shows a swipeable pager of images whose file paths arrive in the launching intent, opening on
 * the page given by the index extra. onCreate decodes every path into a drawable before any page
 * exists. The inner adapter then only inflates a page layout and places the matching drawable into
 * it.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class PhotoViewerActivity extends Activity {
	private int index_Image_Files;
	List<String> IMAGE_FILES = null;
	private String mFileName;
	private AwesomeAdapterEx awesomeAdapter;
	private ViewPager awesomePager;
	private static final int DEFAULT_LIST_SIZE = 20;
	private Drawable[] imageS = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		Bundle b = getIntent().getExtras();
		// IMAGE_FILES must be present, because both the drawable array size and the page count
		// come from it. A missing index extra reads as 0, which opens the first page.
		IMAGE_FILES = b.getStringArrayList("Image_files");
		mFileName = b.getString("filename");
		index_Image_Files  = b.getInt("index_Image_Files");

		// All images are decoded and held in memory at once, so memory use grows with the number
		// of paths.
		imageS = new Drawable[IMAGE_FILES.size()];
		for(int i = 0; i < IMAGE_FILES.size(); i++) {
			String path = IMAGE_FILES.get(i);
			ImageView iv = new ImageView(getApplicationContext());
			// decodeFile returns null for a file it cannot decode. The drawable is still stored,
			// so that page shows nothing while the page count stays the same.
			Bitmap bm = BitmapFactory.decodeFile(path);
			BitmapDrawable myDraw = new BitmapDrawable(getResources(), bm);
			imageS[i] = myDraw;
		}

		setContentView(R.layout.photo_viewer);
		awesomeAdapter = new AwesomeAdapterEx();
		awesomePager = findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setCurrentItem(index_Image_Files);

	}

	private class AwesomeAdapterEx extends PagerAdapter {

		@Override
		public int getCount() {
			return imageS.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Each page is inflated fresh and inserted at child index 0. The view itself is
			// returned as the page key, and isViewFromObject compares it by identity.
			View view = getLayoutInflater().inflate(R.layout.photo_viewer_page,
					null);
			ImageView iv = view.findViewById(R.id.imageId);
			iv.setImageDrawable(imageS[position]);
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means no pager state is saved, and restoreState ignores whatever it
			// is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

}
