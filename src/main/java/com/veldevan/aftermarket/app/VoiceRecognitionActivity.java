/*
 * Screen with one button that runs a spoken yes/no exchange through LizyManager. A click checks
 * the RECORD_AUDIO permission; when it is granted, a prompt is spoken and the recognised results
 * come back through a listener. The listener moves to the UI thread, speaks a reply matching the
 * first recognised yes or no, and speaks any error text back. Back and the up button both leave
 * with slideOutTransition.
 */
package com.veldevan.aftermarket.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.veldevan.aftermarket.R;
import com.veldevan.lizy.LizyManager;
import com.veldevan.lizy.models.LizyManagerListener;

import java.util.ArrayList;

public class VoiceRecognitionActivity extends CustomTransitionActionBarActivity {
    private static final String TAG = VoiceRecognitionActivity.class.getSimpleName();

    private Button startButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_recognition);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        startButton = findViewById(R.id.start_button);
        if (startButton != null) {
            // The listener is a field initialised before onCreate runs, so it is ready here.
            startButton.setOnClickListener(startStopButtonListener);
        }
    }

    View.OnClickListener startStopButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The permission is only checked, not requested; without it the user just sees a
            // toast.
            int audioPermissionStatus = ActivityCompat.checkSelfPermission(VoiceRecognitionActivity.this, Manifest.permission.RECORD_AUDIO);
            if (audioPermissionStatus == PackageManager.PERMISSION_GRANTED) {
                LizyManager.Companion.getInstance(VoiceRecognitionActivity.this).speakAndWaitForAnswer("Say yes - or no - after beep", new LizyManagerListener() {
                    @Override
                    public void lizyFinishedWithResult(ArrayList<String> results) {
                        // Results are handled through runOnUiThread so the reply runs on the main
                        // thread whatever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results != null) {
                                    // Results are scanned in order and the first exact,
                                    // case-sensitive match wins: ["yes please", "no"] gives "You
                                    // said no", while "Yes" matches nothing.
                                    for (String userSaid : results) {
                                        Log.i(TAG, "Listen result:" + userSaid);
                                        if (userSaid.equals("yes")) {
                                            LizyManager.Companion.getInstance(VoiceRecognitionActivity.this).speak("You said yes");
                                            return;
                                        }
                                        if (userSaid.equals("no")) {
                                            LizyManager.Companion.getInstance(VoiceRecognitionActivity.this).speak("You said no");
                                            return;
                                        }
                                    }
                                    // Spoken only when no result matched exactly; null results
                                    // produce no reply at all.
                                    LizyManager.Companion.getInstance(VoiceRecognitionActivity.this).speak("I didn't understand");
                                }
                            }
                        });
                    }

                    @Override
                    public void lizyFinishedWithError(String s) {
                        Log.i(TAG, s);
                        // The error text is logged and then spoken to the user as it is.
                        LizyManager.Companion.getInstance(VoiceRecognitionActivity.this).speak(s);
                    }
                    
                }, true);
            }
            else {
                Toast.makeText(VoiceRecognitionActivity.this,"Please turn on microphone permission",Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after the default back handling.
        this.slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up finishes the activity with the same slide transition as back; any other item
            // returns false.
            this.finish();
            this.slideOutTransition();
            return true;
        }
        return false;
    }
}
