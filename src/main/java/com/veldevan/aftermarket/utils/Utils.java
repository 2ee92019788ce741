/*
 * Static helpers for SDK-level checks, network state, on-screen navigation bar size and lookups of
 * insured vehicles stored in the local database. Each vehicle lookup opens an InsuredVehicleTable
 * on the application instance, reads from it and disposes it before working on the result. The
 * vehicle helpers filter to vehicles where the user has granted all permissions.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Check if BLE is supported by the current device (BLE requires Android 4.3 - SDK 18 -minimum)
     * @return if BLE is supported
     */
    public static boolean isBleSupported() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //null when there is no active network
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Returns policy vehicle unit ids of permitted vehicles in table order, or an empty list when
     * none qualify.
     */
    public static List<Integer> getUserVehiclesIdsList(){
        InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
        InsuredVehicle[] insuredVehicles =  insuredVehicleTable.getAll();
        // The table is disposed right after reading; the loop only uses the array already
        // returned.
        insuredVehicleTable.dispose();
        List<Integer> vehiclesIdsList = new ArrayList<Integer>();

        for (InsuredVehicle vehicle : insuredVehicles){
            if(vehicle.userHasAllPermissionsGranted())
                vehiclesIdsList.add(vehicle.getPolicyVehicleUnitId());
        }

        return vehiclesIdsList;
    }

    /**
     * Returns an vehicle by its PolicyVehicleUnitId from DB
     * @param vehicleId is vehicle's PolicyVehicleUnitId
     * @return vehicle
     */
    public static InsuredVehicle getVehicle(int vehicleId){
        InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
        InsuredVehicle insuredVehicle = insuredVehicleTable.get(vehicleId);
        insuredVehicleTable.dispose();
        return insuredVehicle;
    }

    /**
     * Picks the first vehicle that is both permitted and a SmartDrive vehicle; 0 is returned when
     * no vehicle matches, so callers must treat 0 as "none".
     */
    public static int getUserSmartDriveSubscriptionId(){
        int id = 0;
        InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
        InsuredVehicle insuredVehicles[] = insuredVehicleTable.getAll();
        insuredVehicleTable.dispose();
        for(InsuredVehicle vehicle : insuredVehicles){
            if(vehicle.userHasAllPermissionsGranted() && vehicle.isSmartDriveVehicle()){
                id = vehicle.getPolicyVehicleUnitId();
                break;
            }
        }

        return id;
    }

    /**
     * Returns the current vehicle from DB
     * @return vehicle
     */
    private static InsuredVehicle getSelectedVehicle(){
        // Uses the vehicle id currently held by the application instance as the
        // PolicyVehicleUnitId.
        return getVehicle(MyApplication.getInstance().getInsuredVehicleId());
    }

    /**
     * Returns the system navigation bar height in pixels, or 0 when the device shows no on-screen
     * keys.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the dimen is not defined, so 0 is returned in that case.
        if (resourceId > 0 && hasSoftKeys()) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Decides whether the navigation bar takes screen space; the method differs above and below
     * API 17.
     */
    private static boolean hasSoftKeys(){
        if (Build.VERSION.SDK_INT >= 17){
            WindowManager windowManager = (WindowManager) MyApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            // Without a window manager the display cannot be measured, so soft keys are assumed
            // absent.
            if (windowManager == null) return false;
            Display d = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // The real size covers the whole panel and the app size excludes system bars, so a
            // real height of 1920 against 1794 gives true.
            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            // Before API 17 there is no real-metrics call, so soft keys are inferred only when the
            // device has neither a hardware menu key nor a back key.
            boolean hasMenuKey = ViewConfiguration.get(MyApplication.getInstance().getApplicationContext()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }
}
