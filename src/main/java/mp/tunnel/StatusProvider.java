/*
 * Channels implementing this report their own DeviceStatus, and DeviceConnection.getStatus then
 * skips its heuristic probe.
 */
package mp.tunnel;

import java.io.IOException;

public interface StatusProvider {
    DeviceStatus checkStatus() throws IOException;
}
