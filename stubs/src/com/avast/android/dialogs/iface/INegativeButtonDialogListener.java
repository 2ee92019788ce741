// Stand-in for the avast styled-dialogs library (not served by any registry here): the listener the app implements.
package com.avast.android.dialogs.iface;

public interface INegativeButtonDialogListener {
    void onNegativeButtonClicked(int requestCode);
}
