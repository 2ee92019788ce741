package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The area tab of NotificationFragment: the out-of-country, -region and -province notifications.
 */
public class AreaNotificationFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.notifications_empty));

        new PortalApi().getNotifications(ResponseMode.AUTO, new ResponseListener() {
            @Override
            public void responseReceived(final ServiceResponse response) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        List<String> rows = new ArrayList<>();
                        if (response.isSuccess() && response.result != null) {
                            for (Notification notification : Notification.filterNotifications((Notification[]) response.result)) {
                                String date = notification.getLocalNotificationDate() == null ? ""
                                        : notification.getLocalNotificationDate().toString("dd.MM.yyyy HH:mm") + "  ";
                                rows.add(date + notification.TranslatedNotificationType);
                            }
                        } else if (!response.isSuccess()) {
                            ((MainActivity) getActivity()).handleServiceError(response.error);
                        }
                        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                    }
                });
            }
        });
    }
}
