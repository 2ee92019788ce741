/*
 * Shows a swipeable series of demo images picked by the "id" intent extra, with a page indicator
 * and a button that closes the screen. onCreate reads the id before setupPager runs, because
 * setupPager passes it to ConfigurationHelper to get the image list and then gives that list to
 * DemoFragmentAdapter. The page listener reads the same list later to detect the last page.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class DemoActivity extends CustomTransitionFragmentActivity
{

	private ViewPager mPager;
	private PageIndicator mIndicator;
	private Button mSkipDemoButton;
	private ArrayList mImages;
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);

		// May be null when the extra is absent; it is passed unchanged to getDemoImages.
		mId = getIntent().getStringExtra("id");

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(com.veldevan.surabraJac.R.id.indicator);

		mSkipDemoButton = (Button) findViewById(R.id.skip_button);
		mSkipDemoButton.setOnClickListener(skipButtonListener);


		setupPager();

		if (getSupportActionBar() != null) {
			// Hiding is posted to the main thread's queue, so it runs after onCreate has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getSupportActionBar().hide();
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		closeActivityWithAnimation();
	}

	View.OnClickListener skipButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			closeActivityWithAnimation();
		}
	};

	private void setupPager()
	{
		mImages = ConfigurationHelper.getInstance(this).getDemoImages(mId);
		DemoFragmentAdapter adapter = new DemoFragmentAdapter(getSupportFragmentManager(), mImages);
		mPager.setAdapter(adapter);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(pageChangeListener);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int position)
		{
			// With three images, selecting position 2 switches the label to the finish text;
			// swiping back to an earlier page does not restore the label.
			if(position == mImages.size()-1)
			{
				mSkipDemoButton.setText(getResources().getText(R.string.finish_demo));
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}
	};
}
