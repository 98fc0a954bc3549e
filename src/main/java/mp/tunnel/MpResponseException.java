/*
 * Checked exception for MP responses that cannot be processed. It carries only a message.
 */
package mp.tunnel;

public class MpResponseException extends Exception {

    public MpResponseException(String message) {
        super(message);
    }

}
