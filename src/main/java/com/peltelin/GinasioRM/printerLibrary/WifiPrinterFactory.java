/*
 * Creates a new WifiPrinterSocket for the stored IP on each createPrinter call.
 */
package com.peltelin.GinasioRM.printerLibrary;

public class WifiPrinterFactory extends AbstractPrinterFactory {

    String ip;

    public WifiPrinterFactory(String ip){
        this.ip = ip;
    }

    public AbstractPrinterSocket createPrinter() {
        return new WifiPrinterSocket(ip);
    }
}
