/*
 * Logback filter that accepts only events whose raw message begins with "PE: " and denies every
 * other event, so an appender using it records only those tagged events.
 */
package ch.ergon.android.util;

import marker.Marker;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

@Marker
public class LogbackProfileFilter extends Filter<ILoggingEvent> {

    public static final String PROFILE_EVENT_TAG = "PE: ";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (event.getMessage().startsWith(PROFILE_EVENT_TAG)) {
            return FilterReply.ACCEPT;
        } else {
            return FilterReply.DENY;
        }
    }

}
