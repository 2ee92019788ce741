/*
 * A row view that inflates its layout into itself and, on each init, fills in an event's
 * description, date, time and icon text.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Event;
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter;

import org.joda.time.DateTime;

public class TeenSafetyListItem extends LinearLayout {
    public TeenSafetyListItem(Context context) {

        super(context);

        inflate(context, R.layout.teen_safety_list_item, this);
    }

    public void init(Event event, String dateFormat){
        // Events at (0, 0) disable the row, matching the fragment, which ignores taps on them.
        if (event.Position[0] == 0 && event.Position[1] == 0){
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }

        ((TextView)findViewById(R.id.notification_description)).setText(event.getEventDescription());

        TextView dateTextView = (TextView)findViewById(com.veldevan.surabraJac.R.id.notification_date);
        DateTime date = event.getLocalTimestamp();
        // A missing timestamp leaves both date and time empty instead of throwing.
        String printDate = date == null ? null : ScpDateTimeFormatter.forPattern(dateFormat).print(date);
        dateTextView.setText(printDate);

        // Time uses 24-hour format with the time_suffix string appended after a space, so 14:05
        // becomes "14:05 " plus the suffix.
        String time = date == null ? null : ScpDateTimeFormatter.forPattern("HH:mm").print(date) + " " + MyApplication.getInstance().getResources().getString(R.string.time_suffix);

        ((TextView)findViewById(R.id.notification_time)).setText(time);

        ((TextView)findViewById(R.id.notification_font_icon)).setText( event.getNotificationFontIconId() );
    }
}
