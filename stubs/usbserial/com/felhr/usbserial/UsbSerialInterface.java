/*
 * Stand-in for the UsbSerial library (package com.felhr.usbserial), which no registry here
 * serves: only the members the app's card readers call. See README.md, "Stand-ins".
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
