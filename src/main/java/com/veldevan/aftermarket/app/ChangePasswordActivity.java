/*
 * Screen for changing the account password: the three text fields are checked locally, packed into
 * a JSON object and sent through PortalApi from a background AsyncTask, and the result comes back
 * through the ResponseListener callback. mChangePasswordTask serves as the in-flight guard: a send
 * starts only while it is null, and it is cleared when a response arrives or the task is
 * cancelled. Failures are shown in alert dialogs, and server messages reported as
 * UNKNOWN_SERVICE_ERROR are mapped to localized string resources. When Flurry is enabled, a timed
 * screen event runs from onStart to onStop.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends CustomTransitionActionBarActivity {
	
	private static final String TAG = "ChangePasswordActivity";

    /**
     * Non-null while a request is in flight, so repeated taps on Save send nothing more until
     * responseReceived or onCancelled sets it back to null.
     */
    private ChangePasswordTask mChangePasswordTask = null;

    private Context mContext;
    private EditText currentEditText;
    private EditText newEditText;
    private EditText newAgainEditText;

    private ProgressBar mProgressBar;
    
    /**
     * These English texts are compared case-insensitively against the server's error string in
     * getLocalizedStringForError, so they must match the server wording apart from letter case.
     */
    private static final String PASSWORD_LENGTH_ERROR = "The New password must be at least 8 characters long.";
    private static final String PASSWORD_CHAR_ERROR = "English characters, Numbers, and Symbols only";
    private static final String PASSWORD_WEAK_ERROR = "Password is too weak";
    private static final String PASSWORD_ALREADY_USED_ERROR = "Password was already used previously";
    private static final String PASSWORD_EQUALS_TO_USERNAME_ERROR = "Password equals to username";
    private static final String PASSWORD_ONE_SMALL_LETTER_ERROR = "Password should contain at least 1 small letter.";
    private static final String PASSWORD_ONE_DIGIT_ERROR = "Password should contain at least 1 digit or special symbol";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Kept so the Runnable posted from ChangePasswordTask can pass a Context to
        // ConfigurationHelper.
        mContext = this;
        
        Button changePasswordButton = (Button) findViewById(R.id.button_save);
        changePasswordButton.setOnClickListener(saveChangesButtonClickListener);

        currentEditText = (EditText) findViewById(R.id.current_EditText);
        newEditText = (EditText) findViewById(R.id.new_EditText);
        newAgainEditText = (EditText) findViewById(R.id.new_again_EditText);

        mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
                
	}
	
    @Override
	public void onStart() {
		super.onStart();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // Passing true makes this a timed event; onStop closes it by calling endTimedEvent
            // with the same name.
            FlurryAgent.logEvent("Change Password Screen", true);
        }
	}

    @Override
	public void onStop() {
		super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Change Password Screen");
        }
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();	
    	slideOutTransition();
    }
	
    View.OnClickListener saveChangesButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
	
			// On failure, validateEditTexts has already shown the matching dialog.
			if (!validateEditTexts()) {
				return;
			}
			
			if (mChangePasswordTask == null) {
				JSONObject passwords = new JSONObject();
				try {
					passwords.put("OldPassword", currentEditText.getText().toString());
					passwords.put("NewPassword", newEditText.getText().toString());
					passwords.put("ConfirmPassword", newAgainEditText.getText().toString());
					
		            // The spinner is hidden again either by showAlertDialog or by
		            // responseReceived.
		            mProgressBar.setVisibility(View.VISIBLE);
					
					mChangePasswordTask = new ChangePasswordTask(passwords);
					mChangePasswordTask.execute(new Void[0]);
				} catch(JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
		            showAlertDialog(R.string.error, R.string.parse_error);
				}
			}
		}
	};
	
	/**
	 * Checks run in a fixed order: the two new fields must match, then the new password must be
	 * non-empty, must differ from the current one, and the current one must be non-empty. Example:
	 * current "abc" with new and repeat both "abc" gives password_difference_error; current ""
	 * with new and repeat both "x" passes the first two checks and gives incorrect_password_error.
	 */
	private boolean validateEditTexts() {

        if (newEditText.getText().toString().equals(newAgainEditText.getText().toString())) {
            if (newEditText.getText().toString().length() <= 0) {
                showAlertDialog(R.string.error, R.string.blank_password_error);
                return false;
            } else if (currentEditText.getText().toString().equals(newEditText.getText().toString())) {
                showAlertDialog(R.string.error, R.string.password_difference_error);
                return false;
            } else if (currentEditText.getText().toString().length() <= 0) {
                showAlertDialog(R.string.error, R.string.incorrect_password_error);
                return false;
            }
        } else {
            showAlertDialog(R.string.error, R.string.new_passwords_match_error);
            return false;
        }
		return true;
	}
	
    /**
     * Every error path goes through one of these overloads, so each also hides the progress bar.
     * Nothing is shown once the activity is finishing.
     */
    private void showAlertDialog(int title, int message) {
        if (!this.isFinishing()) {
            mProgressBar.setVisibility(View.GONE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message)
                    .setTitle(title)
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        // The neutral button has no action of its own and only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }
    
    /**
     * Same as the overload above, but takes a ready-made message string such as the text derived
     * from the server error.
     */
    private void showAlertDialog(int title, String message) {
        if (!this.isFinishing()) {
            mProgressBar.setVisibility(View.GONE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message)
                    .setTitle(title)
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's Up arrow closes the screen with the same slide transition as Back;
        // other items return false and are left for default handling.
        case android.R.id.home:
            this.finish();
            slideOutTransition();
            return true;
        }
        return false;
    }
    
    /**
     * Runs the API call off the UI thread and also receives its result as the ResponseListener.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
    public JSONObject passwords;
    
    public ChangePasswordTask(JSONObject passwords) {
        super();
        this.passwords = passwords;
    }
    
    @Override
    protected Void doInBackground(Void[] params) {
        // The task itself is passed as the listener, so the result arrives through
        // responseReceived and not through onPostExecute.
        new PortalApi().changePassword(passwords, this);
        return null;
    }
    
    @Override
    protected void onCancelled() {
        mChangePasswordTask = null;
    }
    
    
    @Override
    public void responseReceived(final ServiceResponse response) {
        // The view changes are posted through runOnUiThread, so they run on the UI thread
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            public void run() {
                // Cleared first, so the user can submit again after either success or failure.
                mChangePasswordTask = null;
                
                mProgressBar.setVisibility(View.GONE);
                
                if (response.isSuccess()) {
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("Password Change Event");
                    }
                    currentEditText.setText("");
                    newEditText.setText("");
                    newAgainEditText.setText("");
                    Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                } else {
                	// The mapping is used only for UNKNOWN_SERVICE_ERROR with a message longer
                	// than one character. Example: errorString "Password is too weak" shows
                	// R.string.password_weak_error; any other error uses
                	// response.getErrorMessage().
                	if ((response.error == ServiceError.UNKNOWN_SERVICE_ERROR) && (response.errorString != null) && (response.errorString.length() > 1)) {
                		showAlertDialog(R.string.error, getLocalizedStringForError(response.errorString));
                	} else {
                		showAlertDialog(R.string.error, response.getErrorMessage());
                	}
                }
            }
        });
    }
    
    private String getLocalizedStringForError(String errorString) {
    	if (errorString.equalsIgnoreCase(PASSWORD_WEAK_ERROR)) {
    		return getString(R.string.password_weak_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_EQUALS_TO_USERNAME_ERROR)) {
    		return getString(R.string.password_equals_to_username_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_CHAR_ERROR)) {
    		return getString(R.string.password_char_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_ALREADY_USED_ERROR)) {
    		return getString(R.string.password_already_used_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_ONE_SMALL_LETTER_ERROR)) {
    		return getString(R.string.password_one_small_letter_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_ONE_DIGIT_ERROR)) {
    		return getString(R.string.password_one_digit_error);
    	} else if (errorString.equalsIgnoreCase(PASSWORD_LENGTH_ERROR)) {
    		return getString(R.string.password_length_error);
    	} 
    	// Text that matches none of the known messages is shown as the server sent it.
    	return errorString;
    }
}

}
