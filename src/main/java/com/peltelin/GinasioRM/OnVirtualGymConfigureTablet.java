/*
 * Lets the person setting up a tablet pick the club, receipt printer and card reader through list
 * dialogs, each pick kept in an instance field and echoed on its button. The static lists are
 * shared state read by the dialogs and cleared by the tests, and AllGyms must be filled before
 * chooseGym is used. concludeConfiguration checks that a club and one of three modes are chosen,
 * writes the choices to the shared preferences, calls finalizeConfiguration and then restarts the
 * app through triggerRebirth.
 */
package com.peltelin.GinasioRM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * First-time configuration of the tablet: the club, the modes, the studios, the receipt printer
 * and the card reader. It is the settings screen with its own layout: the lists below are filled
 * by that screen's requests (getAllModes, getAllGyms), and its mode and studio dialogs and its
 * save are used as they are.
 */
public class OnVirtualGymConfigureTablet extends OnVirtualGymUpdateApp {

    /**
     * Static, so these values outlive any one instance of the screen and stay until something
     * clears them. chooseGym reads the picked name back from this list by index, so it must not
     * change while that dialog is open.
     */
    public static ArrayList<String> AllGyms = new ArrayList<String>();
    public static CharSequence[] AllClassRoom = new CharSequence[0];
    public static boolean[] arrayClassroom = new boolean[0];
    public static HashMap<Integer, String> classRoomMap = new HashMap<Integer, String>();
    public static ArrayList<Integer> classRoomID = new ArrayList<Integer>();
    public static ArrayList<CharSequence> spinner_text_class_room = new ArrayList<CharSequence>();
    public static ArrayList<Integer> seletedItemsRoomClass = new ArrayList<Integer>();

    public static CharSequence[] modos = new CharSequence[0];
    public static boolean[] arrayModos = new boolean[0];
    public static ArrayList<Integer> ids = new ArrayList<Integer>();
    public static ArrayList<String> desc = new ArrayList<String>();
    public static ArrayList<Integer> seletedItems = new ArrayList<Integer>();
    public static ArrayList<CharSequence> spinner_text = new ArrayList<CharSequence>();
    public static ArrayList<Integer> selectedIndexs = new ArrayList<Integer>();

    /** printer_mod values: 0 Wi-Fi, 1 Bluetooth, 2 Bluetooth by address, 3 USB. */
    private static final CharSequence[] PRINTERS = {"Sem impressora", "Wi-Fi", "Bluetooth",
            "Bluetooth (endereço)", "USB"};
    /** Kept as TipoRFID; the first means no card reader. */
    private static final CharSequence[] CARD_READERS = {"Sem leitor de cartões", "Vazio", "DECIMAL",
            "HEXADECIMALCONV"};

    /**
     * Empty until a club is picked, and concludeConfiguration refuses to save while it is empty.
     */
    private String gymName = "";
    /**
     * -1 means no printer. Otherwise it holds the printer_mod code 0 to 3, which is one below the
     * item's index in PRINTERS.
     */
    private int printerMod = -1;
    /**
     * Used only for the Wi-Fi printer. It is kept between openings, so askPrinterIp shows the last
     * value.
     */
    private String printerIp = "";
    /**
     * Index into CARD_READERS, where 0 means no reader.
     */
    private int cardReader = 0;
    private Button buttonGym, buttonPrinter, buttonCardReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_tablet);
        buttonGym = (Button) findViewById(R.id.buttonGym);
        buttonPrinter = (Button) findViewById(R.id.buttonPrinter);
        buttonCardReader = (Button) findViewById(R.id.buttonCardReader);
    }

    /** A first configuration has no idle close. */
    @Override
    public void resetDisconnectTimer() {
    }

    /**
     * Lists AllGyms, and the name picked becomes gymName and is shown on the club button.
     */
    public void chooseGym(View view) {
        new AlertDialog.Builder(this).setTitle("Escolha o clube")
                .setItems(AllGyms.toArray(new CharSequence[AllGyms.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gymName = AllGyms.get(which);
                        buttonGym.setText("Clube:\n" + gymName);
                    }
                }).show();
    }

    public void choosePrinter(View view) {
        new AlertDialog.Builder(this).setTitle("Escolha a impressora")
                .setItems(PRINTERS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index is one above the printer_mod code because the first
                        // entry means no printer. For example, Bluetooth at index 2 gives
                        // printerMod 1, and "Sem impressora" at index 0 gives -1.
                        printerMod = which - 1;
                        buttonPrinter.setText("Impressora:\n" + PRINTERS[which]);
                        // Wi-Fi needs an address first, so it is asked for here, and its socket is
                        // built only at save time.
                        if (printerMod == 0) {
                            askPrinterIp();
                        } else if (printerMod == 1 || printerMod == 2) {
                            // Both Bluetooth choices build and configure the printer strategy at
                            // once, with an empty address.
                            ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter
                                    .getSingletonInstance().generatePrinterSocket(printerMod, OnVirtualGymConfigureTablet.this, ""));
                            ClientPrinter.getSingletonInstance().getContext().configure();
                        }
                    }
                }).show();
    }

    /**
     * Only the positive button stores the address. If the dialog is dismissed, printerMod is
     * already Wi-Fi but printerIp keeps its earlier value.
     */
    private void askPrinterIp() {
        final EditText ip = new EditText(this);
        ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ip.setText(printerIp);
        new AlertDialog.Builder(this).setTitle("Endereço IP da impressora").setView(ip)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so spaces typed around the address are not passed on to
                        // generatePrinterSocket at save time.
                        printerIp = ip.getText().toString().trim();
                        buttonPrinter.setText("Impressora:\nWi-Fi " + printerIp);
                    }
                }).show();
    }

    public void chooseCardReader(View view) {
        new AlertDialog.Builder(this).setTitle("Leitor de cartões")
                .setItems(CARD_READERS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored as is, unlike the printer index, so 0 stays the no-reader choice.
                        cardReader = which;
                        buttonCardReader.setText("Leitor de cartões:\n" + CARD_READERS[which]);
                    }
                }).show();
    }

    /**
     * Saves the club, the printer and the card reader, then the modes and studios as the settings
     * screen does, and starts the app again so that it opens the chosen mode.
     */
    public void concludeConfiguration(View view) {
        // At least one of the three built-in modes must be among the chosen ones.
        boolean builtInMode = choosenMode.contains(ConstantsNew.planoDeTreino)
                || choosenMode.contains(ConstantsNew.reservaDeAulas) || choosenMode.contains(ConstantsNew.reservaPT);
        // The club is checked first, so with neither a club nor a mode only the club message
        // shows.
        if (gymName.isEmpty()) {
            Toast.makeText(this, "Escolha o clube.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!builtInMode) {
            Toast.makeText(this, "Escolha pelo menos um modo: Planos de Treino, Reserva de Aulas ou Sessão de PT.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // ModoConexao follows printerMod: 1 and 2 give Bluetooth, 0 gives Wifi, 3 gives USB, and
        // -1 gives an empty string. use_printer is true for any code from 0 up.
        SharedPreferences.Editor editor = prefs.edit().putString("gymName", gymName)
                .putBoolean("use_printer", printerMod >= 0)
                .putString("ModoConexao", printerMod == 1 || printerMod == 2 ? "Bluetooth"
                        : printerMod == 0 ? "Wifi" : printerMod == 3 ? "USB" : "");
        // The strategy is built with printerIp as last typed, which is empty if the Wi-Fi dialog
        // never stored an address.
        if (printerMod >= 0) {
            ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter
                    .getSingletonInstance().generatePrinterSocket(printerMod, this, printerIp));
            editor.putString("printer_ip", printerIp);
        } else {
            // Without a printer, the stored mode and address are removed so values from an earlier
            // setup don't remain.
            editor.remove("printer_mod").remove("printer_ip");
        }
        if (cardReader > 0) {
            // The reader type is stored as its label text, so index 2 stores DECIMAL.
            editor.putString("useCard", "YES").putString("TipoRFID", CARD_READERS[cardReader].toString());
        } else {
            editor.remove("useCard").remove("TipoRFID");
        }
        // commit writes synchronously, so these values are on disk before finalizeConfiguration
        // and the restart run.
        editor.commit();
        finalizeConfiguration(view);
        prefs.edit().commit();
        triggerRebirth(getApplicationContext());
    }

    /**
     * Starts the app again through its launcher, in a new task, with the start-up state it has
     * in a new process, so that the launcher routes by the stored mode.
     */
    public static void triggerRebirth(Context context) {
        // Clears restartApp and resets the ConstantsNew start-up state (firstEnter and both option
        // lists) to what a fresh process has. Static fields survive this relaunch because it stays
        // in the same process.
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove("restartApp").commit();
        ConstantsNew.firstEnter = true;
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // makeRestartActivityTask starts the launcher's component as the root of a new task,
        // clearing the current task.
        context.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
    }
}
