/*
 * A bound service that answers Messenger requests with the app's foreground notification. For
 * MSG_SELECTED_VEHICLE_CHANGED it first stores a non-null String obj as the last selected unit
 * serial number. Both that code and MSG_GET_NOTIFICATION then reply with MSG_GET_NOTIFICATION,
 * with arg1 301 and the notification in obj; other codes are ignored.
 */
package com.veldevan.mhub.interaction;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.utils.ForegroundNotification;

public class SDFrameworkService extends Service
{
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	private class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				case SharedConstants.MSG_SELECTED_VEHICLE_CHANGED:
				case SharedConstants.MSG_GET_NOTIFICATION:
				{
					if (msg.what == SharedConstants.MSG_SELECTED_VEHICLE_CHANGED)
					{
						String vehicleSerialNumber = (String) msg.obj;
						if (vehicleSerialNumber != null)
						{
							SCPSmartDriveManager.getInstance(getApplicationContext()).setLastSelectedUnitSerialNumber(vehicleSerialNumber);
						}
					}
					Message returnMessage = Message.obtain(null, SharedConstants.MSG_GET_NOTIFICATION, 301, 0, ForegroundNotification.INSTANCE.getNotification());
					// No reply is sent when the request has no replyTo, and a failed reply is only
					// logged.
					if (msg.replyTo != null)
					{
						try
						{
							msg.replyTo.send(returnMessage);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					break;
				}
				default:
					return;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.mMessenger.getBinder();
	}
}
