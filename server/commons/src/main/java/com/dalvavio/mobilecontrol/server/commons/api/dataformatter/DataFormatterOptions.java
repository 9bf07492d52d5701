package com.dalvavio.mobilecontrol.server.commons.api.dataformatter;

import java.time.ZoneId;
import java.util.Locale;

/**
 * How data in a message is formatted: the reader's locale and time zone.
 */
public class DataFormatterOptions {

    private Locale locale = Locale.ENGLISH;
    private ZoneId timezone = ZoneId.of("UTC");

    public DataFormatterOptions withLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public DataFormatterOptions withTimezone(ZoneId timezone) {
        this.timezone = timezone;
        return this;
    }

    public Locale getLocale() {
        return locale;
    }

    public ZoneId getTimezone() {
        return timezone;
    }
}
