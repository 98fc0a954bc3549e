package app.annotations;

import java.lang.annotation.Documented;

/** Marks a component method that hands a component-created object to code outside the component. */
@Documented
public @interface Exposed {
}
