/*
 * Pairs the dashboard's screen with its presenter. The presenter is attached to a View with
 * subscribe and detached with unSubscribe, and it reports experience, currency, unsent-trip,
 * summary, item-list, error and loading-state results back through the View callbacks.
 */
package com.veldevan.aftermarket.app.dashboard;

import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.ExperienceLevel;

import java.util.List;

public interface DashboardContract {
    interface View {
        void onExperienceDataLoaded(String amount, ExperienceLevel expLevel);
        void onCurrencyDataLoaded(String amount);
        void onNetworkError(ServiceError error);
        /**
         * The items are DashboardAdapter.DashboardItem objects whose int types are the adapter's
         * TYPE_ view types.
         */
        void onDashboardItemsConfigured(List<DashboardAdapter.DashboardItem> dashboardItemList);
        void onUnsentTripsLoaded(int nrOfUnsentTrips);
        void onTripsSentFinished(boolean result);
        void onDashboardSummaryLoaded(List<DashboardFragment2.SummaryItem> summaryItems,
                                      DashboardStatistics dashboardStatistics);
        void dataLoadingStatusChanged(boolean dataLoading);
        boolean isClosing();
    }

    interface Presenter {
        void subscribe(View view);
        void unSubscribe();
        void setupUnsentTripsRow();
        void sendAllTrips();
        void configureDashboardItemsList(boolean unsentTripsRowVisible);
    }
}
