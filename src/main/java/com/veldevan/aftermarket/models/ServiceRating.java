/*
 * Holds a serializable service rating: four Byte category scores, an overall Float, a date and
 * feedback text.
 */
package com.veldevan.aftermarket.models;

import java.io.Serializable;

public class ServiceRating implements Serializable {

    private static final long serialVersionUID = 1L;

    public Byte RatingPrice;
    public Byte RatingService;
    public Byte RatingTimeliness;
    public Byte RatingFriendliness;
    public Float Rating;
    public String RatingDate;
    public String RatingFeedback;

    /**
     * Sets all four category scores to one value and leaves Rating, RatingDate and RatingFeedback
     * unchanged.
     */
    public void setRating(Byte rating) {
        RatingTimeliness = RatingPrice = RatingFriendliness = RatingService = rating;
    }
}
