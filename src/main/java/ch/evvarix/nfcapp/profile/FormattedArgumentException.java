/*
 * An IllegalArgumentException whose message is built with String.format from the given pattern and
 * arguments.
 */
package ch.evvarix.nfcapp.profile;

public class FormattedArgumentException extends IllegalArgumentException {

    public FormattedArgumentException(String format, Object... args) {
        super(String.format(format, args));
    }
}
