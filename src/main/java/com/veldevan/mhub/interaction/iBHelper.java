/*
 * Binds to a beacon service in the same package and passes its detection results to one Listener
 * over Messenger IPC. As soon as the service connects, the connection callback sends the start
 * message, with checking mode CHECKING_MODE_TODAY_ACTIVE and replyTo set to this helper's own
 * Messenger. Results come back on IncomingHandler, which maps each code to a Listener method. Each
 * outgoing request carries the Bluetooth type from the constructor in arg2, and it does nothing
 * while unbound. Unbinding sends stop and then close before it releases the binding.
 */
package com.veldevan.mhub.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class iBHelper
{
	private int mBluetoothType;
	private boolean mBound;
	/**
	 * Cleared only by unbind; unlike mBound it stays true across a disconnect, so unbinding still
	 * releases the binding.
	 */
	private boolean mBindRequested;
	private Messenger mService = null;
	public interface Listener{
		public void myCarDetected(String vehicleSerialNumber);
		public void myCarNotDetected();
		void onMissingBeaconsChecked(ArrayList<MissingActivityMessage> missingMessages,int reason);
		void periodicMyVehicleStatusUpdate(boolean carDetected,String vehicleSerialNumber);
	}
	private Listener mListener;

	/**
	 * Built with the helper, so IncomingHandler uses the constructing thread's Looper, and all
	 * Listener callbacks run on that thread.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
    /**
     * Class for interacting with the service interface
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);

            mBound = true;
            // Start is sent on every connect, including a reconnect after onServiceDisconnected.
            startBeaconsManager();
        }

        public void onServiceDisconnected(ComponentName className) {
            // this should be unexpected
        	mService = null;

            mBound = false;
        }
    };
	
	public iBHelper(Listener listener,int bluetoothType)
	{
		mListener = listener;
		mBluetoothType = bluetoothType;
	}
	
	public void bindBeaconsFramework(Context context)
	{
		String packageName = context.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(packageName, "com.veldevan.ibeacons.interaction.iBFrameworkService");
		context.bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
		this.mBindRequested = true;
	}

	public void unbindBeaconsFramework(Context context)
	{
		// Stop and close are sent only while connected, before the binding is released.
		if (this.mBound)
		{
			stopBeaconsManager();
			closeBeaconsManager();
		}
		if (this.mBindRequested)
		{
			context.unbindService(this.mConnection);
			this.mBindRequested = false;
			this.mBound = false;
		}
	}

	public void startBeaconsManager()
	{
		if (!this.mBound)
		{
			return;
		}
		// Create and send a message to the service, using a supported 'what' value
		Message msg = Message.obtain(null, SharedConstants.MSG_START_BEACONS_DISCOVERING, 0, 0);
		// Start always uses today-active mode; setCheckingMode sends a different mode in arg1
		// later.
		msg.arg1 = SharedConstants.CHECKING_MODE_TODAY_ACTIVE;
		msg.arg2 = this.mBluetoothType;
		// Only the start message carries replyTo.
		msg.replyTo = this.mMessenger;
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public void stopBeaconsManager()
	{
		if (!this.mBound)
		{
			return;
		}
		// Create and send a message to the service, using a supported 'what' value
		Message msg = Message.obtain(null, SharedConstants.MSG_STOP_BEACONS_DISCOVERING, 0, 0);
		msg.arg2 = this.mBluetoothType;
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	private void closeBeaconsManager()
	{
		if (!this.mBound)
		{
			return;
		}
		// Create and send a message to the service, using a supported 'what' value
		Message msg = Message.obtain(null, SharedConstants.MSG_CLOSE_BEACONS_MANAGER, 0, 0);
		msg.arg2 = this.mBluetoothType;
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setCheckingMode(int mode)
	{
		if (!this.mBound)
		{
			return;
		}
		Message msg = Message.obtain(null, SharedConstants.MSG_SET_BEACONS_CHECKING_MODE, 0, 0);
		msg.arg1 = mode;
		msg.arg2 = this.mBluetoothType;
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	

	private class IncomingHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Incoming codes 1 to 4 mean detected, not detected, missing-beacons result and
            // periodic status; the same numbers mean other things on outgoing messages.
            switch (msg.what)
            {
                case SharedConstants.MSG_MY_CAR_DETECTED:
                {
                	if(mListener!=null)
                	{
                		String vehicleSerialNumber = null;
                		// A null obj gives a null serial number; any other obj is converted with
                		// toString.
                		if(msg.obj!=null)
                			vehicleSerialNumber = msg.obj.toString();
                		mListener.myCarDetected(vehicleSerialNumber);
                	}
                    break;
                }
                case SharedConstants.MSG_MY_CAR_NOT_DETECTED:
                {
                	if(mListener!=null)
                	{
                		mListener.myCarNotDetected();
                	}
                    break;
                }
                
				case SharedConstants.MSG_MISSING_BEACONS_CHECKED:
				{
					if(mListener!=null)
					{
						Bundle b = msg.getData();
						// The missing-message list arrives as a JSON string in the data bundle,
						// with the reason in arg1. A missing extra becomes the text "null", which
						// Gson reads as a null list.
						String messages = b.getString(SharedConstants.EXTRA_MISSING_BEACONS_MSG);
						int reason = msg.arg1;
						Type messagesType = new TypeToken<ArrayList<MissingActivityMessage>>() {}.getType();
						ArrayList<MissingActivityMessage> msgs = new Gson().fromJson(String.valueOf(messages), messagesType);
						mListener.onMissingBeaconsChecked(msgs, reason);
					}
					break;
				}
				case SharedConstants.MSG_CURRENT_VEHICLE_STATUS:
				{
					if(mListener!=null)
					{
						// Only arg1 equal to 1 counts as detected; any other value gives false.
						boolean carDetected = msg.arg1 == 1;
						String vehicleSerialNumber = null;
						if(msg.obj!=null)
							vehicleSerialNumber = msg.obj.toString();
						mListener.periodicMyVehicleStatusUpdate(carDetected, vehicleSerialNumber);
					}
					break;
				}
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
