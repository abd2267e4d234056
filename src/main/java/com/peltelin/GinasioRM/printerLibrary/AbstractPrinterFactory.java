/*
 * Factory contract: each subclass builds one kind of printer socket on request.
 */
package com.peltelin.GinasioRM.printerLibrary;

public abstract class AbstractPrinterFactory {

    public abstract AbstractPrinterSocket createPrinter();

}
