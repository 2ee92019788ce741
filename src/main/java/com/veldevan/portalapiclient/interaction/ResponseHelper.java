/*
 * Packs a ServiceResponse into an android.os.Message and sends it over the caller's Messenger.
 * Each public sender first builds the message through createMessage, which sets the success and
 * from-cache flags and, only on failure, the error Bundle. The array and object senders then
 * attach the result, converted by toJson, when the call succeeded with a non-null result. send
 * posts the message, skipping a null replyTo and logging a RemoteException instead of throwing it.
 */
package com.veldevan.portalapiclient.interaction;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.ServiceResponse;

import timber.log.Timber;

import static com.veldevan.portalapiclient.interaction.SharedConstants.*;

/**
 * Sends a PortalApiClient answer back to a CCFrameworkService client. arg1 is the success flag,
 * arg2 the from-cache flag; a result goes in obj as a Gson JsonArray or JsonObject; on failure the
 * Bundle holds the localized error text (MSG_ERROR_MESSAGE_FROM_CODE) and the server's text
 * (MSG_ERROR_MESSAGE).
 */
class ResponseHelper {

    static void sendJsonArrayResponse(int msgWhat, Context context, Messenger replyTo, ServiceResponse<Object> response) {
        Message msg = createMessage(msgWhat, context, response);
        if (response.isSuccessful() && response.getResult() != null) {
            JsonElement json = toJson(response.getResult());
            // A result whose JSON is not an array, such as a single object, leaves obj null, so
            // the client sees success with no data.
            msg.obj = json.isJsonArray() ? json.getAsJsonArray() : null;
        }
        send(replyTo, msg);
    }

    static void sendJsonObjectResponse(int msgWhat, Context context, Messenger replyTo, ServiceResponse<Object> response) {
        Message msg = createMessage(msgWhat, context, response);
        if (response.isSuccessful() && response.getResult() != null) {
            JsonElement json = toJson(response.getResult());
            // Any non-object JSON, such as an array, leaves obj null here.
            msg.obj = json.isJsonObject() ? json.getAsJsonObject() : null;
        }
        send(replyTo, msg);
    }

    static void sendVoidResponse(int msgWhat, Context context, Messenger replyTo, ServiceResponse<Void> response) {
        send(replyTo, createMessage(msgWhat, context, response));
    }

    private static JsonElement toJson(Object result) {
        // A result that is already JSON passes through as is; anything else, such as a model
        // object, is turned into a tree by a new Gson with default settings.
        return result instanceof JsonElement ? (JsonElement) result : new Gson().toJsonTree(result);
    }

    private static Message createMessage(int msgWhat, Context context, ServiceResponse<?> response) {
        Message msg = Message.obtain(null, msgWhat);
        // 0 stands for false in both flags, so the client reads RESPONSE_IS_SUCCESSFUL and
        // RESPONSE_IS_FROM_CACHE as true.
        msg.arg1 = response.isSuccessful() ? RESPONSE_IS_SUCCESSFUL : 0;
        msg.arg2 = response.isFromCache() ? RESPONSE_IS_FROM_CACHE : 0;
        if (!response.isSuccessful()) {
            Bundle data = new Bundle();
            // Both strings are set on every failure; the server's text may be null when it sent
            // none.
            data.putString(MSG_ERROR_MESSAGE_FROM_CODE_KEY, ServiceError.getErrorText(context, response.getErrorCode()));
            data.putString(MSG_ERROR_MESSAGE_KEY, response.getErrorMessage());
            msg.setData(data);
        }
        return msg;
    }

    private static void send(Messenger replyTo, Message msg) {
        // Without a reply Messenger the message is dropped and nothing is sent.
        if (replyTo == null)
            return;
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            Timber.e(e);
        }
    }
}
