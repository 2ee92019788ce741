/*
 * Renders the dashboard as one RecyclerView list of mixed rows, where each DashboardItem's int
 * type is also its view type. The update methods store new data in adapter fields and then notify
 * only the first row of the matching type. onBindViewHolder then reads those same fields, so data
 * can arrive before or after its row exists. Clicks are forwarded to the
 * DashboardItemClickListener as screen-name strings, URLs or a notification id. The unsent-trips
 * row is inserted on demand ahead of the vehicle, shortcuts and summary rows, and the notification
 * row removes itself when clicked.
 */
package com.veldevan.aftermarket.app.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.ExperienceLevel;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The TYPE_ constants are the only view types onCreateViewHolder inflates; an item of any other
 * type makes it return a null holder.
 */
class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These names are matched against SummaryItem.mName in setupSummaryItems; a summary item whose
     * name matches none of them keeps whatever text its inflated layout has.
     */
    private static final String SUMMARY_ITEM_TIME = "ScreenDashboardItemVehicleSummaryTime";
    private static final String SUMMARY_ITEM_DISTANCE = "ScreenDashboardItemVehicleSummaryDistance";
    private static final String SUMMARY_ITEM_TRIPS = "ScreenDashboardItemVehicleSummaryTrips";
    private static final String SUMMARY_ITEM_ODOMETER = "ScreenDashboardItemVehicleSummaryOdometer";

    private static final String STORE_URL = "http://giftstore.example";

    /**
     * Values stored in DashboardItem and returned unchanged by getItemViewType, so the same
     * numbers drive both holder creation and binding.
     */
    static final int TYPE_UNSENT_TRIPS_ROW = 1;
    static final int TYPE_VEHICLE = 2;
    static final int TYPE_DASHBOARD_SHORTCUTS = 3;
    static final int TYPE_SUMMARY = 4;
    static final int TYPE_GAMIFICATION_INFO = 5;
    static final int TYPE_NOTIFICATION = 6;

    /**
     * Starts empty so getItemCount works before setDashboardItems is called; after that the
     * adapter holds the caller's list itself, and updateUnsentTripsRow and removeItem add to and
     * remove from it in place, so that list must allow changes.
     */
    private List<DashboardItem> mDashboardItems = new ArrayList<>();
    private DashboardItemClickListener mItemClickListener;
    /**
     * These fields are read only at bind time, so a rebind always shows their latest values; rows
     * whose data is still null show "-" or keep their previous text.
     */
    private String mUnsentTripsRowTitle;
    private boolean mIsTripsSending;
    private List<DashboardFragment2.SummaryItem> mSummaryItems;
    private LayoutInflater mLayoutInflater;
    private DashboardStatistics mDashboardStatistics;
    private String mCurrencyAmount;
    private String mExpAmount;
    private ExperienceLevel mExperienceLevel;

    DashboardAdapter(DashboardItemClickListener dashboardItemClickListener) {
        mItemClickListener = dashboardItemClickListener;
    }

    /**
     * Replaces the whole list and rebinds every row, so positions cached from the old list are no
     * longer valid.
     */
    public void setDashboardItems(List<DashboardItem> dashboardItemList) {
        mDashboardItems = dashboardItemList;
        notifyDataSetChanged();
    }

    /**
     * Stores the text and sending flag and then either rebinds the existing unsent-trips row or
     * inserts a new one. The two loops are ordered so an existing row is reused rather than
     * duplicated.
     */
    public void updateUnsentTripsRow(String unsentTripsText, boolean isTripsSending) {
        mUnsentTripsRowTitle = unsentTripsText;
        mIsTripsSending = isTripsSending;

        for (int i = 0; i < mDashboardItems.size(); i++) {
            if (mDashboardItems.get(i).getType() == TYPE_UNSENT_TRIPS_ROW) {
                notifyItemChanged(i);
                return;
            }
        }

        // If the view does not exist in the list, insert it in the correct position
        for (int i = 0; i < mDashboardItems.size(); i++) {
            DashboardItem dashboardItem = mDashboardItems.get(i);
            // Example: for types [5, 2, 3, 4], index 1 holds the first vehicle row, so the new row
            // goes to index 1 and the game info row stays on top.
            if (dashboardItem.getType() == TYPE_VEHICLE
                    || dashboardItem.getType() == TYPE_DASHBOARD_SHORTCUTS
                    || dashboardItem.getType() == TYPE_SUMMARY) {
                mDashboardItems.add(i, new DashboardItem(TYPE_UNSENT_TRIPS_ROW));
                notifyItemInserted(i);
                return;
            }
        }
        // Reached when no vehicle, shortcuts or summary row exists, including an empty list; the
        // row is appended and its index is size - 1, e.g. 0 for an empty list.
        mDashboardItems.add(new DashboardItem(TYPE_UNSENT_TRIPS_ROW));
        notifyItemInserted(mDashboardItems.size() - 1);
    }

    /**
     * Scans the list for unsent-trips rows, announcing each position to RecyclerView before taking
     * that item out of the list.
     */
    public void removeUnsentTripsRow() {
        for (int i = 0; i < mDashboardItems.size(); i++) {
            if (mDashboardItems.get(i).getType() == TYPE_UNSENT_TRIPS_ROW) {
                notifyItemRemoved(i);
                mDashboardItems.remove(i);
            }
        }
    }

    /**
     * Only the first summary row is rebound. If none exists yet, the data is still kept and is
     * used whenever a summary row is bound later.
     */
    public void updateSummary(List<DashboardFragment2.SummaryItem> summaryItems, DashboardStatistics dashboardStatistics) {
        mSummaryItems = summaryItems;
        mDashboardStatistics = dashboardStatistics;
        for (int i = 0; i < mDashboardItems.size(); i++) {
            if (mDashboardItems.get(i).getType() == TYPE_SUMMARY) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Currency and experience data share one game info row and may arrive separately; either
     * update rebinds that row, which then shows the latest value of both.
     */
    public void updateCurrencyInfo(String amount) {
        mCurrencyAmount = amount;
        for (int i = 0; i < mDashboardItems.size(); i++) {
            if (mDashboardItems.get(i).getType() == TYPE_GAMIFICATION_INFO) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void updateExperienceInfo(String amount, ExperienceLevel experienceLevel) {
        mExpAmount = amount;
        mExperienceLevel = experienceLevel;
        for (int i = 0; i < mDashboardItems.size(); i++) {
            if (mDashboardItems.get(i).getType() == TYPE_GAMIFICATION_INFO) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no current
     * position, e.g. on a second tap after the row was already removed, so that case is skipped.
     */
    public void removeItem(int position) {
        if (position > -1) {
            mDashboardItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and kept. setupSummaryItems
        // reuses it, which works because a holder is always created before it is bound.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(parent.getContext());
        }
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case TYPE_UNSENT_TRIPS_ROW:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_unsent_trips, parent, false);
                viewHolder = new UnsentTripsRowViewHolder(view);
                break;
            case TYPE_VEHICLE:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_vehicle, parent, false);
                viewHolder = new VehicleRowViewHolder(view);
                break;
            case TYPE_DASHBOARD_SHORTCUTS:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_shortcuts, parent, false);
                viewHolder = new DashboardShortcutsViewHolder(view);
                break;
            case TYPE_SUMMARY:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_summary, parent, false);
                // The summary row needs no held views: setupSummaryItems rebuilds its content from
                // itemView on every bind, so a plain holder is enough.
                viewHolder = new RecyclerView.ViewHolder(view) {

                };
                break;
            case TYPE_GAMIFICATION_INFO:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_game_info, parent, false);
                viewHolder = new GameInfoViewHolder(view);
                break;
            case TYPE_NOTIFICATION:
                view = mLayoutInflater.inflate(R.layout.dashboard_item_game_notification, parent, false);
                viewHolder = new GameNotificationViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_UNSENT_TRIPS_ROW:
                setupUnsentTripsViewHolder((UnsentTripsRowViewHolder) holder);
                break;
            case TYPE_VEHICLE:
                setupVehicleRowViewHolder((VehicleRowViewHolder) holder);
                break;
            case TYPE_DASHBOARD_SHORTCUTS:
                setupDashboardShortcutsViewHolder((DashboardShortcutsViewHolder) holder);
                break;
            case TYPE_SUMMARY:
                setupSummaryItems(holder.itemView);
                break;
            case TYPE_GAMIFICATION_INFO:
                setupGameInfoViewHolder((GameInfoViewHolder) holder);
                break;
            case TYPE_NOTIFICATION:
                setupGameNotificationViewHolder((GameNotificationViewHolder) holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDashboardItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item, so it must be one of the TYPE_ constants or
        // onCreateViewHolder yields no holder.
        return mDashboardItems.get(position).getType();
    }

    /**
     * Appends the abbreviation of the application's current distance measure, e.g. 125 with "km"
     * gives "125 km".
     */
    private String getFormattedDistance(int distance) {
        return distance + " " + MyApplication.getInstance().getDistanceMeasure().getAbbreviation();
    }

    private String getFormattedOdometer(int currentOdometer) {
        return currentOdometer + " " + MyApplication.getInstance().getDistanceMeasure().getAbbreviation();
    }

    /**
     * Tapping anywhere on the row opens the logbook screen. The button sets its own label to the
     * sending text at once, before the listener runs, so the label changes even before a later
     * updateUnsentTripsRow call rebinds the row with isTripsSending true.
     */
    private void setupUnsentTripsViewHolder(final UnsentTripsRowViewHolder viewHolder) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItemClickListener.onViewClicked("ScreenLogbook");
            }
        });
        viewHolder.mUnsentTripsTextview.setText(mUnsentTripsRowTitle);
        viewHolder.mSendTripsButton.setText(mIsTripsSending ? R.string.processing_sending : R.string.send_all_dashboard);
        viewHolder.mSendTripsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setText(R.string.processing_sending);
                mItemClickListener.onSendTripsClicked();
            }
        });
    }

    /**
     * The span is computed at bind time, ending now and starting six days earlier, so it covers
     * seven calendar days counting today and moves forward on each rebind.
     */
    private void setupVehicleRowViewHolder(final VehicleRowViewHolder viewHolder) {
        String insuredVehicleDescription = MyApplication.getInstance().getInsuredVehicleDescription();
        viewHolder.mVehicleTextView.setText(insuredVehicleDescription);
        DateTime endDateTime = DateTime.now();
        DateTime startDateTime = endDateTime.minusDays(6);
        String dateSpanString = startDateTime.toString(DateTimeFormat.forPattern("dd MMM yyyy")) + " - " + endDateTime.toString(DateTimeFormat.forPattern("dd MMM yyyy"));
        viewHolder.mDateSpanTextView.setText(dateSpanString);
    }

    /**
     * Three buttons pass a screen name to onViewClicked, and the fourth passes STORE_URL to
     * openUrl. Listeners are reassigned on every bind, so recycled holders never keep stale
     * handlers.
     */
    private void setupDashboardShortcutsViewHolder(final DashboardShortcutsViewHolder viewHolder) {
        viewHolder.mScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onViewClicked("ScreenScore");
            }
        });
        viewHolder.mLogbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onViewClicked("ScreenLogbook");
            }
        });
        viewHolder.mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onViewClicked("ScreenLocation");
            }
        });
        viewHolder.mCagnotteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.openUrl(STORE_URL);
            }
        });
    }

    /**
     * A null list hides the row with GONE. Otherwise the table is rebuilt from scratch, and
     * removeAllViews is needed because a recycled holder still contains the rows from its last
     * bind, which would otherwise pile up.
     */
    private void setupSummaryItems(View dashboardItemView) {
        if (mSummaryItems == null) {
            dashboardItemView.setVisibility(View.GONE);
        } else {
            TableLayout tableLayout = (TableLayout) dashboardItemView;
            tableLayout.removeAllViews();
            TableRow tableRow = null;

            // Each even index starts a new TableRow, so 5 items create rows at i = 0, 2 and 4,
            // holding 2, 2 and 1 items.
            for (int i = 0; i < mSummaryItems.size(); i++) {
                if (i % 2 == 0) {  // content for every second item goes on new row
                    tableRow = new TableRow(tableLayout.getContext());
                    tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
                    tableLayout.addView(tableRow);
                }

                DashboardFragment2.SummaryItem summaryItem = mSummaryItems.get(i);

                // The table is passed only so the layout's params can be resolved, with
                // attachToRoot false. Those params are then replaced by TableRow params because
                // the view is actually added to a TableRow.
                RelativeLayout summaryItemView = (RelativeLayout) mLayoutInflater.inflate(R.layout.summary_item, tableLayout, false);
                summaryItemView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                          ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView labelTextView = summaryItemView.findViewById(R.id.label);
                labelTextView.setText(summaryItem.mTitleResource);

                // The layout decides the icon's kind: a TextView icon shows mIconValue as text,
                // and otherwise it is treated as an ImageView whose background is mImageResource.
                View iconView = summaryItemView.findViewById(R.id.icon);
                if (iconView instanceof TextView) {
                    ((TextView) iconView).setText(summaryItem.mIconValue);
                } else {
                    ((ImageView) iconView).setBackgroundResource(summaryItem.mImageResource);
                }

                TextView dataTextView = summaryItemView.findViewById(R.id.text);
                switch (summaryItem.mName) {
                    case SUMMARY_ITEM_TIME:
                        // Summary items can be set while statistics are still null; each cell then
                        // shows "-" until updateSummary supplies statistics and the row rebinds.
                        dataTextView.setText(mDashboardStatistics != null ? mDashboardStatistics.getTotalDuration() : "-");
                        break;
                    case SUMMARY_ITEM_DISTANCE:
                        dataTextView.setText(mDashboardStatistics != null ? getFormattedDistance(mDashboardStatistics.getTotalDistance()) : "-");
                        break;
                    case SUMMARY_ITEM_TRIPS:
                        dataTextView.setText(mDashboardStatistics != null ? String.valueOf(mDashboardStatistics.getNumberOfTrips()) : "-");
                        break;
                    case SUMMARY_ITEM_ODOMETER:
                        dataTextView.setText(mDashboardStatistics != null ? getFormattedOdometer(mDashboardStatistics.getCurrentOdometer()) : "-");
                        break;
                }

                // tableRow is created at i = 0 before any item is added, so this check only covers
                // its initial null.
                if (tableRow != null)
                    tableRow.addView(summaryItemView);
            }
            // Visibility is restored here because a recycled holder may have been set to GONE by
            // an earlier bind with no summary items.
            dashboardItemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The level text is only set when a level is known, so otherwise the row keeps its previous
     * text. Reputation falls back to "-", while currency is set as given. Tapping the row opens
     * the trophy cabinet screen.
     */
    private void setupGameInfoViewHolder(final GameInfoViewHolder holder) {
        if (mExperienceLevel != null) {
            holder.mLevelTextView.setText(mExperienceLevel.getExperienceLevelName());
        }
        holder.mReputationText.setText(mExpAmount == null ? "-" : mExpAmount);
        holder.mCurrencyText.setText(mCurrencyAmount);
        // Glide loads the picture asynchronously into the image view on every bind.
        Glide.with(holder.itemView.getContext())
             .load("https://lh3.googleusercontent.com/B4Rmc8NPG7fHIGmN65214ppzNGHNa_wuLSSJ6Dz85KJoZ0zlBFnpH16pOJBHpwA0fCs=w300")
             .into(holder.mProfilePicture);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onViewClicked("ScreenTrophyCabinet");
            }
        });
    }

    /**
     * Tapping the row reports notification id 1 and then removes the row, while the remove button
     * only removes it. Both read getAdapterPosition at click time, because earlier inserts or
     * removals shift the index the row had when it was bound.
     */
    private void setupGameNotificationViewHolder(final GameNotificationViewHolder holder) {
        holder.mNotificationText.setText("You have earned a badge!");
        holder.mReputationText.setText("0");
        holder.mCurrencyText.setText("84");
        Glide.with(holder.itemView.getContext())
             .load("http://gamification.example/GZone/Dev/MetaData//MetaData/Badge/Small/09Aug2017_090050.png")
             .into(holder.mBadgeImage);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onNotificationClick(1);
                removeItem(holder.getAdapterPosition());
            }
        });
        holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Carries only a view type; all content comes from adapter fields, so two items of the same
     * type would show the same data.
     */
    static class DashboardItem {
        private int mType;

        DashboardItem(int type) {
            mType = type;
        }

        int getType() {
            return mType;
        }
    }

    /**
     * Looks up its views once at creation so that each bind only sets values; the private
     * constructor is still reachable from the enclosing adapter.
     */
    static class UnsentTripsRowViewHolder extends RecyclerView.ViewHolder {

        TextView mUnsentTripsTextview;
        Button mSendTripsButton;

        private UnsentTripsRowViewHolder(View itemView) {
            super(itemView);
            mUnsentTripsTextview = itemView.findViewById(R.id.unsent_trips_text_view);
            mSendTripsButton = itemView.findViewById(R.id.send_trips_button);
        }
    }

    static class GameNotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView mBadgeImage;
        TextView mNotificationText;
        TextView mReputationText;
        TextView mCurrencyText;
        View mRemoveButton;

        private GameNotificationViewHolder(View itemView) {
            super(itemView);
            mBadgeImage = itemView.findViewById(com.veldevan.surabraJac.R.id.badge_image);
            mNotificationText = itemView.findViewById(com.veldevan.surabraJac.R.id.notification_text);
            mReputationText = itemView.findViewById(com.veldevan.surabraJac.R.id.reputation_text);
            mCurrencyText = itemView.findViewById(com.veldevan.surabraJac.R.id.currency_text);
            mRemoveButton = itemView.findViewById(R.id.remove_button);
        }
    }

    static class GameInfoViewHolder extends RecyclerView.ViewHolder {
        TextView mLevelTextView;
        ImageView mProfilePicture;
        TextView mReputationText;
        TextView mCurrencyText;

        private GameInfoViewHolder(View itemView) {
            super(itemView);
            mProfilePicture = itemView.findViewById(com.veldevan.surabraJac.R.id.profile_picture);
            mLevelTextView = itemView.findViewById(com.veldevan.surabraJac.R.id.level_text_view);
            mReputationText = itemView.findViewById(com.veldevan.surabraJac.R.id.reputation_text);
            mCurrencyText = itemView.findViewById(com.veldevan.surabraJac.R.id.currency_text);
        }
    }

    static class VehicleRowViewHolder extends RecyclerView.ViewHolder {

        TextView mVehicleTextView;
        TextView mDateSpanTextView;

        private VehicleRowViewHolder(View itemView) {
            super(itemView);
            mVehicleTextView = itemView.findViewById(R.id.text_vehicle);
            mDateSpanTextView = itemView.findViewById(R.id.text_span);
        }
    }

    static class DashboardShortcutsViewHolder extends RecyclerView.ViewHolder {

        ImageView mScoreImageView;
        ImageView mLogbookImageView;
        ImageView mLocationImageView;
        ImageView mCagnotteImageView;
        Button mScoreButton;
        Button mLogbookButton;
        Button mLocationButton;
        Button mCagnotteButton;

        private DashboardShortcutsViewHolder(View itemView) {
            super(itemView);
            mScoreImageView = itemView.findViewById(R.id.score_image_view);
            mLogbookImageView = itemView.findViewById(R.id.logbook_image_view);
            mLocationImageView = itemView.findViewById(R.id.location_image_view);
            mCagnotteImageView = itemView.findViewById(R.id.cagnotte_image_view);
            mScoreButton = itemView.findViewById(R.id.scoreButton);
            mLogbookButton = itemView.findViewById(R.id.logbookButton);
            mLocationButton = itemView.findViewById(R.id.locationButton);
            mCagnotteButton = itemView.findViewById(R.id.cagnotte_button);
        }
    }
}
