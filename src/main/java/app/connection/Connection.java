/*
 * Holds the ConfigurationReader that this connection belongs to.
 */
package app.connection;

public class Connection {


	private final ConfigurationReader owner;

	public Connection (final ConfigurationReader owner) {
		this.owner = owner;
	}
}
