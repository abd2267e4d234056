/*
 * Holds the printer socket chosen at run time and forwards each call to it, so callers use one
 * object whatever the transport. setStrategy must come first: every forwarding method dereferences
 * strategy and throws NullPointerException while it is unset.
 */
package com.peltelin.GinasioRM.printerLibrary;

public class StrategyPrinterContext {

    private AbstractPrinterSocket strategy;

    public void setStrategy(AbstractPrinterSocket strategy){
        // Replaces the socket without closing the old one.
        this.strategy = strategy;
    }

    public AbstractPrinterSocket getStrategy(){
        return strategy;
    }

    public void printType() {
        strategy.printType();
    }

    public int getStrategyIndex(){
        return strategy.getStrategyIndex();
    }

    /*********************************************************
     * MANAGMENT SOCKET
     * */
    public boolean openSocket(){
        return strategy.openSocket();
    }
    public void closeSocket(){ strategy.closeSocket(); }

    /*********************************************************
     * FUNÇÕES PARA IMPRIMIR
     * */
    public void printString( String text, String align, String tam) { strategy.printString(text, align, tam); }
    public void cut(){ strategy.cut(); }

    /*********************************************************
     * FUNCÕES AUXILIARES
     * */
    public void configure(){
        strategy.configure();
    }

}
