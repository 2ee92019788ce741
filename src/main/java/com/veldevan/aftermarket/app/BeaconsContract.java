package com.veldevan.aftermarket.app;

/**
 * Specifies the contract between the view and the presenter.
 */
interface BeaconsContract {

    /**
     * Implemented by the screen. The presenter checks isClosing before it pushes results.
     */
    interface View {
        void onLoadingStatusChange(boolean isLoading);
        void onIBeaconsDataRefreshed();
        boolean isClosing();
    }

    interface Presenter {
        void subscribe(BeaconsContract.View view);
        void unSubscribe();
        void refreshIBeaconsData();
    }
}
