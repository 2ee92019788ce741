/*
 * Each constant ties three string resources to one spoken message. The header and footer are
 * exposed as public resource ids, while the default text is private and resolved only by
 * getDefaultMessage. Footers are shared by kind: plain for fixed phrases, count for the summaries
 * with trips and for TRIP_NUMBER, and distance for the find-my-car directions. FEEDBACK and the
 * two missing-asset messages have their own footers. Every constant belongs to exactly one
 * VoiceMessageGroup, which switches it on or off.
 */
package com.veldevan.lizy

import android.content.Context
import androidx.annotation.StringRes

import com.veldevan.aftermarket.R

/**
 * Every message the app can speak. The default text is a template: "%" takes one argument, "1%", "2%", ... take
 * several (see VoiceMessagesManager.formatString). The name is the key of a custom text or recording.
 */
enum class VoiceMessage(@StringRes val headerTextResId: Int, @StringRes val footerTextResId: Int, @StringRes private val defaultMessageResId: Int) {
    /**
     * A constant's name is its storage key, so renaming any constant here orphans custom texts or
     * recordings saved under the old name.
     */
    GOOD_MORNING(R.string.voice_header_good_morning, R.string.voice_footer_plain, R.string.voice_text_good_morning),
    GOOD_AFTERNOON(R.string.voice_header_good_afternoon, R.string.voice_footer_plain, R.string.voice_text_good_afternoon),
    GOOD_EVENING(R.string.voice_header_good_evening, R.string.voice_footer_plain, R.string.voice_text_good_evening),
    WISH_NICE_DAY(R.string.voice_header_wish_nice_day, R.string.voice_footer_plain, R.string.voice_text_wish_nice_day),
    WISH_NICE_AFTERNOON(R.string.voice_header_wish_nice_afternoon, R.string.voice_footer_plain, R.string.voice_text_wish_nice_afternoon),
    WISH_NICE_EVENING(R.string.voice_header_wish_nice_evening, R.string.voice_footer_plain, R.string.voice_text_wish_nice_evening),
    /**
     * Sits among the greetings here but belongs to the TRIP_DETECTION group, not GREETINGS.
     */
    WISH_NICE_DRIVE(R.string.voice_header_wish_nice_drive, R.string.voice_footer_plain, R.string.voice_text_wish_nice_drive),
    /**
     * The only summary with the plain footer; the other four summaries use the count footer.
     */
    SUMMARY_NO_TRIPS(R.string.voice_header_summary_no_trips, R.string.voice_footer_plain, R.string.voice_text_summary_no_trips),
    SUMMARY_ONE_TRIP(R.string.voice_header_summary_one_trip, R.string.voice_footer_count, R.string.voice_text_summary_one_trip),
    SUMMARY(R.string.voice_header_summary, R.string.voice_footer_count, R.string.voice_text_summary),
    SUMMARY_ONE_UNSENT(R.string.voice_header_summary_one_unsent, R.string.voice_footer_count, R.string.voice_text_summary_one_unsent),
    SUMMARY_UNSENT_TRIPS(R.string.voice_header_summary_unsent_trips, R.string.voice_footer_count, R.string.voice_text_summary_unsent_trips),
    FEEDBACK(R.string.voice_header_feedback, R.string.voice_footer_feedback, R.string.voice_text_feedback),
    TRIP_START(R.string.voice_header_trip_start, R.string.voice_footer_plain, R.string.voice_text_trip_start),
    TRIP_STOP(R.string.voice_header_trip_stop, R.string.voice_footer_plain, R.string.voice_text_trip_stop),
    TRIP_NUMBER(R.string.voice_header_trip_number, R.string.voice_footer_count, R.string.voice_text_trip_number),
    TRIP_RECORDED_SEND_SUGGESTION(R.string.voice_header_trip_recorded, R.string.voice_footer_plain, R.string.voice_text_trip_recorded),
    /**
     * The six direction messages share the distance footer and together make up the FIND_MY_CAR
     * group.
     */
    GO_FORWARD(R.string.voice_header_go_forward, R.string.voice_footer_distance, R.string.voice_text_go_forward),
    TURN_SLIGHTLY_RIGHT(R.string.voice_header_turn_slightly_right, R.string.voice_footer_distance, R.string.voice_text_turn_slightly_right),
    TURN_RIGHT(R.string.voice_header_turn_right, R.string.voice_footer_distance, R.string.voice_text_turn_right),
    TURN_AROUND(R.string.voice_header_turn_around, R.string.voice_footer_distance, R.string.voice_text_turn_around),
    TURN_LEFT(R.string.voice_header_turn_left, R.string.voice_footer_distance, R.string.voice_text_turn_left),
    TURN_SLIGHTLY_LEFT(R.string.voice_header_turn_slightly_left, R.string.voice_footer_distance, R.string.voice_text_turn_slightly_left),
    /**
     * Both missing-asset messages have their own header and footer and together form the I_BEACONS
     * group.
     */
    ASSET_MISSING(R.string.voice_header_asset_missing, R.string.voice_footer_asset_missing, R.string.voice_text_asset_missing),
    ASSET_MISSING_SHORT(R.string.voice_header_asset_missing_short, R.string.voice_footer_asset_missing_short, R.string.voice_text_asset_missing_short),
    /**
     * The three quotes share one header and differ only in text; they form DAILY_QUOTES_LIST.
     */
    DAILY_QUOTE_1(R.string.voice_header_daily_quote, R.string.voice_footer_plain, R.string.voice_text_daily_quote_1),
    DAILY_QUOTE_2(R.string.voice_header_daily_quote, R.string.voice_footer_plain, R.string.voice_text_daily_quote_2),
    DAILY_QUOTE_3(R.string.voice_header_daily_quote, R.string.voice_footer_plain, R.string.voice_text_daily_quote_3),
    /**
     * This semicolon ends the constant list; Kotlin needs it because the enum declares members
     * below.
     */
    ;

    /**
     * Resolved against the given context on every call, so the text follows that context's
     * resources and locale.
     */
    fun getDefaultMessage(context: Context): String {
        return context.getString(defaultMessageResId)
    }
}
