/*
 * Row view for a workshop quote list. The constructor inflates the layout once. init then fills
 * the name, address, rough distance, price and rating from one WorkshopQuote and wires the book
 * button and the map link. Both click listeners read the stored quote and hand it to the hosting
 * QuoteActivity, so init must run before either one can be clicked.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class QuoteListItem extends RelativeLayout {

    private WorkshopQuote mItem;
    private Context mContext;

    /**
     * The context is cast to QuoteActivity, so the row must be built with that activity as its
     * context, or a tap throws ClassCastException.
     */
    private View.OnClickListener bookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((QuoteActivity)mContext).openBookServiceActivity(mItem);
        }
    };
    private View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((QuoteActivity)mContext).openLocationInGoogleMap(mItem.Latitude, mItem.Longitude, mItem.Name);
        }
    };

    public QuoteListItem(Context context)
    {

        super(context);
        mContext = context;

        // inflate attaches the layout as children of this view, so the findViewById calls in init
        // search only this row.
        inflate(context, R.layout.quote_list_item, this);
    }

    public void init(WorkshopQuote workshopQuote)
    {
        // The quote is kept for the two click listeners, which read it only when tapped. The
        // distance below is DistanceMeters divided by 1000, shown with a tilde and the kilometre
        // abbreviation.
        mItem = workshopQuote;

        ((TextView)findViewById(R.id.text_workshop_name)).setText(workshopQuote.Name);

        ((TextView)findViewById(R.id.text_workshop_address)).setText(workshopQuote.AddressDescription);

        ((TextView)findViewById(R.id.text_workshop_distance)).setText("~" + String.valueOf(workshopQuote.DistanceMeters/1000) + " " + mContext.getResources().getString(R.string.distance_km_abbr));

        TextView costView = (TextView)findViewById(R.id.text_workshop_cost);
        // When configured to hide prices, the cost view is removed from the layout entirely.
        // Otherwise the quote is shown with two decimals, so 12.5 becomes "12.50" followed by a
        // space and the currency.
        boolean hidePrice = ConfigurationHelper.getInstance(mContext).upcomingServicesHidePrice();

        if (hidePrice) {
            costView.setVisibility(View.GONE);
        }
        else {
            String roundedQuote = String.format("%.2f", workshopQuote.Quote) + " " + workshopQuote.Currency;
            costView.setText(roundedQuote);
        }

        ((RatingBar)findViewById(R.id.rating_bar)).setRating(workshopQuote.Rating);

        ((Button)findViewById(R.id.button_book)).setOnClickListener(bookListener);

        TextView mapLink = (TextView)findViewById(R.id.link_map);
        mapLink.setOnClickListener(mapListener);
        mapLink.setTextColor(Color.BLUE);
    }
}
