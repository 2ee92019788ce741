/*
 * Shows a contacts screen whose tapped views start a phone dial, an email chooser, an in-app web
 * page, a legal-terms popup or an assistance session. For assistance, getSupport reuses a session
 * token kept in preferences through getAssistance. When there is no token or that lookup fails,
 * requestAssistance asks for a new session, saves its token and opens its web view URL, and dials
 * support if it fails. Offline devices go straight to dialling. onResume and onStop start and end
 * a timed analytics event when the configuration enables it.
 */
package com.veldevan.aftermarket.app.aca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.PopUpActivity;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.PrefUtil;
import com.veldevan.aftermarket.utils.Utils;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.europ_assistance.AssistanceSession;

public class ACAContactsFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Fixed contact targets used by onClick and by the assistance fallbacks.
	 */
	private final String SUPPORT_PHONE = "+330 00 00 00 01";
	private final String ACCIDENT_PHONE = "+330 00 00 00 02";
	private final String ACCIDENT_WEB = "https://www.insurer.example/espace-personnel/#/connexion/";
	private final String ADVISOR_PHONE = "+330 00 00 00 03";
	private final String ADVISOR_EMAIL = "contact@insurer.example";
	private final String ADVISOR_EMAIL_CC = "managers@insurer.example";

	/**
	 * Preferences key that requestAssistance writes the session token under and getSupport reads
	 * it from.
	 */
	private final String PREF_ASSISTANCE_SESSION_TOKEN = "PREF_ASSISTANCE_SESSION_TOKEN";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_aca_contacts, container,
				false);
		v.findViewById(R.id.iv_support_phone).setOnClickListener(this);
		v.findViewById(R.id.tv_accident_phone).setOnClickListener(this);
		v.findViewById(R.id.tv_accident_web).setOnClickListener(this);
		v.findViewById(R.id.tv_advisor_phone).setOnClickListener(this);
		v.findViewById(R.id.tv_advisor_email).setOnClickListener(this);

		((TextView) v.findViewById(R.id.tv_version))
				.setText("1.0.0");
		v.findViewById(R.id.tv_legal).setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
			FlurryAgent.onPageView();
			// The event is timed (second argument true) and is ended in onStop under the same
			// name.
			FlurryAgent.logEvent("Contacts Screen", true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
			FlurryAgent.endTimedEvent("Contacts Screen");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_support_phone:
			getSupport();
			break;
		case R.id.tv_accident_phone:
			makePhoneCall(ACCIDENT_PHONE);
			break;
		case R.id.tv_accident_web:
			ACAWebViewActivity.open((CustomTransitionActionBarActivity) getActivity(),
					getString(R.string.contact_accident_title), ACCIDENT_WEB);
			break;
		case R.id.tv_advisor_phone:
			makePhoneCall(ADVISOR_PHONE);
			break;
		case R.id.tv_advisor_email:
			sendEmail(ADVISOR_EMAIL, ADVISOR_EMAIL_CC);
			break;
		case R.id.tv_legal:
			PopUpActivity.show(getActivity(),
					getString(R.string.legal_terms_title),
					getString(R.string.legal_terms_text),
					getString(R.string.button_got_it), true);
			break;

		default:
			break;
		}

	}

	private void getSupport() {

		// Without connectivity the assistance service cannot be reached, so the support number is
		// dialled directly.
		if (Utils.isOnline(getContext())) {

			String token = PrefUtil.INSTANCE.getString(
					PREF_ASSISTANCE_SESSION_TOKEN, null);
			if (!TextUtils.isEmpty(token)) {
				showProgress(true);
				PortalApiClient
						.getInstance()
						.getAssistance(
								token,
								new ServiceCallback<ServiceResponse<AssistanceSession>>() {
									@Override
									public void onResult(
											ServiceResponse<AssistanceSession> response) {
										// The response can arrive after the fragment's view is
										// gone; returning early keeps showProgress from calling
										// findViewById on a null view.
										if (getView() == null) return;
										// On failure the progress stays visible and
										// requestAssistance takes over, replacing the stored token
										// if it succeeds.
										if (response.isSuccessful()) {
											// resume
											showProgress(false);
											// The host must be a
											// CustomTransitionActionBarActivity, or this cast
											// throws ClassCastException.
											ACAWebViewActivity.open((CustomTransitionActionBarActivity) getContext(),
													getString(R.string.action_bar_europ_assistance),
													response.getResult()
															.getWebViewUrl());
										} else {
											// request
											requestAssistance();
										}
									}
								});
			} else {
				// request
				requestAssistance();
			}

		} else {
			makePhoneCall(SUPPORT_PHONE);
		}
	}

	private void requestAssistance() {
		showProgress(true);
		PortalApiClient
				.getInstance()
				.requestAssistance(
						new ServiceCallback<ServiceResponse<AssistanceSession>>() {
							@Override
							public void onResult(
									ServiceResponse<AssistanceSession> response) {
								if (getView() == null) return;
								// Progress is hidden before branching, so it is off whether the
								// web view opens or the dial fallback runs.
								showProgress(false);
								if (response.isSuccessful()) {

									// Saving the token lets the next getSupport call resume this
									// session instead of requesting a new one.
									PrefUtil.INSTANCE
											.saveString(
													PREF_ASSISTANCE_SESSION_TOKEN,
													response.getResult()
															.getToken());

									ACAWebViewActivity.open((CustomTransitionActionBarActivity) getContext(),
											getString(R.string.action_bar_europ_assistance),
											response.getResult()
													.getWebViewUrl());
								} else {
									// try to call us
									makePhoneCall(SUPPORT_PHONE);
								}
							}
						});
	}

	private void makePhoneCall(String phoneNumber) {

		// ACTION_DIAL opens the dialer with the number filled in without placing the call, so no
		// call permission is needed.
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
		// resolveActivity returns null when no app handles the dial intent; a toast is shown then
		// instead of startActivity throwing ActivityNotFoundException.
		if (phoneIntent.resolveActivity(getActivity().getPackageManager()) != null)
			startActivity(phoneIntent);
		else
			Toast.makeText(getActivity(), R.string.toast_call_failed,
					Toast.LENGTH_LONG).show();
	}

	private void sendEmail(String email, String email2) {


        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: URI with ACTION_SENDTO limits handlers to email apps; recipient, CC and
        // subject travel as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_CC, new String[] { email2 });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advisor_email_subject));

        startActivity(Intent.createChooser(intent,
                getString(R.string.choose_email_client)));


	}

	private void showProgress(boolean show) {
		// Requires the fragment's view to exist; the asynchronous callbacks check getView() before
		// calling this.
		getView().findViewById(com.veldevan.surabraJac.R.id.progress_bar).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}
}
