/*
 * Stand-in for the UsbSerial library (package com.felhr.usbserial), which no registry here
 * serves: only the members the app's card readers call. It drives a CDC-ACM style serial
 * reader: claims the interface, sets the line (SET_LINE_CODING, SET_CONTROL_LINE_STATE) and
 * reads the bulk IN endpoint with a UsbRequest loop on a background thread, handing every
 * chunk received to the callback. See README.md, "Stand-ins".
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {

    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private volatile boolean reading;
    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /** Null when there is no connection or the device has no such interface. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        if (device == null || connection == null || iface < 0 || iface >= device.getInterfaceCount()) {
            return null;
        }
        return new UsbSerialDevice(connection, device.getInterface(iface));
    }

    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            }
        }
        if (inEndpoint == null) {
            return false;
        }
        setLineCoding();
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, 0x03,
                usbInterface.getId(), null, 0, 0);
        return true;
    }

    private void setLineCoding() {
        if (inEndpoint == null) {
            return;
        }
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == STOP_BITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, 0);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    public void setFlowControl(int flowControl) {
        // Readers here use no flow control; there is nothing to set.
    }

    /** Starts the background reader; 0 when it started, -1 when the device is not open. */
    public int read(final UsbReadCallback callback) {
        if (inEndpoint == null || reading) {
            return -1;
        }
        reading = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                UsbRequest request = new UsbRequest();
                if (!request.initialize(connection, inEndpoint)) {
                    reading = false;
                    return;
                }
                int size = Math.max(inEndpoint.getMaxPacketSize(), 1);
                while (reading) {
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    if (reading && buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
                request.close();
            }
        }, "UsbSerialDevice-read");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    public void close() {
        reading = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
