/*
 * Drives a receipt printer through Android USB host mode. The constructor finds the attached
 * device whose vendor ID equals the "VendorID" preference and asks the user for permission. A
 * static broadcast receiver then opens a connection once the grant arrives, and openSocket looks
 * the device up again and opens its own. The interface, endpoint and connection sit in static
 * fields shared by every instance and by the receiver, so the last value written is the one all of
 * them use. printString and cut send command bytes and text as bulk transfers on whatever
 * connection those fields hold, and throw if none was opened.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.OutputStream;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class USBPrinterSocket extends AbstractPrinterSocket {
    /**
     * Kept so openSocket can reach the preferences and the USB service after construction.
     */
    private Context context;


    static final UUID MY_UUID = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c666");

    HashMap<String, UsbDevice> mDeviceList;
    Iterator<UsbDevice> mDeviceIterator;

    /**
     * Static because the static receiver calls openDevice on it; it is set only by the
     * constructor.
     */
    private static UsbManager mUsbManager;
    /**
     * The first attached device whose vendor ID matched in the constructor, shared by all
     * instances.
     */
    private static UsbDevice mDevice;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;

    private OutputStream outputStream = null;

    private PendingIntent mPermissionIntent;
    /**
     * Used both for the PendingIntent and for the IntentFilter, so the permission result is
     * delivered to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.peltelin.GinasioRM.printerLibrary.USB_PERMISSION_PRINTER";
    private static UsbInterface mInterface;
    private static UsbEndpoint mEndPoint;
    /**
     * Written by both openSocket and the receiver; printString and cut use whichever connection
     * was stored last.
     */
    private static UsbDeviceConnection mConnection;
    /**
     * Passed as the force flag of claimInterface, which lets the system detach a kernel driver
     * that holds the interface.
     */
    private static Boolean forceCLaim = true;



    /**
     * An exception anywhere in the body, such as a non-numeric "VendorID" value, ends construction
     * through the empty catch. If it happens before registerReceiver, no permission request is
     * made.
     */
    public USBPrinterSocket(Context context) {
        try {
            this.context = context;

            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            mDeviceList = mUsbManager.getDeviceList();
            mDeviceIterator = mDeviceList.values().iterator();

            SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            // The same preferences file and key are read again by openSocket and the receiver, so
            // all three match devices the same way; a missing key yields "0".
            final String vendorId = prefs.getString("VendorID", "0");

            // Each device that does not match sets mDevice back to null, and the first match
            // breaks out. With an empty device list the loop never runs, and mDevice keeps
            // whatever an earlier instance stored.
            while (mDeviceIterator.hasNext()) {
                UsbDevice usbDevice = mDeviceIterator.next();

                Log.i("Device:",
                        "\nDeviceID: " + usbDevice.getDeviceId() + "\n"
                                + "DeviceName: " + usbDevice.getDeviceName() + "\n"
                                + "DeviceSubClass: " + usbDevice.getDeviceSubclass() + "\n"
                                + "VendorID: " + usbDevice.getVendorId() + "\n"
                                + "ProductID: " + usbDevice.getProductId()
                                + "\n"
                );

                if (Integer.parseInt(vendorId) == usbDevice.getVendorId()) {
                    mDevice = usbDevice;
                    break;
                } else {
                    mDevice = null;
                }
            }

            // Without a matching device, no receiver is registered and no permission is requested.
            if (mDevice == null)
                return;

            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registering before requestPermission means the receiver is already listening when
            // the grant broadcast is sent.
            context.registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(mDevice, mPermissionIntent);

        } catch (Exception e) {

        }

    }

    /**
     * Returns 1 here, while the Wi-Fi socket returns 0.
     */
    public int getStrategyIndex() {
        return 1;
    }

    public void configure() {
    }

    /**
     * Reads a fresh device list instead of using mDevice, and processes every device that matches,
     * so the last matching one wins. There is no catch, so a non-numeric "VendorID" preference
     * throws NumberFormatException out of this method.
     */
    public boolean openSocket() {
        SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        UsbDevice usbDevice = null;
        boolean found = false;
        for (String deviceID : deviceList.keySet()) {
            usbDevice = deviceList.get(deviceID);

            final String vendorId = prefs.getString("VendorID", "0");

            if (Integer.parseInt(vendorId) == usbDevice.getVendorId()) {
                found = true;
                // Used only for the log line; for example, vendor ID 1208 becomes "4B8".
                final String VID = Integer.toHexString(usbDevice.getVendorId()).toUpperCase();
                final String PID = Integer.toHexString(usbDevice.getProductId()).toUpperCase();

                // Always uses interface 0, and takes the endpoint index from the "endPoint"
                // preference, which defaults to 0.
                mInterface = usbDevice.getInterface(0);
                mEndPoint  = mInterface.getEndpoint(prefs.getInt("endPoint", 0));
                // The connection of an earlier call is closed before this one replaces it.
                if (mConnection != null)
                    mConnection.close();
                // openDevice returns null until permission is granted, and the socket then reports
                // that it did not open.
                mConnection = manager.openDevice(usbDevice);

                Log.i("TAG", deviceID + " " + VID + ":" + PID + " " + String.valueOf(manager.hasPermission(usbDevice)) + "\n");
            }
        }

        // A matching device is not enough; the call also returns false when openDevice gave null.
        // For example, found true with a null connection returns false.
        return found && mConnection != null;
    }

    /**
     * The connection stays open; it is closed only when a later openSocket replaces it.
     */
    public void closeSocket() {
    }

    /**
     * Sends alignment, then print mode, then the text, each as its own bulk transfer with a 5000
     * ms timeout and an ignored result. Any exception, including a null align or fontSize or a
     * connection that never opened, is passed on to the caller.
     */
    public void printString(String text, String align, String fontSize) {
        try {


            // Runs on every call, before any transfer, on the interface stored by openSocket or
            // the receiver; the result is not checked.
            mConnection.claimInterface(mInterface, forceCLaim);




            // Any align value other than "left" or "right", including an unknown one, sends third
            // byte 1.
            if(align.equals("left")){
                byte[] format = { 27, 97, 0 };
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if(align.equals("right")){
                byte[] format = { 27, 97, 2 };
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else {
                byte[] format = { 27, 97, 1 };
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            }


            // The third byte starts at 0 and is ORed per size: "large" gives 0x30, "small" 0x01,
            // "bold" 0x08, and any other value sends 0.
            if(fontSize.equals("large")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x30;
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if(fontSize.equals("largenotbold")){
                // The byte actually sent is the one from the second assignment, 0 | 0x35 = 0x35.
                byte[] format = { 27, 33, 0 };
                byte[] original = { 27, 33, 0 };
                format[2] = (byte) (original[2] | 0x08);
                format[2] = (byte) (original[2] | 0x35);
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if(fontSize.equals("small")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x01;
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if(fontSize.equals("bold")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x08;
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else {
                byte[] format = { 27, 33, 0 };
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            }

            // NFD splits an accented letter into its base letter and combining marks, and the
            // regex below removes the marks, so "ação" becomes "acao".
            String inputText = Normalizer.normalize(text, Normalizer.Form.NFD);

            String patternStr = "\\p{InCombiningDiacriticalMarks}+";

            String processedWithoutDiacritics = inputText.replaceAll(patternStr, "");

            // Java replaces characters outside ISO-8859-1 with '?'. Because Java bytes are signed,
            // code points 128 to 255 show up as negative values, which is what the loop below
            // tests for.
            byte[] convertByte = processedWithoutDiacritics.getBytes("ISO-8859-1");


            // remap remaining Latin-1 bytes to the printer's code page
            for(int i =0; i < convertByte.length; i++) {

                // Bytes 0 to 127 pass through unchanged, and so does any negative byte not listed.
                // For example, a -25 byte is rewritten to -121 and a -29 byte to 97.
                if(convertByte[i] < 0){

                    if(convertByte[i] == -25 || convertByte[i] == -57 ) {
                        convertByte[i] = -121;
                    } else if(convertByte[i] == -30 ) {
                        convertByte[i] = -125;
                    } else if(convertByte[i] == -29) {
                        convertByte[i] = 97;
                    } else if(convertByte[i] == -23 || convertByte[i] == -24) {
                        convertByte[i] = -126;
                    } else if(convertByte[i] == -22) {
                        convertByte[i] = -120;
                    } else if(convertByte[i] == -31 || convertByte[i] == -32 ) {
                        convertByte[i] = -96;
                    } else if(convertByte[i] == -6 || convertByte[i] == -7) {
                        convertByte[i] = -93;
                    } else if(convertByte[i] == -14 || convertByte[i] == -13 ) {
                        convertByte[i] = -94;
                    } else if(convertByte[i] == -11) {
                        convertByte[i] = 111;
                    } else if(convertByte[i] == -12) {
                        convertByte[i] = -109;
                    } else if(convertByte[i] == -19 || convertByte[i] == -20) {
                        convertByte[i] = -95;
                    } else if(convertByte[i] == -62) {
                        convertByte[i] = 65;
                    } else if(convertByte[i] == -61) {
                        convertByte[i] = 65;
                    } else if(convertByte[i] == -63 || convertByte[i] == -64) {
                        convertByte[i] = 65;
                    } else if(convertByte[i] == -55 || convertByte[i] == -56) {
                        convertByte[i] = 69;
                    } else if(convertByte[i] == -54) {
                        convertByte[i] = 69;
                    } else if(convertByte[i] == -45 || convertByte[i] == -46) {
                        convertByte[i] = 79;
                    } else if(convertByte[i] == -44) {
                        convertByte[i] = 79;
                    } else if(convertByte[i] == -43) {
                        convertByte[i] = 79;
                    } else if(convertByte[i] == -38 || convertByte[i] == -39) {
                        convertByte[i] = 85;
                    } else if(convertByte[i] == -52 || convertByte[i] == -51) {
                        convertByte[i] = 73;
                    }
                }
            }


            // The whole converted text goes out in a single transfer after the two command
            // sequences.
            mConnection.bulkTransfer(mEndPoint, convertByte, convertByte.length, 5000);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Three LF bytes advance the paper, then the two-byte ESC i sequence follows. Exceptions are
     * passed on to the caller.
     */
    public void cut() {
        try {
            byte[] feed = { 10, 10, 10 };
            mConnection.bulkTransfer(mEndPoint, feed, feed.length, 5000);
            byte[] guilhotina = { 27, 105 };
            mConnection.bulkTransfer(mEndPoint, guilhotina, guilhotina.length, 5000);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void printType() {
        System.out.println("Sou uma impressora USB");
    }


    /**
     * Static, so it runs against the static fields no matter which instance registered it;
     * preferences are read from the context given to onReceive.
     */
    static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, so two permission broadcasts are handled
                // one at a time.
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The receiver acts only when permission was granted for the device whose
                    // vendor ID is the "VendorID" preference.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null && usbDevice.getVendorId() == Integer.parseInt(
                            context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("VendorID", "0"))) {
                        try {
                            SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                            int endPoint = prefs.getInt("endPoint", 0);
                            mInterface = usbDevice.getInterface(0);
                            mEndPoint  = mInterface.getEndpoint(endPoint);

                            // The endpoint count is stored under "countEndPoint"; commit writes it
                            // synchronously before the device is opened.
                            prefs.edit().putInt("countEndPoint", mInterface.getEndpointCount()).commit();

                            // openSocket closes this connection when it opens its own. An
                            // exception in this block is swallowed, which can leave the interface
                            // and endpoint updated without a new connection.
                            mConnection = mUsbManager.openDevice(usbDevice);
                        } catch (Exception exception) {}
                    }
                }
            }
        }
    };

}
