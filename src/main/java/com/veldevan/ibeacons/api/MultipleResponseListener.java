package com.veldevan.ibeacons.api;

/**
 * Collects the answers of several calls: each listen() adds one expected answer. When the last one has come,
 * onSuccess gets it if every answer succeeded, otherwise onError gets the first failed one.
 */
public abstract class MultipleResponseListener implements ServiceCallback<ServiceResponse<Void>> {
    private int mPending;
    private ServiceResponse mFirstFailure;

    public abstract void onSuccess(ServiceResponse response);

    public abstract void onError(ServiceResponse response);

    public ServiceCallback<ServiceResponse<Void>> listen() {
        mPending++;
        return this;
    }

    @Override
    public void onResult(ServiceResponse<Void> response) {
        mPending--;
        if (!response.isSuccessful() && mFirstFailure == null) {
            mFirstFailure = response;
        }
        if (mPending == 0) {
            if (mFirstFailure == null) {
                onSuccess(response);
            } else {
                onError(mFirstFailure);
            }
        }
    }
}
