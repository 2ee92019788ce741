/*
 * Each constant pairs a title resource with a fixed, unmodifiable list of VoiceMessage values.
 * Callers find which group gates a message through containsMessage, then read that group's on/off
 * switch under getPreferenceKey. Across the groups, each of the 28 VoiceMessage constants is
 * listed exactly once.
 */
package com.veldevan.lizy;

import androidx.annotation.StringRes;

import com.veldevan.aftermarket.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups of voice messages that the user switches on and off together. A Java enum, because Kotlin callers read
 * both getMessages() and .messages.
 */
public enum VoiceMessageGroup {
    GREETINGS(R.string.voice_group_greetings, VoiceMessage.GOOD_MORNING, VoiceMessage.GOOD_AFTERNOON, VoiceMessage.GOOD_EVENING,
            VoiceMessage.WISH_NICE_DAY, VoiceMessage.WISH_NICE_AFTERNOON, VoiceMessage.WISH_NICE_EVENING),
    FIND_MY_CAR(R.string.voice_group_find_my_car, VoiceMessage.GO_FORWARD, VoiceMessage.TURN_SLIGHTLY_RIGHT, VoiceMessage.TURN_RIGHT,
            VoiceMessage.TURN_AROUND, VoiceMessage.TURN_LEFT, VoiceMessage.TURN_SLIGHTLY_LEFT),
    DAILY_QUOTES_LIST(R.string.voice_group_daily_quotes, VoiceMessage.DAILY_QUOTE_1, VoiceMessage.DAILY_QUOTE_2, VoiceMessage.DAILY_QUOTE_3),
    /**
     * Has no messages, so getMessages is empty and containsMessage is always false. It shares its
     * title with DAILY_QUOTES_LIST.
     */
    DAILY_QUOTES_GROUP(R.string.voice_group_daily_quotes),
    FEEDBACK(R.string.voice_group_feedback, VoiceMessage.FEEDBACK),
    I_BEACONS(R.string.voice_group_ibeacons, VoiceMessage.ASSET_MISSING, VoiceMessage.ASSET_MISSING_SHORT),
    APP_START(R.string.voice_group_app_start, VoiceMessage.SUMMARY_NO_TRIPS, VoiceMessage.SUMMARY_ONE_TRIP, VoiceMessage.SUMMARY,
            VoiceMessage.SUMMARY_ONE_UNSENT, VoiceMessage.SUMMARY_UNSENT_TRIPS),
    TRIP_DETECTION(R.string.voice_group_trip_detection, VoiceMessage.TRIP_START, VoiceMessage.TRIP_STOP, VoiceMessage.TRIP_NUMBER,
            VoiceMessage.TRIP_RECORDED_SEND_SUGGESTION, VoiceMessage.WISH_NICE_DRIVE),
    /**
     * Also has no messages, so it only contributes a title and a preference key.
     */
    MOT(R.string.voice_group_mot);

    @StringRes
    private final int mTitleResId;
    private final List<VoiceMessage> mMessages;

    VoiceMessageGroup(@StringRes int titleResId, VoiceMessage... messages) {
        mTitleResId = titleResId;
        // Wrapped unmodifiable, so no caller can change a group's membership through getMessages.
        mMessages = Collections.unmodifiableList(Arrays.asList(messages));
    }

    public List<VoiceMessage> getMessages() {
        return mMessages;
    }

    /**
     * Key of the boolean preference that switches the group on.
     */
    public String getPreferenceKey() {
        // Built from the constant's name, for example "PREF_VOICE_MESSAGE_GROUP_I_BEACONS".
        // Renaming a constant therefore loses its stored setting.
        return "PREF_VOICE_MESSAGE_GROUP_" + name();
    }

    @StringRes
    public int getTitleResId() {
        return mTitleResId;
    }

    public boolean containsMessage(VoiceMessage message) {
        return mMessages.contains(message);
    }
}
