/*
 * Robolectric tests of the training-plan flow on a tablet whose licence was refused. They cover
 * login by member number, credentials, keyboard or USB card reader, and the plan screen's tabs,
 * rows, images, notes, printing and inactivity logout. The helpers move between screens by hand:
 * opened() turns the next started intent into a built activity after tearing down the screens that
 * finished, and leave() goes through the exit dialog back to a new login screen. The tests wait
 * for asynchronous answers with waitFor and for dialogs with dialogAfter, and they read server
 * requests and printed tickets back from the shared server and printer objects. Images come from a
 * URL handler for https that is installed at most once, behind a static flag, and whose map is
 * emptied after each test.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltelin.GinasioRM.library.ListaPlanoTreino;
import com.peltelin.GinasioRM.library.SubPlanoTreino;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import gymapi.GymApiServer;

@RunWith(RobolectricTestRunner.class)
public class TrainingPlanTest extends AppTestSupport {

    /**
     * Milliseconds in one day, so day(-DAY) formats yesterday's date.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Controllers of the activities that opened() built, in order. The last one is the current
     * screen, and screens that are finishing are removed on the next call.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    /** The training-plan login of a configured tablet, once its licence was refused. */
    private static VirtualGymLoginActivity loginScreen(String... morePrefs) {
        // Extra preferences come as key, value pairs, so the count must be even.
        for (int i = 0; i < morePrefs.length; i += 2) {
            prefs().edit().putString(morePrefs[i], morePrefs[i + 1]).commit();
        }
        // The preferences are committed first so they are already in place when configuredTablet
        // opens the login screen.
        return licencePanel(configuredTablet(0, "Planos de Treino", "1"));
    }

    private static VirtualGymLoginActivity licencePanel(Activity login) {
        assertTrue(login instanceof VirtualGymLoginActivity);
        // The licence check answers asynchronously, and the invalid panel turning visible shows
        // that the answer has arrived.
        waitFor("the licence panel", () -> login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility() == View.VISIBLE);
        return (VirtualGymLoginActivity) login;
    }

    /**
     * The next screen the app starts, once it has started one; the screens that finished are
     * stopped and destroyed first, as Android does.
     */
    private Activity opened() {
        // peek leaves the intent in the queue, so getNextStartedActivity below can still take it.
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The loop runs over a copy because finished controllers are removed from shown inside it.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(shown)) {
            if (screen.get().isFinishing()) {
                // Pausing, stopping and destroying a finishing screen runs its teardown before the
                // next screen is set up, as Android would.
                screen.pause().stop().destroy();
                shown.remove(screen);
            }
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            // The intent names its target by class name, so the class is loaded by reflection and
            // built with the same intent, which lets the new screen read its extras. setup() takes
            // the screen through create, start and resume.
            shown.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            // If the intent names a class the test cannot load, the test fails.
            throw new AssertionError(e);
        }
        // The newest controller is the screen that was just opened.
        return shown.get(shown.size() - 1).get();
    }

    private static void fill(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void login(Activity login, String numSocio) {
        // The number goes into the username field. If that field is empty, pressing connect shows
        // a toast and opens nothing.
        fill(login, R.id.editTextUsername, numSocio);
        login.findViewById(R.id.bt_connect).performClick();
    }

    /**
     * The plan screen the login opens, touched once: creating it runs its pathologies ticker,
     * which moves Robolectric's clock by the ticker's 25 s and so eats into its 30 s logout.
     */
    private VirtualGymListExercisesActivity planOf(Activity login, String numSocio) {
        login(login, numSocio);
        Activity plan = opened();
        assertTrue(plan instanceof VirtualGymListExercisesActivity);
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return (VirtualGymListExercisesActivity) plan;
    }

    /** The dialog the action opens, after the answers it waits for (progress dialogs aside). */
    private static AlertDialog dialogAfter(Runnable action) {
        // Keeping the previous dialog lets the wait tell a new dialog apart from one that is
        // already showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // ProgressDialog extends AlertDialog, so the progress dialogs shown while a request runs
        // are skipped until the answer's dialog takes their place.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String texts(AlertDialog dialog) {
        // Title and message joined by " / ", the form that every expected dialog string in these
        // tests uses.
        return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog,
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(Activity plan) {
        ListView list = plan.findViewById(R.id.listExercisesListView);
        List<String> titles = new ArrayList<>();
        // Each row is built from the adapter with no recycled view, so the titles come from the
        // adapter's data whether or not the list has laid the rows out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.itemTextViewTitle));
        }
        return titles;
    }

    private static String tab(Activity plan) {
        // The tag of the selected tab, such as "tagA" for plan A.
        return ((TabHost) plan.findViewById(R.id.tabHost)).getCurrentTabTag();
    }

    private static String text(Activity screen, int id) {
        // The search covers the whole decor view, so any view in the window's layout can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Back on the plan screen, "Sim": the login screen it returns to. */
    private VirtualGymLoginActivity leave(Activity plan) {
        AlertDialog exit = dialogAfter(plan::onBackPressed);
        assertEquals("Sair / Tem a certeza que pretende sair?", texts(exit));
        ok(exit);
        assertTrue(plan.isFinishing());
        // "Sim" returns to a new login screen, which checks the licence again and so shows the
        // invalid panel again.
        return licencePanel(opened());
    }

    private static boolean isDrawable(Bitmap bitmap, int drawable) {
        // The pixels are compared with the decoded resource, so the check holds whatever drawable
        // object wraps the bitmap.
        return bitmap.sameAs(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable));
    }

    private static String day(long offset) {
        // The date in dd-MM-yyyy on the host clock, moved by the offset in milliseconds. Tests
        // swap the dashes for slashes wherever the server stores finish dates.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Whether the app still reads that connection of the card reader: a chunk written to it is
     * taken. A closed port's reader takes one more chunk, drops it and ends.
     */
    private static boolean stillRead(UsbDeviceConnection port) {
        try {
            // If nothing reads the port any more, the write throws IllegalStateException, and the
            // catch below treats that as a closed port.
            shadowOf(port).writeIncomingData("1C\r\n".getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IllegalStateException noReader) {
            return false;
        }
    }

    /** The images the image host serves, by host and path; any other https address can't be reached. */
    private static final Map<String, byte[]> imageHost = new ConcurrentHashMap<>();
    /**
     * URL accepts only one stream handler factory per JVM and throws an Error on a second call, so
     * this flag keeps the handler from being installed twice. The installed handler keeps reading
     * the current map.
     */
    private static boolean imageHostSet;

    private static void serveImage(String hostAndPath, int width, int height) throws IOException {
        if (!imageHostSet) {
            // Returning null for other protocols leaves them to Java's default handlers. Every
            // https address is answered from imageHost.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    byte[] image = imageHost.get(url.getHost() + url.getPath());
                    // An address that is not in the map fails as an unknown host, the same error
                    // an unreachable host gives.
                    if (image == null) {
                        throw new UnknownHostException(url.getHost());
                    }
                    // The connection never touches the network: connect and disconnect do nothing,
                    // and the input stream serves the stored bytes.
                    return new HttpURLConnection(url) {
                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(image);
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
            imageHostSet = true;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black PNG of the given size. Only its dimensions are checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        imageHost.put(hostAndPath, png.toByteArray());
    }

    @After
    public void forgetImages() {
        // Emptied after each test so an image served in one test cannot reach another. The
        // installed handler stays.
        imageHost.clear();
    }

    @Test
    public void licenceIsRefusedAndThePanelPostsTheCodeAndChecksAgain() {
        VirtualGymLoginActivity login = loginScreen();
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
        assertEquals(login.getString(R.string.string_93), ShadowToast.getTextOfLatestToast());

        // The typed code is posted with the gym name and refused, and the request is checked for
        // both parameters.
        fill(login, R.id.editTextLicense, "RM-2024");
        AlertDialog refused = dialogAfter(() -> login.findViewById(R.id.buttonAddLicense).performClick());
        assertEquals(login.getString(R.string.string_92) + " / O código de registo não é válido. "
                + "As licenças só são atribuídas pelo servidor de licenças.", texts(refused));
        GymApiServer.Request sent = server.last("configMacAddressWithFuncCode");
        assertEquals("RM-2024", sent.param("codRegisto"));
        assertEquals("GinasioRM - Lisboa", sent.param("gymName"));

        ShadowToast.reset();
        ((ViewGroup) login.findViewById(R.id.linearLayoutRepeatRequest)).getChildAt(1).performClick();
        waitFor("the second check", () -> login.getString(R.string.string_93).equals(ShadowToast.getTextOfLatestToast()));
        // Two checks in all: the one made when the screen opened and the one repeated here.
        assertEquals(2, server.requests().stream().filter(r -> "checkLicenseTablets".equals(r.method)).count());
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility());
    }

    @Test
    public void memberNumberLoginOpensTodaysPlanWithTheMembersHeader() {
        VirtualGymListExercisesActivity plan = planOf(loginScreen(), "1234");
        GymApiServer.Request sent = server.last("loginGenericReservation");
        assertEquals("1234", sent.param("numSocio"));
        assertEquals("GinasioRM - Lisboa", sent.param("gymName"));
        // A member-number login sends typeOfLogin "1".
        assertEquals("1", sent.param("typeOfLogin"));

        assertEquals("1234", text(plan, R.id.socioTextView));
        assertEquals(View.GONE, plan.findViewById(R.id.nomeTextView).getVisibility());
        assertEquals("3º Esquema", text(plan, R.id.numEsquemaTextView));
        assertEquals("Programa de Hipertrofia", text(plan, R.id.objetivoTextView));
        // The leading space in the teacher and frequency texts is part of what the screen shows.
        assertEquals(" Ana Martins", text(plan, R.id.professorTextView));
        assertEquals(" 3x p/ semana", text(plan, R.id.frequenciaTextView));
        assertEquals("2026-09-01", text(plan, R.id.inicioPlanoTextView));
        assertEquals("2099-12-31", text(plan, R.id.fimPlanoTextView));
        assertEquals("18.5 %", text(plan, R.id.MG_atualTextView));
        // a man in his thirties with 18.5 % fat mass: green
        Bitmap icon = ((BitmapDrawable) ((ImageView) plan.findViewById(R.id.iconMG_ImageView)).getDrawable()).getBitmap();
        assertTrue(isDrawable(icon, R.drawable.icon_imc_green));
        TabHost tabs = plan.findViewById(R.id.tabHost);
        assertEquals("PLANO C", shadowOf(shadowOf(tabs).getSpecByTag("tagC")).getIndicatorLabel());
        // The member has three plans, so there is no tab D.
        assertNull(shadowOf(tabs).getSpecByTag("tagD"));
        // With no finished plan on record, the plan starts at tab A.
        assertEquals("tagA", tab(plan));
        assertEquals(Arrays.asList("Supino plano", "Passadeira", "Alongamento peitoral"), rows(plan));
    }

    @Test
    public void credentialsLoginOpensTodaysPlan() {
        VirtualGymLoginActivity login = loginScreen("tipoLogin", RuntimeEnvironment.getApplication().getString(R.string.credenci_login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextPassword).getVisibility());
        fill(login, R.id.editTextUsername, "joao.silva");
        fill(login, R.id.editTextPassword, "Treino2024");
        login.findViewById(R.id.bt_connect).performClick();
        Activity plan = opened();
        assertEquals("Treino2024", server.last("loginGenericReservation").param("password"));
        assertEquals("1234", text(plan, R.id.socioTextView));
        assertEquals(Arrays.asList("Supino plano", "Passadeira", "Alongamento peitoral"), rows(plan));
    }

    @Test
    public void typedCredentialsLogInByEnterWhileACardReaderIsSet() {
        // A USB card reader is attached, and Enter in the password field still logs in with the
        // typed credentials.
        usbCardReader(8);
        VirtualGymLoginActivity login = loginScreen("cardAndLogin", "YES", "visibleLoginTipoLogin", "S",
                "tipoLogin", RuntimeEnvironment.getApplication().getString(R.string.credenci_login));
        fill(login, R.id.editTextUsername, "joao.silva");
        fill(login, R.id.editTextPassword, "Treino2024");
        login.findViewById(R.id.editTextPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Activity plan = opened();
        assertEquals("Treino2024", server.last("loginGenericReservation").param("password"));
        assertEquals("1234", text(plan, R.id.socioTextView));
    }

    @Test
    public void wrongNumberEmptyFieldInactiveMemberAndNoPlanShowTheirMessages() {
        VirtualGymLoginActivity login = loginScreen();
        ok(assertDialog("Falha Login / A tua identificação está incorreta.", () -> login(login, "9999")));
        // The refused number is cleared from the field for the next try.
        assertEquals("", text(login, R.id.editTextUsername));
        login(login, "");
        assertEquals("Introduz o teu número de sócio.", ShadowToast.getTextOfLatestToast());
        ok(assertDialog("Falha no Login / O seu número de sócio não se encontra ativo.", () -> login(login, "3456")));
        ok(assertDialog("Plano inexistente / Lamentamos, mas não tens plano de treino disponível.\n"
                + "Por favor dirije-te ao teu treinador.", () -> login(login, "4567")));
        // None of these failed logins opened a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordInactiveMemberAndEmptyPasswordShowTheirMessages() {
        VirtualGymLoginActivity login = loginScreen("tipoLogin", RuntimeEnvironment.getApplication().getString(R.string.credenci_login));
        fill(login, R.id.editTextUsername, "joao.silva");
        fill(login, R.id.editTextPassword, "errada");
        ok(assertDialog("Falha no Login / A tua identificação está incorreta.",
                () -> login.findViewById(R.id.bt_connect).performClick()));
        fill(login, R.id.editTextUsername, "rui.pinto");
        fill(login, R.id.editTextPassword, "Inativo2024");
        ok(assertDialog("Falha no Login / O seu número de sócio não se encontra ativo.",
                () -> login.findViewById(R.id.bt_connect).performClick()));
        fill(login, R.id.editTextUsername, "rui.pinto");
        login.findViewById(R.id.bt_connect).performClick();
        // Without a password, only a toast is shown.
        assertEquals(login.getString(R.string.string_95), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static AlertDialog assertDialog(String expected, Runnable action) {
        AlertDialog dialog = dialogAfter(action);
        assertEquals(expected, texts(dialog));
        return dialog;
    }

    @Test
    public void keyboardCardReaderTypesTheTagAndEnter() {
        VirtualGymLoginActivity login = loginScreen("TipoRFID", "DECIMAL", "cardAndLogin", "YES");
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The keyboard-style reader types the tag as hex, followed by Enter. With TipoRFID
        // DECIMAL, 3A9F1C is sent as 3841820, which is 3·16^5 + 10·16^4 + 9·16^3 + 15·16^2 + 1·16
        // + 12.
        card.setText("3A9F1C");
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Activity plan = opened();
        assertEquals("3841820", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("1234", text(plan, R.id.socioTextView));
    }

    @Test
    public void usbSerialCardLoginSendsTheDecimalTagConvertedOnce() {
        UsbDevice reader = usbCardReader(4);
        VirtualGymLoginActivity login = loginScreen("TipoRFID", "DECIMAL", "cardAndLogin", "YES");
        // The tag arrives in two chunks, "3A9F" and then "1C\r\n", and the line end closes it.
        // Only the joined tag converted a single time gives 3841820.
        readCard(login, login.ACTION_USB_PERMISSION, reader, "3A9F", "1C\r\n");
        Activity plan = opened();
        assertEquals("3841820", server.last("loginGenericReservation").param("tagRFID"));
        assertEquals("tagA", tab(plan));
        assertEquals(Arrays.asList("Supino plano", "Passadeira", "Alongamento peitoral"), rows(plan));
    }

    @Test
    public void usbSerialCardHexadecimalConversionUnknownCardAndUnreadableCard() {
        UsbDevice reader = usbCardReader(9);
        VirtualGymLoginActivity login = loginScreen("TipoRFID", "HEXADECIMALCONV", "cardAndLogin", "YES");
        // With HEXADECIMALCONV the reading 12345678 is sent in hex as BC614E, since 12345678 =
        // 0xBC614E. The server knows no such card, so a failure toast follows.
        readCard(login, login.ACTION_USB_PERMISSION, reader, "12345678\n");
        waitFor("the failure", () -> "Falha na leitura do cartão.\nTente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BC614E", server.last("loginGenericReservation").param("tagRFID"));

        // The preference takes effect for the next reading without a new screen, as the decimal
        // tag sent below shows.
        prefs().edit().putString("TipoRFID", "DECIMAL").commit();
        int sent = server.requests().size();
        // Text that is not hex cannot be converted, so a read error is shown and nothing is sent,
        // as the unchanged request count proves.
        readerSends("NOTACARD\n");
        waitFor("the read error", () -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, server.requests().size());
        // the next good card logs in
        readerSends("03A9F1C\r\n");
        // The leading zero in 03A9F1C leaves the value unchanged: it is still sent as 3841820.
        assertEquals("1234", text(opened(), R.id.socioTextView));
        assertEquals("3841820", server.last("loginGenericReservation").param("tagRFID"));
    }

    @Test
    public void planScreenTabsImagesNotesAndInactivityLogout() {
        VirtualGymListExercisesActivity plan = planOf(loginScreen(), "1234");
        ((TabHost) plan.findViewById(R.id.tabHost)).setCurrentTab(1);
        assertEquals(Arrays.asList("Leg press", "Burpees"), rows(plan));
        ListView list = plan.findViewById(R.id.listExercisesListView);
        View legPress = list.getAdapter().getView(0, null, list);
        // Leg press has no subtitle, so that view is hidden, and its series and load share one
        // text view.
        assertEquals(View.GONE, legPress.findViewById(R.id.itemTextViewSubTitle).getVisibility());
        assertEquals("Séries: 4\nCarga: 100 kg", text(legPress, R.id.itemTextViewSubFirst));
        assertEquals("Observações: Descer devagar", text(legPress, R.id.itemTextViewObservacoes));

        // the image host can't be reached: every exercise gets the placeholder, enlarged on a tap
        waitFor("the images", () -> ListaPlanoTreino.getSingletonInstance().receberListaExercicios('B').stream()
                .allMatch(e -> e.getImageExercise() != null));
        for (SubPlanoTreino exercise : ListaPlanoTreino.getSingletonInstance().receberListaExercicios('B')) {
            assertTrue(isDrawable(exercise.getImageExercise(), R.drawable.no_exercise));
        }
        View row = list.getAdapter().getView(0, null, list);
        AlertDialog enlarged = dialogAfter(() -> list.performItemClick(row, 0, 0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) shadowOf(enlarged).getView().findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(isDrawable(shown, R.drawable.no_exercise));

        // The notes handler is called directly with no view, and the text is read from the latest
        // dialog.
        plan.showTextDialogNotes(null);
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals("Beber água entre séries.\nAquecer 10 minutos antes.",
                ((TextView) notes.findViewById(R.id.text)).getText().toString().trim());
        // A new touch restarts the 30 s inactivity timer, so the screen is still open after 29 s
        // and finishes at 30 s.
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(plan.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(plan.isFinishing());
        // The logout returns to a new login screen.
        licencePanel(opened());
    }

    @Test
    public void expiredPlanWithoutFatMassShowsTheNotice() {
        VirtualGymListExercisesActivity plan = planOf(loginScreen(), "2345");
        // The expiry notice may not be the latest dialog, so all shown dialogs are searched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Plano de treino expirado / Por favor, pede ao teu treinador para revalidar o plano de treino."
                        .equals(texts((AlertDialog) d))));
        assertEquals(Color.RED, ((TextView) plan.findViewById(R.id.fimPlanoTextView)).getCurrentTextColor());
        // With no fat mass on record, the value reads "---".
        assertEquals("---", text(plan, R.id.MG_atualTextView));
    }

    @Test
    public void todaysLetterRotatesDailyAndWrapsAfterTheLast() throws Exception {
        Activity plan = planOf(loginScreen(), "1234");
        assertEquals("tagA", tab(plan));

        // 1234 finished A yesterday
        server.data.getJSONArray("finishedPlans").put(new JSONObject().put("numSocio", "1234")
                .put("id_planoTreino", 57).put("plano", "A").put("data", day(-DAY).replace('-', '/')));
        // Because plan A was finished on an earlier day, 1234 moves on to B.
        plan = planOf(leave(plan), "1234");
        assertEquals("tagB", tab(plan));
        assertEquals(Arrays.asList("Leg press", "Burpees"), rows(plan));

        // she last finished B, her last letter, on an earlier day
        plan = planOf(leave(plan), "2345");
        // Moving past her last letter, B, wraps her back to A.
        assertEquals("tagA", tab(plan));
        assertEquals(Arrays.asList("Elíptica"), rows(plan));
    }

    @Test
    public void aMemberWithNoFinishedPlanStartsAtAAfterAnotherFinishedB() throws Exception {
        // Only 1234 has a finished plan: B, today.
        server.data.put("finishedPlans", new JSONArray().put(new JSONObject().put("numSocio", "1234")
                .put("id_planoTreino", 57).put("plano", "B").put("data", day(0).replace('-', '/'))));
        Activity plan = planOf(loginScreen(), "1234");
        // A letter finished today is shown again the same day.
        assertEquals("tagB", tab(plan));
        // Another member's finish does not touch 2345, who starts at A.
        assertEquals("tagA", tab(planOf(leave(plan), "2345")));
    }

    @Test
    public void aRefusedCardLeavesNoDialogForTheNextLogin() throws Exception {
        // Member 4567, who has no plan, is given a card, so a card login reaches the no-plan
        // dialog.
        server.memberByNumber("4567").put("cartao", "7D2E10");
        VirtualGymLoginActivity login = loginScreen("cardAndLogin", "YES");
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        card.setText("7D2E10");
        ok(assertDialog("Plano inexistente / Lamentamos, mas não tens plano de treino disponível.\n"
                + "Por favor dirije-te ao teu treinador.", () -> card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))));
        card.setText("3A9F1C");
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("1234", text(opened(), R.id.socioTextView));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, exactly one no-plan dialog has been shown, so the refused card left none
        // to appear over the plan screen.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && texts((AlertDialog) d).startsWith("Plano inexistente")).count());
    }

    @Test
    public void printingAPlanSendsItsLinesAndTheNextLoginReadsItsFinish() throws Exception {
        Activity plan = planOf(loginScreen(), "1234");
        AlertDialog chooser = dialogAfter(() -> plan.findViewById(R.id.bt_print).performClick());
        assertEquals("Escolha um Plano de Treino para Imprimir", shadowOf(chooser).getTitle().toString());
        assertEquals(Arrays.asList("PLANO A", "PLANO B", "PLANO C", "TODOS OS PLANOS", "Cancelar"),
                Arrays.asList(shadowOf(chooser).getItems()).stream().map(Object::toString).collect(Collectors.toList()));
        // Item 1 is PLANO B.
        shadowOf(chooser).clickOnItem(1);
        waitFor("the ticket", () -> printer.tickets().size() == 1);
        // The expected lines drop accents and pad the fields to fixed columns, and the header
        // comes before the plan. Only the first 16 lines are compared.
        assertEquals(Arrays.asList("Esquema n: 3", "Socio N: 1234", "Objetivo: Hipertrofia",
                "Inicio/Fim do plano: 2026-09-01 / 2099-12-31", "", "PLANO B", "Leg press",
                "Series: 4                   Carga: 100 kg", "Intervalo: 90 s             Repeticoes: 10",
                "Observacoes: Descer devagar", "", "Burpees", "Series: 3                   Carga: 0",
                "Intervalo: 30 s             Repeticoes: 15", "Tempo:                     ", ""),
                printer.tickets().get(0).lines.subList(0, 16));
        assertTrue(printer.tickets().get(0).cut);
        assertEquals("B", server.last("getTrainingPlanMobileForPrinting").param("plano"));

        // Printing records the plan as finished on the server and closes the plan screen.
        waitFor("the finish", () -> server.last("finishTrainingPlanOfClient") != null);
        GymApiServer.Request finish = server.last("finishTrainingPlanOfClient");
        assertEquals("1234", finish.param("fk_numSocio"));
        assertEquals("57", finish.param("id_planoTreino"));
        assertEquals("B", finish.param("plano"));
        assertTrue(plan.isFinishing());

        // the same day, the finished letter again; on a later day, the next one
        Activity again = planOf(licencePanel(opened()), "1234");
        assertEquals("tagB", tab(again));
        // The last plan date is stored with dashes, in the form day() gives.
        assertEquals(day(0), prefs().getString("LastTrainingPlanDate", null));
        JSONArray finished = server.data.getJSONArray("finishedPlans");
        // Moving the last finish back by one day makes the next login move on from B to C.
        finished.getJSONObject(finished.length() - 1).put("data", day(-DAY).replace('-', '/'));
        assertEquals("tagC", tab(planOf(leave(again), "1234")));
    }

    @Test
    public void staffAreaWithTheSettingsCodeOpensTheSettingsScreen() {
        VirtualGymLoginActivity login = loginScreen();
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        // The staff area hides the number field and leaves only the code field.
        assertEquals(View.GONE, login.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextPassword).getVisibility());
        fill(login, R.id.editTextPassword, "1111111111");
        login.findViewById(R.id.bt_connect).performClick();
        // A wrong code opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        fill(login, R.id.editTextPassword, "1234598765");
        login.findViewById(R.id.bt_connect).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymUpdateApp.class.getName(), settings.getComponent().getClassName());
        // The right code opens the settings screen and clears the field.
        assertEquals("", text(login, R.id.editTextPassword));
    }

    @Test
    public void theCardReadersPortIsClosedBeforeAnotherOpensAndWithItsScreen() {
        Activity plan = planOf(loginScreen(), "1234");
        UsbDevice reader = usbCardReader(4);
        VirtualGymLoginActivity login = leave(plan);
        // The first grant opens a port with no card to read.
        readCard(login, login.ACTION_USB_PERMISSION, reader);
        shadowOf(Looper.getMainLooper()).idle();
        // ReaderUsbManager.opened holds the connection opened most recently, so it is read after
        // each grant.
        UsbDeviceConnection first = ReaderUsbManager.opened;
        // each resume asks again: the second grant's port reads the card
        readCard(login, login.ACTION_USB_PERMISSION, reader, "3A9F", "1C\r\n");
        UsbDeviceConnection second = ReaderUsbManager.opened;
        assertEquals("1234", text(opened(), R.id.socioTextView));
        // No TipoRFID preference is set here, so the tag is sent as read, with no conversion.
        assertEquals("3A9F1C", server.last("loginGenericReservation").param("tagRFID"));
        waitFor("the first port closed", () -> !stillRead(first));
        // the login screen is gone with its port
        waitFor("the second port closed", () -> !stillRead(second));
    }

    @Test
    public void theMembersPhotoShowsRoundInItsFrame() throws Exception {
        // A 200×300 image is served at the member's photo address.
        serveImage("cdn.example/images/users/1234.jpg", 200, 300);
        ImageView photo = planOf(loginScreen(), "1234").findViewById(R.id.imageViewFoto);
        waitFor("the photo", () -> photo.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The photo is shown at half its size, 100×150, with the profile shape as its background.
        assertEquals(100, shown.getWidth());
        assertEquals(150, shown.getHeight());
        assertEquals(R.drawable.shape_profile, shadowOf(photo.getBackground()).getCreatedFromResId());
    }
}
