/*
 * Each filter is defined by includes(), and apply() forwards to it, so any filter also works as a
 * Guava Predicate.
 */
package ch.evvarix.nfcapp.profile;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * This interface defines a filter for device properties.
 */
@FunctionalInterface
@marker.Marker
public interface DevicePropertyFilter extends Predicate<DeviceProperty> {

    /**
     * Two default implementations, which filter all or no properties.
     */
    DevicePropertyFilter ALL_PROPERTIES = (p) -> true;
    DevicePropertyFilter NO_PROPERTIES = (p) -> false;

    @Override
    default boolean apply(DeviceProperty property) {
        return includes(property);
    }

    /**
     * Returns the matching properties as an immutable set in the collection's iteration order;
     * equal properties collapse into the first one.
     */
    static ImmutableSet<DeviceProperty> getIncluded(Collection<DeviceProperty> collection, DevicePropertyFilter filter) {
        return FluentIterable.from(collection).filter(filter::includes).toSet();
    }

    boolean includes(DeviceProperty property);
}
