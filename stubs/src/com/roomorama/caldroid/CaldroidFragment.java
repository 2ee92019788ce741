// Stand-in for Caldroid's CaldroidFragment (com.roomorama:caldroid). The one version served, 3.0.1, sets the
// Fragment's child FragmentManager to null by reflection in onDetach, which androidx Fragment dereferences right after
// (1.1.0 and later; 1.0.0 does not fit the build's appcompat), so closing the calendar threw. A dialog with the month
// given to newInstance, arrows to the months before and after, the weekday names and the month's weeks from Sunday:
// days before the min date, after the max date or among the disabled dates are greyed and take no taps; a tap on
// another day goes to the listener's onSelectDate (the date at local midnight), a long press to onLongClickDate.
package com.roomorama.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Draws one month in a plain grid instead of the library's swipeable pager, so only the arrows
 * change the month, and it highlights neither today nor any selected dates as the library does.
 */
public class CaldroidFragment extends DialogFragment {
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    private Date minDate;
    private Date maxDate;
    private final Set<Integer> disableDays = new HashSet<>();
    private CaldroidListener caldroidListener;
    /** The month shown, 1 to 12, and its year. */
    private int month;
    private int year;
    private TextView monthTitleTextView;
    private ArrayAdapter<Date> dateAdapter;

    public static CaldroidFragment newInstance(String dialogTitle, int month, int year) {
        CaldroidFragment fragment = new CaldroidFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, dialogTitle);
        args.putInt(MONTH, month);
        args.putInt(YEAR, year);
        fragment.setArguments(args);
        fragment.month = month;
        fragment.year = year;
        return fragment;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        // Redraws at once here and in the other two setters, while the library only stores the
        // value and leaves redrawing to refreshView.
        refreshView();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        refreshView();
    }

    public void setDisableDates(ArrayList<Date> disableDateList) {
        disableDays.clear();
        for (Date date : disableDateList) {
            disableDays.add(day(date));
        }
        refreshView();
    }

    public CaldroidListener getCaldroidListener() {
        return caldroidListener;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /** The day as yyyymmdd in the phone's zone, so dates compare by day whatever their time. */
    private static int day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private boolean isSelectable(Date date) {
        int day = day(date);
        return (minDate == null || day >= day(minDate)) && (maxDate == null || day <= day(maxDate)) && !disableDays.contains(day);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(requireArguments().getString(DIALOG_TITLE));
        }
        Context context = requireContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleView = new LinearLayout(context);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        Button leftArrow = new Button(context);
        leftArrow.setText("<");
        leftArrow.setOnClickListener(v -> changeMonth(-1));
        monthTitleTextView = new TextView(context);
        monthTitleTextView.setGravity(Gravity.CENTER);
        Button rightArrow = new Button(context);
        rightArrow.setText(">");
        rightArrow.setOnClickListener(v -> changeMonth(1));
        titleView.addView(leftArrow);
        titleView.addView(monthTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleView.addView(rightArrow);
        view.addView(titleView);

        GridView weekdayGridView = new GridView(context);
        weekdayGridView.setNumColumns(7);
        ArrayList<String> weekdays = new ArrayList<>();
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            weekdays.add(names[i].toUpperCase(Locale.getDefault()));
        }
        weekdayGridView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, weekdays));
        view.addView(weekdayGridView);

        GridView dateGridView = new GridView(context);
        dateGridView.setNumColumns(7);
        dateAdapter = new ArrayAdapter<Date>(context, android.R.layout.simple_list_item_1) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return isSelectable(getItem(position));
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(getItem(position));
                cell.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                cell.setGravity(Gravity.CENTER);
                boolean inMonth = calendar.get(Calendar.MONTH) + 1 == month;
                cell.setTextColor(!isEnabled(position) ? Color.LTGRAY : inMonth ? Color.BLACK : Color.GRAY);
                return cell;
            }
        };
        dateGridView.setAdapter(dateAdapter);
        dateGridView.setOnItemClickListener((parent, cell, position, id) -> {
            Date date = dateAdapter.getItem(position);
            if (caldroidListener != null && isSelectable(date)) {
                caldroidListener.onSelectDate(date, cell);
            }
        });
        dateGridView.setOnItemLongClickListener((parent, cell, position, id) -> {
            Date date = dateAdapter.getItem(position);
            if (caldroidListener != null && isSelectable(date)) {
                caldroidListener.onLongClickDate(date, cell);
            }
            return true;
        });
        view.addView(dateGridView);
        refreshView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
    }

    private void changeMonth(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1 + months, 1);
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    /** The shown month's weeks, Sunday to Saturday, with the days of the months around it that share them. */
    public void refreshView() {
        if (dateAdapter == null) return;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        monthTitleTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime()).toUpperCase(Locale.getDefault()));
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        ArrayList<Date> dates = new ArrayList<>();
        do {
            for (int i = 0; i < 7; i++) {
                dates.add(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } while (calendar.get(Calendar.MONTH) + 1 == month);
        dateAdapter.clear();
        dateAdapter.addAll(dates);
    }
}
