/*
 * Stand-in for the Bluetooth LE side of a power device under Robolectric. addDevice makes a
 * device address show up in an LE scan advertising service 0xFF12 and connectable. This
 * BluetoothGatt shadow then offers service ff12 with ff01 (write) and ff02 (notify, descriptor
 * 2902), puts together the Modbus requests Device writes on ff01 in chunks of at most 20 bytes,
 * and answers each with notifications on ff02 (at most 20 bytes each) from the device's
 * ModbusRegisterStore.
 * Unlike the stock ShadowBluetoothGatt, which calls the GATT callbacks inside the request before
 * Device has recorded its new state, it runs every callback on its own thread, as a real stack
 * does. Use with @Config(shadows = StandInBluetoothGatt.class).
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothGatt.class)
public class StandInBluetoothGatt extends ShadowBluetoothGatt {

    public static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_IN = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_OUT = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_NOTIFY_LEN = 20;

    private static final Map<String, ModbusRegisterStore> DEVICES = new ConcurrentHashMap<>();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gatt-callbacks");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private BluetoothGatt mGatt;
    // The request bytes written so far; touched on the callback thread only.
    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();

    /**
     * A device at address that answers from store. Call it before the scan starts: the scan
     * result (advertising 0xFF12) is only handed to scans started later.
     */
    public static void addDevice(String address, ModbusRegisterStore store, int rssi) {
        DEVICES.put(address, store);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x12, (byte) 0xFF});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L));
    }

    private ModbusRegisterStore store() {
        return DEVICES.get(mGatt.getDevice().getAddress());
    }

    /** Runs a callback on the callback thread, unless the gatt is closed by then. */
    private void later(Runnable callback) {
        CALLBACKS.execute(() -> {
            if (!isClosed()) {
                callback.run();
            }
        });
    }

    /** Set by connectGatt: a known device offers its service and connects. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (store() != null) {
            addDiscoverableService(newService());
            later(() -> notifyConnection(mGatt.getDevice().getAddress()));
        }
    }

    private BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(DATA_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(DATA_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        allowCharacteristicNotification(out);
        return service;
    }

    /** Reconnect after a disconnect. */
    @Implementation
    @Override
    protected boolean connect() {
        if (getGattCallback() == null || store() == null) {
            return false;
        }
        later(() -> {
            mRequest.reset();
            notifyConnection(mGatt.getDevice().getAddress());
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        later(() -> StandInBluetoothGatt.super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        later(() -> getGattCallback().onDescriptorWrite(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** One chunk of a request; once the request is whole, the device's reply is notified. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] chunk = characteristic.getValue().clone();
        later(() -> {
            getGattCallback().onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            mRequest.write(chunk, 0, chunk.length);
            byte[] request = mRequest.toByteArray();
            int length = requestLength(request);
            if (request.length < length) {
                return;
            }
            mRequest.reset();
            byte[] reply = store().answer(Arrays.copyOf(request, length));
            if (reply == null) {
                return;
            }
            BluetoothGattCharacteristic out = characteristic.getService().getCharacteristic(DATA_OUT);
            for (int i = 0; i < reply.length; i += MAX_NOTIFY_LEN) {
                out.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + MAX_NOTIFY_LEN)));
                getGattCallback().onCharacteristicChanged(mGatt, out);
            }
        });
        return true;
    }

    /** FC16: 7 header bytes, the data, 2 CRC bytes; anything else is taken as an 8-byte request (FC03). */
    private static int requestLength(byte[] request) {
        if (request.length >= 2 && request[1] == 0x10) {
            return request.length < 7 ? Integer.MAX_VALUE : 9 + (request[6] & 0xFF);
        }
        return 8;
    }
}
