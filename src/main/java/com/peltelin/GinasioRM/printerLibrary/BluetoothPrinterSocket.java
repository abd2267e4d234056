/*
 * Drives a paired Bluetooth printer over an RFCOMM socket. The constructor picks the paired device
 * whose name matches the name saved under "bluetooth_printer". configure lets the user pick
 * another device from a dialog and saves its name. openSocket connects to whichever device is
 * current and keeps its output stream, and printString and cut write raw command bytes and text to
 * that stream, so they need a successful openSocket first and closeSocket afterwards. When a
 * connection fails, a receiver is registered that answers pairing requests from the chosen device
 * with a fixed PIN.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.peltelin.GinasioRM.R;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterSocket extends AbstractPrinterSocket {

    /**
     * Used for the toasts, the preferences, the device dialog and registering the pairing
     * receiver.
     */
    private Context context;

    private BluetoothSocket socket;
    /**
     * The printer to connect to: null until the constructor finds a saved name match or the user
     * taps an entry in configure, and openSocket refuses to connect while it is null.
     */
    private BluetoothDevice device;
    /**
     * Null until openSocket succeeds; printString and cut write to this stream, so they fail
     * before that.
     */
    private OutputStream outputStream;

    public BluetoothPrinterSocket(Context _context){

        context = _context;

        /** Verificar se o dispositivo tem bluetooth */
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        device = null;

        // Without an adapter there is nothing to search, so device stays null and a later
        // openSocket only shows a toast and returns false.
        if(mBluetoothAdapter == null) {
            Toast.makeText(_context, R.string.string_1,Toast.LENGTH_LONG).show();
            return;
        }
        else if(!mBluetoothAdapter.isEnabled()){
            // A disabled adapter only triggers a warning; the search of paired devices below still
            // runs.
            Toast.makeText(_context, R.string.string_2,Toast.LENGTH_LONG).show();
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // An empty paired set only warns; the loop then finds nothing and device stays null.
        if(pairedDevices.size() == 0){
            Toast.makeText(_context, R.string.string_3,Toast.LENGTH_LONG).show();
        }

        Set<String> deviceNames = new HashSet<String>();

        int i = 0;

        // Same preferences file that configure and ClientPrinter write to.
        SharedPreferences preferences = _context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // Stops at the first paired device whose name equals the saved one; a device whose name is
        // null never matches, since equals(null) is false.
        for (BluetoothDevice blueDev : pairedDevices) {

            if(preferences.getString("bluetooth_printer", "").equals(blueDev.getName())){
                // Takes the array element at the loop position i, which is blueDev as long as the
                // array lists the set in the order the loop iterates it.
                device = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()])[i];
                return;
            }

            deviceNames.add(blueDev.getName());

            i++;
        }

    }

    /**
     * Shows a dialog of paired devices; the choice is made later in the click listener, so device
     * and the saved name change only when the user taps an entry, not when configure returns.
     */
    @Override
    public void configure()
    {
        /** Verificar se o dispositivo tem bluetooth */
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Same checks as the constructor: no adapter ends here, while a disabled adapter or an
        // empty paired set only warns.
        if(mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.string_4,Toast.LENGTH_LONG).show();
            return;
        }
        else if(!mBluetoothAdapter.isEnabled()){
            Toast.makeText(context, R.string.string_5,Toast.LENGTH_LONG).show();
        }

        final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if(pairedDevices.size() == 0){
            Toast.makeText(context, R.string.string_6,Toast.LENGTH_LONG).show();
        }

        // The names are listed in the order of the devices' array, so that "which" picks the
        // tapped device; a device without a name is listed by its address.
        final BluetoothDevice[] devices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
        String[] deviceNames = new String[devices.length];

        for (int i = 0; i < devices.length; i++) {
            deviceNames[i] = devices[i].getName() != null ? devices[i].getName() : devices[i].getAddress();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.string_9).setItems(deviceNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                try {
                    device = devices[which];

                    SharedPreferences.Editor editor = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();
                    // The name, not the address, is saved, so the constructor finds this device
                    // again only while it keeps that name, and if two paired devices share it the
                    // first one iterated wins.
                    editor.putString("bluetooth_printer", device.getName());
                    // commit writes synchronously, so a socket built right after the tap already
                    // sees the new name.
                    editor.commit();

                    Toast.makeText(context, R.string.string_7, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // Failures are dropped silently; device may already have changed by then even
                    // though the name was not saved.
                    return;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Connects to device and keeps its output stream; returns true only when the socket reports
     * connected after connect, and false for a missing device or any exception.
     */
    @Override
    public boolean openSocket()
    {
        try {
            /* Verificar se tem uma impressora ativa */
            if(device == null){
                Toast.makeText(context, R.string.string_8,Toast.LENGTH_LONG).show();
                return false;
            }

            final String serverUUIDString = "00001101-0000-1000-8000-00805F9B34FB";

            // If there is no adapter, the cancelDiscovery call below throws and the catch turns
            // that into false.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            UUID serverUUID = UUID.fromString(serverUUIDString);

            // An ongoing discovery slows down a connection, so it is cancelled first.
            mBluetoothAdapter.cancelDiscovery();

            // Insecure RFCOMM socket: the link is not authenticated, unlike the one
            // BluetoothPrinterUSBSocket creates.
            socket = device.createInsecureRfcommSocketToServiceRecord(serverUUID);

            // Blocks until the link is up or throws, in which case the catch below cleans up.
            socket.connect();

            if(socket.isConnected()) {
                // From here on printString and cut can write to the printer.
                outputStream = socket.getOutputStream();

                return true;
            }else
                return false;

        } catch (Exception e){

            /** Caso não consiga ligar, fecha a ligação e fica à espera de um pedido de emparelhamento */
            e.printStackTrace();

            // Frees the half-open socket before returning false; the next openSocket creates a new
            // one.
            try {
                if (socket != null)
                    socket.close();
                if (outputStream != null)
                    outputStream.close();

                Log.i("BroadcastReceiver", "Entrei -1");
                IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
                // From now on the receiver answers pairing requests that come from device, and it
                // stays registered after this method returns.
                context.registerReceiver(pairingRequest, intent);

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return false;

        }
    }

    /**
     * Closes the socket, then the stream; any exception, including the NullPointerException when
     * no socket was ever created, is swallowed, so the call never throws.
     */
    @Override
    public void closeSocket()
    {
        try {
            socket.close();
            outputStream.close();
        } catch (Exception e) { }
    }

    /**
     * Writes an alignment command, a size command and then the text, in that order, and flushes;
     * nothing is added after the text, so line breaks must be inside text. It needs the stream
     * from openSocket, and any failure, including a null argument, surfaces as a RuntimeException.
     */
    @Override
    public void printString( String text, String align, String tam)
    {
        try {
            /** Align Exemples */

            if(align.equals("left")) {
                // Both commands are resent on every call, so settings never carry over from an
                // earlier call. The last byte here follows align: 0 for "left", 2 for "right" and
                // 1 for any other value.
                byte[] format = {27, 97, 0};
                outputStream.write(format);
            }else if(align.equals("right")){
                byte[] format = {27, 97, 2};
                outputStream.write(format);
            }else{
                byte[] format = {27, 97, 1};
                outputStream.write(format);
            }

            /** Tamanho texto */
            if (tam.equals("large")) {
                // The third byte is 0 ORed with a mask, so it equals the mask: 0x30 (48) for
                // "large", 0x1 for "small", 0x8 for "bold", and 0 for any unknown tam.
                byte[] original = {27, 33, 0};
                byte[] format = {27, 33, 0};
                format[2] = ((byte) (original[2] | 0x30));
                outputStream.write(format);
            } else if (tam.equals("largenotbold")) {
                byte[] original = {27, 33, 0};
                byte[] format = {27, 33, 0};
                format[2] = ((byte) (original[2] | 0x8));
                format[2] = ((byte) (original[2] | 0x35));
                outputStream.write(format);
            } else if (tam.equals("small")) {
                byte[] original = {27, 33, 0};
                byte[] format = {27, 33, 0};
                format[2] = ((byte) (original[2] | 0x1));
                outputStream.write(format);
            }else if (tam.equals("bold")) {
                byte[] original = {27, 33, 0};
                byte[] format = {27, 33, 0};
                format[2] = ((byte) (original[2] | 0x8));
                outputStream.write(format);
            }else {
                byte[] format = {27, 33, 0};
                outputStream.write(format);
            }

            // NFD splits an accented letter into its base letter and combining marks, and the
            // regex drops the marks, so "é" becomes "e"; the result is then encoded at one byte
            // per character.
            byte[] value = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").getBytes("ISO-8859-1");

            // Characters 128 to 255 become negative Java bytes; only the values listed below are
            // swapped for another byte, and every other byte, including all ASCII, is sent
            // unchanged.
            for (int i = 0; i < value.length; i++) {
                if(value[i] < 0){
                    if(value[i] == -25){
                        value[i] = -121;
                    }else if(value[i] == -57){
                        value[i] = -121;
                    }else if(value[i] == -30){
                        value[i] = -125;
                    }else if(value[i] == -29){
                        value[i] = 97;
                    }else if(value[i] == -23){
                        value[i] = -126;
                    }else if(value[i] == -24){
                        value[i] = -126;
                    }else if(value[i] == -22){
                        value[i] = -120;
                    }else if(value[i] == -31){
                        value[i] = -96;
                    }else if(value[i] == -32){
                        value[i] = -96;
                    }else if(value[i] == -6){
                        value[i] = -93;
                    }else if(value[i] == -7){
                        value[i] = -93;
                    }else if(value[i] == -14){
                        value[i] = -94;
                    }else if(value[i] == -13){
                        value[i] = -94;
                    }else if(value[i] == -11){
                        value[i] = 111;
                    }else if(value[i] == -12){
                        value[i] = -109;
                    }else if(value[i] == -19){
                        value[i] = -95;
                    }else if(value[i] == -20){
                        value[i] = -95;
                    }else if(value[i] == -62){
                        value[i] = 65;
                    }else if(value[i] == -61){
                        value[i] = 65;
                    }else if(value[i] == -63){
                        value[i] = 65;
                    }else if(value[i] == -64){
                        value[i] = 65;
                    }else if(value[i] == -55){
                        value[i] = 69;
                    }else if(value[i] == -56){
                        value[i] = 69;
                    }else if(value[i] == -54){
                        value[i] = 69;
                    }else if(value[i] == -45){
                        value[i] = 79;
                    }else if(value[i] == -46){
                        value[i] = 79;
                    }else if(value[i] == -44){
                        value[i] = 79;
                    }else if(value[i] == -43){
                        value[i] = 79;
                    }else if(value[i] == -52){
                        value[i] = 73;
                    }else if(value[i] == -51){
                        value[i] = 73;
                    }else if(value[i] == -38){
                        value[i] = 85;
                    }else if(value[i] == -39){
                        value[i] = 85;
                    }
                }
            }

            // The text follows the two commands, and flush pushes everything out to the socket
            // before returning.
            outputStream.write(value);

            outputStream.flush();

        } catch (Exception localException) { throw new RuntimeException(localException); }
    }

    /**
     * Sends a fixed four-byte command and flushes; like printString it needs an open stream and
     * rethrows failures as RuntimeException.
     */
    @Override
    public void cut()
    {
        try {
            outputStream.write(new byte[]{0x1D, 0x56, 0x41, 0x10});
            outputStream.flush();

        } catch (Exception localException) { throw new RuntimeException(localException); }
    }

    /**
     * Writes a fixed line to standard output, not to the printer.
     */
    @Override
    public void printType(){
        System.out.println("Sou uma impressora blueetooth");
    }

    /**
     * 1 is the printerMod value for which ClientPrinter builds this class.
     */
    @Override
    public int getStrategyIndex() {
        return 1;
    }

    /** Processo que espera por um pedido de emparelamento */
    private final BroadcastReceiver pairingRequest = new BroadcastReceiver() {
        // Acts only on a pairing request from the same address as device; a null device or a
        // request without a device extra ends here without action.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice requestingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || requestingDevice == null
                        || !device.getAddress().equals(requestingDevice.getAddress())) {
                    return;
                }
                try {

                    Log.i("BroadcastReceiver", "Entrei");

                    byte[] pinBytes;
                    // Converts a fixed PIN to bytes through a static method found by reflection;
                    // invoke ignores its first argument for a static method.
                    pinBytes = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class,"1234");
                    // Supplies that PIN to the device and then confirms the pairing, both through
                    // reflected calls.
                    device.getClass().getMethod("setPin", byte[].class).invoke(device, new Object[]{pinBytes});
                    device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);

                } catch (Exception e) {
                    // A reflection or platform failure is only logged and printed.
                    Log.i("BroadcastReceiver", "Entrei Erro");
                    e.printStackTrace();
                }
            }
        }
    };

}
