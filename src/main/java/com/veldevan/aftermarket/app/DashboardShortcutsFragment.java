/*
 * Dashboard panel with four shortcuts, each a tinted icon and a button. Three of them ask the
 * hosting MainActivity to switch to another screen by a string item id, and the fourth opens the
 * store web page in an external app. The fragment holds no state of its own; every action is
 * delegated to the host activity or the system.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ColorHelper;

public class DashboardShortcutsFragment extends Fragment {

    /**
     * Uses plain http rather than https, so the page loads only if the device allows cleartext
     * traffic to this host.
     */
    private static final String STORE_URL = "http://store.example";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout_ attributes are not resolved against the
        // container; the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_dashboard_shortcuts, null);

        //Score
        ImageView scoreIcon = v.findViewById(R.id.score_ImageView);
        // Each of the four icons gets the same tint colour resource applied to its own drawable.
        scoreIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(getActivity(), R.drawable.ic_menu_score, R.color.navigation_item_icon_color));
        Button fcButton = v.findViewById(R.id.scoreButton);
        fcButton.setOnClickListener(new View.OnClickListener() {
            // The cast requires the host to be MainActivity; any other host makes the click throw
            // ClassCastException. The strings passed must match ids that selectItemWithId knows.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity())
                        .selectItemWithId("ScreenScore");
            }
        });

        //Logbook
        ImageView logbookIcon = v.findViewById(R.id.logbook_ImageView);
        logbookIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(getActivity(), R.drawable.ic_menu_logbook, R.color.navigation_item_icon_color));
        Button logbookButton = v.findViewById(R.id.logbookButton);
        logbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity())
                        .selectItemWithId("ScreenLogbook");
            }
        });

        //My Location
        ImageView locationIcon = v.findViewById(R.id.location_ImageView);
        locationIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(getActivity(), R.drawable.ic_menu_location, R.color.navigation_item_icon_color));
        Button locationButton = v.findViewById(R.id.locationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity())
                        .selectItemWithId("ScreenLocation");
            }
        });

        //Store
        ImageView cagnotteIcon = v.findViewById(R.id.cagnotte_ImageView);
        cagnotteIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(getActivity(), R.drawable.ic_cagnotte, R.color.navigation_item_icon_color));
        Button cagnotteButton = v.findViewById(R.id.cagnotteButton);
        cagnotteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the other three shortcuts, this one leaves the app instead of switching
                // screens inside MainActivity.
                showURL(STORE_URL);

            }
        });

        return v;
    }

    private void showURL(String url) {
        // ACTION_VIEW with an http URI lets the system pick a handler. If no app can open it,
        // startActivity throws ActivityNotFoundException.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browse);
    }

}
