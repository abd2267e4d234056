package com.peltelin.GinasioRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;

import gymapi.GymApiServer;
import printer.PrinterStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and printer once, points the app at them, and gives each test the
 * start-up state of a new process.
 */
@Config(shadows = AppTestSupport.ReaderUsbManager.class)
public abstract class AppTestSupport {

    protected static GymApiServer server;
    protected static PrinterStandIn printer;
    /**
     * The screens a test opened; closed after it with the requests still on their way, so that
     * neither their timers nor late answers touch a later test.
     */
    protected static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The tests run at about mid-day local time, whatever the hour, so that the times they build
     * from now (today's sessions, "over" sessions at 00:00, today's and tomorrow's dates) stay in
     * one day. Chosen from the hour (UTC) at which this JVM started, alike in every sandbox; the
     * app and the stand-in server read the default zone.
     */
    private static final TimeZone MID_DAY = TimeZone.getTimeZone(ZoneOffset.ofHours(12
            - Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()).atZone(ZoneOffset.UTC).getHour()));

    @Before
    public void startStandIns() throws Exception {
        TimeZone.setDefault(MID_DAY);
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
        // a test waits for the server's clubs, studios and modes, never for an earlier test's
        OnVirtualGymConfigureTablet.AllGyms.clear();
        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
        OnVirtualGymConfigureTablet.ids.clear();
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = "0000";
        Constants.MODULO_PLANOS_TREINO = 1;
        Constants.MODULO_RESERVA_AULAS = 1;
        Constants.MODULO_SESSAO_PT = 1;
        Constants.CODIGO_ATUALIZAR_APP = "1234598765";
        RestClient.client = new AsyncHttpClient();
        // one request at a time: the client's requests share one HttpContext, and two at once can
        // take each other's connection ("Connection has been shut down"), failing one at random
        RestClient.client.setThreadPool(Executors.newSingleThreadExecutor());
        RestClient.currentToken = "";
        ClientPrinter.getSingletonInstance().removeSingletonInstance();
        ReaderUsbManager.opened = null;
    }

    @After
    public void closeScreens() throws InterruptedException {
        RestClient.client.cancelAllRequests(true);
        // a GET has no context, so nothing cancels it: its late answer must not reach a later test
        RestClient.client.getThreadPool().shutdownNow();
        RestClient.client.getThreadPool().awaitTermination(30, TimeUnit.SECONDS);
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

    /** UsbManager as Robolectric has it, remembering the connection the app opens (the card reader's port). */
    @Implements(UsbManager.class)
    public static class ReaderUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    /** A USB device plugged in. */
    protected static UsbDevice usbDevice(String name, int vendorId, UsbConfiguration... configurations) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "Fabricante", "Dispositivo", "1.0",
                configurations, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * A USB-serial card reader (vendor 1027, one bulk IN endpoint of that packet size) plugged in,
     * its vendor id stored as the settings screen does.
     */
    protected static UsbDevice usbCardReader(int packetSize) {
        prefs().edit().putString("VendorIDRFID", "1027").putString("VendorIDRFIDSaved", "1027").commit();
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "leitor", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        return usbDevice("/dev/bus/usb/001/002", 1027, configuration);
    }

    /** The login screen, on top of the task, gets the user's grant for the reader, which then sends the chunks. */
    protected static void readCard(Activity login, String permissionAction, UsbDevice reader, String... chunks) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, OnVirtualGymChooseTabletMode.class);
        task.topActivity = new ComponentName(app, login.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(new Intent(permissionAction).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        readerSends(chunks);
    }

    /** The card reader sends each chunk, once the app reads its port. */
    protected static void readerSends(String... chunks) {
        for (String chunk : chunks) {
            waitFor("the card reader", () -> {
                try {
                    shadowOf(ReaderUsbManager.opened).writeIncomingData(chunk.getBytes(StandardCharsets.US_ASCII));
                    return true;
                } catch (RuntimeException notReadingYet) {
                    return false;
                }
            });
        }
    }

    /**
     * The login, once its reader's port is open, goes behind another screen and comes back, which
     * asks for the reader again: one receiver hears the grant, a card on the earlier port logs no
     * one in, and the reader then sends a card on the new port.
     */
    protected static void backInFrontWithItsNewPort(Activity login, String permission, UsbDevice reader) {
        readCard(login, permission, reader);
        waitFor("the reader's port", () -> ReaderUsbManager.opened != null);
        UsbDeviceConnection first = ReaderUsbManager.opened;
        Instrumentation instrumentation = ReflectionHelpers.getField(login, "mInstrumentation");
        instrumentation.callActivityOnPause(login);
        instrumentation.callActivityOnResume(login);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(permission)).size());

        readCard(login, permission, reader);
        waitFor("the new port", () -> ReaderUsbManager.opened != first);
        shadowOf(first).writeIncomingData("3A9F1C\r\n".getBytes(StandardCharsets.US_ASCII));
        long second = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > second);
        assertNull(server.last("loginGenericReservation"));
        readerSends("3A9F1C\r\n");
    }

    /** A pending survey of that member in the stand-in's data; the address its dialog opens (token aside). */
    protected static String surveyAddress(String numSocio, int type, int id) throws Exception {
        server.data.getJSONArray("npsSurveys").put(new JSONObject().put("idQuestionarios", id)
                .put("idTipoQuestionario", type).put("numSocio", numSocio).put("estado", "pendente"));
        return server.baseUrl() + "ClientSurveyNew/" + numSocio + "/c/" + type + "/" + id + "/6/1/";
    }

    /** The address the survey dialog on top loaded, once it is shown. */
    protected static String surveyShown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView)).getLastLoadedUrl();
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
