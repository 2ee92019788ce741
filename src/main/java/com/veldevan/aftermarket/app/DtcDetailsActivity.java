/*
 * Shows the details of one diagnostic trouble code, passed as the Serializable "dtc" extra. The
 * code and description appear together, and the title, explanation and image are chosen from the
 * code's category. Back and the up arrow both close the screen with slideOutTransition. When
 * Flurry is enabled, a page view and a timed event span the time between onStart and onStop.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Dtc;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class DtcDetailsActivity extends CustomTransitionActionBarActivity
{
	private Dtc mDtc;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dtc_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The extra must be present; without it mDtc is null and the next line throws.
		mDtc = (Dtc) getIntent().getSerializableExtra("dtc");
		// Puts the error code on the first line and its description on the second.
		String dtcCode = mDtc.ErrorCode + "\n" + mDtc.Description;
		((TextView)findViewById(R.id.dtc_code)).setText(dtcCode);

		TextView dtcCategory = findViewById(R.id.dtc_category);
		TextView dtcText = findViewById(R.id.dtc_text);
		ImageView dtcImage = findViewById(R.id.dtc_image);

		// Each case sets the explanation text, the title and the image together; a category not
		// listed leaves all three with their layout values.
		switch(mDtc.getCategory())
		{
			case POWERTRAIN:
				dtcText.setText(getResources().getText(R.string.check_engine_description));
				dtcCategory.setText(R.string.check_engine_light);
				dtcImage.setImageResource(R.drawable.image_powertrain);


			break;
			case BODY:
				dtcText.setText(getResources().getText(R.string.peripherical_check_description));
				dtcCategory.setText(R.string.vehicle_peripherical_check);
				dtcImage.setImageResource(R.drawable.image_body);

			break;
			case NETWORK:
				dtcText.setText(getResources().getText(R.string.wiring_check_description));
				dtcCategory.setText(R.string.vehicle_wiring_check);
				dtcImage.setImageResource(R.drawable.image_network);

			break;
			case CHASSIS:
				dtcText.setText(getResources().getText(R.string.chassis_check_description));
				dtcCategory.setText(R.string.vehicle_chassis_check);
				dtcImage.setImageResource(R.drawable.image_chassis);

			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		slideOutTransition();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
		{
			FlurryAgent.onPageView();
			// Timed event, ended under the same name in onStop.
			FlurryAgent.logEvent("Vehicle Message Details Screen", true);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
		{
			FlurryAgent.endTimedEvent("Vehicle Message Details Screen");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// The up arrow acts like back: finish, then the slide-out transition. Any other item
			// returns false, so normal menu handling continues.
			case android.R.id.home:
				finish();
				slideOutTransition();
				return true;
		}
		return false;
	}
}
