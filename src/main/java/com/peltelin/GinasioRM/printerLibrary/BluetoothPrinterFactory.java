/*
 * Passes its stored Context to a new BluetoothPrinterSocket on each createPrinter call;
 * ClientPrinter picks this factory for printerMod 1.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.content.Context;

public class BluetoothPrinterFactory extends AbstractPrinterFactory {

    Context context;

    public BluetoothPrinterFactory(Context _context) {
        context = _context;
    }

    @Override
    public AbstractPrinterSocket createPrinter() {
        return new BluetoothPrinterSocket(context);
    }

}
