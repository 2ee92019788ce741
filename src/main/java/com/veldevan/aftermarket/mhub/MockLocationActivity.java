/*
 * Lists the files in the app's external files directory and lets the user pick one as a mock
 * location data feed. On create, a background task makes sure the directory exists. A newly
 * created directory is passed to the media scanner, whose completion rebuilds the list, and
 * onPostExecute lists any directory that exists. Confirming a choice stores the file name and an
 * enabled flag in the default preferences, then finishes with RESULT_OK.
 */
package com.veldevan.aftermarket.mhub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MockLocationActivity extends CustomTransitionActionBarActivity {

    private static final String TAG = MockLocationActivity.class.getSimpleName();
    /**
     * Filled by reloadListView and read by both the adapter and the click handler, so list
     * positions index into the array from the latest rebuild.
     */
    private File[] mFiles;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mock_location);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        // The task shows the progress bar; reloadListView hides it again.
        new DataTask().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                slideOutTransition();
                return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Readable covers both full and read-only mounts, while writable needs a full mount.
     */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public class DataTask extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Void... params) {
            // Runs off the UI thread; the directory is created only when it does not exist yet.
            File dataFeedDir = getExternalFilesDir(null);
            if (!dataFeedDir.exists()) {
                // create the folder
                if (dataFeedDir.mkdirs()) {
                    // The scanner connects as soon as it is constructed; the initial-scan flag
                    // makes its completion rebuild the list.
                    new SingleMediaScanner(MockLocationActivity.this, dataFeedDir, true);
                }
            }
            return dataFeedDir;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // When mkdirs has just succeeded, the list is built here and again once the scanner's
            // callback arrives.
            if (result.exists()) {
                reloadListView();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private File mFile;
        private MediaScannerConnection mMs;
        private boolean isInitialScan;

        /**
         * Connecting starts the sequence: the connected callback scans the one file, and the
         * completed callback disconnects.
         */
        SingleMediaScanner(Context context, File f, boolean initialScan) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            isInitialScan = initialScan;
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Each scanner handles one path, so the connection is closed as soon as that scan
            // ends.
            mMs.disconnect();

            // Only the initial scan rebuilds the list. Scans after a file copy do not. The scanner
            // calls back on its own thread, so the list is rebuilt on the UI thread.
            if (isInitialScan) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadListView();
                    }
                });
            }
        }
    }

    private void reloadListView() {
        File dataFeedDir = getExternalFilesDir(null);
        // The array is reread on every rebuild, so the list shows the directory's contents at this
        // moment.
        mFiles = dataFeedDir.listFiles();

        ListView lv = (ListView) findViewById(android.R.id.list);
        View emptyText = findViewById(android.R.id.empty);
        lv.setEmptyView(emptyText);
        // The adapter holds no items of its own; getCount and getView read mFiles instead.
        ArrayAdapter<String> adapter = new DataFeederListAdapter(this, R.layout.mock_trip_list_item);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(MockLocationActivity.this)
                        .setMessage(R.string.trip_mocking_dialog_title)
                        .setTitle(R.string.trip_mocking_dialog_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The position indexes mFiles as it stood when the dialog was
                                // opened.
                                File file = mFiles[position];
                                // store updated value
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MockLocationActivity.this).edit();
                                editor.putString("DataFeedFilenamePref", file.getName());
                                // Each commit writes synchronously; the name and the flag go out
                                // in two separate commits, name first.
                                editor.commit();

                                editor.putBoolean("DataFeedPref", true);
                                editor.commit();

                                // The result tells the caller a feed was chosen; the cancel button
                                // only closes the dialog and leaves the activity open.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create()
                        .show();
            }
        });

        // Hides the bar shown in DataTask's onPreExecute.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Copies a raw resource into the given file through a 1024-byte buffer, then scans it without
     * rebuilding the list; any exception is only logged.
     */
    private void copyFileToStorage(int rawResourceIdentifier, File destinationFile) {
        try {
            InputStream in = getResources().openRawResource(rawResourceIdentifier);
            OutputStream out = new FileOutputStream(destinationFile);

            byte[] buff = new byte[1024];
            int read;

            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written.
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }

            new SingleMediaScanner(MockLocationActivity.this, destinationFile, false);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public class DataFeederListAdapter extends ArrayAdapter<String> {
        DataFeederListAdapter(Context context, int itemViewResource) {
            super(context, itemViewResource);
        }

        /**
         * Reuses a recycled row when one is given and only sets the file name.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(MockLocationActivity.this);
                view = vi.inflate(R.layout.mock_trip_list_item, parent, false);
            }

            final File file = mFiles[position];

            TextView dataFeedFileNameTextView = (TextView) view.findViewById(R.id.trip_title_textView);
            dataFeedFileNameTextView.setText(file.getName());

            return view;
        }

        public int getCount() {
            // The count comes from mFiles, which reloadListView fills before attaching this
            // adapter.
            return mFiles.length;
        }
    }
}
