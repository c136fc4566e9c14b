/*
 * Offers named shortcuts for common game events. Each one replaces a null map, stamps key "a" with
 * a fixed event id and passes the map to customEvent. customEvent adds local time fields and hands
 * off to RGLog.customEvent. The caller's map is modified in place.
 */
package com.zalderel.pl.rglog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RGEventLogger {

    public static void hithereSignup(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "hithere_register";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void hithereSignin(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "hithere_login";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void gameSignup(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "game_register";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void gameSignin(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "game_login";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void characterSignup(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "char_register";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void characterSignin(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "char_login";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void income(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "income";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void buy(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "buy";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    public static void consume(Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }
        String eid = "consume";
        evt.put("a", eid);
        customEvent(eid, evt);
    }

    /**
     * Can also be called directly with any event name; that name becomes the event's en field and
     * part of its eid.
     */
    public static void customEvent(String eventName, Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }

        // Timestamps are added only when "t" is absent, so a caller-supplied "t" also means "ut"
        // and "uti" are not added.
        if (!evt.containsKey("t")) {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Prints the default time zone's name to standard output for every event without "t".
            System.out.println(TimeZone.getDefault().getDisplayName());
            df.setTimeZone(TimeZone.getDefault());
            String strDate = df.format(now.getTime());
            evt.put("t", strDate);
            evt.put("ut", MIUtils.stringFromDate(now));
            // uti is the raw zone offset in whole hours, truncated: +05:30 is 19800000 ms, which
            // gives "5". Daylight saving is not included, because getRawOffset leaves it out.
            evt.put("uti", String.valueOf(TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS)));
        }

        // RGLog fills in the app key, replaces null values and sends the event.
        RGLog.customEvent(eventName, evt);
    }
}
