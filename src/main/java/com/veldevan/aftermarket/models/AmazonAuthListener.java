/*
 * Callback contract for an authentication request: one method receives a service error, the other
 * a service response.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;

public interface AmazonAuthListener {
	void amazonAuthFinishedWithError(ServiceError error);
	void amazonAuthFinishedWithResponse(ServiceResponse response);
}
