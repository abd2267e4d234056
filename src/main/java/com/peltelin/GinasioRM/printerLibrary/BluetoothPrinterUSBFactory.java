/*
 * Passes its stored Context to a new BluetoothPrinterUSBSocket on each createPrinter call;
 * ClientPrinter picks this factory for printerMod 2.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.content.Context;

public class BluetoothPrinterUSBFactory extends AbstractPrinterFactory {

    Context context;

    public BluetoothPrinterUSBFactory(Context _context){
        context = _context;
    }

    @Override
    public AbstractPrinterSocket createPrinter()
    {
        return new BluetoothPrinterUSBSocket(context);
    }
}
