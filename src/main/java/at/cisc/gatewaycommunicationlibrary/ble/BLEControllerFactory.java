/*
 * Builds a PeripheralScanner only after the Bluetooth and location checks pass. It requires a
 * default Bluetooth adapter that is switched on. Below Android S it also requires GPS or network
 * location to be enabled. Each failed check throws a BLELinkException with its own error code.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import at.cisc.gatewaycommunicationlibrary.acl.exception.BLELinkException;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;

public class BLEControllerFactory {

    public static BLEPeripheralController createController(Context context, BLECentralControllerImpl parent) throws BLELinkException {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            throw BLELinkException.forErrorCode(5);
        }
        if (!mBluetoothAdapter.isEnabled()) {
            throw BLELinkException.forErrorCode(3);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // A provider lookup that throws leaves its flag false, so that provider counts as
            // disabled.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled && !network_enabled) {
                throw BLELinkException.forErrorCode(4);
            }
        }

        return new PeripheralScanner(context, parent);
    }
}
