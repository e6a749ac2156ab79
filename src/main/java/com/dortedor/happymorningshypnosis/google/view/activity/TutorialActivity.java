/*
 * Builds the tutorial pager with an inline PagerAdapter that inflates one page per entry of
 * demoImages, so the page count and order come from that array alone. Pages are created in
 * instantiateItem and removed in destroyItem. The page view is also the adapter's key object, so
 * isViewFromObject compares by identity. Because the tutorial calls finish() after starting
 * MainActivity, Back does not return to it.
 */
package com.dortedor.happymorningshypnosis.google.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortedor.happymorningshypnosis.google.R;

/**
 * First-launch tutorial: one page per demo image; each page's close button opens MainActivity and
 * closes the tutorial.
 */
public class TutorialActivity extends FragmentActivity {

	/**
	 * Array order is page order: adding an image here adds a page with no other change.
	 */
	private final int[] demoImages = { R.drawable.demo_1, R.drawable.demo_2,
			R.drawable.demo_3, R.drawable.demo_4, R.drawable.demo_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return demoImages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(TutorialActivity.this).inflate(
						R.layout.fragment_tutorial_page, container, false);
				((ImageView) page.findViewById(R.id.imageview))
						.setImageResource(demoImages[position]);
				page.findViewById(R.id.btn_close).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(TutorialActivity.this,
										MainActivity.class));
								finish();
							}
						});
				// The page is inflated with attachToRoot false and added only here, because the
				// pager expects instantiateItem to add its page itself.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
