package com.zenrovio.customer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Formatting that several screens need, kept in one place so they agree. */
public final class Fmt {

    private Fmt() { }

    /** Bytes as a short label: 612 MB, 12.4 GB. */
    public static String bytes(long b) {
        // Zero and negative counts both read "0 MB".
        if (b <= 0) return "0 MB";
        double mb = b / 1024.0 / 1024.0;
        // The units are 1024-based. 5 MiB gives "5.0 MB" and 612 MiB gives "612 MB".
        if (mb < 1024) return mb < 10 ? String.format(Locale.US, "%.1f MB", mb) : String.format(Locale.US, "%.0f MB", mb);
        double gb = mb / 1024.0;
        // 12.4 GiB gives "12.40 GB" and 150 GiB gives "150 GB". 1024 GiB and up is shown in TB.
        if (gb < 1024) return gb < 100 ? String.format(Locale.US, "%.2f GB", gb) : String.format(Locale.US, "%.0f GB", gb);
        return String.format(Locale.US, "%.2f TB", gb / 1024.0);
    }

    /** Money with thousands separators: KES 1,500.00 */
    public static String money(String currency, String amount) {
        // An unparseable amount prints as 0.00, for example "KES 0.00".
        double v = parseAmount(amount);
        return (currency == null || currency.isEmpty() ? "" : currency + " ")
                + String.format(Locale.US, "%,.2f", v);
    }

    /** Whole days until the given timestamp, negative once it has passed. */
    public static long daysUntil(String expiry) {
        Date d = parse(expiry);
        if (d == null) return 0;
        long ms = d.getTime() - System.currentTimeMillis();
        // Part days round up: 1.2 days left gives 2 and half a day past gives 0. An unparseable
        // date also gives 0.
        return (long) Math.ceil(ms / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static String shortDate(String s) {
        Date d = parse(s);
        return d == null ? "—" : new SimpleDateFormat("d MMM yyyy", Locale.US).format(d);
    }

    public static String dateTime(String s) {
        Date d = parse(s);
        return d == null ? "—" : new SimpleDateFormat("d MMM, h:mm a", Locale.US).format(d);
    }

    /**
     * Render a date as how long ago it was: "Just now", "5 min ago", "3 h ago",
     * "Yesterday", and an actual date for anything older.
     */
    public static String ago(String s) {
        Date d = parse(s);
        if (d == null) return "";
        long secs = (System.currentTimeMillis() - d.getTime()) / 1000;
        if (secs < 60) return "Just now";
        if (secs < 3600) return (secs / 60) + " min ago";
        if (secs < 86400) return (secs / 3600) + " h ago";
        // 24 to 48 hours back reads "Yesterday" whatever the calendar day. Future times give
        // negative seconds and read "Just now".
        if (secs < 172800) return "Yesterday";
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(d);
    }

    /** Day and month of a yyyy-MM-dd prefix, as d/M. */
    public static String dayLabel(String yyyyMmDdOrStamp) {
        // Only the first ten characters are parsed, so a full timestamp works as well.
        if (yyyyMmDdOrStamp == null || yyyyMmDdOrStamp.length() < 10) return "";
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(yyyyMmDdOrStamp.substring(0, 10));
            return d == null ? "" : new SimpleDateFormat("d/M", Locale.US).format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /** Short weekday for the chart, Mon, Tue... */
    public static String weekday(String yyyyMmDdOrStamp) {
        if (yyyyMmDdOrStamp == null || yyyyMmDdOrStamp.length() < 10) return "";
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(yyyyMmDdOrStamp.substring(0, 10));
            return d == null ? "" : new SimpleDateFormat("EEE", Locale.US).format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /** Amounts may carry thousands separators, which parseDouble rejects. */
    public static double parseAmount(String s) {
        // The literal "null", as optString returns for JSON null, counts as 0. "1,500.50" parses
        // as 1500.5.
        if (s == null || s.isEmpty() || "null".equals(s)) return 0;
        try {
            return Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Date parse(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        // Accepts a trailing Z, an offset with a colon, or a bare date.
        String v = s.replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // The bare date pattern goes last because it would also match the leading date of a full
        // timestamp and drop the time.
        for (String fmt : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(fmt, Locale.US).parse(v);
            } catch (Exception ignore) { }
        }
        return null;
    }
}
