/*
 * Sends trip batches to a bound service in this app's package, and fetches sent trips from it,
 * over Android Messenger IPC. Each public request first checks mBound. If the service is not
 * connected, the request queues a Listener that replays the same call, and starts a bind if none
 * is pending; onServiceConnected runs the queue and then empties it. A connected request builds a
 * Message whose replyTo wraps a new handler for that call, so the reply reaches that call's
 * callback. IncomingHandler decodes the send-trips reply into a BatchResult, and IncomingHandler2
 * decodes the sent-trips reply into an EntityList of PortalTrip.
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
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veldevan.mhub.connection.ServiceError;
import com.veldevan.mhub.interaction.api.EntityList;
import com.veldevan.mhub.interaction.api.PortalTrip;
import com.veldevan.mhub.interaction.api.ServiceCallback;
import com.veldevan.mhub.interaction.api.ServiceResponse;
import com.veldevan.mhub.mprofiler.Batch;
import com.veldevan.mhub.mprofiler.BatchResult;
import com.veldevan.mhub.mprofiler.TripSendingResponseListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CCHelper
{
	/**
	 * Created once per helper, because bindService and unbindService must be given the same
	 * connection instance.
	 */
	private ServiceConnection mConnection;
	private Context mContext;
	/**
	 * True only between onServiceConnected and a disconnect or unbind; requests check it to choose
	 * between sending now and queueing.
	 */
	private boolean mBound;
	private Messenger mService = null;
	/**
	 * Requests waiting for the connection; this stays null until the first request is queued.
	 */
	private ArrayList<Listener> mListeners;
	/**
	 * True while a bindService call is pending or live, so repeated early calls do not bind again.
	 * Cleared on connect or unbind.
	 */
	private boolean binds;

	public CCHelper(Context context)
	{
		this.mConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				CCHelper.this.mService = new Messenger(binder);
				// mBound is set before the queued listeners run, because each listener calls its
				// request method again. With mBound still false, it would queue itself into the
				// list being iterated.
				CCHelper.this.mBound = true;
				CCHelper.this.binds=false;
				if(mListeners!=null&&mListeners.size()>0)
				{
					for(Listener l:mListeners)
					{
						if(l!=null)
							l.onServiceBound();
					}
					// Clearing after the loop means each queued request is replayed once.
					mListeners.clear();
				}
			}

			public void onServiceDisconnected(ComponentName componentName)
			{
				CCHelper.this.mService = null;
				CCHelper.this.mBound = false;
				// The binding stays registered and reconnects on its own, so binds is kept set.
				CCHelper.this.binds=true;
			}
		};
		mContext = context;
	}
	/**
	 * A bind with the constructor context is started only when none is pending, so several early
	 * requests share one bind, but every listener is still added.
	 */
	private void setListener(Listener listener)
	{
		if(!(binds))
			bindCCFramework(mContext);
		if(mListeners==null)
			mListeners = new ArrayList<Listener>();
		mListeners.add(listener);
	}
	public void bindCCFramework(Context context)
	{
		String packageName = context.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(packageName, "com.veldevan.portalapiclient.interaction.CCFrameworkService");
		// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
		context.bindService(intent, this.mConnection, 1);
		binds=true;
	}

	public void unbindCCFramework(Context context)
	{
		// A bind that never connected is released too. Queued listeners are kept, and they run
		// when a later bind connects.
		if (this.mBound || this.binds)
		{
			context.unbindService(this.mConnection);
			this.mBound = false;
			this.binds = false;
		}
	}
	
	/**
	 * Sends the batch as message 11, which is SharedConstants.MSG_SEND_TRIPS, with the batch
	 * serialized to a JSON string in obj; IncomingHandler reports the outcome with batch.batch_id.
	 */
	public void sendTripEvents(final Batch batch,final TripSendingResponseListener serviceCallback)
	{
		if(!mBound)
		{
			// Nothing is sent or reported until the connection comes up and this listener repeats
			// the call.
			setListener(new Listener(){
				public void onServiceBound(){
					sendTripEvents(batch,serviceCallback);
				}
			});
			return;
		}
		
		Message msg = Message.obtain(null, 11);
		// The no-argument Handler constructor uses the calling thread's Looper, so that thread
		// must have one, and the reply is delivered on it.
		msg.replyTo = new Messenger(new IncomingHandler(mContext,batch.batch_id, serviceCallback));
		msg.obj = new Gson().toJson(batch);
		Timber.i("batch: %s",msg.obj);
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			// A send failure is reported at once, with a ServiceError mapped from the exception
			// message.
			if (serviceCallback != null)
				serviceCallback.onMessageSendFailure(ServiceError.getServiceErrorFromErrorMessage(mContext, e.getMessage()), batch.batch_id);
		}
	}
	/**
	 * Sends message 12, which is SharedConstants.MSG_GET_SENT_TRIPS, with the serial number in
	 * obj; IncomingHandler2 handles the reply.
	 */
	public void getSentTrips(final String unitSerialNumber,final DateTime startTime,final com.veldevan.mhub.interaction.api.ServiceCallback<com.veldevan.mhub.interaction.api.ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>> serviceCallback)
	{
		if(!mBound)
		{
			setListener(new Listener(){
				public void onServiceBound(){
					getSentTrips(unitSerialNumber,startTime, serviceCallback);
				}
			});
			return;
		}
		
		Message msg = Message.obtain(null, 12);
		msg.replyTo = new Messenger(new IncomingHandler2(mContext, serviceCallback));
		msg.obj = unitSerialNumber;
		// The 64-bit millis are split across two int args: arg1 holds the high 32 bits and arg2
		// the low 32. For 1,700,000,000,000, arg1 is 395 and arg2 is -807,049,216, because the low
		// half, 3,487,918,080, overflows a signed int; rebuilding the value needs arg2 masked with
		// 0xFFFFFFFFL.
		msg.arg1 = (int)(startTime.getMillis()>>32);
		msg.arg2 = (int)(startTime.getMillis());
		try
		{
			this.mService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			// The failure response has null data, is not marked as from cache, and carries the
			// mapped error.
			if (serviceCallback != null)
				serviceCallback.onResult(new ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>(null, false, ServiceError.getServiceErrorFromErrorMessage(mContext, e.getMessage()), null));
		}
	}
	
	private interface Listener{
		void onServiceBound();
	}
	
	private static class IncomingHandler2 extends Handler
    {
		private com.veldevan.mhub.interaction.api.ServiceCallback<com.veldevan.mhub.interaction.api.ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>> mServiceCallback;
		private Context mContext;

		private IncomingHandler2(Context context, com.veldevan.mhub.interaction.api.ServiceCallback<com.veldevan.mhub.interaction.api.ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>> serviceCallback)
		{
			mServiceCallback = serviceCallback;
			mContext = context;
		}

		@Override
        public void handleMessage(Message msg)
        {
            ServiceError serviceError = null;

            // arg1 carries success, and arg2 carries the from-cache flag in both the success and
            // error responses.
            if (msg.arg1 == SharedConstants.RESPONSE_IS_SUCCESSFUL)
            {
                serviceError = ServiceError.NO_ERROR;

                switch (msg.what)
                {
                    case SharedConstants.MSG_GET_SENT_TRIPS:
                    {
                        // A successful reply with null obj skips this block and falls through to
                        // the final callback, with null data and NO_ERROR.
                        if (msg.obj != null)
                        {
                            if (mServiceCallback != null)
                            {
                                Gson gson = null;
                                Type entityListType = new TypeToken<EntityList<PortalTrip>>() {}.getType();
                                
								GsonBuilder gsonb = new GsonBuilder(); 
								// Gson has no built-in adapter for Joda DateTime, so those fields
								// are read as strings and parsed with DateTime.parse.
								gsonb.registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
								   @Override
								   public DateTime deserialize(JsonElement json, Type typeOfT,
								           JsonDeserializationContext context) throws JsonParseException {
								       return DateTime.parse(json.getAsString());
								   }
								});
								gson = gsonb.create();
                                
                                // obj must be a JsonObject here, not a JSON string as in the
                                // send-trips reply.
                                EntityList<PortalTrip> list = gson.fromJson((JsonObject)msg.obj, entityListType);
                                
								if (mServiceCallback != null)
								{
									mServiceCallback.onResult(new ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>(list, (msg.arg2 == SharedConstants.RESPONSE_IS_FROM_CACHE), serviceError, null));
								}
                            }
                            return;
                        }

                        break;
                    }
                    // A reply with any other what value produces no callback.
                    default:
                        super.handleMessage(msg);
                        return;
                }
            }
            else
            {
                // The error text comes from the data bundle under MSG_ERROR_MESSAGE_FROM_CODE_KEY.
                Bundle bundle = msg.getData();
                String errorMessageFromCode = bundle.getString(SharedConstants.MSG_ERROR_MESSAGE_FROM_CODE_KEY);
                serviceError = ServiceError.getServiceErrorFromErrorMessage(mContext, errorMessageFromCode);
            }

			if (mServiceCallback != null)
			{
				mServiceCallback.onResult(new ServiceResponse<com.veldevan.mhub.interaction.api.EntityList<com.veldevan.mhub.interaction.api.PortalTrip>>(null, (msg.arg2 == SharedConstants.RESPONSE_IS_FROM_CACHE), serviceError, null));
			}
        }
    }

	/**
	 * Each instance serves the single reply to one sendTripEvents call and keeps that call's batch
	 * id.
	 */
	private static class IncomingHandler extends Handler
    {
		private TripSendingResponseListener mServiceCallback;
		private String mBatchId;
		private Context mContext;

		private IncomingHandler(Context context, String batchId, TripSendingResponseListener serviceCallback)
		{
			mServiceCallback = serviceCallback;
			mBatchId = batchId;
			mContext = context;
		}

		@Override
        public void handleMessage(Message msg)
        {
            ServiceError serviceError = null;

            if (msg.arg1 == SharedConstants.RESPONSE_IS_SUCCESSFUL)
            {
                serviceError = ServiceError.NO_ERROR;

                switch (msg.what)
                {
                    case SharedConstants.MSG_SEND_TRIPS:
                    {
                        if (msg.obj != null)
                        {
                            if (mServiceCallback != null)
                            {
                                Gson gson = null;
                                Type entityListType = new TypeToken<BatchResult>() {}.getType();
                                
								gson = new Gson(); 
                                
                                // obj is read through String.valueOf, so it is expected as a JSON
                                // string.
                                BatchResult result = gson.fromJson(String.valueOf(msg.obj), entityListType);
                                
								if (mServiceCallback != null)
								{
									mServiceCallback.onMessageSendSuccess(result);
								}
                            }
                            return;
                        }

                        // A successful reply with null obj reaches onMessageSendFailure below,
                        // with NO_ERROR.
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                        return;
                }
            }
            else
            {
                Bundle bundle = msg.getData();
                String errorMessageFromCode = bundle.getString(SharedConstants.MSG_ERROR_MESSAGE_FROM_CODE_KEY);
                serviceError = ServiceError.getServiceErrorFromErrorMessage(mContext, errorMessageFromCode);
            }

			if (mServiceCallback != null)
			{
				mServiceCallback.onMessageSendFailure(serviceError, mBatchId);
			}
        }
    }
}
