/*
 * Declares an empty final class with no constants or methods.
 */
package ch.ergon.android.util;

public final class Constants {

}
