/*
 * Scans the message with one regular expression and rewrites each match in place through
 * appendReplacement, keeping the text between matches. The formatter is built on each call from
 * the options, so the service keeps no state between calls.
 */
package com.dalvavio.mobilecontrol.server.commons.api.dataformatter;

import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;

/**
 * Formats the data in a message for its reader: each "{date:EPOCH_MILLIS}" becomes that time in the reader's time
 * zone and locale; the rest of the message is kept.
 */
@ApplicationScoped
public class DataFormatterService {

    /**
     * Accepts an optionally negative run of digits. For example, "{date:0}" is the epoch start. A
     * number outside the long range makes parseLong fail.
     */
    private static final Pattern DATE = Pattern.compile("\\{date:(-?[0-9]+)\\}");

    public String processMessage(String message, DataFormatterOptions options) throws DataFormatterException {
        // A null message returns null without reading the options.
        if (message == null) {
            return null;
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withLocale(options.getLocale());
            Matcher matcher = DATE.matcher(message);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                ZonedDateTime time = Instant.ofEpochMilli(Long.parseLong(matcher.group(1))).atZone(options.getTimezone());
                // quoteReplacement stops a '$' or '\' in the formatted date from being read as a
                // group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(formatter.format(time)));
            }
            matcher.appendTail(sb);
            return sb.toString();
        } catch (RuntimeException e) {
            throw new DataFormatterException(MessageFormat.format("could not format \"{0}\"", message), e);
        }
    }
}
