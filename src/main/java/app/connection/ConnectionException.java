/*
 * Checked exception that pairs a DeviceException cause with a RecoveryAction, which tells the
 * caller how to react to a connection failure.
 */
package app.connection;

public class ConnectionException extends Exception {

	public enum RecoveryAction {
		MUST_INFORM_USER,
		CAN_RETRY_SILENTLY,
		MUST_RESTART
	}

	private final RecoveryAction type;

	public ConnectionException(final DeviceException deviceException, final RecoveryAction type) {
		super(deviceException);
		this.type = type;
	}

	public ConnectionException(final String message, final RecoveryAction type) {
		// Only a message is given here, so it is wrapped in a DeviceException with remedy
		// TRY_AGAIN, which keeps the cast in getCause valid.
		super(new DeviceException(message,  DeviceException.Remedy.TRY_AGAIN));
		this.type = type;
	}

	@Override
	public DeviceException getCause() {
		return (DeviceException) super.getCause();
	}

	public RecoveryAction getType() {
		return type;
	}
}
