/*
 * Converts between an hour-and-minute string typed in the admin UI and a java.util.Date, shifting
 * the time between the admin's display time zone and the server time zone, both read from the
 * injected LocaleChanger. getAsObject pins the entered time to today's date in the admin zone and
 * returns that instant. getAsString reads a Date's hour and minute, pins them to today in the
 * server zone, and formats the same instant in the admin zone as HH:mm. Because both anchor on
 * today, the offsets used, including any daylight saving shift, are the ones in force today.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import javax.enterprise.context.RequestScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named(value = "adminTimeZoneConverter")
@RequestScoped
public class AdminTimeZoneConverter implements Converter {

    private static final Logger LOGGER = Logger.getLogger(AdminTimeZoneConverter.class);

    @Inject
    private LocaleChanger localeChangerBean;

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        // new value is the string HH:mm
        if (newValue == null) {
            return null;
        }
        LOGGER.debug(" ");
        LOGGER.debug("BEFORE - time to convert to SERVERs time zone: " + newValue);

        // Input without a colon makes parts[1] throw ArrayIndexOutOfBoundsException, non-digit
        // parts make Integer.valueOf throw NumberFormatException, and any extra colon-separated
        // parts are ignored.
        String[] parts = newValue.split(":");
        String hour = parts[0];
        String minutes = parts[1];

        // Create the time of the UI (current day in UI time-zone as point of reference)
        String adminsUiTimeZoneString = localeChangerBean.getTimezoneForDisplay();
        ZoneId adminsTimeZoneId = ZoneId.of(adminsUiTimeZoneString);
        // Today's date is taken in the admin zone, so near midnight it can differ from the
        // server's date.
        ZonedDateTime adminsCurrentDate = ZonedDateTime.now().withZoneSameInstant(adminsTimeZoneId);
        // Example: with admin zone Europe/Berlin in winter (+01:00), input 08:30 gives today
        // 08:30+01:00, which is 07:30 UTC.
        ZonedDateTime selectedTime = ZonedDateTime.of(adminsCurrentDate.getYear(),  // year
                adminsCurrentDate.getMonthValue(),                                  // month
                adminsCurrentDate.getDayOfMonth(),                                  // day of month
                Integer.valueOf(hour),                                              // hour of admins UI selected time
                Integer.valueOf(minutes),                                           // minutes of admins UI selected time
                0,                                             // seconds
                0,                                             // nanoseconds
                adminsCurrentDate.getZone());                                       // Admins time-zone (ZoneOffset)
        LOGGER.debug("admins timezone and offset : " + adminsTimeZoneId + " " + selectedTime.getZone().getRules().getOffset(selectedTime.toInstant()));
        // now convert to servers time-zone
        ZoneId serversTimeZoneId = localeChangerBean.getServerTimesZone().toZoneId();
        ZonedDateTime savedTimeConvertedInServersTimeZone = selectedTime.withZoneSameInstant(serversTimeZoneId);
        // A Date holds only the instant, so the zone change on the line above affects the logged
        // values and not the returned result.
        Date convertedDate = Date.from(savedTimeConvertedInServersTimeZone.toInstant());
        LOGGER.debug("servers timezone and offset: " + savedTimeConvertedInServersTimeZone.getZone() + " " + savedTimeConvertedInServersTimeZone.getZone().getRules().getOffset(savedTimeConvertedInServersTimeZone.toInstant()));
        LOGGER.debug("AFTER - converted time to save: " + convertedDate);
        return convertedDate;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
        // Null renders as an empty field.
        if (value == null) {
            return "";
        }

        // the time is in the servers timezone !
        Date dateInServersTimeZone = (Date) value;
        LOGGER.debug(" ");
        LOGGER.debug("BEFORE - time to convert to ADMINs time zone: " + dateInServersTimeZone);
        // Calendar.getInstance uses the JVM default zone, so the hour and minute read here, and
        // later set and formatted, are in that zone; they are then treated as wall-clock time in
        // the server zone.
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(dateInServersTimeZone);

        // we create the servers time with the current day as reference
        LocalDateTime servers = LocalDateTime.of(ZonedDateTime.now().getYear(),
                ZonedDateTime.now().getMonthValue(),
                ZonedDateTime.now().getDayOfMonth(),
                tempCal.get(Calendar.HOUR_OF_DAY),
                tempCal.get(Calendar.MINUTE));
        ZoneId serversZone = ZoneId.of(localeChangerBean.getServerTimesZone().getID());
        ZonedDateTime serversTime = ZonedDateTime.of(servers, serversZone);
        LOGGER.debug("servers timezone and offset: " + serversZone + " " + serversZone.getRules().getOffset(serversTime.toInstant()));
        // convert now to admins timezone...
        ZoneId adminsTimeZone = ZoneId.of(localeChangerBean.getTimezoneForDisplay());
        // Continuing the example with a UTC server zone, 07:30 today in UTC becomes 08:30 in
        // Berlin, giving back the entered value.
        ZonedDateTime dateInAdminsTimeZone = serversTime.withZoneSameInstant(adminsTimeZone);
        LOGGER.debug("admins timezone and offset: " + dateInAdminsTimeZone.getZone() + " " + dateInAdminsTimeZone.getZone().getRules().getOffset(dateInAdminsTimeZone.toInstant()));
        // Only hour and minute are replaced and the calendar keeps its original date, which does
        // not show because only HH:mm is printed.
        tempCal.set(Calendar.HOUR_OF_DAY, dateInAdminsTimeZone.getHour());
        tempCal.set(Calendar.MINUTE, dateInAdminsTimeZone.getMinute());
        Date convertedDate = tempCal.getTime();
        LOGGER.debug("AFTER - converted time for admin: " + convertedDate);
        // SimpleDateFormat also uses the default zone, matching the calendar, so the printed hour
        // is the one just set.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        return df.format(convertedDate);
    }
}
