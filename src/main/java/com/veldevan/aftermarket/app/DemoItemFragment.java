/*
 * Displays one image whose drawable resource id arrives as the "image" int argument set by
 * DemoFragmentAdapter.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;

public class DemoItemFragment extends Fragment
{
	private ImageView mImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_demo_item, null);
		mImageView = view.findViewById(com.veldevan.surabraJac.R.id.imageView);
		// Arguments must be set before the view is created, since they are read here without a
		// null check.
		int imageResource = getArguments().getInt("image");
		mImageView.setImageResource(imageResource);
		return view;
	}
}
