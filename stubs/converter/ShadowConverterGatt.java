// Stand-in (host part): a Robolectric shadow of BluetoothGatt that hands reads, writes, descriptor writes and
// disconnects of a GATT link to the ZipConverter stand-in attached to it; links without one behave as ShadowBluetoothGatt.
package converter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowConverterGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;
    ZipConverter converter;

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (converter == null) {
            return super.readCharacteristic(characteristic);
        }
        return converter.onRead(gatt, characteristic);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (converter == null) {
            super.disconnect();
        } else {
            converter.onDisconnect(gatt);
        }
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return converter == null ? super.writeCharacteristic(characteristic) : converter.onWrite(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        boolean handled = converter != null && converter.onDescriptorWrite(gatt, descriptor);
        return handled || super.writeDescriptor(descriptor);
    }
}
