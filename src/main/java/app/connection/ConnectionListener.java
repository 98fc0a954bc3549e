/*
 * Callback for three connection events: first detection, a reconnect attempt, and a completed
 * reconnect.
 */
package app.connection;

public interface ConnectionListener {

	enum ConnectionEvent {
		NEW_CONNECTION_DETECTED,
		TRYING_TO_RECONNECT,
		DID_RECONNECT
	}

	void onNewConnection(Connection connection);

	void onReconnecting (Connection connection);

	void onReconnected (Connection connection);

}
