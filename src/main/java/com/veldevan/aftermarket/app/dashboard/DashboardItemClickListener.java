/*
 * Callbacks that dashboard rows use to report clicks, notification actions, URL opens and
 * send-trips requests.
 */
package com.veldevan.aftermarket.app.dashboard;

/**
 * Interface for handling dashboard items click
 */

public interface DashboardItemClickListener {
    void onViewClicked(String pageName);
    void onNotificationClick(int itemPosition);
    void onNotificationRemove(int itemPosition);
    void openUrl(String url);
    void onSendTripsClicked();
}
