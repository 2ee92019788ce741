/*
 * Turns a list of image resource ids into pager pages, one DemoItemFragment per entry, passing
 * each id through the fragment's arguments under "image".
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DemoFragmentAdapter extends FragmentPagerAdapter
{

	private ArrayList mImages;

	public DemoFragmentAdapter(FragmentManager fm, ArrayList images)
	{
		super(fm);
		mImages = images;
	}

	@Override
	public Fragment getItem(int position)
	{
		DemoItemFragment fragment = new DemoItemFragment();
		Bundle bundle = new Bundle();
		// Each element must be an Integer, because the raw list is cast on read.
		bundle.putInt("image", (Integer)mImages.get(position));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount()
	{
		return mImages.size();
	}
}
