/*
 * Robolectric tests drive a tablet set up for PT sessions from its login screen to the session
 * screen, the booking and the printed ticket, then check the requests the server received and what
 * server.data holds afterwards. The helpers at the top wrap the shared steps: open the login
 * behind the refused licence, log in by member number, wait for the next started activity, read
 * the top alert dialog as "title | message", and find duration cards in the session grid by their
 * label. A test that changes login options writes them to the preferences before ptLogin() builds
 * the screen. Bookings, pack counts and tickets are read straight from server.data and
 * printer.tickets().
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import printer.PrinterStandIn;

/**
 * Robolectric simulates the views, dialogs, toasts and main looper on the JVM. The helpers below
 * read its shadows (latest dialog, latest toast, next started activity), so they only work under
 * this runner.
 */
@RunWith(RobolectricTestRunner.class)
public class PtSessionTest extends AppTestSupport {

    /** The PT login screen of a tablet configured for PT sessions, behind the refused licence. */
    private static OnVirtualGymPTSessionLogin ptLogin() {
        Activity login = configuredTablet(6, "Sessão de PT", "3");
        // Each test waits here until the invalid-licence panel is visible, so every test starts
        // from the same state. The first test also checks that the valid panel is GONE.
        waitFor("the licence panel", () -> login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility() == View.VISIBLE);
        return (OnVirtualGymPTSessionLogin) login;
    }

    private static OnVirtualGymPtSession sessionOpened() {
        // Polls until the application has recorded a started activity. peek leaves it queued, so
        // next() can still yield it for the cast. A ClassCastException here means the login opened
        // some other screen.
        waitFor("the session screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (OnVirtualGymPtSession) next();
    }

    /**
     * Logs in by plain member number. The credentials layout hides editTextNumSocio, and the
     * keyboard-reader layout hides bt_connect, so tests with those layouts use Enter or the reader
     * instead.
     */
    private static OnVirtualGymPtSession byNumber(Activity login, String numSocio) {
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connect).performClick();
        return sessionOpened();
    }

    private static void enter(Activity screen, int field) {
        // Dispatches only the ACTION_DOWN of Enter. The tests below expect that single event to
        // submit the password, RFID and number fields.
        screen.findViewById(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Title and message of the dialog on top, once it is no progress spinner. */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while the latest dialog is a ProgressDialog (a subclass of AlertDialog) or
        // is no longer showing, so waiters keep polling through the spinner. Otherwise it gives,
        // for example, "Reserva efetuada | Sessão de 45' com Rui marcada. Resta 1 sessão no pack."
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null
                : shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage();
    }

    private static void waitForDialog(String text) {
        // dialog() runs once, when the description string is built. A timeout message therefore
        // shows what was on screen when the wait began, not when it ended.
        waitFor("the dialog " + text + " (shown: " + dialog() + ")", () -> text.equals(dialog()));
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper after the click lets the button handler, and anything it posts,
        // run before the next assertion. That includes dismissing the dialog and finishing the
        // session.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View card(Activity session, String label) {
        ViewGroup grid = session.findViewById(R.id.mainGridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Compares the exact text of each cell's R.id.text, apostrophe included, for example
            // "45'".
            if (label.equals(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        // An unknown label fails the test at once instead of returning null, so callers can click
        // the result directly.
        throw new AssertionError("no card " + label);
    }

    private static HashSet<String> cards(Activity session) {
        // A set lets tests compare the offered durations without depending on grid order.
        // Duplicate labels collapse into one.
        HashSet<String> labels = new HashSet<>();
        ViewGroup grid = session.findViewById(R.id.mainGridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static PrinterStandIn.Ticket ticket() {
        // The wait needs exactly one recorded ticket. If a second ticket were printed, the
        // condition would stay false and the test would time out.
        waitFor("the ticket", () -> printer.tickets().size() == 1);
        return printer.tickets().get(0);
    }

    private static JSONObject pack(String numSocio, int index) throws JSONException {
        // Reads the live server data, so counts include bookings made earlier in the test. index
        // is the position in the member's packs array; for example, pack("1234", 2) is the third
        // pack. An unlisted member fails with the number as the message.
        JSONArray clients = server.data.getJSONArray("ptClients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("numSocio").equals(numSocio)) {
                return clients.getJSONObject(i).getJSONArray("packs").getJSONObject(index);
            }
        }
        throw new AssertionError(numSocio);
    }

    /** The login screen the session screen went back to as it closed. */
    private static Activity backAtLogin(Activity session) {
        // The session must be finishing, and the next started activity must be the login it
        // returned to. Otherwise the later byNumber calls would act on the wrong screen.
        assertTrue(session.isFinishing());
        Activity login = next();
        assertTrue(login instanceof OnVirtualGymPTSessionLogin);
        return login;
    }

    private static void assertTicket(PrinterStandIn.Ticket ticket, String prof, String duracao, String member) {
        assertEquals(Arrays.asList("[C grande] Sessao de PT", "[C negrito] (Prof: " + prof + ")"), ticket.marked.subList(0, 2));
        assertTrue(ticket.lines.get(3), ticket.lines.get(3).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d - Duracao: " + duracao));
        assertEquals(member, ticket.lines.get(5));
        assertTrue(ticket.cut);
    }

    @Test
    public void memberWithAPackLogsInByNumberBooksAndTheTicketPrints() throws Exception {
        OnVirtualGymPTSessionLogin login = ptLogin();
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
        OnVirtualGymPtSession session = byNumber(login, "1234");
        // The login request must carry typeOfLogin "3".
        assertEquals("3", server.last("loginGenericReservation").param("typeOfLogin"));
        assertEquals("1234", text(session, R.id.textViewNumSocio));
        // No showName preference is set here, so the name view stays GONE. The credentials test
        // sets showName to "Sim" and sees the name.
        assertEquals(View.GONE, session.findViewById(R.id.textViewNomeSocio).getVisibility());
        assertEquals("Rui", text(session, R.id.textViewNomeProf));
        assertEquals(new HashSet<>(Arrays.asList("45'", "30'")), cards(session));

        card(session, "45'").performClick();
        assertTicket(ticket(), "Rui", "45'", "N.: 1234");
        // The 45' booking came off member 1234's first pack, which now holds 1, matching "Resta 1
        // sessão" in the dialog below. The request carried idPagamento 981.
        assertEquals(1, pack("1234", 0).getInt("sessoes"));
        assertEquals("981", server.last("addReservationOfPt").param("idPagamento"));
        waitForDialog("Reserva efetuada | Sessão de 45' com Rui marcada. Resta 1 sessão no pack.");
        ImageView photo = session.findViewById(R.id.imageViewFoto);
        // With no member photo on screen, the image view still holds the userphoto drawable
        // resource.
        assertEquals(R.drawable.userphoto, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // OK on the confirmation closes the session and returns to the login.
        click(AlertDialog.BUTTON_POSITIVE);
        backAtLogin(session);
    }

    @Test
    public void usedUpPackAsksAndSimBooksWithoutAPack() throws Exception {
        OnVirtualGymPTSessionLogin login = ptLogin();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText("2345");
        login.findViewById(R.id.bt_connect).performClick();
        String question = "Pack de sessões esgotadas. | O seu pack de sessões terminou. Pretende marcar a sessão na mesma?";
        // Member 2345's pack is used up, so the login asks this question before opening any
        // session, and bt_connect stays disabled while it waits.
        waitForDialog(question);
        assertFalse(login.findViewById(R.id.bt_connect).isEnabled());
        // "Não" re-enables the button and starts no activity, so a second try is possible.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText("2345");
        login.findViewById(R.id.bt_connect).performClick();
        waitForDialog(question);
        // "Sim" opens the session anyway, with trainer Marta and durations 30' and 60'.
        click(AlertDialog.BUTTON_POSITIVE);
        OnVirtualGymPtSession session = sessionOpened();
        assertEquals("Marta", text(session, R.id.textViewNomeProf));
        assertEquals(new HashSet<>(Arrays.asList("30'", "60'")), cards(session));
        card(session, "60'").performClick();
        assertTicket(ticket(), "Marta", "60'", "N.: 2345");
        JSONObject booked = server.data.getJSONArray("ptSessions").getJSONObject(0);
        // The trailing space shows an empty idPagamento: "2345 57 60 " is number, trainer 57,
        // duration 60 and no payment, because the booking was made without a pack. The pack stays
        // at 0.
        assertEquals("2345 57 60 ", booked.getString("numSocio") + " " + booked.getString("numFuncionario") + " "
                + booked.getString("duracao") + " " + booked.getString("idPagamento"));
        assertEquals(0, pack("2345", 0).getInt("sessoes"));
    }

    @Test
    public void changingTheTrainerPutsTheOtherTrainerOnTheBookingAndTheTicket() throws Exception {
        OnVirtualGymPtSession session = byNumber(ptLogin(), "1234");
        session.findViewById(R.id.imageButtonChangeEmp).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Escolha o Personal Trainer", shadowOf(list).getTitle().toString());
        // The list offers Marta and Tiago while Rui is on screen. Clicking item 0 puts Marta on
        // the screen, the booking and the ticket.
        assertEquals("[Marta, Tiago]", Arrays.toString(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        assertEquals("Marta", text(session, R.id.textViewNomeProf));
        card(session, "30'").performClick();
        assertTicket(ticket(), "Marta", "30'", "N.: 1234");
        // Both the request and the stored session carry 57, the trainer number Marta also has in
        // the used-up-pack test.
        assertEquals("57", server.last("addReservationOfPt").param("fk_numFuncionario"));
        assertEquals("57", server.data.getJSONArray("ptSessions").getJSONObject(0).getString("numFuncionario"));
        // This 30' booking came off member 1234's third pack (index 2), which is left with 4
        // sessions, as the dialog below states.
        assertEquals(4, pack("1234", 2).getInt("sessoes"));

        // with one other trainer only, there is nothing to change to
        waitForDialog("Reserva efetuada | Sessão de 30' com Marta marcada. Restam 4 sessões no pack.");
        click(AlertDialog.BUTTON_POSITIVE);
        Activity login = backAtLogin(session);
        // The edit goes straight into server.data, so the next login by 1234 already sees the
        // shorter trainer list.
        server.data.getJSONArray("ptTrainers").remove(2);
        assertEquals(View.GONE, byNumber(login, "1234").findViewById(R.id.imageButtonChangeEmp).getVisibility());
    }

    @Test
    public void emptyOrUnknownMemberNumberGetsTheCodesMessages() {
        OnVirtualGymPTSessionLogin login = ptLogin();
        // An empty number shows the string_98 toast and sends no login request at all.
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals(login.getString(R.string.string_98), ShadowToast.getTextOfLatestToast());
        assertNull(server.last("loginGenericReservation"));
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText("9999");
        login.findViewById(R.id.bt_connect).performClick();
        // The unknown number 9999 reaches the server, which answers with this not-found dialog.
        // After OK, bt_connect is enabled again and no session opens.
        waitForDialog("Sócio não encontrado | Não encontrámos nenhum sócio deste clube com estes dados.");
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void credentialsLoginChecksBothFieldsAndShowsTheNameWhenAsked() {
        // cardAndLogin "YES" together with visibleLoginTipoLogin3 "S" and the localized
        // credenci_login text shows the username and password fields instead of the number field.
        // showName "Sim" makes the session display the member's name.
        prefs().edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin3", "S")
                .putString("tipoLogin3", RuntimeEnvironment.getApplication().getString(R.string.credenci_login))
                .putString("showName", "Sim").commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        assertEquals(View.GONE, login.findViewById(R.id.editTextNumSocio).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextUsername).getVisibility());
        // With both fields empty the toast is string_95. With only the password filled it is
        // string_96. Neither case sends a request.
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals(login.getString(R.string.string_95), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Treino2024");
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals(login.getString(R.string.string_96), ShadowToast.getTextOfLatestToast());
        assertNull(server.last("loginGenericReservation"));

        ((EditText) login.findViewById(R.id.editTextUsername)).setText("joao.silva");
        // Enter in the password field submits the login, just as the connect button does.
        enter(login, R.id.editTextPassword);
        OnVirtualGymPtSession session = sessionOpened();
        assertEquals("joao.silva", server.last("loginGenericReservation").param("username"));
        assertEquals(View.VISIBLE, session.findViewById(R.id.textViewNomeSocio).getVisibility());
        assertEquals("João Silva", text(session, R.id.textViewNomeSocio));
        card(session, "45'").performClick();
        // The name appears on the ticket without accents, before the member number.
        assertTicket(ticket(), "Rui", "45'", "Joao Silva - N.: 1234");
    }

    @Test
    public void keyboardCardReaderSendsTheTagConvertedOnce() {
        // visibleLoginTipoLogin3 "N" selects the card-only layout: the card hint shows and
        // bt_connect is hidden. TipoRFID "DECIMAL" sets how the tag is converted.
        prefs().edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin3", "N")
                .putString("TipoRFID", "DECIMAL").commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.textViewPasseCartao).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.bt_connect).getVisibility());
        // Enter on an empty RFID field gives the string_96 toast and no request.
        enter(login, R.id.editTextUsernameRFID);
        assertEquals(login.getString(R.string.string_96), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editTextUsernameRFID)).setText("3A9F1C");
        enter(login, R.id.editTextUsernameRFID);
        OnVirtualGymPtSession session = sessionOpened();
        // The typed hex tag 3A9F1C is sent as its decimal value, 0x3A9F1C = 3841820, rather than
        // as the typed text.
        assertEquals(String.valueOf(0x3A9F1C), server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("1234", text(session, R.id.textViewNumSocio));
    }

    @Test
    public void usbSerialCardReaderLogsIn() {
        UsbDevice reader = usbCardReader(8);
        prefs().edit().putString("cardAndLogin", "YES").putString("TipoRFID", "DECIMAL").commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        // A line that is not a card number shows the read-error toast and opens no session.
        readCard(login, login.ACTION_USB_PERMISSION, reader, "NOTACAR\n");
        waitFor("the read error", () -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast()));
        // This switch happens between two reads, so the test expects TipoRFID to be read again for
        // each card. Under HEXADECIMALCONV the decimal 3841820 is sent as "3A9F1C", the reverse of
        // the keyboard test.
        prefs().edit().putString("TipoRFID", "HEXADECIMALCONV").commit();
        // then member 1234's card in decimal, with the reader's line ending
        readerSends("3841820\n");
        OnVirtualGymPtSession session = sessionOpened();
        assertEquals("3A9F1C", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("1234", text(session, R.id.textViewNumSocio));
    }

    @Test
    public void typedCredentialsLogInByEnterWhileACardReaderIsSet() {
        // A USB card reader is attached, yet the typed username and password must still log in by
        // Enter. The password reaches the server exactly as typed.
        usbCardReader(8);
        prefs().edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin3", "S")
                .putString("tipoLogin3", RuntimeEnvironment.getApplication().getString(R.string.credenci_login)).commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("joao.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Treino2024");
        enter(login, R.id.editTextPassword);
        assertEquals("1234", text(sessionOpened(), R.id.textViewNumSocio));
        assertEquals("Treino2024", server.last("loginGenericReservation").param("password"));
    }

    @Test
    public void aLoginBackInFrontHearsTheReaderOnceOnlyThroughItsNewPort() {
        UsbDevice reader = usbCardReader(8);
        prefs().edit().putString("cardAndLogin", "YES").commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        backInFrontWithItsNewPort(login, login.ACTION_USB_PERMISSION, reader);
        assertEquals("1234", text(sessionOpened(), R.id.textViewNumSocio));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void durationsAreSizedInDpOnADenseScreen() {
        OnVirtualGymPtSession session = byNumber(ptLogin(), "1234");
        TextView label = card(session, "45'").findViewById(R.id.text);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, session.getResources().getDisplayMetrics()),
                label.getTextSize(), 0.5f);
    }

    @Test
    public void aNumberTypedTooSlowlyForTheReaderLeavesTheLoginButtonWorking() throws Exception {
        usbCardReader(8);
        prefs().edit().putString("cardAndLogin", "YES").commit();
        OnVirtualGymPTSessionLogin login = ptLogin();
        EditText number = login.findViewById(R.id.editTextNumSocio);
        number.setText("1");
        // Thread.sleep spends real time, not looper time. The slow typing must not count as a card
        // read: the Enter after it has to leave bt_connect enabled, so the normal number login
        // still works.
        Thread.sleep(1100);
        number.append("234");
        enter(login, R.id.editTextNumSocio);
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());
        assertEquals("1234", text(byNumber(login, "1234"), R.id.textViewNumSocio));
    }

    @Test
    public void pendingSurveyOpensForTheMemberWhoLoggedIn() throws Exception {
        String address = surveyAddress("1234", 3, 61);
        byNumber(ptLogin(), "1234");
        // The survey address shown must be the prepared one with the stored accessToken appended,
        // so the token is saved before the survey opens.
        assertEquals(address + prefs().getString("accessToken", ""), surveyShown());
    }

    @Test
    public void failedTicketUndoesABookingWithoutPackButKeepsAPackBooking() throws Exception {
        configuredTablet(6, "Sessão de PT", "3");
        prefs().edit().putString("printer_ip", "127.0.0.2").commit();
        launch();
        OnVirtualGymPtSession session = byNumber(next(), "4567");
        assertEquals(new HashSet<>(Arrays.asList("30'", "60'")), cards(session));
        card(session, "30'").performClick();
        // Member 4567 books without a pack. When printing fails, the app sends
        // removeReservationOfPt for that member, so no session remains stored.
        waitForDialog(session.getString(R.string.string_109) + " | " + session.getString(R.string.string_110));
        assertEquals("4567", server.last("removeReservationOfPt").param("fk_numSocio"));
        assertEquals(0, server.data.getJSONArray("ptSessions").length());

        click(AlertDialog.BUTTON_POSITIVE);
        session = byNumber(next(), "1234");
        card(session, "30'").performClick();
        // Member 1234 books from a pack. When printing fails, the booking is kept, the third pack
        // drops to 4 and no ticket is recorded.
        waitForDialog("Reserva efetuada | Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket.");
        assertEquals(1, server.data.getJSONArray("ptSessions").length());
        assertEquals(4, pack("1234", 2).getInt("sessoes"));
        assertTrue(printer.tickets().isEmpty());
    }

    @Test
    public void refusedBookingShowsTheServersMessageOrTheAppsText() throws Exception {
        OnVirtualGymPtSession session = byNumber(ptLogin(), "1234");
        // The pack is emptied in server data after the session opened, so the server refuses the
        // 45' booking. The dialog pairs the string_106 title with the server's own message.
        pack("1234", 0).put("sessoes", 0);
        card(session, "45'").performClick();
        waitForDialog(session.getString(R.string.string_106) + " | O pack de sessões já não tem sessões disponíveis.");
        click(AlertDialog.BUTTON_POSITIVE);

        session = byNumber(next(), "4567");
        // With ptDurations limited to "30", the 60' booking is refused. The dialog then shows the
        // app's string_86 text, and nothing is stored or printed.
        server.data.put("ptDurations", new JSONArray().put("30"));
        card(session, "60'").performClick();
        waitForDialog("Falha ao fazer a reserva de PT | " + session.getString(R.string.string_86));
        assertEquals(0, server.data.getJSONArray("ptSessions").length());
        assertTrue(printer.tickets().isEmpty());
    }

    @Test
    public void idleBackAndSairReturnToTheLogin() {
        OnVirtualGymPtSession session = byNumber(ptLogin(), "1234");
        // After 14 s idle the session is still open. One more second, 15 s in all, finishes it and
        // returns to the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(session.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        session = byNumber(backAtLogin(session), "1234");
        // Back closes the session the same way the idle timeout does.
        session.onBackPressed();
        session = byNumber(backAtLogin(session), "1234");
        ArrayList<View> sair = new ArrayList<>();
        // Sair is found by its visible text, and clicking it also returns to the login.
        session.getWindow().getDecorView().findViewsWithText(sair, "Sair", View.FIND_VIEWS_WITH_TEXT);
        sair.get(0).performClick();
        backAtLogin(session);
    }
}
