/*
 * Robolectric tests for the generic reservation types: logging in by member number, by credentials
 * or by card, picking an option, booking it on the fake server and printing its ticket on
 * PrinterStandIn. Each test configures a training-plan tablet whose side menu lists "Planos de
 * Treino", "Piscina" and "Massagem". Bookings live in the server's "genericReservations" array,
 * and bookedToday seeds it to make the server refuse. Server replies arrive later, so results are
 * awaited: a new dialog is detected by comparing the count of shown dialogs before and after, and
 * a ticket by the printer's ticket count.
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class GenericReservationTest extends AppTestSupport {

    /** The login screen of the type in that row of the side menu of a training-plan tablet. */
    private static Activity openType(int row) {
        // Mode code 0, with mode ids "1,4,5" matching the three names. Row 1 is Piscina, booked as
        // type 4, and row 2 is Massagem, booked as type 5.
        return tapMenuRow(configuredTablet(0, "Planos de Treino,Piscina,Massagem", "1,4,5"), row);
    }

    private static Activity tapMenuRow(Activity screen, int row) {
        ListView menu = screen.findViewById(R.id.listViewMenu);
        // Builds a fresh row view from the adapter and clicks its button, so the row's own
        // listener runs.
        menu.getAdapter().getView(row, null, menu).findViewById(R.id.buttonUnSelected).performClick();
        return next();
    }

    private static void logInByNumber(Activity login, String number) {
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(number);
        login.findViewById(R.id.bt_connect).performClick();
    }

    private static void pressEnter(View field) {
        // Only a key-down event is sent. That is enough for the fields to act on Enter here.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static Activity awaitNext(String what) {
        // A one-element array lets the lambda keep the activity it polled, since a captured local
        // must be effectively final.
        Activity[] started = new Activity[1];
        waitFor(what, () -> (started[0] = next()) != null);
        return started[0];
    }

    /** The message of the next dialog shown after the given number of dialogs, once it shows. */
    private static String awaitDialog(int shownBefore, Activity screen) {
        // Counting dialogs shown before the action tells a new dialog apart from an older one that
        // is still the latest. Each awaited dialog must carry the string_89 title.
        waitFor("a dialog", () -> ShadowDialog.getShownDialogs().size() > shownBefore);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.string_89), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private static PrinterStandIn.Ticket awaitTicket() {
        // The wait holds only at exactly one ticket, so a second ticket is never mistaken for the
        // first.
        waitFor("the ticket", () -> printer.tickets().size() == 1);
        return printer.tickets().get(0);
    }

    private static View cell(Activity options, int index) {
        return ((ViewGroup) options.findViewById(R.id.mainGridLayout)).getChildAt(index);
    }

    private static JSONArray bookings() throws Exception {
        return server.data.getJSONArray("genericReservations");
    }

    private static void bookedToday(String numSocio, int option) throws Exception {
        // Option 41 of type 4 is "Pista livre". Two such bookings for today fill it, as the
        // refusal test shows.
        bookings().put(new JSONObject().put("numSocio", numSocio).put("idTiposReserva", 4)
                .put("idOpcoesReserva", option).put("data", LocalDate.now().toString()));
    }

    @Test
    public void memberLogsInByNumberPicksAnOptionAndItsTicketIsPrinted() throws Exception {
        prefs().edit().putString("showName", "Sim").commit();
        Activity login = openType(1);
        assertTrue(login instanceof OnVirtualGymGenericLoginActivity);
        assertEquals("Piscina", ((TextView) login.findViewById(R.id.textPageTitle)).getText().toString());
        // Login is attempted only once the licence panel is visible.
        waitFor("the licence panel", () -> login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility() == View.VISIBLE);
        logInByNumber(login, "1234");
        Activity options = awaitNext("the option screen");
        assertTrue(options instanceof OnVirtualGymGenericActivity);
        assertEquals("4", server.last("loginGenericReservation").param("idTiposReserva"));

        String screen = screenText(options.getWindow().getDecorView());
        // With showName set to "Sim", the member's name appears above the number, followed by the
        // employee "Marta".
        assertTrue(screen, screen.contains("João Silva\nN.º de sócio: \n1234\nMarta\nTrocar\n"));
        ImageView photo = options.findViewById(R.id.imageViewFoto);
        assertEquals(R.drawable.userphoto, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals(2, ((ViewGroup) options.findViewById(R.id.mainGridLayout)).getChildCount());
        assertEquals("Pista livre", ((TextView) cell(options, 0).findViewById(R.id.text)).getText().toString());
        // The second option is shown as HTML in a WebView, and its text view is hidden.
        assertEquals(View.GONE, cell(options, 1).findViewById(R.id.text).getVisibility());
        assertEquals(View.VISIBLE, cell(options, 1).findViewById(R.id.relativeLayoutWebView).getVisibility());
        String html = shadowOf((WebView) cell(options, 1).findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(html, html.contains("<font size=\"4\">Hidroginástica</font>"));

        cell(options, 0).performClick();
        PrinterStandIn.Ticket ticket = awaitTicket();
        // The stored booking carries the default employee 7, the one named on screen.
        assertEquals("{\"numSocio\":\"1234\",\"idTiposReserva\":4,\"idOpcoesReserva\":41,\"data\":\""
                + LocalDate.now() + "\",\"numFuncionario\":7}", bookings().get(0).toString());
        // Marked lines carry the printer's style tag, large for the type name and bold for the
        // employee.
        assertEquals("[C grande] Piscina", ticket.marked.get(0));
        assertEquals("[C negrito] (Prof: Marta)", ticket.marked.get(1));
        assertTrue(ticket.text(), ticket.text().contains(" - Pista livre (45 min)\n"));
        // The ticket prints the name without the accent the screen shows.
        assertTrue(ticket.text(), ticket.text().contains("Joao Silva - N.: 1234"));
        assertTrue(ticket.cut);
        // The option screen closes once the ticket is printed.
        assertTrue(options.isFinishing());
    }

    @Test
    public void refusedBookingShowsTheServersMessageAndPrintsNothing() throws Exception {
        bookedToday("2345", 41);
        bookedToday("4567", 41);
        Activity login = openType(1);
        logInByNumber(login, "1234");
        Activity options = awaitNext("the option screen");
        int shown = ShadowDialog.getShownDialogs().size();
        cell(options, 0).performClick();
        // The server's refusal text is shown as given, the seeded two bookings stay two, and
        // confirming the dialog closes the screen without printing.
        assertEquals("Já não há vagas para Pista livre hoje.", awaitDialog(shown, options));
        assertEquals(2, bookings().length());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.isFinishing());
        assertTrue(printer.tickets().isEmpty());
    }

    @Test
    public void changedEmployeeIsBookedAndNamedOnTheTicket() throws Exception {
        logInByNumber(openType(1), "1234");
        Activity options = awaitNext("the option screen");
        // The employee picker lists two employees, and item 1 ("Pedro") replaces the name on
        // screen. The new employee is then booked as 9.
        options.findViewById(R.id.imageButtonChangeEmp).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(options.getString(R.string.string_88), shadowOf(picker).getTitle().toString());
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        assertEquals("Pedro", ((TextView) options.findViewById(R.id.textViewNomeProf)).getText().toString());

        // A WebView cell is clicked through its overlay view, not the WebView itself.
        cell(options, 1).findViewById(R.id.viewWebView).performClick();
        PrinterStandIn.Ticket ticket = awaitTicket();
        JSONObject booking = bookings().getJSONObject(0);
        assertEquals(42, booking.getInt("idOpcoesReserva"));
        assertEquals(9, booking.getInt("numFuncionario"));
        // The request sends the one-per-day booking criterion.
        assertEquals("umaPorDia", server.last("addGenericReservation").param("criterioAdicionarReserva"));
        assertEquals("[C negrito] (Prof: Pedro)", ticket.marked.get(1));
        assertTrue(ticket.text(), ticket.text().contains(" - Hidroginastica\n"));
    }

    @Test
    public void typeBookedAtLoginByCredentialsPrintsWithoutTheOptionScreenOnceADay() throws Exception {
        // With these preferences the Massagem screen logs in by username and password, and Enter
        // in the password field submits the form.
        prefs().edit().putString("tipoLogin4", RuntimeEnvironment.getApplication().getString(R.string.credenci_login))
                .putString("visibleLoginTipoLogin4", "S").putString("cardAndLogin", "YES").commit();
        Activity login = openType(2);
        assertEquals("Massagem", ((TextView) login.findViewById(R.id.textPageTitle)).getText().toString());
        EditText username = login.findViewById(R.id.editTextUsername);
        EditText password = login.findViewById(R.id.editTextPassword);
        // A missing password gives string_95 and a missing username gives string_96, and neither
        // sends a login request.
        pressEnter(password);
        assertEquals(login.getString(R.string.string_95), ShadowToast.getTextOfLatestToast());
        password.setText("Treino2024");
        pressEnter(password);
        assertEquals(login.getString(R.string.string_96), ShadowToast.getTextOfLatestToast());
        assertNull(server.last("loginGenericReservation"));

        username.setText("joao.silva");
        password.setText("Treino2024");
        pressEnter(password);
        // This type books its only option at login: the ticket prints with no option screen
        // started.
        PrinterStandIn.Ticket ticket = awaitTicket();
        assertEquals("{\"numSocio\":\"1234\",\"idTiposReserva\":5,\"idOpcoesReserva\":51,\"data\":\""
                + LocalDate.now() + "\",\"numFuncionario\":12}", bookings().get(0).toString());
        assertEquals("[C grande] Massagem", ticket.marked.get(0));
        assertEquals("N.: 1234", ticket.lines.get(1));
        assertNull(next());

        // A second login the same day is refused with the server's message, and it adds no booking
        // and no ticket.
        int shown = ShadowDialog.getShownDialogs().size();
        username.setText("joao.silva");
        password.setText("Treino2024");
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals("Já tem uma reserva de Massagem 30 min hoje.", awaitDialog(shown, login));
        assertEquals(1, bookings().length());
        assertEquals(1, printer.tickets().size());
        assertNull(next());
    }

    @Test
    public void withoutPrinterBothBookingsEndInADialog() throws Exception {
        Activity pool = openType(1);
        // The printer is switched off after the screen opens, so the setting is read at booking
        // time.
        prefs().edit().putBoolean("use_printer", false).commit();
        logInByNumber(pool, "1234");
        Activity options = awaitNext("the option screen");
        int shown = ShadowDialog.getShownDialogs().size();
        cell(options, 0).performClick();
        // Without a printer, success ends in a dialog and the option screen stays open.
        assertEquals("Reserva de Pista livre efetuada com sucesso.", awaitDialog(shown, options));
        assertFalse(options.isFinishing());

        // The pool login's own side menu opens the Massagem login.
        Activity massage = tapMenuRow(pool, 2);
        assertEquals("Massagem", ((TextView) massage.findViewById(R.id.textPageTitle)).getText().toString());
        shown = ShadowDialog.getShownDialogs().size();
        logInByNumber(massage, "1234");
        // The booking made at login ends in the string_99 dialog, leaving two bookings and no
        // tickets.
        assertEquals(massage.getString(R.string.string_99), awaitDialog(shown, massage));
        assertEquals(2, bookings().length());
        assertTrue(printer.tickets().isEmpty());
    }

    @Test
    public void emptyNumberAndRefusedLoginsShowTheirMessages() {
        Activity login = openType(1);
        // An empty number gives the string_98 toast without contacting the server.
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals(login.getString(R.string.string_98), ShadowToast.getTextOfLatestToast());
        assertNull(server.last("loginGenericReservation"));
        int shown = ShadowDialog.getShownDialogs().size();
        logInByNumber(login, "9999");
        // Unknown member 9999 and inactive member 3456 each get the server's message in a dialog,
        // and no screen starts.
        assertEquals("Sócio não encontrado. Verifique os dados e tente novamente.", awaitDialog(shown, login));
        shown = ShadowDialog.getShownDialogs().size();
        logInByNumber(login, "3456");
        assertEquals("A inscrição do sócio 3456 não está ativa.", awaitDialog(shown, login));
        assertNull(next());
    }

    @Test
    public void pendingSurveyOpensForTheMemberWhoLoggedIn() throws Exception {
        String address = surveyAddress("4567", 3, 62);
        logInByNumber(openType(1), "4567");
        awaitNext("the option screen");
        // The survey opens at its registered address with the stored access token appended.
        assertEquals(address + prefs().getString("accessToken", ""), surveyShown());
    }

    @Test
    public void cardLoginsByUsbSerialAndKeyboardReaders() {
        UsbDevice reader = usbCardReader(3);
        prefs().edit().putString("TipoRFID", "DECIMAL").commit();
        Activity login = openType(1);
        // Under "DECIMAL" the read "XY" cannot be converted, so the screen shows a read-error
        // toast.
        readCard(login, "com.peltelin.GinasioRM.OnVirtualGymGenericLoginActivity.USB_PERMISSION", reader, "XY\n");
        waitFor("the read error", () -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast()));
        // The format is read on each card read, so changing it here applies to the next read.
        prefs().edit().putString("TipoRFID", "HEXADECIMALCONV").commit();
        // then member 1234's card in decimal, with the reader's line ending, in three reads
        readerSends("384", "182", "0\r\n");
        Activity options = awaitNext("the option screen after the USB card");
        assertEquals("3A9F1C", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("1234", ((TextView) options.findViewById(R.id.textViewNumSocio)).getText().toString());

        // With no format stored, the typed tag "0012ab34cd" is sent unchanged and belongs to
        // member 2345.
        prefs().edit().remove("TipoRFID").commit();
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        // An empty card field gives the string_97 toast.
        pressEnter(card);
        assertEquals(login.getString(R.string.string_97), ShadowToast.getTextOfLatestToast());
        card.setText("0012ab34cd");
        pressEnter(card);
        options = awaitNext("the option screen after the keyboard card");
        assertEquals("0012ab34cd", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("2345", ((TextView) options.findViewById(R.id.textViewNumSocio)).getText().toString());
    }

    @Test
    public void aLoginBackInFrontHearsTheReaderOnceOnlyThroughItsNewPort() {
        UsbDevice reader = usbCardReader(8);
        String permission = "com.peltelin.GinasioRM.OnVirtualGymGenericLoginActivity.USB_PERMISSION";
        // After the login returns to the front and the reader gets its new port, one card read
        // reaches the option screen for member 1234.
        backInFrontWithItsNewPort(openType(1), permission, reader);
        assertEquals("1234", ((TextView) awaitNext("the option screen").findViewById(R.id.textViewNumSocio)).getText().toString());
    }
}
