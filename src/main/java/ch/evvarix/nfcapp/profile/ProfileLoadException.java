/*
 * Checked exception signalling that a profile could not be read or parsed, optionally keeping the
 * cause.
 */
package ch.evvarix.nfcapp.profile;

public class ProfileLoadException extends Exception {
    public ProfileLoadException(String s) {
        super(s);
    }

    public ProfileLoadException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
