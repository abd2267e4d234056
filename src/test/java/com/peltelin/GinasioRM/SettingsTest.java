/*
 * Exercises the settings screen of a configured tablet. openSettings puts a login into staff mode,
 * enters the settings code and waits until the server's five modes and three studios sit in
 * OnVirtualGymConfigureTablet's static fields. Tests then press buttons found by their visible
 * text and answer the dialogs those buttons open. Most choices are written to preferences only by
 * "Guardar", while the printer width and port dialogs write at once. Tests then relaunch or resume
 * a login screen to check that it reads what was saved. Preferences, the base class's fake server
 * and printer, and those static lists are shared state within a test.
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
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.LayoutUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import printer.PrinterStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The settings screen of a configured tablet (OnVirtualGymUpdateApp), opened from a login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Resolves a string resource, so that stored values can be compared with the app's own labels
     * rather than copies of them.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Staff mode on a login screen and the settings code: the settings screen, with the server's lists loaded. */
    private static OnVirtualGymUpdateApp openSettings(Activity login) {
        // The staff toggle is pressed only while the username field is visible, so a login already
        // without that field is not switched back.
        if (login.findViewById(R.id.editTextUsername).getVisibility() == View.VISIBLE) {
            login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        }
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(Constants.CODIGO_ATUALIZAR_APP);
        // AllClassRoom is emptied first, so the wait below can only be ended by the list fetched
        // on this visit, not by one left in the static field by an earlier visit.
        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
        login.findViewById(R.id.bt_connect).performClick();
        Activity settings = next();
        assertTrue(settings instanceof OnVirtualGymUpdateApp);
        // Five modes and three studios are what the fake server supplies; the wait ends only when
        // both lists have fully arrived.
        waitFor("the modes and studios", () -> OnVirtualGymConfigureTablet.ids.size() == 5
                && OnVirtualGymConfigureTablet.AllClassRoom.length == 3);
        return (OnVirtualGymUpdateApp) settings;
    }

    /** The one button on screen (visible) whose text contains the label. */
    private static Button button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, with the label as the failure message; findViewsWithText
        // matches by case-insensitive containment, so a label must not also occur inside another
        // view's text.
        assertEquals(label, 1, found.size());
        return (Button) found.get(0);
    }

    private static AlertDialog dialog(Activity screen, String label) {
        button(screen, label).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idling lets the click's posted work run, so the dialog has finished showing before the
        // caller clicks its items or buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The threads of LayoutUtilities.setClock still running. */
    private static long clockThreads() {
        // Counts live threads with any stack frame from a class whose name starts with
        // LayoutUtilities' name, which takes in its inner classes too; the clock test compares
        // this count before and after resuming.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(LayoutUtilities.class.getName()))).count();
    }

    /** The login screen comes back to the front when the settings screen closes. */
    private static void backTo(Activity login) {
        ((Instrumentation) ReflectionHelpers.getField(login, "mInstrumentation")).callActivityOnResume(login);
    }

    @Test
    public void settingsShowTheStoredValuesAndOfferEveryJob() {
        // Seeds the preferences before the screen opens, so it shows stored values; showClock is
        // left unset and appears as "Não".
        prefs().edit().putString("tipoImpresora", "58mm").putString("logOutMode", "Primeiro ecrã")
                .putString("showName", "Sim").putInt("endPoint", 2).putString("useCard", "YES")
                .putString("visibleLoginTipoLogin2", "S").putString("tipoLogin2", text(R.string.credenci_login))
                .putString("usarCartaoTipoLogin3", "N").commit();
        OnVirtualGymUpdateApp settings = openSettings(configuredTablet(2, "Planos de Treino,Reserva de Aulas", "1,2"));
        String screen = screenText(settings.getWindow().getDecorView());
        // Each entry is a fragment of screenText's output; bracketed ones are a single view's
        // text, as the printer-width button later shows with "[76mm]\n".
        for (String shown : new String[] {"VERSÃO ATUAL - 1.0", "[Modos:\n- Planos de Treino\n- Reserva de Aulas]",
                "[Login Planos de Treino\n- Cartão]", "[Login Aulas de Grupo\n- Utilizador e palavra-passe\n- Cartão]",
                "[Login Sessões de PT]", "[Modo de LogOut\nPrimeiro ecrã]", "[Mostrar nome na Senha e Login:\nSim]",
                "[Mostrar relógio:\nNão]", "[58mm]", "[Porta da impressora\n2]"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // The static lists hold the server's names in the server's order, which fixes the item
        // indexes that the tests click.
        assertEquals(Arrays.asList("Planos de Treino", "Reserva de Aulas", "Sessão de PT", "Piscina", "Massagem"),
                Arrays.asList(OnVirtualGymConfigureTablet.modos));
        assertEquals(Arrays.asList("Estúdio A", "Estúdio B", "Sala Porto"), Arrays.asList(OnVirtualGymConfigureTablet.AllClassRoom));
        // every handler of the screen has a button on it
        for (String label : new String[] {"Modos:", "Selecionar Estúdios", "Login Planos de Treino", "Login Aulas de Grupo",
                "Login Sessões de PT", "Login Outras Reservas", "Modo de LogOut", "Mostrar nome", "Mostrar relógio",
                "Tamanho do menu lateral", "Usar menu antigo", "Login com duas opções", "58mm", "Imprimir senha de teste",
                "Ligar Bluetooth", "Porta da impressora", "Obter Vendor ID", "Atualizar aplicação", "Reconfigurar tablet",
                "Sair da aplicação", "Voltar", "Guardar"}) {
            // button() asserts a single match, so each label both exists and is unambiguous on
            // this screen.
            button(settings, label);
        }
    }

    @Test
    public void savedModesRestartTheAppIntoTheTrainingPlanLoginWithBothInTheSideMenu() {
        Activity login = configuredTablet(0, "Planos de Treino", "1");
        OnVirtualGymUpdateApp settings = openSettings(login);
        AlertDialog modes = dialog(settings, "Modos:");
        // Item 2 is "Sessão de PT"; with training plans already checked, the saved modes become
        // "Planos de Treino,Sessão de PT" with ids "1,3" and ModusOperandi 3.
        shadowOf(modes).clickOnItem(2);
        press(modes, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(3, prefs().getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino,Sessão de PT", prefs().getString("modusOperandiNew", null));
        assertEquals("1,3", prefs().getString("modusOperandiNewIds", null));
        // Saving a new mode set leaves restartApp for the login to act on: on resume it removes
        // the flag and restarts through OnVirtualGymChooseTabletMode.
        assertTrue(prefs().getBoolean("restartApp", false));

        // Calls onResume through the activity's own instrumentation field, as when the login
        // returns to the front after settings finish.
        backTo(login);
        assertFalse(prefs().contains("restartApp"));
        assertTrue(next() instanceof OnVirtualGymChooseTabletMode);
        Activity restarted = next();
        assertTrue(restarted instanceof VirtualGymLoginActivity);
        ListView menu = restarted.findViewById(R.id.listViewMenu);
        // One side-menu entry per saved mode; the current mode is drawn with the selected button
        // and the other with the unselected one.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Planos de Treino", ((Button) menu.getAdapter().getView(0, null, menu).findViewById(R.id.buttonSelected)).getText().toString());
        assertEquals("Sessão de PT", ((Button) menu.getAdapter().getView(1, null, menu).findViewById(R.id.buttonUnSelected)).getText().toString());
    }

    @Test
    public void trainingPlanLoginByUsernameAndPasswordShowsThoseFields() {
        Activity login = configuredTablet(0, "Planos de Treino", "1");
        // By default the training-plan login hides the password field.
        assertEquals(View.GONE, login.findViewById(R.id.editTextPassword).getVisibility());
        OnVirtualGymUpdateApp settings = openSettings(login);
        AlertDialog type = dialog(settings, "Login Planos de Treino");
        // Item 1 is username and password, stored as the credenci_login string with
        // visibleLoginTipoLogin "S".
        shadowOf(type).clickOnItem(1);
        press(type, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals(text(R.string.credenci_login), prefs().getString("tipoLogin", null));
        assertEquals("S", prefs().getString("visibleLoginTipoLogin", null));

        // launch() starts the app again, so the new login screen reads the saved type.
        launch();
        Activity again = next();
        EditText username = again.findViewById(R.id.editTextUsername);
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(text(R.string.label_username), username.getHint().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.editTextPassword).getVisibility());
    }

    @Test
    public void loginTypeKeepsNumberOrCredentialsNeedsOneChoiceAndOffersTheCardWithAReader() {
        prefs().edit().putString("VendorIDRFID", "65535").commit();
        OnVirtualGymUpdateApp settings = openSettings(configuredTablet(0, "Planos de Treino", "1"));
        AlertDialog type = dialog(settings, "Login Aulas de Grupo");
        // With a card-reader vendor id stored, the dialog has three items, and the card, item 2,
        // is already checked for group classes.
        assertEquals(3, type.getListView().getCount());
        assertTrue(type.getListView().isItemChecked(2));
        shadowOf(type).clickOnItem(2);
        press(type, AlertDialog.BUTTON_POSITIVE);
        // Unchecking the only checked item and confirming is refused with this toast.
        assertEquals("Pelo menos um modo tem de estar ativo!", ShadowToast.getTextOfLatestToast());

        type = dialog(settings, "Login Aulas de Grupo");
        // Card off, then member number, then credentials: the button afterwards lists only
        // credentials and tipoLogin2 holds credenci_login, so the later of those two choices
        // replaces the earlier.
        shadowOf(type).clickOnItem(2);
        shadowOf(type).clickOnItem(0);
        shadowOf(type).clickOnItem(1);
        press(type, AlertDialog.BUTTON_POSITIVE);
        AlertDialog pt = dialog(settings, "Login Sessões de PT");
        // The PT login picks item 0, the member number; after saving, its card flag reads "S".
        shadowOf(pt).clickOnItem(0);
        press(pt, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals(text(R.string.credenci_login), prefs().getString("tipoLogin2", null));
        assertEquals("N", prefs().getString("usarCartaoTipoLogin2", null));
        assertEquals(text(R.string.num_socio), prefs().getString("tipoLogin3", null));
        assertEquals("S", prefs().getString("usarCartaoTipoLogin3", null));
        // Logins whose dialogs were not confirmed write no keys: tipoLogin and tipoLogin4 stay
        // absent.
        assertFalse(prefs().contains("tipoLogin"));
        assertFalse(prefs().contains("tipoLogin4"));
        assertEquals("Login Aulas de Grupo\n- Utilizador e palavra-passe",
                ((Button) settings.findViewById(R.id.botaoSelectLoginType2)).getText().toString());

        // a card known only by useCard
        prefs().edit().remove("VendorIDRFID").remove("VendorIDRFIDSaved").putString("useCard", "YES").commit();
        settings = openSettings(configuredTablet(0, "Planos de Treino", "1"));
        type = dialog(settings, "Login Planos de Treino");
        shadowOf(type).clickOnItem(0);
        shadowOf(type).clickOnItem(2);
        press(type, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals("N", prefs().getString("usarCartaoTipoLogin", null));
    }

    @Test
    public void testTicketAtTheChosenWidthComesOutOfThePrinterOrFailsWithAnError() {
        OnVirtualGymUpdateApp settings = openSettings(configuredTablet(0, "Planos de Treino", "1"));
        // Item 2 of the width dialog is 76mm; it is stored at once, without "Guardar", and the
        // button's text follows.
        shadowOf(dialog(settings, "80mm")).clickOnItem(2);
        assertEquals("76mm", prefs().getString("tipoImpresora", null));
        assertEquals("[76mm]\n", screenText(button(settings, "76mm")));
        button(settings, "Imprimir senha de teste").performClick();
        // Success means one ticket on the fake printer and the settings screen closing together.
        waitFor("the test ticket", () -> printer.tickets().size() == 1 && settings.isFinishing());
        assertEquals("Retire o ticket.", ShadowToast.getTextOfLatestToast());
        PrinterStandIn.Ticket ticket = printer.tickets().get(0);
        // The first marked line must be the large centered title; the other lines are only checked
        // for presence, in any order.
        assertEquals("[C grande]     CYCLING", ticket.marked.get(0));
        assertTrue(ticket.marked.toString(), ticket.marked.containsAll(Arrays.asList("[C pequeno]     (Prof. Teste)",
                "[L]     Cliente Teste - N.: 1000000", "[L]     SALA TESTE")));
        assertTrue(ticket.cut);

        // a printer that does not answer
        prefs().edit().putString("printer_ip", "127.0.0.2").commit();
        launch();
        OnVirtualGymUpdateApp unanswered = openSettings(next());
        button(unanswered, "Imprimir senha de teste").performClick();
        waitFor("the error", () -> "Erro ao imprimir a senha de teste.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(unanswered.isFinishing());
        assertEquals(1, printer.tickets().size());

        // a Bluetooth printer while Bluetooth is off: it is turned on for the retries, then the error
        prefs().edit().putInt("printer_mod", 1).putString("ModoConexao", "Bluetooth").commit();
        launch();
        OnVirtualGymUpdateApp bluetoothOff = openSettings(next());
        ShadowToast.reset();
        button(bluetoothOff, "Imprimir senha de teste").performClick();
        waitFor("the error", () -> {
            // Each poll advances the main looper clock by a second, so delayed retries scheduled
            // on it can run; waiting alone would not move that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "Erro ao imprimir a senha de teste.".equals(ShadowToast.getTextOfLatestToast());
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Bluetooth stays enabled after the failed retries.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void reconfigureWipesThePreferencesAndOpensTheConfigurationScreen() {
        OnVirtualGymUpdateApp settings = openSettings(configuredTablet(0, "Planos de Treino", "1"));
        button(settings, "Reconfigurar tablet").performClick();
        // Reconfiguring empties every preference, including the mode set, before the configuration
        // screen opens.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(settings.isFinishing());
        assertTrue(next() instanceof OnVirtualGymConfigureTablet);
    }

    @Test
    public void displayChoicesAreKeptOnlyWhenSavedAndTheLoginScreensReadThem() {
        Activity login = configuredTablet(0, "Planos de Treino", "1");
        OnVirtualGymUpdateApp settings = openSettings(login);
        shadowOf(dialog(settings, "Mostrar relógio")).clickOnItem(0);
        // "Voltar" discards the unsaved clock choice: showClock is still absent.
        button(settings, "Voltar").performClick();
        assertTrue(settings.isFinishing());
        assertFalse(prefs().contains("showClock"));

        settings = openSettings(login);
        // Item 1 of logout mode is "Primeiro ecrã"; item 0 answers "Sim" for name and clock; item
        // 6 of menu size is stored as 40; item 0 of old menu stores true.
        shadowOf(dialog(settings, "Modo de LogOut")).clickOnItem(1);
        shadowOf(dialog(settings, "Mostrar nome")).clickOnItem(0);
        shadowOf(dialog(settings, "Mostrar relógio")).clickOnItem(0);
        shadowOf(dialog(settings, "Tamanho do menu lateral")).clickOnItem(6);
        shadowOf(dialog(settings, "Usar menu antigo")).clickOnItem(0);
        // The button text already shows the pending choice before anything is saved.
        assertEquals("Modo de LogOut\nPrimeiro ecrã", button(settings, "Modo de LogOut").getText().toString());
        button(settings, "Guardar").performClick();
        assertEquals("Primeiro ecrã", prefs().getString("logOutMode", null));
        assertEquals("Sim", prefs().getString("showName", null));
        assertEquals("Sim", prefs().getString("showClock", null));
        assertEquals(40, prefs().getInt("sideMenuSize", 0));
        assertTrue(prefs().getBoolean("useOldMenu", false));

        // The baseline is taken before launching, so that only one extra clock thread is allowed
        // afterwards.
        long clocks = clockThreads();
        launch();
        Activity again = next();
        assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayoutOldMenu).getVisibility());
        // The clock text matches HH:MM:SS only after its thread has ticked at least once.
        waitFor("the clock", () -> ((android.widget.TextView) again.findViewById(R.id.textViewClock)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d"));
        // each return to the screen starts its clock again, ending the one before
        backTo(again);
        backTo(again);
        // After two resumes at most one clock beyond the baseline may remain; the wait gives the
        // replaced threads time to end.
        waitFor("one clock", () -> clockThreads() <= clocks + 1);
    }

    @Test
    public void studiosStartEachVisitFromTheStoredSelection() {
        Activity login = configuredTablet(2, "Planos de Treino,Reserva de Aulas", "1,2");
        OnVirtualGymUpdateApp settings = openSettings(login);
        AlertDialog studios = dialog(settings, "Selecionar Estúdios");
        // Item 0 is "Estúdio A", saved as id "4"; ids and descriptions are joined with ", ", and
        // the count of selected studios is stored beside them.
        shadowOf(studios).clickOnItem(0);
        press(studios, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals("4", prefs().getString("classRoomID", null));
        assertEquals("Estúdio A", prefs().getString("classRoomDescrition", null));
        assertEquals(1, prefs().getInt("classRoomSizeSelected", 0));

        settings = openSettings(login);
        studios = dialog(settings, "Selecionar Estúdios");
        // The dialog opens with the stored selection checked, not with all studios or none.
        assertTrue(studios.getListView().isItemChecked(0));
        assertFalse(studios.getListView().isItemChecked(1));
        shadowOf(studios).clickOnItem(1);
        press(studios, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals("4, 7", prefs().getString("classRoomID", null));
        assertEquals("Estúdio A, Estúdio B", prefs().getString("classRoomDescrition", null));
        assertEquals(2, prefs().getInt("classRoomSizeSelected", 0));

        settings = openSettings(login);
        // After saving, "Estúdios" still matches exactly one button; unchecking item 0 leaves only
        // id "7".
        studios = dialog(settings, "Estúdios");
        shadowOf(studios).clickOnItem(0);
        press(studios, AlertDialog.BUTTON_POSITIVE);
        button(settings, "Guardar").performClick();
        assertEquals("7", prefs().getString("classRoomID", null));
        assertEquals(1, prefs().getInt("classRoomSizeSelected", 0));
    }

    @Test
    public void usbPrinterPortAndVendorIdsStoreNothingTheLicenceServerRefuses() {
        // A USB device with vendor id 1110 and product id 2, added with permission granted, so the
        // device list shows exactly one entry.
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1110, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
        prefs().edit().putString("useCard", "YES").commit();
        OnVirtualGymUpdateApp settings = openSettings(configuredTablet(2, "Planos de Treino,Reserva de Aulas", "1,2"));

        AlertDialog devices = dialog(settings, "Obter Vendor ID");
        String listed = shadowOf(devices).getMessage().toString();
        assertTrue(listed, listed.contains("NÚMERO DE DISPOSITIVOS: 1") && listed.contains("VENDORID: 1110")
                && listed.contains("PRODUCTID: 2") && listed.contains("PERMISSION: true"));
        // The negative button checks the printer's vendor id with no tipo parameter; the positive
        // one below checks the card reader's with tipo "1".
        press(devices, AlertDialog.BUTTON_NEGATIVE);
        Dialog printerAsked = ShadowDialog.getLatestDialog();
        waitFor("the printer's vendor id", () -> server.last("checkLicenseTabletsVendorId") != null && !printerAsked.isShowing());
        assertNull(server.last("checkLicenseTabletsVendorId").param("tipo"));
        press(dialog(settings, "Obter Vendor ID"), AlertDialog.BUTTON_POSITIVE);
        Dialog readerAsked = ShadowDialog.getLatestDialog();
        waitFor("the card reader's vendor id", () -> "1".equals(server.last("checkLicenseTabletsVendorId").param("tipo"))
                && !readerAsked.isShowing());
        assertEquals("GinasioRM - Lisboa", server.last("checkLicenseTabletsVendorId").param("gymName"));
        // After both licence checks, neither vendor id key exists in preferences.
        assertFalse(prefs().contains("VendorID"));
        assertFalse(prefs().contains("VendorIDRFID"));

        // Port item 3 is stored at once as endPoint 3, and the button text follows.
        shadowOf(dialog(settings, "Porta da impressora")).clickOnItem(3);
        assertEquals(3, prefs().getInt("endPoint", 0));
        assertEquals("Porta da impressora\n3", button(settings, "Porta da impressora").getText().toString());
        // Choosing the port also restarts the app through OnVirtualGymChooseTabletMode into the
        // login.
        assertTrue(next() instanceof OnVirtualGymChooseTabletMode);
        assertTrue(next() instanceof VirtualGymLoginActivity);
    }

    @Test
    public void twoOptionLoginShowsTheLoginFieldsBesideTheCardOrOnlyTheCard() {
        Activity login = configuredTablet(0, "Planos de Treino", "1");
        // The positive answer stores "YES" in both cardAndLogin and visibleLoginSaved, so the
        // login shows the username field and hides the card field.
        press(dialog(openSettings(login), "Login com duas opções"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("YES", prefs().getString("cardAndLogin", null));
        assertEquals("YES", prefs().getString("visibleLoginSaved", null));
        launch();
        Activity both = next();
        assertEquals(View.VISIBLE, both.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.GONE, both.findViewById(R.id.editTextUsernameRFID).getVisibility());

        // The negative answer keeps cardAndLogin "YES" but removes both visibleLogin keys, so the
        // next login shows only the card field.
        press(dialog(openSettings(login), "Login com duas opções"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("YES", prefs().getString("cardAndLogin", null));
        assertFalse(prefs().contains("visibleLogin") || prefs().contains("visibleLoginSaved"));
        launch();
        Activity card = next();
        assertEquals(View.GONE, card.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.editTextUsernameRFID).getVisibility());
    }

    @Test
    public void updateBluetoothLeaveAndTheIdleClose() {
        Activity login = configuredTablet(0, "Planos de Treino", "1");
        OnVirtualGymUpdateApp settings = openSettings(login);
        button(settings, "Atualizar aplicação").performClick();
        // The update button opens the store page for this package and closes settings.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.peltelin.GinasioRM", store.getDataString());
        assertTrue(settings.isFinishing());

        settings = openSettings(login);
        button(settings, "Ligar Bluetooth").performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        button(settings, "Sair da aplicação").performClick();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // "Sair da aplicação" starts a home-category intent, which sends the tablet to its home
        // screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // 39 idle seconds, a user interaction, then 39 more keep the screen open; one further
        // second closes it, so the idle close runs 40 seconds after the last interaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        settings.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(settings.isFinishing());
    }
}
