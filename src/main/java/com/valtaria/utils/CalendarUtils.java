package com.valtaria.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;

public class CalendarUtils {

    /**
     * Reads the ISO date-times the services send, e.g. "2024-05-01T08:30:00", "...:00.000" or
     * "...:00Z". Without a zone the time is taken in the device's default time zone.
     */
    public static Calendar getCalendarValue(String fecha) {
        TemporalAccessor leida = DateTimeFormatter.ISO_DATE_TIME.parseBest(fecha, ZonedDateTime::from, LocalDateTime::from);
        ZonedDateTime fechaZona = leida instanceof ZonedDateTime ? (ZonedDateTime) leida : ((LocalDateTime) leida).atZone(ZoneId.systemDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fechaZona.toInstant().toEpochMilli());
        return calendar;
    }
}
