package com.veldevan.mhub.interaction;

import android.content.Context;
import android.os.Bundle;

import com.veldevan.lizy.LizyManager;
import com.veldevan.lizy.VoiceMessage;
import com.veldevan.lizy.models.LizyManagerListener;

import java.util.ArrayList;

/**
 * Voice prompts of the trip recorder. The lizy library lives in the same process, so the calls go
 * straight to LizyManager; binding has nothing to set up.
 */
public class LizyHelper
{
	private Context mContext;

	public interface Listener
	{
		void lizyFinishedWithResult(ArrayList<String> results);

		void lizyFinishedWithError(String error);
	}

	public LizyHelper(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public void bindLizyFramework()
	{
	}

	public void unbindLizyFramework()
	{
	}

	/**
	 * The flag is handed on as LizyManager's forceSpeak.
	 */
	public void speakAndWaitForAnswer(String question, boolean isEnd, final Listener listener)
	{
		getLizyManager().speakAndWaitForAnswer(question, new LizyManagerListener()
		{
			@Override
			public void lizyFinishedWithResult(ArrayList<String> results)
			{
				if (listener != null)
					listener.lizyFinishedWithResult(results);
			}

			@Override
			public void lizyFinishedWithError(String error)
			{
				if (listener != null)
					listener.lizyFinishedWithError(error);
			}
		}, isEnd);
	}

	/**
	 * Bundle keys: sayText, yesPressed, startDialog (see LizyManager.tripStartEndQuestion).
	 */
	public void tripStartEndQuestion(Bundle bundle)
	{
		getLizyManager().tripStartEndQuestion(bundle);
	}

	public void speakAssetMissing(MissingActivityMessage message)
	{
		getLizyManager().speak(VoiceMessage.ASSET_MISSING, message.beaconName, message.activityName,
				message.lastKnownAddress, message.lastTimeSeen);
	}

	public void speakAssetMissingShort(MissingActivityMessage message)
	{
		getLizyManager().speak(VoiceMessage.ASSET_MISSING_SHORT, message.beaconName, message.activityName);
	}

	private LizyManager getLizyManager()
	{
		return LizyManager.Companion.getInstance(mContext);
	}
}
