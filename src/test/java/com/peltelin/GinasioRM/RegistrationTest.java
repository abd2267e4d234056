/*
 * Drives a member's self-registration through Robolectric. A configured tablet's login opens the
 * registration form, which is filled in and submitted to the fake server held by the base class.
 * Each test then checks the dialogs, toasts, server calls and which screen starts next. The
 * helpers are meant to be chained in order: registrationForm waits until the e-mail setting has
 * been fetched, requestCodeScreen and confirmScreen walk the code-by-email path, and register,
 * dialogWith and ok submit the form and answer the reply. Tests share the fake server's member
 * records, the preferences and ConstantsNew.firstEnter, which one test resets between tablet
 * setups.
 */
package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peltelin.GinasioRM.library.ConstantsNew;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    /** The login of a configured tablet (licence refused), its "Registar" button, the registration form. */
    private static Activity registrationForm(int modusOperandi, String modes, String ids) {
        // The tablet is configured with a mode number and comma lists of mode names and ids,
        // paired as the tests below use them (0 with one mode, 2 with two, 6 with "Sessão de PT"
        // alone).
        Activity login = configuredTablet(modusOperandi, modes, ids);
        login.findViewById(R.id.bt_regist).performClick();
        Activity regist = next();
        assertTrue(regist instanceof OnVirtualGymRegistActivity);
        // The form is returned only after the server has been asked for getSendEmailToClients and
        // the latest dialog has closed; before that, the link state that the tests read could
        // still be the layout's default.
        waitFor("the e-mail setting", () -> server.last("getSendEmailToClients") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return regist;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills the five fields in form order and presses "Registar"; an empty string leaves its field
     * empty, which is how the fill-all-fields toast is reached.
     */
    private static void register(Activity regist, String numSocio, String username, String password, String repeat, String code) {
        type(regist, R.id.editTextCustomerNumber, numSocio);
        type(regist, R.id.editTextUsername, username);
        type(regist, R.id.editTextPassword, password);
        type(regist, R.id.editTextRepeatPassword, repeat);
        type(regist, R.id.editTextCustomerRegistCode, code);
        regist.findViewById(R.id.bt_registUser).performClick();
    }

    /** Waits for a dialog showing that text in its title or message, and returns it. */
    private static AlertDialog dialogWith(String text) {
        waitFor("a dialog with " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Title and message are joined with a space, so the text may sit in either; a dialog
            // that is no longer showing never matches, so an earlier dismissed dialog with the
            // same words can't end the wait.
            return d != null && d.isShowing() && (shadowOf(d).getTitle() + " " + shadowOf(d).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as starting the next screen,
        // before the test reads next().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity requestCodeScreen(Activity regist) {
        regist.findViewById(R.id.textViewSendRegisterCode).performClick();
        Activity request = next();
        assertTrue(request instanceof VirtualGymRequestRegistCodeActivity);
        return request;
    }

    private static Activity confirmScreen(Activity request, String numSocio) {
        type(request, R.id.editTextCustomerNumber, numSocio);
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        // The send is answered asynchronously, so the wait only peeks at the started activity;
        // next() then takes it.
        waitFor("the confirm screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity confirm = next();
        assertTrue(confirm instanceof VirtualGymRegistCodeConfirmEmailActivity);
        return confirm;
    }

    @Test
    public void codeByEmailRegistersAnAccountThatTheTrainingPlanLoginPosts() throws JSONException {
        // The login type is stored before the tablet is configured; the login reached at the end
        // of this test is then used with username and password.
        prefs().edit().putString("tipoLogin", RuntimeEnvironment.getApplication().getString(R.string.credenci_login)).commit();
        Activity regist = registrationForm(0, "Planos de Treino", "1");
        TextView link = regist.findViewById(R.id.textViewSendRegisterCode);
        assertTrue(link.isEnabled());
        assertEquals("Receber o código de registo no seu email?", link.getText().toString());

        Activity confirm = confirmScreen(requestCodeScreen(regist), "2345");
        assertTrue(screenText(confirm.getWindow().getDecorView()).contains("maria.costa@example.com\n"));
        confirm.findViewById(R.id.bt_confirmEmail).performClick();
        AlertDialog sent = dialogWith("Código enviado");
        // The gym name reaches the server as " Lisboa", leading space included.
        assertEquals(" Lisboa", server.last("sendRegisterCodeToClient").param("gymName"));
        String code = server.memberByNumber("2345").getString("codigoRegisto");
        // Asking for a code replaces the member's stored code, so it no longer equals the seeded
        // one that the other tests type.
        assertNotEquals("RM7310", code);
        ok(sent);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymRegistActivity.class.getName(), back.getComponent().getClassName());
        // Exactly CLEAR_TOP and SINGLE_TOP, so the existing form is brought back rather than
        // recreated; that is why register below still works on the same regist object.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertTrue(confirm.isFinishing());

        // back on the same form (CLEAR_TOP + SINGLE_TOP keeps it), the code typed in lower case
        register(regist, "2345", "maria.costa", "Costa 2024!", "Costa 2024!", code.toLowerCase());
        ok(dialogWith("A sua conta foi registada com sucesso."));
        assertEquals(code, server.last("registClient").param("codigoRegisto"));
        assertNotNull(server.memberByCredentials("maria.costa", "Costa 2024!"));
        Activity login = next();
        assertTrue(login instanceof VirtualGymLoginActivity);
        assertTrue(regist.isFinishing());

        type(login, R.id.editTextUsername, "maria.costa");
        type(login, R.id.editTextPassword, "Costa 2024!");
        login.findViewById(R.id.bt_connect).performClick();
        waitFor("the login request", () -> server.last("loginGenericReservation") != null);
        // memberOf maps the login request to a member record, showing that the new credentials
        // belong to member 2345.
        assertEquals("2345", server.memberOf(server.last("loginGenericReservation")).getString("numSocio"));
    }

    @Test
    public void serverAnswersEachGiveTheirDialogAndNoAccount() throws JSONException {
        Activity regist = registrationForm(0, "Planos de Treino", "1");
        // Each row holds a member number, a username, a code and a fragment of the expected
        // refusal message; every row uses the same password twice.
        String[][] cases = {
                {"2345", "maria.costa", "RM0000", "o código de registo introduzido não é válido"},
                {"2345", "joao.silva", "RM7310", "este nome de utilizador já pertence a outro sócio"},
                {"9999", "novo.socio", "RM7310", "ainda não se encontra registado no software"},
                {"1234", "joao.novo", "RM4821", "já possui uma conta registada"},
                {"3456", "rui.novo", "RM5555", "encontra-se inativo"}};
        for (String[] c : cases) {
            register(regist, c[0], c[1], "Segredo2024", "Segredo2024", c[2]);
            AlertDialog dialog = dialogWith(c[3]);
            assertEquals("Falhou o Registo", shadowOf(dialog).getTitle().toString());
            ok(dialog);
            // After each refusal the button is enabled again, so the next row can be submitted on
            // the same form.
            assertTrue(regist.findViewById(R.id.bt_registUser).isEnabled());
        }
        // No row created an account: member 2345 still has an empty username.
        assertEquals("", server.memberByNumber("2345").optString("username"));
        // A null here means no refusal started another screen.
        assertNull(next());
    }

    @Test
    public void formRulesShowTheirMessageAndSendNothing() {
        Activity regist = registrationForm(0, "Planos de Treino", "1");
        // Each submission differs from a valid one in a single field and is checked one rule at a
        // time; a mismatched repeat password is the only rule tested last and shown as a toast,
        // not a dialog.
        register(regist, "2345", "maria.costa", "Segredo2024", "Segredo2024", "");
        assertEquals("Por favor, preenche todos os campos.", ShadowToast.getTextOfLatestToast());
        register(regist, "2345", "maria", "Segredo2024", "Segredo2024", "RM7310");
        ok(dialogWith("Nome de Utilizador Inválido"));
        register(regist, "2345", "maria.costa", "Coração24", "Coração24", "RM7310");
        ok(dialogWith("Palavra-passe Inválida"));
        register(regist, "2345", "maria.costa", "Segredo2024", "Segredo2024", "RM-73");
        ok(dialogWith("Código de Registo Inválido"));
        register(regist, "2345", "maria.costa", "Segredo2024", "Segredo2025", "RM7310");
        assertEquals("A palavra-passe tem de ser a mesma.", ShadowToast.getTextOfLatestToast());
        // None of the five submissions reached registClient.
        assertNull(server.last("registClient"));
    }

    @Test
    public void clubThatDoesNotEmailCodesDisablesTheLink() throws JSONException {
        // The fake server's setting is changed before the form is opened and asks for it.
        server.data.put("sendEmailToClients", false);
        Activity regist = registrationForm(0, "Planos de Treino", "1");
        TextView link = regist.findViewById(R.id.textViewSendRegisterCode);
        assertFalse(link.isEnabled());
        assertEquals("Obtenha o código de registo na receção do seu clube", link.getText().toString());
    }

    @Test
    public void requestingACodeForMembersWhoCannotHaveOneExplainsWhy() {
        Activity request = requestCodeScreen(registrationForm(0, "Planos de Treino", "1"));
        // Pressing send with the member number empty gives a toast instead of a dialog.
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        assertEquals("Por favor, indica o teu número de sócio.", ShadowToast.getTextOfLatestToast());
        // Unknown, inactive and e-mail-less members each get their own dialog, and none of them
        // opens the confirm screen.
        String[][] cases = {
                {"9999", "este número de sócio não se encontra registado"},
                {"3456", "este número de sócio encontra-se inativo"},
                {"4567", "não tem nenhum email associado"}};
        for (String[] c : cases) {
            type(request, R.id.editTextCustomerNumber, c[0]);
            request.findViewById(R.id.bt_sendRegistCode).performClick();
            ok(dialogWith(c[1]));
        }
        assertNull(next());
    }

    @Test
    public void confirmRefusedByTheServerShowsItsMessageAndStays() throws JSONException {
        Activity confirm = confirmScreen(requestCodeScreen(registrationForm(0, "Planos de Treino", "1")), "2345");
        // The member is made inactive only after the confirm screen opened, so the refusal comes
        // from the send request itself.
        server.memberByNumber("2345").put("ativo", false);
        confirm.findViewById(R.id.bt_confirmEmail).performClick();
        AlertDialog dialog = dialogWith("Não foi possível enviar o código de registo");
        assertEquals("Obter Código", shadowOf(dialog).getTitle().toString());
        ok(dialog);
        // The stored code is still the seeded one: a refused send replaced nothing.
        assertEquals("RM7310", server.memberByNumber("2345").getString("codigoRegisto"));
        assertFalse(confirm.isFinishing());
        assertTrue(confirm.findViewById(R.id.bt_confirmEmail).isEnabled());
    }

    @Test
    public void registeringOnAMultiModeTabletEndsOnTheTrainingPlanLogin() {
        Activity regist = registrationForm(2, "Planos de Treino,Reserva de Aulas", "1,2");
        register(regist, "2345", "maria.costa", "Costa 2024!", "Costa 2024!", "RM7310");
        ok(dialogWith("A sua conta foi registada com sucesso."));
        assertTrue(next() instanceof VirtualGymLoginActivity);
    }

    @Test
    public void voltarGoesBackToTheLoginOfTheTabletsMode() {
        voltar(registrationForm(0, "Planos de Treino", "1"));
        assertTrue(next() instanceof VirtualGymLoginActivity);
        // Preferences and firstEnter are reset between tablets so that each configuredTablet call
        // starts from an unconfigured tablet.
        prefs().edit().clear().commit();
        ConstantsNew.firstEnter = true;
        voltar(registrationForm(5, "Planos de Treino,Reserva de Aulas,Sessão de PT", "1,2,3"));
        assertTrue(next() instanceof VirtualGymLoginActivity);
        prefs().edit().clear().commit();
        ConstantsNew.firstEnter = true;
        voltar(registrationForm(6, "Sessão de PT", "3"));
        // Only the tablet set to "Sessão de PT" alone returns to the PT session login; the other
        // two return to VirtualGymLoginActivity.
        assertTrue(next() instanceof OnVirtualGymPTSessionLogin);
    }

    /** The form's "Voltar" button, beside "Registar". */
    private static void voltar(Activity regist) {
        // "Voltar" is found as the first child of the parent of "Registar"; the text check fails
        // loudly if that layout order changes.
        View voltar = ((ViewGroup) regist.findViewById(R.id.bt_registUser).getParent()).getChildAt(0);
        assertEquals("Voltar", ((TextView) voltar).getText().toString());
        voltar.performClick();
        assertTrue(regist.isFinishing());
    }
}
