/*
 * Finance data read from JSON: a Summary and an ArrayList of payment Items. Summary is only read.
 * Item also implements Parcelable, which is how a list of payments is passed between screens.
 */
package com.veldevan.portalapiclient.models.restrata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class RestrataFinance {

    @SerializedName("Summary")
    public Summary summary;
    /**
     * Declared as an ArrayList, not a List, because Android's parcelable array list extras take an
     * ArrayList.
     */
    @SerializedName("Items")
    public ArrayList<Item> items;

    public Summary getSummary() {
        return summary;
    }

    /**
     * Payment totals. The next payment's time and amount are private and reachable only through
     * getters, while the three totals are public. Every amount is a boxed Float, so an absent
     * value stays null.
     */
    public static class Summary {
        @SerializedName("NextPaymentDateTime")
        private DateTime nextPaymentDateTime;
        @SerializedName("NextPaymentAmount")
        private Float nextPaymentAmount;
        @SerializedName("FullAmount")
        public Float fullAmount;
        @SerializedName("PaidAmount")
        public Float paidAmount;
        @SerializedName("Balance")
        public Float balance;

        public DateTime getNextPaymentDateTime() {
            return nextPaymentDateTime;
        }

        public Float getNextPaymentAmount() {
            return nextPaymentAmount;
        }
    }

    /**
     * One payment; Parcelable because the payment history screen gets the list as an extra.
     */
    public static class Item implements Parcelable {
        @SerializedName("ItemId")
        public long itemId;
        @SerializedName("AgreementNo")
        public String agreementNo;
        @SerializedName("PaymentAmount")
        public Float paymentAmount;
        @SerializedName("PaymentDateTime")
        public DateTime paymentDateTime;

        public Item() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them: id, agreement number, amount,
         * then time.
         */
        protected Item(Parcel in) {
            itemId = in.readLong();
            agreementNo = in.readString();
            // readValue returns null when a null amount was written, because writeValue stores a
            // type tag with the value.
            paymentAmount = (Float) in.readValue(Float.class.getClassLoader());
            long millis = in.readLong();
            // Long.MIN_VALUE stands for a missing time. Any other value becomes a DateTime in the
            // default zone, so the instant survives the Parcel but a zone parsed from the JSON
            // does not.
            paymentDateTime = millis == Long.MIN_VALUE ? null : new DateTime(millis);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(itemId);
            dest.writeString(agreementNo);
            dest.writeValue(paymentAmount);
            // Only the epoch milliseconds are written, which is why the reader cannot restore the
            // original zone.
            dest.writeLong(paymentDateTime == null ? Long.MIN_VALUE : paymentDateTime.getMillis());
        }

        @Override
        public int describeContents() {
            // Returns 0 because nothing written here is a file descriptor.
            return 0;
        }

        /**
         * Android finds this public static field by the name CREATOR when it rebuilds an Item from
         * a Parcel.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
