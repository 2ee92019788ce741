/*
 * Fills one trip row of a list and loads a map image for it. The constructor writes the trip's
 * dates, addresses, exception count, distance and duration into the row's text views, and makes
 * the whole row open the trip details in MainActivity. It then works out the map size, because the
 * map URL depends on it: the screen width minus the paddings and margins of every ancestor of the
 * map view and two list dimens, capped at 640 px wide. The URL carries the size, start and end
 * markers and a blue path, and the path is shortened until the URL is under 2048 characters. Glide
 * loads it and retries once on failure if the view still shows the same trip.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class TripListItem {
	
	private View mLayout;
	private Context mContext;
	private Trip mTrip;
	private ImageView mMapImageView;
	/**
	 * Zoom level sent instead of markers and path when the trip has fewer than two positions.
	 */
	private final int defaultZoomlevel = 2;
	/**
	 * Set to true as soon as a Glide request is started, not when it succeeds; loadStaticMap skips
	 * when it is true, and the retry path clears it first.
	 */
	private boolean mMapLoaded = false;
    /**
     * The 150 is only an initial value; getMapDimentions overwrites it with the
     * trip_static_map_height dimen before any URL is built.
     */
    private int mMapHeight = 150;
	/**
	 * Stays 0 if getMapDimentions returns early because no WindowManager is available.
	 */
	private int mMapWidth;

	/**
	 * Draws the missing-locations message, 64 px black and centred, into a bitmap of the current
	 * map size and shows it in the map view; it must run after the size is known, since
	 * Bitmap.createBitmap throws on a width or height of 0 or less.
	 */
	private Runnable drawTextTask = new Runnable() {
		@Override
		public void run() {
			Bitmap bitmap = textAsBitmap(mContext.getResources().getString(R.string.trip_locations_missing_error), 64f, Color.BLACK, mMapWidth, mMapHeight);
			mMapImageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * Order matters: the trip tag and text fields are set first, then getMapDimentions, then
	 * loadStaticMap, because the map URL reads mMapWidth and mMapHeight. showStaticMapPlaceHolder
	 * puts a placeholder drawable in the map view until Glide replaces it.
	 */
	TripListItem(Trip trip, Context context, View layout, boolean showStaticMapPlaceHolder) {

		this.mTrip = trip;
		this.mContext = context;
		this.mLayout = layout;

		mMapImageView = (ImageView) this.mLayout.findViewById(R.id.map);
		// The tag holds this trip by reference; the retry in loadImage compares it with != so that
		// a recycled row now showing another trip is not overwritten.
		mMapImageView.setTag(R.id.map, mTrip);
		if (showStaticMapPlaceHolder) {
			mMapImageView.setImageResource(R.drawable.map_placeholder);
		}

		// set all fields except static map url
		TextView started = (TextView) this.mLayout.findViewById(R.id.startdate);
		started.setText(trip.formatedStartTime());

		TextView startAddress = (TextView) this.mLayout.findViewById(R.id.startAddress);
		// A null or empty address falls back to the not_available string, here and for the end
		// address.
		startAddress.setText((mTrip.StartLocation != null && mTrip.StartLocation
                .length() > 0) ? mTrip.StartLocation : this.mContext.getResources().getString(R.string.not_available));

		TextView ended = (TextView) this.mLayout.findViewById(R.id.enddate);
		ended.setText(trip.formatedEndTime());

		TextView endAddress = (TextView) this.mLayout.findViewById(R.id.endAddress);
		endAddress.setText((mTrip.EndLocation != null && mTrip.EndLocation
                .length() > 0) ? mTrip.EndLocation : this.mContext.getResources().getString(R.string.not_available));

		TextView exep = (TextView) this.mLayout.findViewById(R.id.trip_exceptions);
		exep.setText(Integer.toString(mTrip.NumberOfExceptions));

		TextView distance = (TextView) this.mLayout.findViewById(R.id.trip_distance);
		distance.setText(trip.formatedDistance());

		TextView time = (TextView) this.mLayout.findViewById(R.id.trip_time);
		time.setText(trip.formatedDurationTillSeconds());
		
		// Clicking anywhere in the row opens the trip details; the cast means the context must be
		// a MainActivity, or the click throws ClassCastException.
		View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).openTripDetailsActivity(mTrip, 0);
            }
        };

		this.mLayout.setOnClickListener(iconClickListener);

		getMapDimentions();
		loadStaticMap();

	}

    private void getMapDimentions() {
        int screenWidth = 0;
        int listItemAdditionalWidth = 0;
        int listItemAdditionalHeight = 0;
        float paddingOfItemsInDp = 0;

        // getDimension returns pixels for the current density, truncated here to int.
        mMapHeight = (int)this.mContext.getResources().getDimension(R.dimen.trip_static_map_height);

        // get width of device
        WindowManager wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the height stays the raw dimen and mMapWidth stays 0.
        if (wm == null) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // get paddings and margins added over the template (layout and padding from XML)
        View p = mMapImageView;
        // Walks from the map view up through each ancestor until getParent() yields null. It sums
        // start and end padding and, where the layout params carry margins, left and right
        // margins; RTL is ignored because only the total matters.
        while (p != null) {
            // RTL layout doesnt matter because we need total width of padding
            listItemAdditionalWidth += p.getPaddingStart() + p.getPaddingEnd();
            if (p.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) p.getLayoutParams();
                listItemAdditionalWidth += params.leftMargin + params.rightMargin;
            }

            p = (View) p.getParent();
        }
        // Both list dimens count twice, once for each side. The += on an int truncates the float
        // sum, so 10 plus 24.5 gives 34.
        paddingOfItemsInDp = this.mContext.getResources().getDimension(R.dimen.trip_list_margin) * 2;
        listItemAdditionalWidth += paddingOfItemsInDp;
        paddingOfItemsInDp = this.mContext.getResources().getDimension(R.dimen.trip_list_padding) * 2;
        listItemAdditionalWidth += paddingOfItemsInDp;

        // Height only loses the vertical padding of the direct parent; margins and further
        // ancestors are not subtracted.
        listItemAdditionalHeight = ((View) mMapImageView.getParent()).getPaddingTop() + ((View) mMapImageView.getParent()).getPaddingBottom();

        // calculate the width and height to remove the padding
        mMapWidth = screenWidth - listItemAdditionalWidth;
        mMapHeight = mMapHeight - listItemAdditionalHeight;
        scaleMapDimensions(); // fit to api conditions

    }

    /**
     * Height is scaled by 640/width to keep the aspect ratio: 984 x 300 becomes 640 x 195 (192000
     * / 984 = 195.1, truncated). The product mMapHeight*640 is formed in int before the float
     * cast. Widths of 640 or less pass unchanged.
     */
    private void scaleMapDimensions() {
        // Cap the map width at 640px and scale the height to keep the aspect ratio

        if (mMapWidth > 640) {
            mMapHeight = (int)((float)(mMapHeight*640) / mMapWidth);
            mMapWidth = 640;
        }
    }

    /**
     * Appends the base host, size=WxH, sensor=false and key. With fewer than two total positions
     * it adds only a zoom level and returns; otherwise it adds start and end markers and the path.
     */
    private String getGoogleStaticMapsUrl(Trip trip, int width, int height) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(getBaseGoogleUrl());

        // size
        urlString.append("size=");
        urlString.append(width);
        urlString.append("x");
        urlString.append(height);

        // sensor
        urlString.append("&sensor=false");

        urlString.append("&key=YOUR_API_KEY");

        // maker/path
        if (trip.getTotalPositions().size() < 2) {
            urlString.append("&zoom=");
            urlString.append(defaultZoomlevel);
            return urlString.toString();
        } else { 
            // start
            if (trip.StartPosition[1] != 0.0f || trip.StartPosition[0] != 0.0f) {
                urlString.append("&markers=color:green");
                urlString.append("%7C");
                urlString.append(trip.StartPosition[1]);
                urlString.append(",");
                urlString.append(trip.StartPosition[0]);
            }

            // end
            if (trip.EndPosition[1] != 0.0f || trip.EndPosition[0] != 0.0f) {
                urlString.append("&markers=color:red");
                urlString.append("%7C");
                urlString.append(trip.EndPosition[1]);
                urlString.append(",");
                urlString.append(trip.EndPosition[0]);
            }

            // construct path string for check
            String pathString = getPath(trip);

            // shorten the path until the whole url stays below 2048 characters
            while (((urlString.length() + pathString.length()) >= 2048)) {
                pathString = getShortenedPath(trip);
            }
            urlString.append(pathString);
            return urlString.toString();
        }
    }

    // Static map url for the China server, without an api key
    private String getChinaGoogleStaticMapsUrl(Trip trip, int width, int height) {
        // Builds the same URL as getGoogleStaticMapsUrl but with the fixed China host and no key;
        // the zoom branch falls through to the shared return.
        StringBuilder urlString = new StringBuilder();

        // base
        urlString.append("http://ditu.google.cn/maps/api/staticmap?");

        // size
        urlString.append("size=");
        urlString.append(width);
        urlString.append("x");
        urlString.append(height);

        // sensor
        urlString.append("&sensor=false");

        // maker/path
        if (trip.getTotalPositions().size() < 2) {
            urlString.append("&zoom=");
            urlString.append(defaultZoomlevel);
        } else {
            // start
            if (trip.StartPosition[1] != 0.0f || trip.StartPosition[0] != 0.0f) {
                urlString.append("&markers=color:green");
                urlString.append("%7C");
                urlString.append(trip.StartPosition[1]);
                urlString.append(",");
                urlString.append(trip.StartPosition[0]);
            }

            // end
            if (trip.EndPosition[1] != 0.0f || trip.EndPosition[0] != 0.0f) {
                urlString.append("&markers=color:red");
                urlString.append("%7C");
                urlString.append(trip.EndPosition[1]);
                urlString.append(",");
                urlString.append(trip.EndPosition[0]);
            }

            // get paths (with retries)
            int pathAttemptCount = 5;
            String pathString = getPath(trip);
            for (int i = 0; i < pathAttemptCount; i++) {
                if ((urlString.length() + pathString.length()) < 2048) {
                    urlString.append(pathString);
                    break;
                }
                pathString = getShortenedPath(trip);
            }

        }
        return urlString.toString();
    }
	
	/**
	 * The "Baidu" map type selects the China host; any other value, including null since equals is
	 * called on the literal, selects maps.google.com.
	 */
	private String getBaseGoogleUrl() {
		if ("Baidu".equals(ConfigurationHelper.getInstance(mContext).getMapType())) {
			return "http://ditu.google.cn/maps/api/staticmap?"; 
		} else {
			return "http://maps.google.com/maps/api/staticmap?";
		}
	}

	/**
	 * Starts with the blue, weight 10 style and appends every shortened position as index1,index0,
	 * separated by %7C with none after the last; an empty list leaves just the style prefix.
	 */
	private String getPath(Trip trip) {
		String pathString = "&path=color:blue%7Cweight:10%7C";

        for (int j = 0; j < trip.getShortenedPositions().size(); ++j) {
            pathString += Float.toString(trip.getShortenedPositions().get(j)[1]);
            pathString += ",";
            pathString += Float.toString(trip.getShortenedPositions().get(j)[0]);

            if (j < trip.getShortenedPositions().size() - 1) {
                pathString += "%7C";
            }
        }
		return pathString;
	}

    /**
     * Because remove(k) shifts later entries left while k keeps rising, the pass removes original
     * entries 1, 4, 7 and so on, not every second one. A list of six becomes four (entries 0, 2,
     * 3, 5) when getShortenedPositions returns the same list on each call. Lists of one entry or
     * none are left as they are.
     */
    private String getShortenedPath(Trip trip) {
        for (int k = 0; k < trip.getShortenedPositions().size(); ++k) {
            if ((k % 2) == 1) {
                trip.getShortenedPositions().remove(k);
            }
        }

        return getPath(trip);
    }
	
	/**
	 * Only the first call for this item starts a request.
	 */
	private void loadStaticMap() {
		if (mMapLoaded) {
			return;
		}
		
		loadImage(true);

	}

	/**
	 * Rebuilds the URL from the current size on each call. retry is true only for the first
	 * attempt, so a failure leads to at most one more request.
	 */
	private void loadImage(final boolean retry) {
		String mapUrl = getGoogleStaticMapsUrl(mTrip, mMapWidth, mMapHeight);
        Glide.with(mContext).load(mapUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // isFirstResource limits the retry to a failure of the main request; the retry is
                // posted to the main thread because the view is touched there.
                if (retry && isFirstResource) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The row may have been rebound to another trip while the request ran;
                            // in that case nothing is reloaded.
                            if (mMapImageView.getTag(R.id.map) != mTrip) {
                                return;
                            }
                            mMapLoaded = false;
                            loadImage(false);
                        }
                    });
                }
                // Returning false lets Glide continue its normal failure handling for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(mMapImageView);
        // Set right after the request is queued, before its outcome is known.
        mMapLoaded = true;
	}
	
	/**
	 * Converts density-independent pixels to pixels with the display metrics: 16 dp at density 2.0
	 * gives 32 px, with fractional results truncated.
	 */
	private int convertDpToPx(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				mContext.getResources().getDisplayMetrics());	
	}
	
	public Bitmap textAsBitmap(String text, float textSize, int textColor, int width, int height) {
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setTextSize(textSize);
	    paint.setColor(textColor);
	    paint.setTextAlign(Paint.Align.CENTER);
	    // Rounds the positive ascent height to the nearest pixel.
	    float baseline = (int) (-paint.ascent() + 0.5f); // ascent() is negative

	    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);
	    // drawText takes the baseline as y, so adding the ascent puts the top of the text at the
	    // vertical centre. With height 300 and ascent -48 the text is drawn at x = width/2, y =
	    // 198; width / 2 is integer division.
	    canvas.drawText(text, width / 2, (height / 2) + baseline, paint);
	    return image;
	}
	
}
