/*
 * Stand-in for the Wi-Fi ESC/POS receipt printer (a device, so a plain stand-in): a TCP listener
 * on 127.0.0.1:9100 that accepts several connections at once, reads each to its end, decodes the
 * ESC/POS the app sends and prints every ticket as text lines, with alignment and size marks, on
 * standard output. It keeps the tickets for tests and never writes back. See README.md.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterStandIn implements Closeable {

    public static final int PORT = 9100;

    /** One ticket: its text lines, the same lines with their marks, and whether it was cut. */
    public static class Ticket {
        public final List<String> lines = new ArrayList<>();
        public final List<String> marked = new ArrayList<>();
        public boolean cut;

        public String text() {
            return String.join("\n", lines);
        }

        @Override
        public String toString() {
            return String.join("\n", marked) + (cut ? "\n---- corte ----" : "");
        }
    }

    private final ServerSocket serverSocket;
    private final List<Ticket> tickets = Collections.synchronizedList(new ArrayList<Ticket>());
    private volatile boolean running = true;

    public PrinterStandIn(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread acceptor = new Thread(this::acceptLoop, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> receive(socket), "printer-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // what came before the error is still printed
        }
        for (Ticket ticket : decode(data.toByteArray())) {
            System.out.println("==== impressora (" + PORT + ") ====\n" + ticket);
            tickets.add(ticket);
        }
    }

    /**
     * ESC/POS to tickets: ESC a n (alignment), ESC ! n (print mode), GS V m [n] and ESC i (cut),
     * LF (new line); other bytes are Latin-1 text. A cut ends a ticket.
     */
    public static List<Ticket> decode(byte[] raw) {
        List<Ticket> result = new ArrayList<>();
        Ticket ticket = new Ticket();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String align = "L";
        int mode = 0;
        String lineMarks = null;
        for (int i = 0; i < raw.length; i++) {
            int b = raw[i] & 0xFF;
            if (b == 27 && i + 1 < raw.length && (raw[i + 1] == 'a' || raw[i + 1] == '!') && i + 2 < raw.length) {
                int n = raw[i + 2] & 0xFF;
                if (raw[i + 1] == 'a') {
                    align = n == 1 || n == '1' ? "C" : n == 2 || n == '2' ? "R" : "L";
                } else {
                    mode = n;
                }
                i += 2;
            } else if ((b == 27 && i + 1 < raw.length && raw[i + 1] == 'i')
                    || (b == 0x1D && i + 2 < raw.length && raw[i + 1] == 'V')) {
                int m = b == 0x1D ? raw[i + 2] & 0xFF : 0;
                i += b == 27 ? 1 : (m == 0x41 || m == 0x42) && i + 3 < raw.length ? 3 : 2;
                endLine(ticket, line, lineMarks);
                lineMarks = null;
                ticket.cut = true;
                result.add(ticket);
                ticket = new Ticket();
            } else if (b == '\n') {
                endLine(ticket, line, lineMarks == null ? marks(align, mode) : lineMarks);
                lineMarks = null;
            } else if (b != '\r') {
                if (lineMarks == null) {
                    lineMarks = marks(align, mode);
                }
                line.write(b);
            }
        }
        endLine(ticket, line, lineMarks);
        if (!ticket.lines.isEmpty()) {
            result.add(ticket);
        }
        return result;
    }

    private static String marks(String align, int mode) {
        StringBuilder m = new StringBuilder(align);
        if ((mode & 0x30) != 0) m.append(" grande");
        if ((mode & 0x08) != 0) m.append(" negrito");
        if ((mode & 0x01) != 0) m.append(" pequeno");
        return m.toString();
    }

    private static void endLine(Ticket ticket, ByteArrayOutputStream line, String marks) {
        if (marks == null) {
            return;
        }
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        line.reset();
        ticket.lines.add(text);
        ticket.marked.add("[" + marks + "] " + text);
    }

    public List<Ticket> tickets() {
        synchronized (tickets) {
            return new ArrayList<>(tickets);
        }
    }

    public void clear() {
        tickets.clear();
    }

    @Override
    public void close() throws IOException {
        running = false;
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        new PrinterStandIn(args.length > 0 ? args[0] : "127.0.0.1", PORT);
        System.out.println("Impressora de teste em " + (args.length > 0 ? args[0] : "127.0.0.1") + ":" + PORT);
        Thread.currentThread().join();
    }
}
