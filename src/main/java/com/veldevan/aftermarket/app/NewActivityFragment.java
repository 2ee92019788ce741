/*
 * Screen for creating or editing a user activity: a name, an optional date range, a daily time
 * window, repeat week days and a set of beacons. onCreate loads an existing UserActivity or builds
 * a blank one, and the views and picker dialogs then change that object in place. Each picker
 * result and each reset button ends in invalidateFields, which redraws every view from the model.
 * Save runs checkActivity, hands the model to SCPBeaconManager and closes the screen straight
 * away. The parent fragment learns the outcome through onActivityResult, using the request code
 * given to newInstance.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.dialogs.BeaconsDialog;
import com.veldevan.aftermarket.app.dialogs.DatePickerFragment;
import com.veldevan.aftermarket.app.dialogs.TimePickerFragment;
import com.veldevan.aftermarket.app.dialogs.WeekDaysDialog;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.TimeBoundaries;
import com.veldevan.ibeacons.model.UserActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Receives its own button clicks and the results of all four dialog types, so the tag passed to
 * each callback tells which field the result belongs to.
 */
public class NewActivityFragment extends Fragment implements View.OnClickListener,
        DatePickerFragment.Listener, TimePickerFragment.Listener, WeekDaysDialog.Listener,
        BeaconsDialog.Listener{
    /**
     * Argument key for the activity id. A value of 0 or more selects EDIT mode and is the id
     * looked up; -1 means a new activity.
     */
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";


    /**
     * Fragment tags for the child dialogs. The same tags come back in onDateSet and onTimeSet to
     * tell the "from" picker apart from the "till" picker.
     */
    private static final String DLG_DATE_PICKER_FROM = "DLG_DATE_PICKER_FROM";
    private static final String DLG_DATE_PICKER_TILL = "DLG_DATE_PICKER_TILL";
    private static final String DLG_TIME_PICKER_FROM = "DLG_TIME_PICKER_FROM";
    private static final String DLG_TIME_PICKER_TILL = "DLG_TIME_PICKER_TILL";
    private static final String DLG_WEEK_DAYS = "DLG_WEEK_DAYS";
    private static final String DLG_BEACONS = "DLG_BEACONS";

    /**
     * Display format only. The model stores dates in UserActivity.DATE_FORMAT, and
     * invalidateFields converts from that format to this one.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Used to parse the time text shown on screen back into hour and minute when a time picker
     * opens.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    public enum Mode {NEW, EDIT}

    private Mode mMode;


    private EditText mNameEditText;
    private TextView mDateFromTextView;
    private TextView mTimeFromTextView;
    private View mResetFromView;
    private TextView mDateTillTextView;
    private TextView mTimeTillTextView;
    private View mResetTillView;
    private TextView mRepeatTextView;
    private TextView mBeaconsTextView;

    /**
     * Read by the same index: abbreviation i is shown when the repeat map holds true for day code
     * i. The code array therefore needs at least as many entries as the abbreviation array.
     */
    private String[] mWeekDaysAbbr;
    private int[] mWeekDayCodes;


    private UserActivity mUserActivity;

    /**
     * mBeacons is the working selection. In EDIT mode, mOldBeacons and mOldName hold the state as
     * loaded, so updateUserActivity receives both the previous values and the new ones.
     */
    private List<ScpBeacon> mBeacons, mOldBeacons;
    private String mOldName;

    private SCPBeaconManager mSCPBeaconManager;


    /**
     * Both factories always set arguments, and onCreate relies on them to choose the mode.
     */
    public static NewActivityFragment newInstance(int requestCode, int id) {
        NewActivityFragment newActivityFragment = new NewActivityFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putInt(KEY_ID, id);
        newActivityFragment.setArguments(args);

        return newActivityFragment;
    }

    public static NewActivityFragment newInstance(int requestCode) {
        return newInstance(requestCode, -1);
    }

    /**
     * The lists are created here, before onCreate, so onCreate can fill them and
     * onBeaconsOkClicked can clear them without null checks.
     */
    public NewActivityFragment() {
        mBeacons = new ArrayList<>();
        mOldBeacons = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSCPBeaconManager = SCPBeaconManager.getInstance(getActivity());

        mWeekDaysAbbr = getResources().getStringArray(R.array.week_days_abbr);
        mWeekDayCodes = getResources().getIntArray(R.array.week_day_codes);

        // Without arguments, the mode and the model are left unset.
        if(getArguments() == null)
            return;

        // newInstance(requestCode) stores -1, which selects NEW; any id of 0 or more selects EDIT.
        mMode = getArguments().getInt(KEY_ID, -1) >= 0 ? Mode.EDIT : Mode.NEW;

        if(mMode == Mode.EDIT) {
            mUserActivity = mSCPBeaconManager.getUserActivityForId(getArguments().getInt(KEY_ID, -1));
            // Unwraps each ActivityBeacon so that the working list and the beacons dialog deal
            // only in ScpBeacon.
            for(ActivityBeacon activityBeacon : mUserActivity.activityBeacons) {
                mBeacons.add(activityBeacon.beacon);
            }

            mOldName = mUserActivity.name;
            // Copies the same beacon references into a separate list. Later clear/addAll calls on
            // mBeacons therefore leave this snapshot as it was.
            mOldBeacons.addAll(mBeacons);
        } else {
            mUserActivity = createUserActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_activity, container, false);

        mNameEditText = rootView.findViewById(com.veldevan.surabraJac.R.id.etext_name);
        // Writes every edit straight into the model. Because invalidateFields calls setText, this
        // watcher also fires then and writes the same value back.
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                mUserActivity.name = editable.toString();
            }
        });
        mDateFromTextView = (TextView) rootView.findViewById(R.id.tv_from_date);
        mDateFromTextView.setOnClickListener(this);
        mTimeFromTextView = (TextView) rootView.findViewById(R.id.tv_from_time);
        mTimeFromTextView.setOnClickListener(this);
        mResetFromView = rootView.findViewById(R.id.iv_reset_from_date);
        mResetFromView.setOnClickListener(this);
        mDateTillTextView = (TextView) rootView.findViewById(R.id.tv_till_date);
        mDateTillTextView.setOnClickListener(this);
        mTimeTillTextView = (TextView) rootView.findViewById(R.id.tv_till_time);
        mTimeTillTextView.setOnClickListener(this);
        mResetTillView = rootView.findViewById(R.id.iv_reset_till_date);
        mResetTillView.setOnClickListener(this);
        mRepeatTextView = (TextView) rootView.findViewById(R.id.tv_repeat);
        mRepeatTextView.setOnClickListener(this);
        mBeaconsTextView = (TextView) rootView.findViewById(R.id.tv_beacons);
        mBeaconsTextView.setOnClickListener(this);
        rootView.findViewById(com.veldevan.surabraJac.R.id.btn_save).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The root view must hold focus to receive key events; without this the back-key listener
        // below would not be called.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to ACTION_UP, so one press closes the screen once. Returning true
                // consumes the key so it is not handled again elsewhere.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    closeFragment(true);
                    return true;
                }

                return false;
            }
        });

        invalidateFields();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.veldevan.surabraJac.R.id.btn_save:
                // A failed check has already shown its toast, and the screen stays open.
                if(checkActivity()) {
                    if(mMode == Mode.EDIT) {
                        mSCPBeaconManager.updateUserActivity(mUserActivity, mBeacons, mOldName, mOldBeacons,
                                new ServiceCallback<ServiceResponse<Void>>() {
                                    @Override
                                    public void onResult(ServiceResponse<Void> response) {
                                        Activity activity = getActivity();
                                        // The callback can arrive after closeFragment has removed
                                        // this fragment. getActivity is then null and nothing is
                                        // shown.
                                        if (activity == null || activity.isFinishing())
                                            return;

                                        if(response.isSuccessful()) {
                                            Toast.makeText(activity,
                                                    R.string.toast_activity_updated_on_server,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, response.getErrorText(activity),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    } else {
                        // The object returned by addUserActivity replaces the local model.
                        mUserActivity = mSCPBeaconManager.addUserActivity(
                                mUserActivity, mBeacons, new ServiceCallback<ServiceResponse<Void>>() {
                                    @Override
                                    public void onResult(ServiceResponse<Void> response) {
                                        Activity activity = getActivity();
                                        if (activity == null || activity.isFinishing())
                                            return;

                                        if(response.isSuccessful()) {
                                            Toast.makeText(activity,
                                                    R.string.toast_activity_created_on_server,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, response.getErrorText(activity),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                    // Closes with RESULT_OK as soon as the request is issued, without waiting for
                    // the server. The server's answer is reported only by the toasts above.
                    closeFragment(false);
                }
                break;
            case R.id.btn_cancel:
                closeFragment(true);
                break;
            case R.id.tv_from_date:
                showDatePickerDialog(DLG_DATE_PICKER_FROM);
                break;
            case R.id.tv_from_time:
                showTimePickerDialog(DLG_TIME_PICKER_FROM);
                break;
            case R.id.tv_till_date:
                showDatePickerDialog(DLG_DATE_PICKER_TILL);
                break;
            case R.id.tv_till_time:
                showTimePickerDialog(DLG_TIME_PICKER_TILL);
                break;
            case R.id.tv_repeat:
                showWeekDaysDialog();
                break;
            case R.id.tv_beacons:
                showBeaconsDialog();
                break;
            // Clears only one end of the range. checkActivity rejects a single date, so saving
            // stays blocked until the other end is also reset or set again.
            case R.id.iv_reset_from_date:
                mUserActivity.startDate = null;
                invalidateFields();
                break;
            case R.id.iv_reset_till_date:
                mUserActivity.endDate = null;
                invalidateFields();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when there is no parent fragment. Otherwise it removes itself from the parent's
     * child manager and reports RESULT_CANCELED or RESULT_OK with null data.
     */
    public void closeFragment(boolean cancelled) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.getChildFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            parentFragment.onActivityResult(getArguments().getInt(KEY_REQUEST_CODE), cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current moment and overwrites only year, month and day. monthOfYear is
        // zero-based, as Calendar.MONTH expects, so 0 means January.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String dateStr = UserActivity.DATE_FORMAT.format(calendar.getTime());

        // Setting either end also fills the other end if it is empty. This keeps the pair
        // complete, so choosing just one date never trips the "one date set" rule in
        // checkActivity.
        if(DLG_DATE_PICKER_FROM.equals(tag)) {
            mUserActivity.startDate = dateStr;
            if(TextUtils.isEmpty(mUserActivity.endDate))
                mUserActivity.endDate = dateStr;
        } else if(DLG_DATE_PICKER_TILL.equals(tag)) {
            mUserActivity.endDate = dateStr;
            if(TextUtils.isEmpty(mUserActivity.startDate))
                mUserActivity.startDate = dateStr;
        }

        invalidateFields();
    }

    @Override
    public void onTimeSet(String tag, int hourOfDay, int minute) {
        // Only hour and minute are taken from the picker; the date part comes from the current
        // moment and is not stored.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        String timeStr = UserActivity.TIME_FORMAT.format(calendar.getTime());

        if(DLG_TIME_PICKER_FROM.equals(tag)) {
            mUserActivity.timeBoundaries.from = timeStr;
        } else if(DLG_TIME_PICKER_TILL.equals(tag)) {
            mUserActivity.timeBoundaries.till = timeStr;
        }

        invalidateFields();
    }

    @Override
    public void onWeekDaysOkClicked(String tag, HashMap<Integer, Boolean> repeat) {
        mUserActivity.repeat = repeat;
        invalidateFields();
    }

    @Override
    public void onBeaconsOkClicked(String tag, List<ScpBeacon> beacons) {
        mBeacons.clear();
        mBeacons.addAll(beacons);
        invalidateFields();
    }

    /**
     * Both time bounds get the current time, so from equals till and the default window passes the
     * strict "before" test in checkActivity. All seven Calendar day codes are put in as false, so
     * the map lookups in invalidateFields find an entry for each standard day code.
     */
    private UserActivity createUserActivity() {
        Date noDate = new Date();
        String date = UserActivity.TIME_FORMAT.format(noDate);

        UserActivity activity = new UserActivity();

        TimeBoundaries timeBoundaries = new TimeBoundaries();
        timeBoundaries.from = date;
        timeBoundaries.till = date;

        activity.timeBoundaries = timeBoundaries;

        HashMap<Integer, Boolean> days = new HashMap<>();
        days.put(Calendar.MONDAY, false);
        days.put(Calendar.TUESDAY, false);
        days.put(Calendar.WEDNESDAY, false);
        days.put(Calendar.THURSDAY, false);
        days.put(Calendar.FRIDAY, false);
        days.put(Calendar.SATURDAY, false);
        days.put(Calendar.SUNDAY, false);

        activity.repeat = days;

        return activity;
    }

    /**
     * Rebuilds every view from mUserActivity and mBeacons. It is called after each model change
     * made outside the name field.
     */
    private void invalidateFields() {
        mNameEditText.setText(mUserActivity.name);

        Date parsed;

        // A set date is shown in black with its reset icon visible. An unset date is shown in grey
        // with today's date as a placeholder, and its icon is INVISIBLE, so it keeps its space in
        // the layout.
        if(!TextUtils.isEmpty(mUserActivity.startDate)) {
            mDateFromTextView.setTextColor(getResources().getColor(android.R.color.black));
            try {
                parsed = UserActivity.DATE_FORMAT.parse(mUserActivity.startDate);
            } catch (ParseException e) {
                e.printStackTrace();
                parsed = null;
            }
            mResetFromView.setVisibility(View.VISIBLE);
        } else {
            mDateFromTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            // showDatePickerDialog reads this placeholder text, so a picker for an unset date
            // opens at today.
            parsed = new Date();
            mResetFromView.setVisibility(View.INVISIBLE);
        }

        mDateFromTextView.setText(mDateFormat.format(parsed));

        if(!TextUtils.isEmpty(mUserActivity.endDate)) {
            mDateTillTextView.setTextColor(getResources().getColor(android.R.color.black));
            try {
                parsed = UserActivity.DATE_FORMAT.parse(mUserActivity.endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mResetTillView.setVisibility(View.VISIBLE);
        } else {
            mDateTillTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            parsed = new Date();
            mResetTillView.setVisibility(View.INVISIBLE);
        }

        mDateTillTextView.setText(mDateFormat.format(parsed));

        mTimeFromTextView.setText(mUserActivity.timeBoundaries.from);
        mTimeTillTextView.setText(mUserActivity.timeBoundaries.till);

        StringBuilder daysSB = new StringBuilder();
        for(int i = 0; i < mWeekDaysAbbr.length; i++) {
            // The Boolean is unboxed, so the map needs an entry for every code read here.
            if(mUserActivity.repeat.get(mWeekDayCodes[i]))
                daysSB.append(mWeekDaysAbbr[i]).append(", ");
        }
        // Removes the trailing ", ". For two selected days with abbreviations X and Y, the builder
        // holds "X, Y, " and the two deletes leave "X, Y". With no day selected the text stays
        // empty.
        if(daysSB.length() > 1) {
            daysSB.deleteCharAt(daysSB.length() - 1);
            daysSB.deleteCharAt(daysSB.length() - 1);
        }

        mRepeatTextView.setText(daysSB.toString());

        // Joined the same way as the days, e.g. two beacons named A and B give "A, B".
        StringBuilder beaconsSB = new StringBuilder();
        for(ScpBeacon scpBeacon : mBeacons) {
            beaconsSB.append(scpBeacon.name).append(", ");
        }
        if(beaconsSB.length() > 1) {
            beaconsSB.deleteCharAt(beaconsSB.length() - 1);
            beaconsSB.deleteCharAt(beaconsSB.length() - 1);
        }

        mBeaconsTextView.setText(beaconsSB.toString());
    }

    /**
     * Reads the displayed text rather than the model, so it parses the dd/MM/yyyy display format.
     * If the text can't be parsed, -1 is passed for year, month and day.
     */
    private void showDatePickerDialog(String tag) {
        Calendar cal = Calendar.getInstance();

        String dateStr = null;

        if(DLG_DATE_PICKER_FROM.equals(tag)) {
            dateStr = mDateFromTextView.getText().toString();
        } else if(DLG_DATE_PICKER_TILL.equals(tag)) {
            dateStr = mDateTillTextView.getText().toString();
        }

        int year = -1;
        int month = -1;
        int day = -1;
        try {
            cal.setTime(mDateFormat.parse(dateStr));
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, day);
        datePickerFragment.show(getChildFragmentManager(), tag);
    }

    /**
     * Parses the displayed time with mTimeFormat. If that fails, -1 is passed for hour and minute.
     */
    private void showTimePickerDialog(String tag) {
        Calendar cal = Calendar.getInstance();

        String timeStr = null;

        if(DLG_TIME_PICKER_FROM.equals(tag)) {
            timeStr = mTimeFromTextView.getText().toString();
        } else if(DLG_TIME_PICKER_TILL.equals(tag)) {
            timeStr = mTimeTillTextView.getText().toString();
        }

        int hour = -1;
        int minute = -1;
        try {
            cal.setTime(mTimeFormat.parse(timeStr));
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute);
        timePickerFragment.show(getChildFragmentManager(), tag);
    }

    private void showWeekDaysDialog() {
        // The dialog's result replaces the whole map in onWeekDaysOkClicked.
        WeekDaysDialog.newInstance(mUserActivity.repeat).show(getChildFragmentManager(), DLG_WEEK_DAYS);

    }

    private void showBeaconsDialog() {
        // The chosen beacons come back through onBeaconsOkClicked, which refills mBeacons in
        // place.
        BeaconsDialog.newInstance(mBeacons).show(getChildFragmentManager(), DLG_BEACONS);
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false. The name must
     * be non-empty. Either both dates or neither must be set, and the end date may equal the start
     * date but not precede it. If a date or time fails to parse, that check is skipped rather than
     * failing.
     */
    private boolean checkActivity() {
        if(TextUtils.isEmpty(mUserActivity.name)) {
            Toast.makeText(getActivity(), R.string.toast_empty_activity_name, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            if(!TextUtils.isEmpty(mUserActivity.startDate) && !TextUtils.isEmpty(mUserActivity.endDate)) {
                Date startDate = UserActivity.DATE_FORMAT.parse(mUserActivity.startDate);
                Date endDate = UserActivity.DATE_FORMAT.parse(mUserActivity.endDate);

                if(endDate.before(startDate)) {
                    Toast.makeText(getActivity(), R.string.toast_end_before_start_date, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else if(!TextUtils.isEmpty(mUserActivity.startDate) || !TextUtils.isEmpty(mUserActivity.endDate)) {
                Toast.makeText(getActivity(), R.string.toast_one_date_set, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            Date timeFrom = UserActivity.TIME_FORMAT.parse(mUserActivity.timeBoundaries.from);
            Date timeTill = UserActivity.TIME_FORMAT.parse(mUserActivity.timeBoundaries.till);

            // before() is strict, so equal from and till times pass, including the default window
            // from createUserActivity.
            if(timeTill.before(timeFrom)) {
                Toast.makeText(getActivity(), R.string.toast_end_before_start_time, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return true;
    }
}
