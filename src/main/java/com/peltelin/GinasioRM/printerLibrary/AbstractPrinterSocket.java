/*
 * Common operations of every printer connection, so StrategyPrinterContext can forward calls to
 * any of them without knowing the transport.
 */
package com.peltelin.GinasioRM.printerLibrary;

public abstract class AbstractPrinterSocket {

    public abstract boolean openSocket();
    public abstract void closeSocket();
    public abstract void printString( String text, String align, String tam);
    public abstract void cut();
    public abstract void printType();
    public abstract int getStrategyIndex();
    public abstract void configure();

}
