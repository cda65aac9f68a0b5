/*
 * Builds iCalendar events with the biweekly library and serializes them as iCalendar 2.0 text for
 * invites. createAllDayEvent gives a VEvent stamped with the current time, and
 * createEventInviteContent wraps any VEvent in a one-event calendar carrying the given method. The
 * two-argument form writes times in the JVM default zone.
 */
package com.renlavex.sapioutils.shared.utilities.time.event;

import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneAssignment;
import biweekly.io.text.ICalWriter;
import biweekly.property.Method;
import biweekly.util.Duration;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.TimeZone;

public class CalendarEventHelper {

    private CalendarEventHelper() {}

    public static VEvent createAllDayEvent(Date day) {
        Date now = new Date();
        VEvent event = new VEvent();
        event.setCreated(now);
        event.setLastModified(now);
        event.setDateTimeStamp(now);
        // Passing false stores the start as a date with no time part, so the event covers the
        // whole day instead of starting at a clock time.
        event.setDateStart(day, false);
        // A one-day duration ends the event at the start of the next day.
        event.setDuration(Duration.builder().days(1).build());
        return event;
    }

    public static String createEventInviteContent(VEvent event, Method method) throws IOException {
        return createEventInviteContent(event, method, TimeZone.getDefault());
    }

    public static String createEventInviteContent(VEvent event, Method method, TimeZone timeZone) throws IOException {
        ICalendar cal = new ICalendar();
        cal.addEvent(event);
        cal.setMethod(method);
        StringWriter out = new StringWriter();
        ICalWriter iCalWriter = new ICalWriter(out, ICalVersion.V2_0);
        try {
            // Date-times in the output are written relative to this zone, labelled with its ID.
            iCalWriter.setGlobalTimezone(new TimezoneAssignment(timeZone, timeZone.getID()));
            iCalWriter.write(cal);
            return out.toString();
        } finally {
            // The returned text is captured before this runs, and closing here releases the writer
            // even when write throws.
            iCalWriter.close();
        }
    }
}
