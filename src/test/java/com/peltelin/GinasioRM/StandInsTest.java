/*
 * Robolectric tests of two paths that end outside the app: the licence check that a login screen
 * sends to the server, and a ticket printed over a Wi-Fi socket. Each test starts the action,
 * waits with waitFor for the asynchronous result, and then checks the views, the latest toast, the
 * server's recorded requests or the printer's recorded tickets.
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.peltelin.GinasioRM.printerLibrary.WifiPrinterSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest extends AppTestSupport {

    @Test
    public void licenceCheckOfALoginScreenIsRefusedAndItShowsTheLicencePanel() {
        // The gym name written here must come back as the gymName parameter of the licence request
        // checked at the end.
        prefs().edit().putInt("ModusOperandi", 0).putString("gymName", "GinasioRM - Lisboa").commit();
        launch();
        Activity login = next();
        assertTrue(login instanceof VirtualGymLoginActivity);
        // The licence answer arrives asynchronously, so the test polls for the invalid-licence
        // panel instead of checking it at once.
        waitFor("the licence answer", () -> login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
        assertEquals(login.getString(R.string.string_93), ShadowToast.getTextOfLatestToast());
        assertEquals("GinasioRM - Lisboa", server.last("checkLicenseTablets").param("gymName"));
    }

    @Test
    public void ticketSentOverWifiComesOutOfThePrinterAsTextLines() {
        WifiPrinterSocket socket = new WifiPrinterSocket("127.0.0.1");
        assertTrue(socket.openSocket());
        socket.printString("SENHA\n", "center", "large");
        socket.printString("Sócio N.: 1234\n", "left", "small");
        socket.cut();
        socket.closeSocket();
        waitFor("the ticket", () -> printer.tickets().size() == 1);
        PrinterStandIn.Ticket ticket = printer.tickets().get(0);
        // The expected lines carry the alignment and size given to printString as a bracketed
        // marker, and the accented "ó" comes out as a plain "o".
        assertEquals(Arrays.asList("[C grande] SENHA", "[L pequeno] Socio N.: 1234"), ticket.marked);
        assertTrue(ticket.cut);
    }
}
