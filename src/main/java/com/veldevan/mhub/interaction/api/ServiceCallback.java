/*
 * Takes the result of type T through onResult.
 */
package com.veldevan.mhub.interaction.api;

public interface ServiceCallback<T> {
	void onResult(T result);
}
