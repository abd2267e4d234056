package com.peltelin.GinasioRM;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;

import gymapi.GymApiServer;
import printer.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and printer once, points the app at them, and gives each test the
 * start-up state of a new process.
 */
public abstract class AppTestSupport {

    protected static GymApiServer server;
    protected static PrinterStandIn printer;
    /** The screens a test opened; closed after it, so that their timers touch no later test. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        if (server == null) {
            server = GymApiServer.start(0);
            System.setProperty("ginasiorm.base_url", server.baseUrl());
            printer = new PrinterStandIn("127.0.0.1", PrinterStandIn.PORT);
        }
        server.reset();
        printer.clear();
        ConstantsNew.firstEnter = true;
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = "0000";
        Constants.MODULO_PLANOS_TREINO = 1;
        Constants.MODULO_RESERVA_AULAS = 1;
        Constants.MODULO_SESSAO_PT = 1;
        Constants.CODIGO_ATUALIZAR_APP = "1234598765";
        RestClient.client = new AsyncHttpClient();
        RestClient.currentToken = "";
        ClientPrinter.getSingletonInstance().removeSingletonInstance();
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                try {
                    screen.destroy();
                } catch (RuntimeException destroyed) {
                    // nothing more to close
                }
            }
        }
        screens.clear();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A tablet as the configuration screen leaves it (club, modes, Wi-Fi printer on the printer
     * stand-in), started from its launcher: the login screen it opens.
     */
    protected static Activity configuredTablet(int modusOperandi, String modes, String modeIds) {
        prefs().edit().putString("gymName", "GinasioRM - Lisboa").putInt("ModusOperandi", modusOperandi)
                .putString("modusOperandiNew", modes).putString("modusOperandiNewIds", modeIds)
                .putBoolean("use_printer", true).putInt("printer_mod", 0).putString("printer_ip", "127.0.0.1")
                .putString("ModoConexao", "Wifi").commit();
        launch();
        return next();
    }

    /** Starts the launcher as Android does. */
    protected static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return opened(Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, intent));
    }

    /** The next activity the app started, created and shown; null when it started none. */
    protected static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return opened(Robolectric.buildActivity(type, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T opened(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /** The visible texts of a screen, one per line, buttons in brackets. */
    protected static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(view instanceof android.widget.Button ? "[" + text + "]" : text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
