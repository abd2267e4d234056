/*
 * Drives the tablet's group-class booking flow end to end under Robolectric: member, staff and
 * card-reader logins, the classes grid, a class's session list, booking, cancelling, printing and
 * the survey dialog. Each test first rewrites server.data (timetable, holidays, booking windows,
 * reservations) so sessions fall in the current minute. It then walks the screens in order through
 * loginScreen, logIn or staffLogIn and open, with next() returning each activity the previous one
 * started. Assertions read screen text, alerts through ShadowDialog, printed tickets, the server's
 * recorded requests and the shared preferences. The USB shadows keep static lists that their tests
 * clear first.
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Group classes on a tablet configured for "Reserva de Aulas", behind the refused licence. The
 * clock can't be set, so the tests move the timetable's sessions to the current minute (and,
 * where a state needs it, the activity's booking windows) in the stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupClassesTest extends AppTestSupport {

    /**
     * The second login must not carry the first member's token. Member 1234's schedule request
     * sends a "Bearer tok-1234-…" header, while the later login request for 2345 has no
     * authorization value at all.
     */
    @Test
    public void aMemberLoginCarriesNoEarlierMembersToken() throws Exception {
        sessionsNow(101);
        open(logIn(loginScreen(), "1234"), "Body Pump");
        assertTrue(server.last("getScheduleOfActivitityTodayInGymFiltered").authorization.startsWith("Bearer tok-1234-"));
        logIn(loginScreen(), "2345");
        assertNull(server.last("loginGenericReservation").authorization);
    }

    /**
     * An ordinary day (no holiday) with only those timetable sessions, each today at the current
     * minute; that minute as "HH:mm".
     */
    private static String sessionsNow(int... ids) throws JSONException, InterruptedException {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        if (second >= 40) { // the test's times stay in the minute they were set in
            // Sleeps to one second into the next minute; at second 45, for example, it waits 16 s.
            // Below 40 there are still at least 20 s left in the minute, so the returned "now"
            // stays valid for the rest of the test.
            Thread.sleep((61 - second) * 1000L);
        }
        String now = today("HH:mm");
        // Maps Calendar's Sunday=1…Saturday=7 onto Monday=0…Sunday=6: Monday gives (2+5)%7=0 and
        // Sunday gives (1+5)%7=6.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        JSONArray timetable = new JSONArray();
        for (int id : ids) {
            // Each listed session is made to run on today's weekday only, starting at the current
            // minute with seconds "00". find throws if an id is not in the timetable.
            timetable.put(find("timetable", "id", id).put("dias", new JSONArray().put(weekday)).put("hora", now + ":00"));
        }
        // Replacing the timetable array drops every session not passed in. The empty holiday list
        // makes today an ordinary day until a test adds a holiday.
        groupClasses().put("timetable", timetable).put("holidays", new JSONArray());
        return now;
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static JSONObject groupClasses() throws JSONException {
        return server.data.getJSONObject("groupClasses");
    }

    /**
     * Returns the first entry of groupClasses()[key] whose field equals value. The value must have
     * the same boxed type the JSON holds (an Integer id, a String name), or equals never matches.
     */
    private static JSONObject find(String key, String field, Object value) throws JSONException {
        JSONArray all = groupClasses().getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).get(field).equals(value)) {
                return all.getJSONObject(i);
            }
        }
        // Fails the test with the missing value instead of returning null, so a wrong id or name
        // in a test shows at once.
        throw new AssertionError(value);
    }

    /**
     * Overwrites the activity's pre-booking and booking window limits, which the messages read as
     * minutes. For example, (-1440, -60, -60, -1) makes rows show "Reservas encerradas", and (30,
     * 30, 30, 45) gives "As reservas abrem 30 minutos antes".
     */
    private static void windows(String activity, int preStart, int preEnd, int resStart, int resEnd) throws JSONException {
        find("activities", "descricao", activity).put("inicioPreReserva", preStart).put("fimPreReserva", preEnd)
                .put("inicioReserva", resStart).put("fimReserva", resEnd);
    }

    /**
     * optJSONArray gives null until a reservation exists, so callers read it only after one was
     * made or seeded.
     */
    private static JSONArray reservations() throws JSONException {
        return server.data.optJSONArray("groupClassReservations");
    }

    /**
     * Each call builds a fresh login screen configured for "Reserva de Aulas", so preference
     * changes made before the call take effect. It returns only after the licence-refused layout
     * is visible, the state every login in these tests starts from.
     */
    private static VirtualGymLoginClassActivity loginScreen() {
        Activity login = configuredTablet(1, "Reserva de Aulas", "2");
        assertTrue(login instanceof VirtualGymLoginClassActivity);
        waitFor("the licence refusal", () -> login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility() == View.VISIBLE);
        return (VirtualGymLoginClassActivity) login;
    }

    /** The classes screen the login opened, once the server has answered. */
    private static OnVirtualGymChooseClasses classesScreen() {
        OnVirtualGymChooseClasses grid = (OnVirtualGymChooseClasses) next();
        // Returns on any of three outcomes: the grid shown, an alert up, or the screen already
        // closing. This lets tests that expect a refusal still get the screen and then wait for
        // the message.
        waitFor("today's classes", () -> grid.findViewById(R.id.relativeChooseClass).getVisibility() == View.VISIBLE
                || !dialogText().isEmpty() || grid.isFinishing());
        return grid;
    }

    /**
     * Types the member number and presses connect. An empty string is passed through unchanged so
     * the empty-login message can be tested.
     */
    private static OnVirtualGymChooseClasses logIn(Activity login, String numSocio) {
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connectClass).performClick();
        return classesScreen();
    }

    /**
     * Switches the login to the staff form before typing password "0000". The server records this
     * login under numSocio 1000000.
     */
    private static OnVirtualGymChooseClasses staffLogIn(Activity login) {
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("0000");
        login.findViewById(R.id.bt_connectClass).performClick();
        return classesScreen();
    }

    private static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Builds one "name - next-session line" string per grid card in display order, such as
     * "Pilates - Próxima aula: " plus the time, so a whole grid compares with one assertEquals.
     */
    private static List<String> cards(Activity grid) {
        ViewGroup cards = grid.findViewById(R.id.mainGridLayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            texts.add(text(cards.getChildAt(i), R.id.text) + " - " + text(cards.getChildAt(i), R.id.textNextGroupClasse));
        }
        return texts;
    }

    private static OnVirtualGymClassActivity open(Activity grid, String name) {
        ViewGroup cards = grid.findViewById(R.id.mainGridLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Clicks every card with that name without stopping. The screen that follows is then
            // taken from next() and must be the session list.
            if (text(cards.getChildAt(i), R.id.text).equals(name)) {
                cards.getChildAt(i).performClick();
            }
        }
        OnVirtualGymClassActivity sessions = (OnVirtualGymClassActivity) next();
        // The list gets its adapter only once the sessions have loaded, so waiting for it means
        // rows can be read.
        waitFor("the sessions", () -> ((ListView) sessions.findViewById(R.id.listClassesListView)).getAdapter() != null);
        return sessions;
    }

    /**
     * getView with no recycled view builds a new row on each call. Its buttons and texts therefore
     * reflect the adapter's data at that moment, and two calls for one position give different
     * View objects.
     */
    private static View row(Activity sessions, int position) {
        ListView list = sessions.findViewById(R.id.listClassesListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Joins the row's text lines with " | ", so a whole row's state (time, duration, teacher,
     * studio, capacity, places, buttons) compares as one string.
     */
    private static String rowText(Activity sessions, int position) {
        return screenText(row(sessions, position)).trim().replace("\n", " | ");
    }

    /** Title and message of the alert on top ("" when none shows). */
    private static String dialogText() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // ProgressDialog is itself an AlertDialog, so it is excluded; otherwise a spinner on
            // top would hide the message a test is waiting for.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage();
            }
        }
        return "";
    }

    /**
     * Needs an exact "title: message" match; a dialog with any other text never satisfies it.
     */
    private static void waitForDialog(String expected) {
        waitFor(expected, () -> dialogText().equals(expected));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as finishing the screen or
        // starting the next one, before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the most recently shown dialog even if it is already dismissed, and casts it. Callers
     * use it right after the dialog they expect has appeared.
     */
    private static AlertDialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return (AlertDialog) shown.get(shown.size() - 1);
    }

    /** The session screen's press of a row's button, and the ticket it prints. */
    private static List<String> ticketAfter(Activity sessions, View button) {
        // Counting the tickets first lets the method return exactly the ticket this click printed,
        // whatever was printed earlier.
        int printed = printer.tickets().size();
        button.performClick();
        // Also waits for the session screen to finish, since it closes after printing. Both must
        // happen before the caller moves to the next screen.
        waitFor("the ticket", () -> printer.tickets().size() == printed + 1 && sessions.isFinishing());
        return printer.tickets().get(printed).lines;
    }

    /** Back on the classes screen after a booking: it logs out to the login screen. */
    private static VirtualGymLoginClassActivity backToLogin(Activity grid) {
        // Calls onResume directly, as returning to the grid would. After a booking, that makes the
        // grid finish and start the login screen, which next() then returns.
        ReflectionHelpers.callInstanceMethod(grid, "onResume");
        assertTrue(grid.isFinishing());
        Activity login = next();
        assertTrue(login instanceof VirtualGymLoginClassActivity);
        return (VirtualGymLoginClassActivity) login;
    }

    /**
     * Of six timetable sessions only three cards appear, each showing its next session at the
     * current minute. The login request carries typeOfLogin "2", and the member's token is stored
     * in preferences.
     */
    @Test
    public void memberLogsInByNumberAndSeesTodaysClasses() throws Exception {
        String now = sessionsNow(101, 102, 201, 301, 401, 501);
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "1234");
        // Cycling closes 5 minutes before it starts, Zumba is the other club's
        assertEquals(Arrays.asList("Body Pump - Próxima aula: " + now, "Pilates - Próxima aula: " + now,
                "Yoga - Próxima aula: " + now), cards(grid));
        assertEquals("1234", text(grid, R.id.textViewNumSocio));
        ImageView image = ((ViewGroup) grid.findViewById(R.id.mainGridLayout)).getChildAt(0).findViewById(R.id.image);
        // getCreatedFromResId shows the card image was made from the logo_gym drawable resource.
        assertEquals(R.drawable.logo_gym, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("2", server.last("loginGenericReservation").param("typeOfLogin"));
        assertTrue(prefs().getString("accessToken", "").startsWith("tok-1234-"));
    }

    @Test
    public void credentialsAndAKeyboardCardReaderLogTheMemberIn() throws Exception {
        sessionsNow(101);
        // Storing the credentials label as tipoLogin2 switches the next login screen to the
        // username and password form.
        prefs().edit().putString("tipoLogin2", RuntimeEnvironment.getApplication().getString(R.string.credenci_login)).commit();
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("joao.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Treino2024");
        login.findViewById(R.id.bt_connectClass).performClick();
        assertEquals("1234", text(classesScreen(), R.id.textViewNumSocio));
        assertEquals("joao.silva", server.last("loginGenericReservation").param("username"));

        // a card-only tablet with a reader that types the card's number in decimal
        prefs().edit().putString("VendorIDRFID", "1027").putString("VendorIDRFIDSaved", "1027")
                .putString("TipoRFID", "HEXADECIMALCONV").putString("cardAndLogin", "YES").putString("numSocio", "9999").commit();
        // A new login screen is needed to pick up the reader preferences just stored; with them it
        // shows string_94 as its heading.
        login = loginScreen();
        assertEquals(login.getString(R.string.string_94), text(login, R.id.textViewgymName));
        EditText card = login.findViewById(R.id.editTextNumSocioRFID);
        card.setText("3841820");
        enter(card);
        OnVirtualGymChooseClasses grid = classesScreen();
        // With TipoRFID HEXADECIMALCONV, the typed digits reach the server as tagRFID "3A9F1C".
        // The returned member 1234 then replaces the stored numSocio 9999.
        assertEquals("3A9F1C", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("1234", text(grid, R.id.textViewNumSocio));
        assertEquals("1234", prefs().getString("numSocio", null));
    }

    /** Also records the permissions the app asks for, granting none. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ReaderUsbManager {
        /**
         * Static so that the shadow instance Robolectric creates and the test share one list. The
         * list outlives a single test, so the test clears it before use.
         */
        static final List<Integer> asked = new ArrayList<>();

        /**
         * Records the vendor id and does nothing else, so this call grants no permission.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked.add(device.getVendorId());
        }
    }

    /**
     * The reader and a second USB device with the stored vendor id 1659 are both attached. Opening
     * the login asks permission for vendor ids 1027 and then 1659, in that order. The card text
     * read from the port, "\r\n" included, is sent to the server unchanged as tagRFID.
     */
    @Test
    @Config(shadows = RecordingUsbManager.class)
    public void usbSerialCardReaderLogsTheMemberInAndThePrinterGetsItsPermissionAsked() throws Exception {
        sessionsNow(101);
        String card = "0012AB34CD\r\n";
        prefs().edit().putString("VendorID", "1659").commit();
        UsbDevice reader = usbCardReader(card.length());
        usbDevice("/dev/bus/usb/001/003", 1659);
        RecordingUsbManager.asked.clear();

        Activity login = loginScreen();
        assertEquals(Arrays.asList(1027, 1659), RecordingUsbManager.asked);
        readCard(login, VirtualGymLoginClassActivity.ACTION_USB_PERMISSION, reader, card);
        // The card read starts the classes screen asynchronously, so the test waits until an
        // activity start is pending before taking it.
        waitFor("the classes screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("2345", text(classesScreen(), R.id.textViewNumSocio));
        assertEquals(card, server.last("loginGenericReservation").param("tagRFID"));
    }

    /**
     * Empty and unknown numbers share one message, and an inactive member's grid closes back to
     * the login after OK. On a card tablet, an empty card field gives a toast, and a number typed
     * with a pause before Enter starts no login.
     */
    @Test
    public void emptyUnknownInactiveAndMistypedLoginsGiveTheCodesMessages() throws Exception {
        sessionsNow(101);
        logIn(loginScreen(), "");
        waitForDialog("Número de sócio inexistente: Por favor verifique o número de sócio inserido");
        logIn(loginScreen(), "8888");
        waitForDialog("Número de sócio inexistente: Por favor verifique o número de sócio inserido");
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "3456");
        waitForDialog("Carregamento de Aulas: Lamentamos, mas neste momento não se encontra como cliente ativo.");
        press(topDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(grid.isFinishing());
        assertTrue(next() instanceof VirtualGymLoginClassActivity);

        // card readers: an empty card field, and a number typed by hand (slower than a reader)
        prefs().edit().putString("VendorIDRFID", "1027").putString("VendorIDRFIDSaved", "1027").putString("cardAndLogin", "YES").commit();
        Activity login = loginScreen();
        // Enter on the still-empty card field produces the toast checked next.
        enter(login.findViewById(R.id.editTextNumSocioRFID));
        assertEquals("Introduza o seu número de sócio correcto.", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("visibleLogin", "YES").putString("visibleLoginSaved", "YES").commit();
        login = loginScreen();
        EditText number = login.findViewById(R.id.editTextNumSocio);
        number.setText("1234");
        // Waits over a second between typing and Enter. The login then starts no screen and leaves
        // the typed number in the field.
        Thread.sleep(1100);
        enter(number);
        assertNull(next());
        assertEquals("1234", number.getText().toString());
    }

    /**
     * With studio 7 selected, the login sends estudios "7" and only Pilates is listed. After 15
     * idle seconds, or on Back, the grid closes to the login.
     */
    @Test
    public void studioFilterIdleTimeoutAndBackReturnToTheLogin() throws Exception {
        String now = sessionsNow(101, 201, 401);
        prefs().edit().putString("classRoomID", "7").putString("classRoomDescrition", "Estúdio B")
                .putInt("classRoomSize", 3).putInt("classRoomSizeSelected", 1).commit();
        Activity login = loginScreen();
        assertEquals("ESTÚDIO(S):  B", text(login, R.id.textViewClassroom));
        OnVirtualGymChooseClasses grid = logIn(login, "1234");
        assertEquals("7", server.last("loginGenericReservation").param("estudios"));
        assertEquals(Collections.singletonList("Pilates - Próxima aula: " + now), cards(grid));

        // idleFor advances the main looper's clock by 15 s, which fires the grid's inactivity
        // timeout without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(grid.isFinishing());
        assertTrue(next() instanceof VirtualGymLoginClassActivity);

        grid = logIn(loginScreen(), "1234");
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
        assertTrue(next() instanceof VirtualGymLoginClassActivity);
    }

    /**
     * Covers three cases in turn. A holiday with opening hours hides sessions outside them, and
     * one with an empty opening hour closes the day. Closed booking windows leave nothing to book
     * in the next 12 hours.
     */
    @Test
    public void holidaysAndADayWithNothingLeftToBook() throws Exception {
        sessionsNow(101, 102);
        // Moves session 101 to midnight, outside the holiday's 00:01–23:59 hours, so no row may
        // start with "00:00".
        find("timetable", "id", 101).put("hora", "00:00:00");
        JSONObject holiday = new JSONObject().put("ginasio", "GinasioRM - Lisboa").put("dia", today("MM-dd"))
                .put("descricao", "Feriado municipal").put("horaAbertura", "00:01").put("horaEncerramento", "23:59");
        groupClasses().getJSONArray("holidays").put(holiday);
        OnVirtualGymClassActivity sessions = open(logIn(loginScreen(), "1234"), "Body Pump");
        waitForDialog("Informação: Informamos que durante o dia de hoje, as aulas de grupo apenas se encontram "
                + "disponíveis entre as 00:01 e as 23:59.");
        for (int i = 0; i < ((ListView) sessions.findViewById(R.id.listClassesListView)).getCount(); i++) {
            assertFalse(rowText(sessions, i).startsWith("00:00"));
        }

        // Changes the holiday object that was already put into the holidays array; the next login
        // reads the changed value.
        holiday.put("horaAbertura", "");
        logIn(loginScreen(), "1234");
        waitForDialog("Ginásio Encerrado: Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");

        // Clears the holidays so only the closed booking window decides the last message.
        groupClasses().put("holidays", new JSONArray());
        windows("Body Pump", -1440, -60, -60, -1);
        logIn(loginScreen(), "1234");
        waitForDialog("Tente mais tarde por favor: Para o seu plano de aulas, na(s) próxima(s) 12 hora(s), "
                + "não existem aulas que possa reservar.");
    }

    /**
     * Row 0 is bookable at 0/20. Row 1 is full because its capacity is 1 and member 2345 holds
     * that place. Cycling's windows set to 30/30/30/45 make a booking click give the not-yet-open
     * message. Closing Body Pump's windows turns its row to "Reservas encerradas".
     */
    @Test
    public void sessionRowsShowTheirStates() throws Exception {
        String now = sessionsNow(101, 102, 301);
        find("timetable", "id", 102).put("lotacao", 1);
        reservations(102, "2345");
        windows("Cycling", 30, 30, 30, 45);
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "1234");
        OnVirtualGymClassActivity sessions = open(grid, "Body Pump");
        assertEquals("Treino de força com barra e música.", text(sessions, R.id.modalidade_descricaocurta));
        assertEquals(now + " | 45 min | Ana Rita | Estúdio A | Lotação: 20 | Reservas: |  0/20 | [Reservar]", rowText(sessions, 0));
        assertEquals(now + " | 45 min | Ana Rita | Estúdio A | Lotação: 1 | Reservas: |  1/1 | Aula lotada", rowText(sessions, 1));
        sessions.finish();

        sessions = open(grid, "Cycling");
        row(sessions, 0).findViewById(R.id.botaoMarcacao).performClick();
        waitForDialog("Reservas ainda não disponíveis: As reservas abrem 30 minutos antes do início da aula. "
                + "A aula começa dentro de 0 minuto.");
        sessions.finish();

        windows("Body Pump", -1440, -60, -60, -1);
        sessions = open(grid, "Body Pump");
        assertTrue(rowText(sessions, 0).endsWith("Reservas encerradas"));
        // Closed windows hide the row's whole booking area, not just one button.
        assertEquals(View.GONE, row(sessions, 0).findViewById(R.id.itemMarcacao).getVisibility());
    }

    /** A reservation someone made earlier, put straight into the stand-in's data. */
    private static void reservations(int idAula, String numSocio) throws JSONException {
        // Replaces all reservations with this single one, numbered 1 and registered now, so tests
        // start from a known count.
        server.data.put("groupClassReservations", new JSONArray().put(new JSONObject().put("id", 4001).put("idAula", idAula)
                .put("dia", today("yyyy-MM-dd")).put("numSocio", numSocio).put("nome", "Sócio " + numSocio).put("pre", false)
                .put("numero", 1).put("data_registo", today("yyyy-MM-dd HH:mm:ss"))));
    }

    /**
     * Booking prints a ticket and stores the reservation. Back on the list, the member sees
     * "Imprimir senha" and "Cancelar". A second print says "Reserva ja existente" and adds no
     * reservation, and cancelling empties the list so the place shows 0/20 again.
     */
    @Test
    public void reservingPrintsTheTicketPressingAgainReprintsItAndCancellingFreesThePlace() throws Exception {
        String now = sessionsNow(101);
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "1234");
        OnVirtualGymClassActivity sessions = open(grid, "Body Pump");
        List<String> ticket = ticketAfter(sessions, row(sessions, 0).findViewById(R.id.botaoMarcacao));
        assertEquals(Arrays.asList("Body Pump", "(Prof. Ana Rita)", "", today("dd/MM/yyyy") + " - " + now, "", "N.: 1234",
                "Estudio A - N.Reserva - 1", ""), ticket);
        assertEquals("1234", reservations().getJSONObject(0).getString("numSocio"));

        // Each round goes back through backToLogin and logs in again, because the grid leaves for
        // the login after a booking.
        grid = logIn(backToLogin(grid), "1234");
        sessions = open(grid, "Body Pump");
        assertEquals(now + " | 45 min | Ana Rita | Estúdio A | Lotação: 20 | Reservas: |  1/20 | [Imprimir senha] | [Cancelar]",
                rowText(sessions, 0));
        ticket = ticketAfter(sessions, row(sessions, 0).findViewById(R.id.botaoMarcacao));
        assertEquals(Arrays.asList("N.: 1234 - Reserva ja existente", "Estudio A - N.Reserva - 1"), ticket.subList(5, 7));
        assertEquals(1, reservations().length());

        grid = logIn(backToLogin(grid), "1234");
        sessions = open(grid, "Body Pump");
        row(sessions, 0).findViewById(R.id.botaoCancelMarcacao).performClick();
        waitForDialog("Informação: Reserva cancelada com sucesso.");
        assertEquals(0, reservations().length());
        press(topDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(sessions.isFinishing());
        sessions = open(grid, "Body Pump");
        assertTrue(rowText(sessions, 0).endsWith(" 0/20 | [Reservar]"));
    }

    /**
     * With use_printer off, the booking only shows a success dialog. A later member's session
     * screen must still close on Back.
     */
    @Test
    public void aBookingWithoutAPrinterLeavesTheNextClassScreensBackAlone() throws Exception {
        sessionsNow(101, 201);
        VirtualGymLoginClassActivity login = loginScreen();
        prefs().edit().putBoolean("use_printer", false).commit();
        OnVirtualGymClassActivity sessions = open(logIn(login, "1234"), "Body Pump");
        row(sessions, 0).findViewById(R.id.botaoMarcacao).performClick();
        // Only the message part is matched; the title is not checked here.
        waitFor("the booking", () -> dialogText().endsWith(": Reserva efetuada com sucesso."));
        sessions = open(logIn(loginScreen(), "4567"), "Pilates");
        sessions.onBackPressed();
        assertTrue(sessions.isFinishing());
    }

    /**
     * Three refusals come from the server: a clash with the member's Body Pump booking at the same
     * time, a cancel after the window has closed, and a booking after capacity drops to the one
     * place already taken.
     */
    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        sessionsNow(101, 201);
        reservations(101, "1234");
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "1234");
        // booked in Body Pump at the same time
        OnVirtualGymClassActivity sessions = open(grid, "Pilates");
        row(sessions, 0).findViewById(R.id.botaoMarcacao).performClick();
        waitForDialog("Informação: Já tem uma reserva para outra aula no mesmo horário.");
        press(topDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(sessions.isFinishing());

        // the booking window closes while the list is on screen: cancelling is refused
        sessions = open(grid, "Body Pump");
        // The window changes after the list was built, so the row still offers Cancelar, but the
        // server refuses and keeps the reservation.
        windows("Body Pump", -1440, -60, -60, -1);
        row(sessions, 0).findViewById(R.id.botaoCancelMarcacao).performClick();
        waitForDialog("Informação: Já não é possível cancelar: o período de reservas desta aula terminou.");
        assertEquals(1, reservations().length());

        // the last place goes while another member looks at the list
        windows("Body Pump", -1440, -60, -60, 15);
        // With the window reopened, member 4567 gets a bookable row. Capacity is then lowered to 1
        // while the list is on screen, and the existing reservation already fills that place.
        grid = logIn(loginScreen(), "4567");
        sessions = open(grid, "Body Pump");
        find("timetable", "id", 101).put("lotacao", 1);
        row(sessions, 0).findViewById(R.id.botaoMarcacao).performClick();
        waitForDialog("Informação: Lamentamos, mas a aula já se encontra lotada.");
        assertEquals(1, reservations().length());
    }

    /**
     * A staff login gets list-printing buttons. With no reservations the list print is refused,
     * and guest bookings print CONVIDADO tickets under numSocio 1000000. Once two reservations
     * exist, the button prints the reservation list.
     */
    @Test
    public void printModePrintsASessionsListAndBooksGuests() throws Exception {
        String now = sessionsNow(101);
        OnVirtualGymChooseClasses grid = staffLogIn(loginScreen());
        assertEquals("1000000", server.last("loginGenericReservation").param("numSocio"));
        OnVirtualGymClassActivity sessions = open(grid, "Body Pump");
        View row = row(sessions, 0);
        assertEquals("Sem reservas", text(row, R.id.botaoMarcacao));
        row.findViewById(R.id.botaoMarcacao).performClick();
        waitForDialog("Lista de reservas: Esta aula ainda não tem reservas para imprimir.");

        row.findViewById(R.id.botaoMarcacaoConvidado).performClick();
        AlertDialog name = topDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Rita Gomes");
        int printed = printer.tickets().size();
        // The typed guest name is printed in upper case after "CONVIDADO: ".
        press(name, AlertDialog.BUTTON_POSITIVE);
        waitFor("the guest's ticket", () -> printer.tickets().size() == printed + 1 && sessions.isFinishing());
        assertEquals(Arrays.asList("CONVIDADO: RITA GOMES", "Estudio A - N.Reserva - 1"), printer.tickets().get(printed).lines.subList(5, 7));

        grid = staffLogIn(backToLogin(grid));
        OnVirtualGymClassActivity second = open(grid, "Body Pump");
        row(second, 0).findViewById(R.id.botaoMarcacaoConvidado).performClick();
        // The negative button still books the guest without a name, so the ticket reads only
        // "CONVIDADO" and the reservation number rises to 2.
        press(topDialog(), AlertDialog.BUTTON_NEGATIVE);
        waitFor("the second guest's ticket", () -> printer.tickets().size() == printed + 2 && second.isFinishing());
        assertEquals(Arrays.asList("CONVIDADO", "Estudio A - N.Reserva - 2"), printer.tickets().get(printed + 1).lines.subList(5, 7));
        assertEquals("1000000", reservations().getJSONObject(1).getString("numSocio"));

        grid = staffLogIn(backToLogin(grid));
        OnVirtualGymClassActivity third = open(grid, "Body Pump");
        assertEquals("Imprimir reservas", text(row(third, 0), R.id.botaoMarcacao));
        List<String> list = ticketAfter(third, row(third, 0).findViewById(R.id.botaoMarcacao));
        // data_registo follows yyyy-MM-dd HH:mm:ss, so index 11 is the first hour digit and
        // substring(11) leaves the HH:mm:ss time the list prints.
        String booked1 = reservations().getJSONObject(0).getString("data_registo").substring(11);
        String booked2 = reservations().getJSONObject(1).getString("data_registo").substring(11);
        // The named guest is listed by name and the unnamed one as "Convidado", each followed by
        // the staff number and booking time.
        assertEquals(Arrays.asList("Body Pump", today("dd/MM/yyyy") + " - " + now + " | Estudio A", "(Prof. Ana Rita)", "", "LISTA DE RESERVAS:", "",
                "Rita Gomes", "N.: 1000000 - Hora Reserva: " + booked1, "", "Convidado", "N.: 1000000 - Hora Reserva: " + booked2, "", ""),
                list);
    }

    /**
     * After one login, a card login for member 2345 shows the pending survey in a WebView whose
     * URL ends with the stored access token. Ignore closes it and posts the ignore call with
     * survey id 45 and the bearer token. The survey is then marked "ignorado", so the next login
     * shows only the progress dialog.
     */
    @Test
    public void pendingSurveyOpensItsPageAndIgnoringItReachesTheServer() throws Exception {
        sessionsNow(101);
        logIn(loginScreen(), "1234");
        // then Maria's card
        prefs().edit().putString("VendorIDRFID", "1027").putString("cardAndLogin", "YES").commit();
        EditText card = loginScreen().findViewById(R.id.editTextNumSocioRFID);
        card.setText("0012AB34CD");
        enter(card);
        classesScreen();
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        // Idling lets the dialog load its page before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = prefs().getString("accessToken", "");
        assertEquals(server.baseUrl() + "ClientSurveyNew/2345/c/2/45/6/1/" + token,
                shadowOf((WebView) survey.findViewById(R.id.webView)).getLastLoadedUrl());

        survey.findViewById(R.id.textViewIgnore).performClick();
        assertFalse(survey.isShowing());
        waitFor("the ignore call", () -> server.last("ignoreNPSInquiryNotification") != null);
        assertEquals(45, server.last("ignoreNPSInquiryNotification").body.getInt("fk_idQuestionarios"));
        assertEquals("Bearer " + token, server.last("ignoreNPSInquiryNotification").authorization);
        assertEquals("ignorado", server.data.getJSONArray("npsSurveys").getJSONObject(0).getString("estado"));

        prefs().edit().remove("cardAndLogin").commit();
        logIn(loginScreen(), "2345");
        // The latest dialog being the login's progress dialog means no survey dialog followed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * With showClock set to "Sim", the login screen fills textViewClock with an HH:mm:ss time.
     */
    @Test
    public void clockShowsTheTimeWhenConfigured() {
        prefs().edit().putString("showClock", "Sim").commit();
        Activity login = loginScreen();
        waitFor("the clock", () -> text(login, R.id.textViewClock).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** Whether a row has the grey of a session that can't be booked. */
    private static boolean greyed(View row) {
        Drawable background = row.getBackground();
        // Only a ColorDrawable of exactly argb(70, 0, 0, 0) counts; any other background, null
        // included, returns false.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.argb(70, 0, 0, 0);
    }

    /** Whether a progress dialog is still up. */
    private static boolean spinning() {
        // Checks every shown dialog, not only the top one, since a spinner left behind an error
        // alert is still up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Android destroys the screen (the test's own screens are destroyed only after it). */
    private static void destroy(Activity screen) {
        // Only the controller whose activity is this screen is driven through pause, stop and
        // destroy, in that order.
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * A holiday with opening hour 00:00 and no closing hour still lists both sessions. The
     * midnight session is over and greyed, and a row view reused for the open session shows that
     * session's text without the grey. Once the grid is destroyed, a card image the test cleared
     * stays empty.
     */
    @Test
    public void aHolidayWithOnlyAnOpeningHourListsTheSessionsAndReusedRowsShowTheirOwnSession() throws Exception {
        sessionsNow(101, 102);
        find("timetable", "id", 102).put("hora", "00:00:00");
        groupClasses().getJSONArray("holidays").put(new JSONObject().put("ginasio", "GinasioRM - Lisboa").put("dia", today("MM-dd"))
                .put("descricao", "Feriado municipal").put("horaAbertura", "00:00").put("horaEncerramento", ""));
        OnVirtualGymChooseClasses grid = logIn(loginScreen(), "1234");
        OnVirtualGymClassActivity sessions = open(grid, "Body Pump");
        // scrolling reuses the row of the session that is over for the one open now
        ListView list = sessions.findViewById(R.id.listClassesListView);
        View past = row(sessions, 0);
        assertTrue(greyed(past));
        // Passing the past row as convertView is what ListView does while scrolling, so the
        // adapter must reset both the text and the background.
        View reused = list.getAdapter().getView(1, past, list);
        assertEquals(screenText(row(sessions, 1)), screenText(reused));
        assertFalse(greyed(reused));

        // The staff login lists the same two sessions.
        assertEquals(2, ((ListView) open(staffLogIn(loginScreen()), "Body Pump").findViewById(R.id.listClassesListView)).getCount());

        // once the classes screen is gone, its cards' images are left alone
        ImageView image = ((ViewGroup) grid.findViewById(R.id.mainGridLayout)).getChildAt(0).findViewById(R.id.image);
        destroy(grid);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleeps and idles let any image work started before destroy run out. After another
        // 1.1 s, nothing may have put a drawable back on the cleared image.
        image.setImageDrawable(null);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }

    /** Also records the connections the app closes. */
    @Implements(UsbDeviceConnection.class)
    public static class ClosingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Static and cleared by the test before use, like RecordingUsbManager.asked.
         */
        static final List<UsbDeviceConnection> closed = new ArrayList<>();
        /**
         * Robolectric injects the real connection being shadowed, so the list holds the same
         * objects the app opened.
         */
        @RealObject
        UsbDeviceConnection connection;

        /**
         * Records the close instead of performing it.
         */
        @Implementation
        protected void close() {
            closed.add(connection);
        }
    }

    /**
     * With VendorIDRFIDSaved removed, the login still has reader vendor 1027. A second permission
     * grant closes the first connection before another opens. A card read with no active network
     * shows the no-connection alert with no spinner left, and destroying the login closes the
     * second connection.
     */
    @Test
    @Config(shadows = ClosingUsbDeviceConnection.class)
    public void aReaderStoredWithoutItsCopyOpensOnePortAtATimeAndAReadWithoutNetworkLeavesNoSpinner() throws Exception {
        String card = "0012AB34CD\r\n";
        UsbDevice reader = usbCardReader(card.length());
        prefs().edit().remove("VendorIDRFIDSaved").commit(); // stored before a login screen kept its copy
        ClosingUsbDeviceConnection.closed.clear();
        VirtualGymLoginClassActivity login = loginScreen();
        assertEquals("1027", prefs().getString("VendorIDRFID", null));

        readCard(login, VirtualGymLoginClassActivity.ACTION_USB_PERMISSION, reader);
        shadowOf(Looper.getMainLooper()).idle();
        // ReaderUsbManager.opened holds the most recently opened connection, so it is read right
        // after the grant.
        UsbDeviceConnection first = ReaderUsbManager.opened;
        readCard(login, VirtualGymLoginClassActivity.ACTION_USB_PERMISSION, reader);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(first), ClosingUsbDeviceConnection.closed);

        // A null active network is what the screen checks before sending the card read.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        readerSends(card);
        waitForDialog(login.getString(R.string.no_conection) + ": " + login.getString(R.string.no_con_message));
        assertFalse(spinning());

        destroy(login);
        assertEquals(Arrays.asList(first, ReaderUsbManager.opened), ClosingUsbDeviceConnection.closed);
    }

    /**
     * Uses a Bluetooth printer with the adapter switched off. Printing the reservation list then
     * fails with the printing error message, and the progress dialog is gone.
     */
    @Test
    public void aReservationListPrintedWithTheBluetoothAdapterOffEndsInTheErrorMessage() throws Exception {
        sessionsNow(101);
        reservations(101, "2345");
        OnVirtualGymChooseClasses grid = staffLogIn(loginScreen());
        // a Bluetooth printer, with the adapter off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        prefs().edit().putInt("printer_mod", 1).putString("ModoConexao", "Bluetooth").commit();
        // Installs a printer connection built for mode 1 into the shared ClientPrinter's context,
        // matching the printer_mod stored above.
        ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance()
                .generatePrinterSocket(1, RuntimeEnvironment.getApplication(), ""));
        OnVirtualGymClassActivity sessions = open(grid, "Body Pump");
        row(sessions, 0).findViewById(R.id.botaoMarcacao).performClick();
        waitForDialog("Informação: Ocorreu um erro na impressão do ticket.");
        assertFalse(spinning());
    }
}
