package com.talvirix.mealtemple.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates between the server (UTC, "yyyy-MM-dd HH:mm:ss") and the device's own time zone, and the
 * delivery time slots offered for a shop's opening hours.
 */
public class DateUtil {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Order matters. DateFormat.parse stops at the first mismatch without needing the whole
     * string, so the date-only pattern must stay last or it would accept full timestamps and drop
     * their time. Patterns the runtime rejects throw IllegalArgumentException and are skipped.
     */
    private static final String[] SERVER_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    /** Minutes between two offered delivery times. */
    private static final int SLOT_MINUTES = 30;
    /** Minimum delivery time used when the shop gives none. */
    private static final int DEFAULT_MIN_DELIVERY = 30;

    private static Date parseServerDate(String serverDate) {
        if (serverDate == null) {
            return null;
        }
        for (String pattern : SERVER_PATTERNS) {
            try {
                // A new format is made on each try because SimpleDateFormat is not thread-safe.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Text without an offset is read as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(serverDate.trim());
            } catch (ParseException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    private static String formatLocal(String serverDate, String pattern) {
        Date date = parseServerDate(serverDate);
        if (date == null) {
            // Text that fails every pattern is returned unchanged, and null becomes "".
            return serverDate == null ? "" : serverDate;
        }
        // The default time zone is the device's, so this shows local time. Locale.US keeps month
        // names and AM/PM in English.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** A server date shown in the device's time zone, e.g. "05 Mar 2021, 02:30 PM". */
    public static String formatDateUptoCurrentRegion(String serverDate) {
        return formatLocal(serverDate, "dd MMM yyyy, hh:mm a");
    }

    /** A server date shown in the device's time zone as "dd/MM/yyyy hh:mm a". */
    public static String formatTimeZoneSlash(String serverDate) {
        return formatLocal(serverDate, "dd/MM/yyyy hh:mm a");
    }

    /** The publication date of a news item, e.g. "05 Mar 2021". */
    public static String formatNewsDate(String publishedAt) {
        return formatLocal(publishedAt, "dd MMM yyyy");
    }

    /** A local "yyyy-MM-dd H:m:s" time (blanks after the colons allowed) as server time. */
    public static String formatTimeZoneServer(String localDate) {
        if (localDate == null) {
            return null;
        }
        // Parsing uses the device time zone. "H:m:s" accepts one- or two-digit fields: "2021-03-05
        // 9: 5: 0" at UTC+7 gives "2021-03-05 02:05:00".
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.US);
        try {
            Date date = local.parse(localDate.replace(": ", ":").trim());
            SimpleDateFormat server = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            return server.format(date);
        } catch (ParseException e) {
            // Unparseable text is passed back as it was.
            return localDate;
        }
    }

    /** The shop's minimum delivery time in minutes. */
    public static int isMinDelivery(Integer minDelivery) {
        // Only null falls back to 30; a 0 is kept as given.
        return minDelivery == null ? DEFAULT_MIN_DELIVERY : minDelivery;
    }

    /** Today's date as "yyyy-MM-dd". */
    public static String getCurrentDateNewFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** Tomorrow's date as "yyyy-MM-dd". */
    public static String getTomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Delivery times ("HH:mm") left today inside the opening sessions (hours/minutes lists hold
     * open, close pairs): none earlier than now plus the minimum delivery time.
     */
    public static List<String> getDeliveryToday(List<Integer> hours, List<Integer> minutes, Integer minDelivery) {
        Calendar now = Calendar.getInstance();
        // The cutoff is in minutes since midnight: 13:10 with 45 minutes gives 790 + 45 = 835
        // (13:55). Late in the evening it passes 1440 and no slots remain.
        int earliest = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + isMinDelivery(minDelivery);
        return deliveryTimes(hours, minutes, earliest);
    }

    /** Delivery times ("HH:mm") tomorrow inside the opening sessions. */
    public static List<String> getDeliveryTomorrow(List<Integer> hours, List<Integer> minutes, Integer minDelivery) {
        // Tomorrow has no cutoff, so the minimum delivery time does not apply.
        return deliveryTimes(hours, minutes, 0);
    }

    private static List<String> deliveryTimes(List<Integer> hours, List<Integer> minutes, int earliest) {
        List<String> times = new ArrayList<>();
        // Entries are taken in open/close pairs. A trailing unpaired entry, or entries beyond the
        // shorter list, are ignored.
        for (int i = 0; i + 1 < hours.size() && i + 1 < minutes.size(); i += 2) {
            int open = hours.get(i) * 60 + minutes.get(i);
            int close = hours.get(i + 1) * 60 + minutes.get(i + 1);
            // Slots step 30 minutes from opening, and the closing time is included when it falls
            // on a step. For 10:00–11:15 the slots are 10:00, 10:30 and 11:00. With a 13:55
            // cutoff, a 13:00 opening starts at 14:00. A session whose close is before its open
            // yields nothing.
            for (int t = open; t <= close; t += SLOT_MINUTES) {
                if (t >= earliest) {
                    times.add(String.format(Locale.US, "%02d:%02d", t / 60, t % 60));
                }
            }
        }
        return times;
    }
}
