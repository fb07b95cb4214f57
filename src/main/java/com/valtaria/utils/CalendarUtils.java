package com.valtaria.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * Reads the ISO date-times the services send, e.g. "2024-05-01T08:30:00", "...:00.0",
     * "...:00.000" or "...:00Z". Without a zone the time is taken in the device's default time zone.
     */
    public static Calendar getCalendarValue(String fecha) throws ParseException {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        if (fecha.endsWith("Z")) {
            formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(formato.parse(fecha));
        //La fracción de segundo, con las cifras que traiga, pasa a milisegundos: ".5" son 500
        int punto = fecha.indexOf('.');
        if (punto > 0) {
            calendar.add(Calendar.MILLISECOND, Integer.parseInt((fecha.substring(punto + 1).replace("Z", "") + "00").substring(0, 3)));
        }
        return calendar;
    }
}
