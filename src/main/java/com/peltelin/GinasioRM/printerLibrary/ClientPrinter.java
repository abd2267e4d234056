/*
 * Process-wide entry point: getSingletonInstance lazily creates one shared instance holding a
 * StrategyPrinterContext. generatePrinterSocket turns a mode number into a socket through the
 * matching factory and saves that mode in preferences. The socket is not installed in the context,
 * so callers pass it to getContext().setStrategy themselves.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientPrinter {

    private static ClientPrinter singletonInstance = null;

    private StrategyPrinterContext strategyPrinterContext = new StrategyPrinterContext();

    public static ClientPrinter getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ClientPrinter();
        }
        return singletonInstance;
    }

    /**
     * The next getSingletonInstance builds a new instance with an empty StrategyPrinterContext.
     */
    public void removeSingletonInstance(){
        singletonInstance = null;
    }

    public AbstractPrinterSocket generatePrinterSocket(int printerMod, Context context, String ip) {

        AbstractPrinterFactory abstractPrinterFactory = null;

        // Mode 0 uses ip, and modes 1 to 3 use context; any other value leaves the factory null,
        // so the mode is still saved and createPrinter then throws NullPointerException.
        switch (printerMod) {
            case 0:
                abstractPrinterFactory = new WifiPrinterFactory(ip);
                break;

            case 1:
                abstractPrinterFactory = new BluetoothPrinterFactory(context);
                break;

            case 2:
                abstractPrinterFactory = new BluetoothPrinterUSBFactory(context);
                break;

            case 3:
                abstractPrinterFactory = new USBPrinterFactory(context);
                break;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("com.onvirtualgym.tablet",Context.MODE_PRIVATE).edit();
        editor.putInt("printer_mod", printerMod);
        editor.commit();

        return abstractPrinterFactory.createPrinter();
    }

    public StrategyPrinterContext getContext() {
        return strategyPrinterContext;
    }

}
