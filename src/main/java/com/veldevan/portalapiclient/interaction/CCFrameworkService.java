/*
 * Exposes PortalApiClient operations to bound clients through a Messenger: each request Message
 * carries an operation code in what, plus its arguments in obj, arg1, arg2 and the data Bundle.
 * The handler unpacks those arguments and starts the matching asynchronous PortalApiClient call.
 * That call's callback replies to the Message's replyTo Messenger through ResponseHelper, tagged
 * with the same code, as a void, JSON array or JSON object response depending on the operation.
 * The Messenger is built once in onCreate and shared by every binding returned from onBind.
 */
package com.veldevan.portalapiclient.interaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.Iterator;

import org.joda.time.DateTime;

import timber.log.Timber;

import static com.veldevan.portalapiclient.interaction.SharedConstants.*;

/**
 * CCFramework API service handling messages from bound clients
 */
public class CCFrameworkService extends Service
{
    /**
     * Static so it holds no implicit reference to the service; it keeps only the application
     * context it is given, which ResponseHelper receives with every reply.
     */
    private static class IncomingHandler extends Handler
    {
        private Context mContext;

        /**
         * The implicit no-argument Handler constructor binds to the Looper of the creating thread;
         * since onCreate creates this handler, that is the service's main thread, so requests are
         * handled there one at a time.
         */
        private IncomingHandler(Context context)
        {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Captured before any asynchronous call because the Looper recycles the Message once
            // handleMessage returns and the callbacks may run after that; the callbacks read this
            // local instead of msg.
            final Messenger replyTo = msg.replyTo;
            // Shared by the cases that carry a serialized string in obj; each of them assigns it
            // before use.
            String serializedData;

            switch (msg.what)
            {
                // Each case replies only from its callback, so the client hears back once
                // PortalApiClient reports a result, and the reply echoes this same what code.
                case MSG_GET_USER_ACTIVITIES:
                    Timber.i("MSG_GET_USER_ACTIVITIES call received");

                    PortalApiClient.getInstance().getUserActivities(new ServiceCallback<ServiceResponse<Object>>()
                    {
                        @Override
                        public void onResult(ServiceResponse<Object> result)
                        {
                            ResponseHelper.sendJsonArrayResponse(MSG_GET_USER_ACTIVITIES, mContext, replyTo, result);
                        }
                    });
                    break;

                case MSG_ADD_USER_ACTIVITY:
                    Timber.i("MSG_ADD_USER_ACTIVITY call received");
                    serializedData = (String) msg.obj;

                    PortalApiClient.getInstance().addUserActivity(serializedData, new ServiceCallback<ServiceResponse<Void>>()
                    {
                        @Override
                        public void onResult(ServiceResponse<Void> result)
                        {
                            ResponseHelper.sendVoidResponse(MSG_ADD_USER_ACTIVITY, mContext, replyTo, result);
                        }
                    });
                    break;

                case MSG_REMOVE_USER_ACTIVITY:
                    Timber.i("MSG_REMOVE_USER_ACTIVITY call received");
                    serializedData = (String) msg.obj;

                    PortalApiClient.getInstance().removeUserActivity(serializedData, new ServiceCallback<ServiceResponse<Void>>()
                    {
                        @Override
                        public void onResult(ServiceResponse<Void> result)
                        {
                            ResponseHelper.sendVoidResponse(MSG_REMOVE_USER_ACTIVITY, mContext, replyTo, result);
                        }
                    });
                    break;

                case MSG_RENAME_USER_ACTIVITY:
                    Timber.i("MSG_RENAME_USER_ACTIVITY call received");
                    serializedData = (String) msg.obj;

                    PortalApiClient.getInstance().renameUserActivity(serializedData, new ServiceCallback<ServiceResponse<Void>>()
                    {
                        @Override
                        public void onResult(ServiceResponse<Void> result)
                        {
                            ResponseHelper.sendVoidResponse(MSG_RENAME_USER_ACTIVITY, mContext, replyTo, result);
                        }
                    });
                    break;

                case MSG_GET_BEACONS:
                    Timber.i("GET_BEACONS call received");

                    PortalApiClient.getInstance().getBeacons(new ServiceCallback<ServiceResponse<Object>>()
                    {
                        @Override
                        public void onResult(ServiceResponse<Object> serviceResponse)
                        {
                            Timber.i("GET_BEACONS response:" + serviceResponse.getResult());
                            ResponseHelper.sendJsonArrayResponse(MSG_GET_BEACONS, mContext, replyTo, serviceResponse);
                        }
                    });
                    break;

                // The braces give each beacon case its own scope, so the same local names can be
                // declared again in the cases below.
                case MSG_SAVE_BEACON:
                    {
                        // Beacon operations share one layout: beacon id in obj, integration code
                        // in arg1, vertical id in arg2, and any extra values in the data Bundle.
                        final String beaconId = (String) msg.obj;
                        final int integrationCode = msg.arg1;
                        final int verticalId = msg.arg2;

                        final String beaconObjectSerialized = msg.getData().getString(MSG_BEACON_OBJECT_KEY);

                        PortalApiClient.getInstance().saveBeacon(beaconId, integrationCode, verticalId, beaconObjectSerialized, new ServiceCallback<ServiceResponse<Void>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Void> serviceResponse)
                            {
                                ResponseHelper.sendVoidResponse(MSG_SAVE_BEACON, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                case MSG_UPDATE_BEACON_BATTERY_STATUS:
                    {
                        final String beaconId = (String) msg.obj;
                        final int integrationCode = msg.arg1;
                        final int verticalId = msg.arg2;
                        final Bundle data = msg.getData();

                        final String batteryStatus = data.getString(MSG_BATTERY_STATUS_KEY);
                        final String lastUpdated = data.getString(MSG_BATTERY_STATUS_REPORTED_ON_KEY);

                        // lastUpdated is passed before batteryStatus, the reverse of the order
                        // they are read above.
                        PortalApiClient.getInstance().updateBeaconBatteryStatus(beaconId, integrationCode, verticalId, lastUpdated,batteryStatus,  new ServiceCallback<ServiceResponse<Void>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Void> serviceResponse)
                            {
                                ResponseHelper.sendVoidResponse(MSG_UPDATE_BEACON_BATTERY_STATUS, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                case MSG_REMOVE_BEACON:
                    {
                        final String beaconId = (String) msg.obj;
                        final int integrationCode = msg.arg1;
                        final int verticalId = msg.arg2;

                        PortalApiClient.getInstance().removeBeacon(beaconId, integrationCode, verticalId, new ServiceCallback<ServiceResponse<Void>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Void> serviceResponse)
                            {
                                ResponseHelper.sendVoidResponse(MSG_REMOVE_BEACON, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                // No braces here, so deviceSerialNumber and the other locals stay in scope for the
                // rest of the switch block.
                case MSG_GET_SENT_TRIPS:

                    String deviceSerialNumber = (String) msg.obj;

                    Iterator<InsuredVehicle> insuredVehicleIterator = PortalApiClient.getInstance().getInsuredVehiclesList().iterator();

                    InsuredVehicle selectedVehicle = null;

                    // Linear search for the first insured vehicle whose unit serial number equals
                    // the one in obj; vehicles with no serial number are skipped, and the loop
                    // stops at the first match.
                    while(insuredVehicleIterator.hasNext() && selectedVehicle == null)
                    {
                        InsuredVehicle vehicle = insuredVehicleIterator.next();
                        if((vehicle.getUnitSerialNumber() != null) && vehicle.getUnitSerialNumber().equals(deviceSerialNumber))
                        {
                            selectedVehicle = vehicle;
                        }
                    }

                    // With no matching vehicle the case ends without using replyTo, so the client
                    // receives no reply at all.
                    if(selectedVehicle == null)
                    {
                        break;
                    }

                    // arg1 and arg2 carry the high and low 32 bits of the timestamp in millis
                    long millis = (((long)msg.arg1) << 32) | (msg.arg2 & 0xFFFFFFFFL);
                    // The 0xFFFFFFFFL mask stops a negative low word from sign-extending over the
                    // high word: arg1 = 1 and arg2 = -1 give 0x1FFFFFFFF (8589934591 ms), whereas
                    // without the mask the OR would yield -1.
                    DateTime dateTime = new DateTime(millis);

                    // The matched vehicle's policy vehicle unit id is sent as a string, and the
                    // reply comes back as a JSON object.
                    PortalApiClient.getInstance().getPlainLightTrips(
                            dateTime,
                            String.valueOf(selectedVehicle.getPolicyVehicleUnitId()),
                            new ServiceCallback<ServiceResponse<Object>>()
                            {
                                @Override
                                public void onResult(ServiceResponse<Object> result)
                                {
                                    ResponseHelper.sendJsonObjectResponse(MSG_GET_SENT_TRIPS, mContext, replyTo, result);
                                }
                            });
                    break;

                case MSG_GET_RECORDING_BEACON:
                    {
                        // Only arg1 is read here, as the user id; obj, arg2 and the Bundle are
                        // ignored.
                        int userId = msg.arg1;

                        PortalApiClient.getInstance().getRecordingBeacon(userId, new ServiceCallback<ServiceResponse<Object>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Object> serviceResponse)
                            {
                                ResponseHelper.sendJsonObjectResponse(MSG_GET_RECORDING_BEACON, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                case MSG_SET_RECORDING_BEACON:
                    {
                        final String beaconId = (String) msg.obj;
                        final int integrationCode = msg.arg1;
                        final int verticalId = msg.arg2;
                        // getInt returns 0 when the Bundle has no subscription id key, so a
                        // missing id is sent as 0.
                        final int subscriptionId = msg.getData().getInt(MSG_SUBSCRIPTION_ID_KEY);

                        PortalApiClient.getInstance().setRecordingBeacon(subscriptionId, beaconId, integrationCode, verticalId, new ServiceCallback<ServiceResponse<Void>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Void> serviceResponse)
                            {
                                ResponseHelper.sendVoidResponse(MSG_SET_RECORDING_BEACON, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                case MSG_REMOVE_RECORDING_BEACON:
                    {
                        final String beaconId = (String) msg.obj;
                        final int integrationCode = msg.arg1;
                        final int verticalId = msg.arg2;
                        final int subscriptionId = msg.getData().getInt(MSG_SUBSCRIPTION_ID_KEY);

                        PortalApiClient.getInstance().removeRecordingBeacon(subscriptionId, beaconId, integrationCode, verticalId, new ServiceCallback<ServiceResponse<Void>>()
                        {
                            @Override
                            public void onResult(ServiceResponse<Void> serviceResponse)
                            {
                                ResponseHelper.sendVoidResponse(MSG_REMOVE_RECORDING_BEACON, mContext, replyTo, serviceResponse);
                            }
                        });
                    }
                    break;

                case MSG_SEND_TRIPS:
                    serializedData = (String) msg.obj;
                    Timber.i(serializedData);
                    JsonParser parser = new JsonParser();
                    // JsonParser throws on malformed text and getAsJsonObject throws when the root
                    // is not an object; either exception leaves handleMessage before any request
                    // starts, so no reply is sent.
                    JsonObject object = parser.parse(serializedData).getAsJsonObject();
                    // The payload gets the stored username added before forwarding, replacing any
                    // Username property the client already sent.
                    object.addProperty("Username", PortalApiClient.getInstance().getUsername());

                    PortalApiClient.getInstance().sendBatchWithTripData(
                            object.toString(),
                            new ServiceCallback<ServiceResponse<Object>>()
                            {
                                @Override
                                public void onResult(ServiceResponse<Object> result)
                                {
                                    ResponseHelper.sendJsonObjectResponse(MSG_SEND_TRIPS, mContext, replyTo, result);
                                }
                            });

                    // Logs the serialized object after the request has been started, not its
                    // result.
                    Timber.i("to string: " + object.toString());
                    break;

                default:
                    Timber.i("ALMOST WORKED");
                    // Handler's default handleMessage does nothing, so unknown codes are logged
                    // and dropped without a reply.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Assigned in onCreate, which Android runs before onBind, so onBind always finds it set.
     */
    private Messenger mMessenger;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Messenger through which bound clients send requests and receive replies
        mMessenger = new Messenger(new IncomingHandler(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns the binder of the same Messenger, so all clients share one handler
        // and one message queue.
        return mMessenger.getBinder();
    }
}
