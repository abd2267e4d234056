/*
 * Robolectric tests that drive the tablet configuration screen and the launcher's routing, and
 * check what each run leaves in the stored preferences. openConfiguration launches the app and
 * waits for the server's clubs, modes and studios. configure then answers the club, mode and
 * printer dialogs in that order, and configureAndRestart concludes and follows the restart through
 * the mode chooser. Static state is shared across tests: the configuration screen's lists, the
 * Constants module flags, which the routing test switches off and back on, and
 * ConstantsNew.firstEnter, which routed resets before each launch.
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends AppTestSupport {

    /**
     * The lists are static fields that fill some time after launch, so every dialog waits until
     * their sizes match the fixture checked in the first test: 2 clubs, 5 modes and 3 studios.
     */
    private static OnVirtualGymConfigureTablet openConfiguration() {
        launch();
        Activity config = next();
        assertTrue(config instanceof OnVirtualGymConfigureTablet);
        waitFor("the clubs, studios and modes", () -> OnVirtualGymConfigureTablet.AllGyms.size() == 2
                && OnVirtualGymConfigureTablet.modos.length == 5 && OnVirtualGymConfigureTablet.AllClassRoom.length == 3);
        return (OnVirtualGymConfigureTablet) config;
    }

    /**
     * The click must show its dialog synchronously, because the latest dialog is read straight
     * after it with no looper idle.
     */
    private static AlertDialog dialogOf(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks the club, the given modes (by position in the server's list) and a Wi-Fi printer. */
    static void configure(Activity config, int... modes) {
        // Item 0 of the club dialog is "GinasioRM - Lisboa", which is the gymName the restart test
        // expects.
        shadowOf(dialogOf(config, R.id.buttonGym)).clickOnItem(0);
        // Positions index the server's mode list, so (0, 1) picks "Planos de Treino" and "Reserva
        // de Aulas", which are stored as names and as ids "1,2".
        AlertDialog modeDialog = dialogOf(config, R.id.spinner_modes);
        for (int mode : modes) {
            shadowOf(modeDialog).clickOnItem(mode);
        }
        modeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the dialog's positive button posted before the
        // printer dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the printer dialog is the Wi-Fi choice. It opens a second dialog whose view is
        // the IP field, and the restart test reads that field back as printer_ip.
        shadowOf(dialogOf(config, R.id.buttonPrinter)).clickOnItem(1);
        AlertDialog ipDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ipDialog).getView()).setText("127.0.0.1");
        ipDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Concluding restarts through the mode chooser, and the screen started after it is returned,
     * for example the training-plan login for modes (0, 1).
     */
    static Activity configureAndRestart(int... modes) {
        Activity config = openConfiguration();
        configure(config, modes);
        clickConclude(config);
        assertTrue(next() instanceof OnVirtualGymChooseTabletMode);
        return next();
    }

    /**
     * Calls the handler directly with a null view instead of clicking a button.
     */
    private static void clickConclude(Activity config) {
        ((OnVirtualGymConfigureTablet) config).concludeConfiguration(null);
    }

    @Test
    public void configurationListsTheServersClubsStudiosAndModes() {
        openConfiguration();
        assertEquals(Arrays.asList("GinasioRM - Lisboa", "GinasioRM - Porto"), OnVirtualGymConfigureTablet.AllGyms);
        assertEquals(Arrays.asList("Planos de Treino", "Reserva de Aulas", "Sessão de PT", "Piscina", "Massagem"),
                Arrays.asList(OnVirtualGymConfigureTablet.modos));
        assertEquals(Arrays.asList("Estúdio A", "Estúdio B", "Sala Porto"), Arrays.asList(OnVirtualGymConfigureTablet.AllClassRoom));
        assertEquals(3, prefs().getInt("classRoomSize", 0));
    }

    @Test
    public void configuredTabletRestartsIntoTrainingPlanLoginWithBothModesInTheSideMenu() {
        Activity login = configureAndRestart(0, 1);
        assertEquals("GinasioRM - Lisboa", prefs().getString("gymName", null));
        // Picking modes 0 and 1 stores the combined code 2, which the routing test maps to
        // VirtualGymLoginActivity.
        assertEquals(2, prefs().getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino,Reserva de Aulas", prefs().getString("modusOperandiNew", null));
        assertEquals("1,2", prefs().getString("modusOperandiNewIds", null));
        assertTrue(prefs().getBoolean("use_printer", false));
        assertEquals(0, prefs().getInt("printer_mod", -1));
        assertEquals("127.0.0.1", prefs().getString("printer_ip", null));
        assertEquals("Wifi", prefs().getString("ModoConexao", null));
        assertFalse(prefs().contains("restartApp"));

        assertTrue(login instanceof VirtualGymLoginActivity);
        ListView menu = login.findViewById(R.id.listViewMenu);
        // The side menu has one row per chosen mode, and row 1 is the class-booking mode, whose
        // button opens the class login.
        assertEquals(2, menu.getAdapter().getCount());
        Button classes = menu.getAdapter().getView(1, null, menu).findViewById(R.id.buttonUnSelected);
        assertEquals("Reserva de Aulas", classes.getText().toString());
        classes.performClick();
        assertTrue(next() instanceof VirtualGymLoginClassActivity);
    }

    @Test
    public void savingWithoutAModeOrClubIsRefused() {
        Activity config = openConfiguration();
        clickConclude(config);
        assertEquals("Escolha o clube.", ShadowToast.getTextOfLatestToast());
        shadowOf(dialogOf(config, R.id.buttonGym)).clickOnItem(0);
        AlertDialog modeDialog = dialogOf(config, R.id.spinner_modes);
        shadowOf(modeDialog).clickOnItem(3);
        modeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickConclude(config);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Escolha pelo menos um modo"));
        assertFalse(prefs().contains("ModusOperandi"));
        assertFalse(prefs().contains("gymName"));
        assertNull(next());
    }

    @Test
    public void launcherRoutesEachModeCode() {
        // With no ModusOperandi stored, the launcher opens the configuration screen.
        assertEquals(OnVirtualGymConfigureTablet.class.getName(), routed());
        Class<?>[] expected = {VirtualGymLoginActivity.class, VirtualGymLoginClassActivity.class,
                VirtualGymLoginActivity.class, VirtualGymLoginActivity.class, VirtualGymLoginClassActivity.class,
                VirtualGymLoginActivity.class, OnVirtualGymPTSessionLogin.class, Sendingdata_serverActivity.class};
        // Codes 0 to 7 map to the screens in expected, by index.
        for (int mode = 0; mode < expected.length; mode++) {
            prefs().edit().putInt("ModusOperandi", mode).commit();
            assertEquals("mode " + mode, expected[mode].getName(), routed());
        }
        // a pair of modes of which the gym offers only one falls back to that one
        Constants.MODULO_RESERVA_AULAS = 0;
        prefs().edit().putInt("ModusOperandi", 4).commit();
        assertEquals(OnVirtualGymPTSessionLogin.class.getName(), routed());
        assertEquals(6, prefs().getInt("ModusOperandi", -1));
        Constants.MODULO_RESERVA_AULAS = 1;
        Constants.MODULO_SESSAO_PT = 0;
        prefs().edit().putInt("ModusOperandi", 4).commit();
        assertEquals(VirtualGymLoginClassActivity.class.getName(), routed());
        assertEquals(1, prefs().getInt("ModusOperandi", -1));
        Constants.MODULO_SESSAO_PT = 1;
        Constants.MODULO_PLANOS_TREINO = 0;
        prefs().edit().putInt("ModusOperandi", 3).commit();
        assertEquals(OnVirtualGymPTSessionLogin.class.getName(), routed());
        assertEquals(6, prefs().getInt("ModusOperandi", -1));
    }

    @Test
    public void launcherWarnsWhenTheConnectionIsLost() {
        Activity launcher = launch();
        // A connectivity broadcast that flags no connectivity has to be delivered by idling the
        // main looper before the warning dialog exists.
        launcher.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(launcher.getString(R.string.string_57), shadowOf(alert).getTitle().toString());
        assertEquals(launcher.getString(R.string.string_58), shadowOf(alert).getMessage().toString());
    }

    /** The screen the launcher opens, as at the start of a new process. */
    private static String routed() {
        // Resetting the flag makes the launcher route again as it would at the start of a new
        // process.
        ConstantsNew.firstEnter = true;
        launch();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The queue of started activities is drained so that later calls see only the screens they
        // start themselves.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // only the first screen counts
        }
        return intent.getComponent().getClassName();
    }
}
