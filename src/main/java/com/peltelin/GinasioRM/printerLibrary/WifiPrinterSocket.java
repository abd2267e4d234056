/*
 * Sends print jobs to a network printer over a raw TCP socket at the IP passed to the constructor.
 * openSocket must succeed before printString or cut, because both write to the output stream it
 * stores, and closeSocket closes that socket. printString sends the same alignment, mode and
 * converted text bytes as the USB socket, but as stream writes with a single flush at the end of
 * each call. Unlike the USB path, no permission or device lookup is involved.
 */
package com.peltelin.GinasioRM.printerLibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.Normalizer;

public class WifiPrinterSocket extends AbstractPrinterSocket {

    private String ip;
    private int port;
    private Socket socket = null;
    private OutputStream outputStream = null;

    public WifiPrinterSocket(String ip) {
        this.ip = ip;
        // The port is fixed at 9100; only the IP comes from the caller.
        this.port = 9100;
        this.socket = null;
        this.outputStream = null;
    }

    public int getStrategyIndex() {
        return 0;
    }

    public void configure() {
    }

    /**
     * Each call builds a new Socket and replaces the stored socket and stream. connect waits at
     * most 5 * 1000 = 5000 ms, and any failure, such as a timeout, a refusal or an unresolved
     * host, returns false instead of throwing.
     */
    public boolean openSocket() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 5 * 1000);
            outputStream = socket.getOutputStream();

            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Called before openSocket, socket is null, and the NullPointerException escapes because only
     * IOException is caught; an IOException is printed instead.
     */
    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same byte sequence as the USB printer, written to the stream and flushed once at
     * the end. Any exception, including null arguments or a stream that was never opened, is
     * passed on to the caller.
     */
    public void printString(String text, String align, String fontSize) {
        try {

            // As in the USB socket, any align value other than "left" or "right" sends third byte
            // 1.
            if(align.equals("left")){
                byte[] format = { 27, 97, 0 };
                outputStream.write(format);
            } else if(align.equals("right")){
                byte[] format = { 27, 97, 2 };
                outputStream.write(format);
            } else {
                byte[] format = { 27, 97, 1 };
                outputStream.write(format);
            }


            // The mode byte is built the same way: "large" gives 0x30, "largenotbold" 0x35,
            // "small" 0x01, "bold" 0x08, and any other value 0.
            if(fontSize.equals("large")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x30;
                outputStream.write(format);
            } else if(fontSize.equals("largenotbold")){
                byte[] format = { 27, 33, 0 };
                byte[] original = { 27, 33, 0 };
                format[2] = (byte) (original[2] | 0x08);
                format[2] = (byte) (original[2] | 0x35);
                outputStream.write(format);
            } else if(fontSize.equals("small")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x01;
                outputStream.write(format);
            } else if(fontSize.equals("bold")){
                byte[] format = { 27, 33, 0 };
                format[2] |= 0x08;
                outputStream.write(format);
            } else {
                byte[] format = { 27, 33, 0 };
                outputStream.write(format);
            }

            // Stripping the marks after NFD turns "ação" into "acao" before the ISO-8859-1
            // encoding.
            String inputText = Normalizer.normalize(text, Normalizer.Form.NFD);

            String patternStr = "\\p{InCombiningDiacriticalMarks}+";

            String processedWithoutDiacritics = inputText.replaceAll(patternStr, "");

            byte[] convertByte = processedWithoutDiacritics.getBytes("ISO-8859-1");


            // remap remaining Latin-1 bytes to the printer's code page
            for(int i =0; i < convertByte.length; i++) {

                // The same table as in the USB socket: only negative bytes are checked, and any
                // byte not listed passes through unchanged.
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

            outputStream.write(convertByte);
            // The command bytes and the text stay buffered in the stream until this single flush.
            outputStream.flush();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the four-byte sequence and flushes at once; unlike the USB cut, no line-feed bytes
     * are sent first. Exceptions, including a stream that was never opened, are passed on to the
     * caller as RuntimeException.
     */
    public void cut() {
        try {
            byte[] buffer = {0x1D, 0x56, 0x41, 0x10};
            outputStream.write(buffer);
            outputStream.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void printType() {
        System.out.println("Sou uma impressora wifi");
    }
}
