/*
 * Supplies the screens for vehicle location, teen safety details and trip details, so callers ask
 * here instead of naming the classes themselves. Each method resolves to a fixed class from the
 * app package; the intent methods use the Context only as the intent's origin.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.content.Intent;

import com.veldevan.aftermarket.app.TeenSafetyDetailsActivity;
import com.veldevan.aftermarket.app.TripDetailsActivity;
import com.veldevan.aftermarket.app.VehicleLocationFragment;

public class BaiduHelper {
    public static Class getVehicleLocationClass(Context context) {
        return VehicleLocationFragment.class;
    }

    public static Intent getTeenSafetyDetailsIntent(Context context) {
        return new Intent(context, TeenSafetyDetailsActivity.class);
    }

    public static Intent getTripDetailsIntent(Context context) {
        return new Intent(context, TripDetailsActivity.class);
    }

    public static void initializeBaiduIfAvailable(Context context) {
    }
}
