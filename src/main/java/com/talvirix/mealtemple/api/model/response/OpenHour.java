package com.talvirix.mealtemple.api.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One opening session of a shop on one day. Times are minutes since midnight; day is the
 * Calendar.DAY_OF_WEEK number (1 = Sunday). A shop lists today's two sessions, then tomorrow's.
 */
public class OpenHour implements Serializable {
    private int day;
    /**
     * In minutes since midnight, so 540 is 09:00 and 1320 is 22:00.
     */
    @SerializedName("open_time")
    private int openTime;
    @SerializedName("close_time")
    private int closeTime;
    @SerializedName("is_close")
    private int isClose;

    public int getDay() {
        return day;
    }

    public int getOpenTime() {
        return openTime;
    }

    public int getCloseTime() {
        return closeTime;
    }

    public int getIsClose() {
        return isClose;
    }

    /**
     * A session is open unless it is flagged closed (is_close = 1).
     */
    public boolean isOpen() {
        // Any value but 1 counts as open, including 0 and a missing key.
        return isClose != 1;
    }
}
