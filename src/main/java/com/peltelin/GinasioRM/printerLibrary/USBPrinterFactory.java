/*
 * Passes its stored Context to a new USBPrinterSocket on each createPrinter call; ClientPrinter
 * picks this factory for printerMod 3.
 */
package com.peltelin.GinasioRM.printerLibrary;

import android.content.Context;

public class USBPrinterFactory extends AbstractPrinterFactory {

    Context context;

    public USBPrinterFactory(Context _context) {
        context = _context;
    }

    @Override
    public AbstractPrinterSocket createPrinter() {
        return new USBPrinterSocket(context);
    }

}
