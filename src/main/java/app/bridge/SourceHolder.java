/*
 * Keeps a fixed Bridge reference while serving as its callback.
 */
package app.bridge;

import app.host.Bridge;

public final class SourceHolder implements Bridge.Callback {
	public final Bridge source;

	public SourceHolder(final Bridge source){
		this.source = source;
	}
}
