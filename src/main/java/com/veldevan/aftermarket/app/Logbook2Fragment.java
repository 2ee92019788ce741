/*
 * Shows trips for a chosen day range, grouped by day in an expandable list, with overall time and
 * distance totals above it. Tabs are built from configuration, and checking a tab, a swipe refresh
 * or a local broadcast each leads to refreshData, which reads the checked tab's day count and asks
 * the portal client for trips. The callback fills the totals, groups trips into one parent item
 * per local start date and hands them to the adapter. The visibility of the content, totals, list,
 * footer and empty view is switched only through showEmpty, apart from the broadcast receiver
 * hiding the content first.
 */
package com.veldevan.aftermarket.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.view.expandable_recycler_view.ChildViewHolder;
import com.veldevan.aftermarket.app.view.expandable_recycler_view.ExpandableRecyclerAdapter;
import com.veldevan.aftermarket.app.view.expandable_recycler_view.ParentListItem;
import com.veldevan.aftermarket.app.view.expandable_recycler_view.ParentViewHolder;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.NewUtilsKt;
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Logbook2Fragment extends Fragment {
     private View rootView;

     private String distanceFormat;
     private String durationFormat;
     /**
      * Locale for all number formatting here, so totals and per-row values format the same way.
      */
     private final Locale numberLocale = NewUtilsKt.getNumberLocale();
     /**
      * Formats the requested range's start and end for the dates header.
      */
     private final ScpDateTimeFormatter dateSpanFormat = ScpDateTimeFormatter.forPattern("d MMM");

     private TextView datesTextView;
     private TextView totalTimeTextView;
     private TextView totalDistanceTextView;
     private View emptyView;
     private RecyclerView recyclerView;
     private SwipeRefreshLayout swipeRefreshLayout;
     private RadioGroup tabsGroup;

     @Override
     public void onCreate(final Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Both formats are read once and reused by the totals and the adapter; the duration
          // format takes whole hours and remaining minutes as two integers.
          distanceFormat = getString(R.string.logbook_2_format_distance);
          durationFormat = getString(R.string.logbook_2_format_duration);
     }

     @Override
     public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
          // The view is inflated without a parent, so layout parameters from a container are not
          // applied to the root.
          rootView = inflater.inflate(R.layout.fragment_logbook_2, null);
          datesTextView = rootView.findViewById(R.id.tv_dates);
          totalTimeTextView = rootView.findViewById(R.id.tv_total_time);
          totalDistanceTextView = rootView.findViewById(R.id.tv_total_distance);
          emptyView = rootView.findViewById(R.id.no_data);
          recyclerView = rootView.findViewById(com.veldevan.surabraJac.R.id.recyclerView);
          recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
          rootView.findViewById(R.id.list_footer)
                  .setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(final View view) {
                            startActivity(new Intent(getContext(),
                                    HistoryActivity.class));
                       }
                  });
          swipeRefreshLayout = rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
          swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
               @Override
               public void onRefresh() {
                    refreshData();
               }
          });
          // The listener is attached before setupTabs runs, so the check() call in setupTabs fires
          // it and starts the first load.
          tabsGroup = rootView.findViewById(R.id.rgroup_tabs);
          tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    refreshData();
               }
          });
          setupTabs();

          return rootView;
     }

     private void refreshData() {
          // getSelectedDays returns -1 when no tab is checked, for example when configuration
          // yields no known tab keys.
          int days = getSelectedDays();
          if (days < 0) {
               // No tab is checked, so there is no range to request.
               swipeRefreshLayout.setRefreshing(false);
               showEmpty(true);
               return;
          }
          loadData(days);
     }

     @Override
     public void onStart() {
          super.onStart();
          // Registration is paired with unregistration in onStop, so vehicle-change broadcasts
          // only reload while the fragment is started.
          LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleChangedReceiver,
                  new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
     }

     @Override
     public void onStop() {
          LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleChangedReceiver);
          super.onStop();
     }

     private void setupTabs() {
          LayoutInflater inflater = getActivity().getLayoutInflater();
          // Clears existing tabs so repeated calls do not duplicate buttons.
          tabsGroup.removeAllViews();

          // Tabs follow the iteration order of the configured map; each value is the number of
          // days that tab requests.
          Iterator<Map.Entry<String, Integer>> it = ConfigurationHelper
                  .getInstance(getActivity())
                  .getLogbook2Tabs().entrySet().iterator();
          while (it.hasNext()) {
               Map.Entry<String, Integer> pair = it.next();
               RadioButton rButton = (RadioButton) inflater.inflate(R.layout.logbook_2_tab, tabsGroup, false);
               int tabText = 0;
               // Only the keys "days_7" and "days_30" get a label; any other key leaves tabText at
               // 0 and that entry is skipped.
               switch (pair.getKey()) {
                    case "days_7":
                         tabText = R.string.days_7;
                         break;
                    case "days_30":
                         tabText = R.string.days_30;
                         break;
               }
               if (tabText != 0) {
                    rButton.setText(getString(tabText));
                    // The string resource id doubles as the view id, which keeps ids unique as
                    // long as keys map to different strings, and lets getCheckedRadioButtonId find
                    // the button again.
                    rButton.setId(tabText);
                    // The day count is stored as the tag, which getSelectedDays unboxes to an int.
                    rButton.setTag(pair.getValue());
                    tabsGroup.addView(rButton);
               }
          }
          if (tabsGroup.getChildCount() > 0) {
               // Checking the first tab fires the change listener and so triggers the initial
               // refreshData.
               tabsGroup.check(tabsGroup.getChildAt(0).getId());
          }
     }

     private void loadData(final int days) {
          final DateTime dtToTime = DateTime.now();
          // The range ends now and starts at midnight of the day `days` days earlier; with days 7
          // and now at 15:30 on the 10th, the start is 00:00 on the 3rd.
          final DateTime dtFromTime = dtToTime.minusDays(days).withTimeAtStartOfDay();

          swipeRefreshLayout.setRefreshing(true);
          // Tabs stay disabled until the callback returns, so the range cannot change while a
          // request is in flight.
          enableTabs(false);
          PortalApiClient.getInstance().getTripsWithEvents(dtFromTime, dtToTime,
                  true, true,
                  new ServiceCallback<ServiceResponse<EntityList<Trip>>>() {
                       @Override
                       public void onResult(ServiceResponse<EntityList<Trip>> result) {
                            Context context = getContext();
                            // A null context means the fragment is no longer attached, so the
                            // views are left untouched.
                            if (context == null) {
                                 return;
                            }
                            swipeRefreshLayout.setRefreshing(false);
                            enableTabs(true);
                            // The header shows the requested range even when the request failed.
                            datesTextView.setText(getString(
                                    R.string.from_to,
                                    dateSpanFormat.print(dtFromTime),
                                    dateSpanFormat.print(dtToTime)));
                            if (result.isSuccessful() && result.getResult() != null && result.getResult().dataList != null) {
                                 // An empty list shows the empty state, while a failed or null
                                 // result leaves the current content in place unless it was
                                 // hidden, in which case the empty state is shown.
                                 if (result.getResult().dataList.size() > 0) {
                                      // Totals are summed over every returned trip; distance keeps
                                      // fractions while duration is whole minutes.
                                      double totalDistance = 0;
                                      int totalDuration = 0;
                                      for (Trip trip : result.getResult().dataList) {
                                           totalDistance += trip.getDistance();
                                           totalDuration += trip.getDurationMinutes();
                                      }

                                      // Minutes split into hours and remainder; 135 minutes prints
                                      // as 2 and 15.
                                      totalTimeTextView.setText(String.format(
                                              numberLocale,
                                              durationFormat,
                                              totalDuration / 60, totalDuration % 60));
                                      totalDistanceTextView.setText(String.format(
                                              numberLocale,
                                              distanceFormat,
                                              totalDistance));

                                      // A new adapter replaces the old one on each successful
                                      // load, so expansion state is not kept across refreshes.
                                      LBAdapter adapter = new LBAdapter(context, prepareData(result.getResult().dataList));
                                      recyclerView.setAdapter(adapter);
                                      showEmpty(false);
                                 } else {
                                      showEmpty(true);
                                 }
                            } else if (rootView.findViewById(R.id.layout_content).getVisibility() != View.VISIBLE) {
                                 showEmpty(true);
                            }
                       }
                  }
          );
     }

     /**
      * Groups trips into one parent per local calendar date of their start timestamp; for each
      * trip the existing groups are searched linearly and a new group is created on the first trip
      * of an unseen date.
      */
     private List<ParentListItem> prepareData(List<Trip> tripList) {
          List<LBParentListItem> listItems = new ArrayList<>();
          for (Trip trip : tripList) {
               boolean added = false;
               for (LBParentListItem listItem : listItems) {
                    if (listItem.getDateTime().toLocalDate().equals(trip.getStartLocalTimestamp().toLocalDate())) {
                         listItem.addTrip(trip);
                         added = true;
                         break;
                    }
               }
               if (!added) {
                    LBParentListItem listItem = new LBParentListItem(trip
                            .getStartLocalTimestamp()
                            .withTimeAtStartOfDay());
                    listItem.addTrip(trip);
                    listItems.add(listItem);
               }
          }

          Collections.sort(listItems, new Comparator<LBParentListItem>() {
               @Override
               public int compare(LBParentListItem o1, LBParentListItem o2) {
                    // Negating the comparison puts the newest day first.
                    return -o1.getDateTime().compareTo(o2.getDateTime());
               }
          });

          List<ParentListItem> finalList = new ArrayList<>();
          for (LBParentListItem listItem : listItems) {
               // Sorting getTrips reorders the same list the adapter reads through
               // getChildItemList, so trips within a day appear earliest first.
               Collections.sort(listItem.getTrips(), new Comparator<Trip>() {
                    @Override
                    public int compare(Trip o1, Trip o2) {
                         return o1.getStartLocalTimestamp().compareTo(o2.getStartLocalTimestamp());
                    }
               });
               finalList.add(listItem);
          }

          return finalList;
     }

     private int getSelectedDays() {
          // With nothing checked the id is -1, no view matches, and the method falls through to
          // -1.
          View button = tabsGroup.findViewById(tabsGroup.getCheckedRadioButtonId());
          if (button != null) {
               return (int) button.getTag();
          } else {
               return -1;
          }
     }

     private void showEmpty(boolean isEmpty) {
          // Content is made visible in both cases, undoing the hide done by the vehicle-change
          // receiver.
          rootView.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
          if (isEmpty) {
               rootView.findViewById(R.id.layout_total).setVisibility(View.GONE);
               recyclerView.setVisibility(View.GONE);
               rootView.findViewById(R.id.list_footer).setVisibility(View.GONE);
               emptyView.setVisibility(View.VISIBLE);
          } else {
               rootView.findViewById(R.id.layout_total).setVisibility(View.VISIBLE);
               recyclerView.setVisibility(View.VISIBLE);
               rootView.findViewById(R.id.list_footer).setVisibility(View.VISIBLE);
               emptyView.setVisibility(View.GONE);
          }
     }

     private void enableTabs(boolean enable) {
          // Applies to every tab button added by setupTabs.
          for (int i = 0; i < tabsGroup.getChildCount(); i++) {
               tabsGroup.getChildAt(i).setEnabled(enable);
          }
     }

     /**
      * Binds day rows as parents and single trips as children, reusing the fragment's number
      * locale and formats.
      */
     private class LBAdapter extends ExpandableRecyclerAdapter<LBParentViewHolder, LBChildViewHolder> {
          private LayoutInflater mInflater;
          /**
           * Both row formatters print in the device's default time zone; their patterns come from
           * string resources.
           */
          private final ScpDateTimeFormatter dateFormat = ScpDateTimeFormatter.forPattern(getString(R.string.logbook_2_format_date)).withZone(DateTimeZone.getDefault());
          private final ScpDateTimeFormatter timeFormat = ScpDateTimeFormatter.forPattern(getString(R.string.logbook_2_format_time)).withZone(DateTimeZone.getDefault());

          public LBAdapter(Context context, List<ParentListItem> parentItemList) {
               super(parentItemList);
               mInflater = LayoutInflater.from(context);
          }

          @Override
          public LBParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
               View parentView = mInflater.inflate(R.layout.logbook_2_list_parent, parentViewGroup, false);
               return new LBParentViewHolder(parentView);
          }

          @Override
          public LBChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
               View childView = mInflater.inflate(R.layout.logbook_2_list_child, childViewGroup, false);
               return new LBChildViewHolder(childView);
          }

          @Override
          public void onBindParentViewHolder(LBParentViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
               // The cast holds because prepareData only builds LBParentListItem parents.
               LBParentListItem LBParentListItem = ((LBParentListItem) parentListItem);
               parentViewHolder.date.setText(dateFormat.print(LBParentListItem.getDateTime()));
               // Per-day totals come from the sums kept by LBParentListItem.addTrip rather than
               // from a new pass over the trips.
               parentViewHolder.time.setText(String.format(numberLocale, durationFormat,
                       LBParentListItem.getDurationMinutes() / 60, LBParentListItem.getDurationMinutes() % 60));
               parentViewHolder.distance.setText(String.format(numberLocale,
                       distanceFormat, LBParentListItem.getDistance()));
          }

          @Override
          public void onBindChildViewHolder(LBChildViewHolder childViewHolder, int position, Object childListItem) {
               // Children are the Trip objects from the group's trip list.
               Trip trip = (Trip) childListItem;
               childViewHolder.startTime.setText(timeFormat.print(trip.getStartLocalTimestamp()));
               childViewHolder.endTime.setText(timeFormat.print(trip.getEndLocalTimestamp()));
               childViewHolder.time.setText(String.format(numberLocale, durationFormat,
                       trip.getDurationMinutes() / 60, trip.getDurationMinutes() % 60));
               childViewHolder.distance.setText(String.format(numberLocale,
                       distanceFormat, trip.getDistance()));
               // The divider is shown only when a row follows this one and that row's view type is
               // 1; the count check keeps getItemViewType from being called past the last row.
               if (getItemCount() > position + 1 && getItemViewType(position + 1) == 1) {
                    childViewHolder.divider.setVisibility(View.VISIBLE);
               } else {
                    childViewHolder.divider.setVisibility(View.GONE);
               }
          }
     }

     /**
      * Holds the views of a day row and restyles its data area when the row is expanded or
      * collapsed.
      */
     private class LBParentViewHolder extends ParentViewHolder {
          public TextView date;
          public ImageView distanceIcon;
          public TextView distance;
          public ImageView timeIcon;
          public TextView time;
          public LinearLayout dataView;
          /**
           * Evaluated once per holder; the restyling in setExpanded runs only when this is true.
           */
          private final boolean HONEYCOMB_AND_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

          public LBParentViewHolder(View itemView) {
               super(itemView);
               this.date = itemView.findViewById(R.id.tv_date);
               this.time = itemView.findViewById(R.id.tv_trips_time);
               this.distance = itemView.findViewById(R.id.tv_trip_distance);
               this.dataView = itemView.findViewById(R.id.layout_data);
               this.timeIcon = itemView.findViewById(R.id.iv_trip_time);
               this.distanceIcon = itemView.findViewById(R.id.iv_trips_distance);
          }

          @Override
          public void setExpanded(boolean expanded) {
               // The base class state is updated first, then only the look of the row changes
               // here.
               super.setExpanded(expanded);
               if (HONEYCOMB_AND_ABOVE) {
                    if (expanded) {
                         // Expanded rows get a darker background with white text and white-tinted
                         // icons.
                         dataView.setBackgroundColor(Color.rgb(102, 102, 102));
                         time.setTextColor(Color.WHITE);
                         distance.setTextColor(Color.WHITE);
                         timeIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.ic_duration, R.color.white_color));
                         distanceIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.ic_distance_2, R.color.white_color));
                    } else {
                         // Collapsed rows get a lighter background with black text and
                         // black-tinted icons.
                         dataView.setBackgroundColor(Color.rgb(223, 223, 223));
                         time.setTextColor(Color.BLACK);
                         distance.setTextColor(Color.BLACK);
                         timeIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.ic_duration, android.R.color.black));
                         distanceIcon.setImageDrawable(ColorHelper.getInstance().tintedDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.ic_distance_2, android.R.color.black));
                    }
               }
          }
     }

     /**
      * Holds the views of one trip row, including the divider toggled by onBindChildViewHolder.
      */
     private class LBChildViewHolder extends ChildViewHolder {
          public TextView startTime;
          public TextView endTime;
          public TextView time;
          public TextView distance;
          public View divider;

          public LBChildViewHolder(View itemView) {
               super(itemView);
               this.startTime = itemView.findViewById(R.id.tv_start_time);
               this.endTime = itemView.findViewById(R.id.tv_end_time);
               this.time = itemView.findViewById(R.id.tv_trip_time);
               this.distance = itemView.findViewById(R.id.tv_trip_distance);
               this.divider = itemView.findViewById(R.id.divider);
          }
     }

     /**
      * One day's group of trips with running totals kept in step with the trip list.
      */
     private class LBParentListItem implements ParentListItem {
          /**
           * Returned as-is by getChildItemList and getTrips, so callers see and can reorder the
           * live list.
           */
          private List<Trip> trips = new ArrayList<>();
          private DateTime dateTime;
          private double distance;
          private int durationMinutes;

          public LBParentListItem(DateTime dateTime) {
               this.dateTime = dateTime;
          }

          /**
           * Totals grow with each added trip; adding the same trip twice counts it twice.
           */
          public void addTrip(Trip trip) {
               trips.add(trip);
               distance += trip.getDistance();
               durationMinutes += trip.getDurationMinutes();
          }

          @Override
          public List<?> getChildItemList() {
               return trips;
          }

          @Override
          public boolean isInitiallyExpanded() {
               // Every day row starts collapsed, so setExpanded decides the row styling when the
               // row is opened or closed.
               return false;
          }

          public DateTime getDateTime() {
               return dateTime;
          }

          public double getDistance() {
               return distance;
          }

          public int getDurationMinutes() {
               return durationMinutes;
          }

          public List<Trip> getTrips() {
               return trips;
          }
     }

     /**
      * Listens for the action registered in onStart and reloads trips for the currently checked
      * tab.
      */
     private BroadcastReceiver vehicleChangedReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
               // Hiding content first makes a failed reload fall into the empty-state branch of
               // loadData and keeps the previous data from staying on screen.
               rootView.findViewById(R.id.layout_content).setVisibility(View.GONE);
               refreshData();
          }
     };
}
