/*
 * Settings screen for a tablet set-up, reading and writing the SharedPreferences file
 * "com.onvirtualgym.tablet". onCreate starts two asynchronous REST requests, which fill static
 * lists on OnVirtualGymConfigureTablet with the reserve modes, gyms and studios, and then labels
 * its buttons from the stored preferences. Most dialog handlers only hold the user's choice in a
 * field (choosenMode, configClassRoom, the four login-type arrays, logoutMethod, showName,
 * showClock, menuSize, useOldMenu), and finalizeConfiguration later writes those fields and closes
 * the screen. The printer width, printer port, two-option login and vendor-id dialogs instead
 * write at once. A 40 s inactivity timer finishes the activity: onResume and every user
 * interaction restart it, and onStop cancels it. A test ticket is printed on an AsyncTask that
 * retries after a failure.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;
import com.peltelin.GinasioRM.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method taking a View is a button handler bound by name from the update_app layout.
 * The remaining public methods are also called from inside this class.
 */
public class OnVirtualGymUpdateApp extends Activity{

    /**
     * Shows "VERSÃO ATUAL - " followed by the package versionName read in onCreate.
     */
    private TextView versionName;
    /**
     * Shows the stored printer width ("80mm", "58mm" or "76mm"). selecionarImpressora also reads
     * this button's text back to build the value it stores.
     */
    private Button butaoSelecionarImpressora;
    /**
     * The four login-type buttons are relabelled together by updateLoginButtonsNames, which
     * expects all four to be found in onCreate first.
     */
    private Button botaoSelectLoginType;
    private Button botaoSelectLoginType2;
    private Button botaoSelectLoginOutType;
    private Button botaoSelectShowName1;
    private Button botaoSelectShowClock;
    private Button botaoSelecionarEndPoint;
    private ProgressDialog progressDialog;
    /**
     * linearButton5 and linearButton6 are shown only when printer_mod is 3 or an RFID/card key
     * exists. linearButton8 is always made visible.
     */
    private LinearLayout linearButton5, linearButton6,linearButton7,linearButton8;
    private Button botaoObterVendorID;
    private LinearLayout linearVisible,linearGone;
    private Button botaoSelectLoginType3;
    private Button botaoSelectLoginType4;

    /**
     * Milliseconds of inactivity before disconnectCallback closes the screen, so 40000 means 40 s.
     * It is read each time resetDisconnectTimer posts the callback.
     */
    public long DISCONNECT_TIMEOUT = 40000;
    /**
     * Counts test-ticket retries. onPostExecute retries while it is 0 or 1, so one tap gives at
     * most three print attempts. Only a successful print sets it back to 0.
     */
    public int condicaoParagem =0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * disconnectCallback runs on the UI thread. handleMessage is empty because the handler is used
     * only to post and remove that callback.
     */
    private Handler disconnectHandler = new Handler(){
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Posted by resetDisconnectTimer. When it fires, the activity closes without saving any
     * choices still pending in the fields.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * An empty string means the user made no choice. finalizeConfiguration writes the value only
     * when it is not empty, and the same applies to showName and showClock.
     */
    String logoutMethod = "";
    String showName = "";
    String showClock ="";
    /**
     * Zero means no size was chosen. selectMenuSize sets it to a value from 10 to 45, which
     * finalizeConfiguration stores as sideMenuSize.
     */
    int menuSize = 0;
    /**
     * Filled by finalizeConfiguration with the joined descriptions of the selected studios, then
     * used for the studio button label.
     */
    String choosenClassRoom = "";
    /**
     * Set to true only by OK in chooseClassRoom. It tells finalizeConfiguration to rewrite the
     * stored studio keys.
     */
    boolean configClassRoom = false;
    /**
     * The mode names joined with ", " when OK is pressed in chooseMode. finalizeConfiguration
     * matches this text against the three fixed mode names to pick ModusOperandi.
     */
    String choosenMode = "";
    /**
     * Looked up only in chooseClassRoom. Because configClassRoom can only become true after that
     * lookup, finalizeConfiguration finds it set whenever it uses it.
     */
    Button spinnerClassRoom;
    Button spinner_modes;
    /**
     * A boxed Boolean so that null can mean "not chosen". finalizeConfiguration writes useOldMenu
     * only when this is not null.
     */
    Boolean useOldMenu;


    /**
     * Each pair holds the item labels and tick states confirmed in one login-type dialog. Both
     * stay null until Confirm is pressed with at least one tick. The arrays have 3 entries when an
     * RFID/card key existed as the dialog opened, and 2 otherwise.
     */
    CharSequence finalItemsLoginType[];
    boolean finalSelectedLoginType[];
    CharSequence finalItemsLoginType2[];
    boolean finalSelectedLoginType2[];
    CharSequence finalItemsLoginType3[];
    boolean finalSelectedLoginType3[];
    CharSequence finalItemsLoginType4[];
    boolean finalSelectedLoginType4[];

    /**
     * The order matters here: the requests start first, then the layout is inflated, then views
     * are looked up and labelled from preferences. Network answers arrive later, on the UI thread,
     * and only change static data, not these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The dialog is shown and dismissed at once. This leaves progressDialog non-null for
        // getAllGyms's failure handler, which calls dismiss on it without a null check.
        progressDialog = ProgressDialog.show(this,
                "", "A retirar senha de teste\n\nPor favor aguarde...");
        progressDialog.dismiss();


        // Both calls return at once and their responses are handled asynchronously. Only
        // getAllGyms declares the checked encoding exception, which comes from building its
        // StringEntity.
        try {
            getAllModes();
            getAllGyms();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // setContentView must run before any findViewById below, or every lookup would return
        // null.
        setContentView(R.layout.update_app);


        //get shared preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        //Inicializar campos(UI)
        versionName = (TextView) findViewById(R.id.textViewVersion);
        linearVisible = (LinearLayout) findViewById(R.id.linearVisible);
        linearGone = (LinearLayout) findViewById(R.id.linearGone);
        butaoSelecionarImpressora = (Button)findViewById(R.id.butaoSelecionarImpressora);
        botaoSelectLoginType = (Button) findViewById(R.id.botaoSelectLoginType);
        botaoSelectLoginType2 = (Button) findViewById(R.id.botaoSelectLoginType2);
        botaoSelectLoginType3 = (Button) findViewById(R.id.botaoSelectLoginType3);
        botaoSelectLoginType4 = (Button) findViewById(R.id.botaoSelectLoginType4);
        botaoSelectLoginOutType = (Button) findViewById(R.id.botaoSelectLoginOutType);
        botaoSelectShowName1 = (Button) findViewById(R.id.botaoSelectShowName1);
        botaoSelectShowClock = (Button) findViewById(R.id.botaoSelectShowClock);
        linearButton5 = (LinearLayout) findViewById(R.id.linearButton5);
        linearButton6 = (LinearLayout) findViewById(R.id.linearButton6);
        botaoObterVendorID = (Button) findViewById(R.id.botaoObterVendorID);

        //inicializar valores base
        butaoSelecionarImpressora.setText(prefs.getString("tipoImpresora","80mm"));
        // Needs the four login buttons assigned above. Otherwise setText would be called on null.
        updateLoginButtonsNames();
        // Falls back to the default label "Área seleccionada" when logOutMode has never been
        // stored.
        botaoSelectLoginOutType.setText("Modo de LogOut\n" + prefs.getString("logOutMode","Área seleccionada"));
        botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n",prefs.getString("showName","Não")));
        botaoSelectShowClock.setText(getFormatedString("Mostrar relógio:\n",prefs.getString("showClock","Não")));
        botaoSelecionarEndPoint = (Button) findViewById(R.id.botaoEndPoint);
        // Shows the stored printer port, or 0 when endPoint is absent. This matches the first
        // entry offered by selecionarEndPoint.
        botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n", "" + prefs.getInt("endPoint", 0)));
        linearButton7 = (LinearLayout) findViewById(R.id.linearButton7);
        linearButton8 = (LinearLayout) findViewById(R.id.linearButton8);
        linearButton8.setVisibility(View.VISIBLE);
        // The printer port and USB vendor buttons appear when printer_mod is 3, or when any of the
        // keys VendorIDRFID or useCard is present, whatever its value.
        if(prefs.getInt("printer_mod",0) == 3|| prefs.contains("VendorIDRFID") || prefs.contains("useCard")){
            linearButton5.setVisibility(View.VISIBLE);
            linearButton6.setVisibility(View.VISIBLE);
            botaoSelecionarEndPoint.setVisibility(View.VISIBLE);
            botaoObterVendorID.setVisibility(View.VISIBLE);
        }else{
            linearButton5.setVisibility(View.GONE);
            linearButton6.setVisibility(View.GONE);
            botaoObterVendorID.setVisibility(View.GONE);
            botaoSelecionarEndPoint.setVisibility(View.GONE);
        }
        if(prefs.contains("VendorIDRFID")){
            linearButton7.setVisibility(View.GONE);
        }
        else {
            linearButton7.setVisibility(View.GONE);
        }



        //Obter o nome da versão da app
        try {
            // The app's own package is always installed, so NameNotFoundException is not expected
            // here. If it occurs, the version label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        spinner_modes = (Button)findViewById(R.id.spinner_modes);
        // configNewModusOperandi stores the names joined by a bare ",". Replacing "," with ", "
        // lets getFormatedString split them into lines: "Planos de Treino,Reserva de Aulas"
        // becomes "- Planos de Treino\n- Reserva de Aulas".
        String mos = prefs.getString("modusOperandiNew", "");

        spinner_modes.setText(getFormatedString("Modos:\n",mos.replace(",", ", ")));

    }

    /**
     * Starts the 40 s countdown each time the screen comes to the front. onStop cancels it, so a
     * screen in the background is not closed by it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resetDisconnectTimer();
    }

    /**
     * Opens the store page for this package through the market: scheme. If no app handles that
     * scheme, it opens the web page instead. If the second start also throws, the exception leaves
     * the method and finish is not reached.
     */
    public void updateApp(View view) throws UnsupportedEncodingException, JSONException {

        Uri uri = Uri.parse("market://details?id=" + this.getBaseContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getBaseContext().getPackageName())));
        }
        finish();
    }


    /**
     * Clears every key in the tablet preferences file, including ports, vendor ids and modes, and
     * then opens OnVirtualGymConfigureTablet. apply clears the in-memory values at once, so the
     * next screen reads an empty file even before the disk write ends.
     */
    public void reconfigApp(View view) throws UnsupportedEncodingException, JSONException {

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        prefs.edit().clear().apply();

        Intent goToConfiguration = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities stacked above an existing
        // OnVirtualGymConfigureTablet instead of adding a second copy.
        goToConfiguration.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToConfiguration);
        finish();
    }

    /**
     * Closes the screen without writing any pending choice. Only finalizeConfiguration saves
     * those.
     */
    public void backToLogin(View view) {
        finish();
    }

    /**
     * Writes each pending choice to preferences in a fixed order: modes, studios, the four login
     * slots, then the simple settings. It then closes the screen. A setting the user never touched
     * keeps its stored value.
     */
    public void finalizeConfiguration(View view) {

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        /**
         * Alterar modusOperandi
         */
        if(!choosenMode.equals("")) {

            // seletedItems is the static list kept by chooseMode's dialog. When it is empty the
            // button shows a prompt instead of the mode list.
            if(OnVirtualGymConfigureTablet.seletedItems.size() > 0)
                spinner_modes.setText(getFormatedString("Modos:\n",choosenMode));
            else
                spinner_modes.setText(getFormatedString("Selecionar Modos", ""));

            SharedPreferences.Editor editor = prefs.edit();

            // The three-name case must come first, because each pair test below would also match
            // it. Example: "Planos de Treino, Sessão de PT" fails the first two tests and stores
            // 3, while all three names store 5. If none of the three names appears, ModusOperandi
            // is left as it was.
            if((choosenMode.contains("Planos de Treino") && choosenMode.contains("Reserva de Aulas")
                    && choosenMode.contains("Sessão de PT"))){

                editor.putInt("ModusOperandi",5);
            }
            else if((choosenMode.contains("Planos de Treino") && choosenMode.contains("Reserva de Aulas"))){
                editor.putInt("ModusOperandi",2);


            }else if((choosenMode.contains("Planos de Treino") && choosenMode.contains("Sessão de PT"))){
                editor.putInt("ModusOperandi",3);
            }else if((choosenMode.contains("Reserva de Aulas") && choosenMode.contains("Sessão de PT"))){
                editor.putInt("ModusOperandi",4);
            }else if((choosenMode.contains("Planos de Treino"))){
                editor.putInt("ModusOperandi",0);
            }else if((choosenMode.contains("Reserva de Aulas"))){
                editor.putInt("ModusOperandi",1);
            }else if((choosenMode.contains("Sessão de PT"))){
                editor.putInt("ModusOperandi",6);
            }
            // ModusOperandi was put on this same editor, so the apply inside
            // configNewModusOperandi saves it together with the new mode names and ids.
            configNewModusOperandi(editor);

            ConstantsNew.allOptions.clear();
            ConstantsNew.allOptionsIds.clear();

            // A separate editor is used here. The restartApp flag is written even when
            // ModusOperandi keeps its old value.
            prefs.edit().putBoolean("restartApp",true).apply();
        }


        /**
         * Salvar as salas de estudio no SharedPreferences
         */
        if(configClassRoom){
            SharedPreferences.Editor edit = prefs.edit();
            // The static list is replaced by a new empty list before the studio keys are rebuilt.
            OnVirtualGymConfigureTablet.classRoomID = new ArrayList<>();
            // Both removals are committed synchronously. If no studio is selected below, the
            // stored id and description keys stay absent.
            edit.remove("classRoomID").commit();
            edit.remove("classRoomDescrition").commit();
            int count = 0;
            String auxDescription = "";
            String aux = "";

            // For each selected description, every id with that exact description is collected, so
            // two rooms with the same name both count. Example: selection ["Sala A","Sala B"] with
            // map {4:"Sala A",7:"Sala B"} gives aux "4, 7, " and count 2.
            for (CharSequence t : OnVirtualGymConfigureTablet.spinner_text_class_room ) {
                auxDescription = auxDescription + t + ", ";
                for(Map.Entry<Integer, String> entry : OnVirtualGymConfigureTablet.classRoomMap.entrySet()) {
                    if(entry.getValue().equals(t)){
                        aux = aux + entry.getKey()+ ", ";
                        count++;
                    }
                }
            }
            // remove the trailing ", "
            if(auxDescription.length() > 0){
                for(int i=0;i<=1;i++){
                    auxDescription = auxDescription.substring(0,auxDescription.length()-1);
                }
            }

            // The stored ids, description and count are rewritten only when at least one selected
            // description matched an id in classRoomMap.
            if(aux.length() > 0){
                for(int i=0;i<=1;i++){
                    aux = aux.substring(0,aux.length()-1);
                }

                packagesharedPreferences(aux);
                packagesharedPreferencesDescription(auxDescription);
                packagesharedPreferencesSize(count);

            }

            // With nothing selected, choosenClassRoom becomes empty and the button shows the
            // "Selecionar Estúdios" prompt.
            choosenClassRoom = auxDescription;
            if(OnVirtualGymConfigureTablet.seletedItemsRoomClass.size() > 0)
                spinnerClassRoom.setText(getFormatedString("Estúdios:\n", choosenClassRoom));
            else
                spinnerClassRoom.setText(getFormatedString("Selecionar Estúdios", ""));

        }





        // Index 2 is read only when an RFID vendor key or useCard exists, the same condition on
        // which the dialog built its three-entry array.
        if(finalSelectedLoginType!=null){
            SharedPreferences.Editor edit = prefs.edit();

            if(prefs.contains("VendorIDRFID")|| prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
                if (finalSelectedLoginType[2]){
                    edit.putString("usarCartaoTipoLogin","S");
                }else{
                    edit.putString("usarCartaoTipoLogin","N");
                }
            }

            // Index 0 is the member-number option and index 1 the credentials option. The dialog
            // keeps at most one of them ticked. The stored tipoLogin is the displayed resource
            // text, which updateLoginButtonsNames and the dialog later compare with the same
            // string resources.
            if(finalSelectedLoginType[0] || finalSelectedLoginType[1]){
                edit.putString("visibleLoginTipoLogin","S");
                if(finalSelectedLoginType[0]){
                    edit.putString("tipoLogin",finalItemsLoginType[0].toString());
                }else{
                    edit.putString("tipoLogin",finalItemsLoginType[1].toString());
                }

            }else{
                // With neither option ticked, only the card entry can have been chosen, because
                // Confirm refuses a selection with no ticks at all.
                edit.putString("visibleLoginTipoLogin","N");
            }
            edit.apply();
            // Relabels the buttons from the values just applied. The screen closes at the end of
            // this method anyway.
            updateLoginButtonsNames();

        }

        // The same rules as slot 1, using the keys ending in "2" and the arrays confirmed by
        // selecionarLoginType2.
        if(finalSelectedLoginType2!=null){
            SharedPreferences.Editor edit = prefs.edit();
            if(prefs.contains("VendorIDRFID")|| prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
                if (finalSelectedLoginType2[2]){
                    edit.putString("usarCartaoTipoLogin2","S");
                }else{
                    edit.putString("usarCartaoTipoLogin2","N");
                }
            }

            if(finalSelectedLoginType2[0] || finalSelectedLoginType2[1]){
                edit.putString("visibleLoginTipoLogin2","S");
                if(finalSelectedLoginType2[0]){
                    edit.putString("tipoLogin2",finalItemsLoginType2[0].toString());
                }else{
                    edit.putString("tipoLogin2",finalItemsLoginType2[1].toString());
                }

            }else{
                edit.putString("visibleLoginTipoLogin2","N");
            }
            edit.apply();
            updateLoginButtonsNames();

        }


        // The same rules as slot 1, using the keys ending in "3" and the arrays confirmed by
        // selecionarLoginType3.
        if(finalSelectedLoginType3!=null){
            SharedPreferences.Editor edit = prefs.edit();
            if(prefs.contains("VendorIDRFID")|| prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
                if (finalSelectedLoginType3[2]){
                    edit.putString("usarCartaoTipoLogin3","S");
                }else{
                    edit.putString("usarCartaoTipoLogin3","N");
                }
            }

            if(finalSelectedLoginType3[0] || finalSelectedLoginType3[1]){
                edit.putString("visibleLoginTipoLogin3","S");
                if(finalSelectedLoginType3[0]){
                    edit.putString("tipoLogin3",finalItemsLoginType3[0].toString());
                }else{
                    edit.putString("tipoLogin3",finalItemsLoginType3[1].toString());
                }

            }else{
                edit.putString("visibleLoginTipoLogin3","N");
            }
            edit.apply();
            updateLoginButtonsNames();

        }


        // The same rules as slot 1, using the keys ending in "4" and the arrays confirmed by
        // selecionarLoginType4.
        if(finalSelectedLoginType4!=null){
            SharedPreferences.Editor edit = prefs.edit();
            if(prefs.contains("VendorIDRFID")|| prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
                if (finalSelectedLoginType4[2]){
                    edit.putString("usarCartaoTipoLogin4","S");
                }else{
                    edit.putString("usarCartaoTipoLogin4","N");
                }
            }

            if(finalSelectedLoginType4[0] || finalSelectedLoginType4[1]){
                edit.putString("visibleLoginTipoLogin4","S");
                if(finalSelectedLoginType4[0]){
                    edit.putString("tipoLogin4",finalItemsLoginType4[0].toString());
                }else{
                    edit.putString("tipoLogin4",finalItemsLoginType4[1].toString());
                }

            }else{
                edit.putString("visibleLoginTipoLogin4","N");
            }
            edit.apply();
            updateLoginButtonsNames();

        }

        // Each simple setting is written only when its dialog set it. An empty string, a menuSize
        // of 0 or a null useOldMenu means the user did not choose.
        if(!logoutMethod.equals("")){
            prefs.edit().putString("logOutMode",logoutMethod).apply();
        }
        if(!showName.equals("")){
            prefs.edit().putString("showName",showName).apply();
        }
        if(!showClock.equals("")){
            prefs.edit().putString("showClock",showClock).apply();
        }
        if(menuSize != 0){
            prefs.edit().putInt("sideMenuSize",menuSize).apply();
        }

        if(useOldMenu != null){
            prefs.edit().putBoolean("useOldMenu",useOldMenu).apply();

        }

        finish();
    }

    /**
     * Removing the callback before posting it keeps at most one pending. The screen then closes
     * DISCONNECT_TIMEOUT ms after the latest call.
     */
    public void resetDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * The framework calls this for every touch, key or trackball event sent to the activity, so
     * any interaction restarts the 40 s countdown.
     */
    @Override
    public void onUserInteraction(){
        resetDisconnectTimer();
    }

    /**
     * Shows a message with a single "Ok" button that only closes the dialog.
     */
    private void showAlertDialogMessage(String title, String positiveText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(positiveText);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Unlike most settings here, the choice is written as soon as a button is pressed. Both
     * answers remove onlyCard and set cardAndLogin to "YES". "SIM" also stores visibleLogin and
     * visibleLoginSaved, and "NÃO" removes both.
     */
    private void showAlertDialogMessageHideLogin(String title, String positiveText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        builder.setTitle(title);
        builder.setMessage(positiveText);
        builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().remove("onlyCard").apply();
                // visibleLoginSaved is the fallback that updateLoginButtonsNames and the login
                // dialogs use for any slot whose visibleLoginTipoLogin key is missing.
                prefs.edit().putString("visibleLogin","YES").apply();
                prefs.edit().putString("visibleLoginSaved","YES").apply();
                prefs.edit().putString("cardAndLogin","YES").apply();

            }
        });

        builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putString("cardAndLogin","YES").apply();
                prefs.edit().remove("onlyCard").apply();
                if(prefs.contains("visibleLogin")){
                    prefs.edit().remove("visibleLogin").apply();
                    prefs.edit().remove("visibleLoginSaved").apply();
                }

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Does nothing at all when use_printer is false or absent. Otherwise it shows a progress
     * dialog, which PrinterJobTicket dismisses once it reports success or its final failure.
     */
    public void retirarSenha(View view) {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        if(prefs.getBoolean("use_printer",false)){
            progressDialog = ProgressDialog.show(this,
                    "", "A retirar senha de teste\n\nPor favor aguarde...");
            new PrinterJobTicket().execute();
        }
    }

    public void ligarBluetooth(View view) {
        // getDefaultAdapter returns null on hardware without Bluetooth. In that case only a toast
        // is shown.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this,"O seu dispositivo não possui bluetooth",Toast.LENGTH_SHORT).show();
        }else{
            // Opens the system Bluetooth settings so the user can switch the radio on or pair the
            // printer.
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(i);
        }
    }

    /**
     * The chosen width is committed synchronously as soon as it is picked. PrinterJobTicket reads
     * it back as tipoImpresora to choose the ticket layout.
     */
    public void selecionarImpressora(View view) {

        ArrayList<String> items = new ArrayList<>();
        items.add("80mm");
        items.add("58mm");
        items.add("76mm");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Escolha um tipo de impressora").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored value is the button text just set, which equals the picked item.
                butaoSelecionarImpressora.setText(items.get(which));
                getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).edit().
                        putString("tipoImpresora", butaoSelecionarImpressora.getText().toString()).commit();
            }
        });
        alert.create().show();

    }

    /**
     * Builds each of the four login buttons' labels: the slot title at relative size 0.9, then "-
     * " lines for the active login methods at 0.7. Example: visibleLoginTipoLogin "S", tipoLogin
     * equal to the credentials text, and useCard present with no usarCartaoTipoLogin stored gives
     * the title, a credentials line and a card line.
     */
    public void updateLoginButtonsNames(){


        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);
        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append(getString(R.string.tp_login));
        int len = spn.length();
        spn.setSpan(new RelativeSizeSpan(0.9f), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // A slot shows its login type when its visibleLoginTipoLogin key is "S". When the key is
        // absent but visibleLoginSaved exists, it shows the stored type too. When the key is "N",
        // no type line appears.
        if(prefs.getString("visibleLoginTipoLogin","N").equals("S")){
            if(prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin")){
            if(prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }
        // The card line needs an RFID/card key and a usarCartaoTipoLogin value that is not "N". An
        // absent value counts as "S", so the card appears by default.
        if((prefs.contains("VendorIDRFID")|| prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")) && prefs.getString("usarCartaoTipoLogin","S").equals("S")){
            spn.append("\n- "+getString(R.string.use_card));
        }

        // The 0.7 span starts at len, the end of the title, so only the appended method lines get
        // the smaller size.
        spn.setSpan(new RelativeSizeSpan(0.7f), len, spn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType.setText(spn);



        // The same builder variable is reused for slot 2, with the login_ag title and the keys
        // ending in "2".
        spn = new SpannableStringBuilder();
        spn.append(getString(R.string.login_ag));
        len = spn.length();
        spn.setSpan(new RelativeSizeSpan(0.9f), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if(prefs.getString("visibleLoginTipoLogin2","N").equals("S")){
            if(prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin2")){
            if(prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }
        if((prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")) && prefs.getString("usarCartaoTipoLogin2","S").equals("S")){
            spn.append("\n- "+getString(R.string.use_card));
        }
        spn.setSpan(new RelativeSizeSpan(0.7f), len, spn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType2.setText(spn);


        // Slot 3 uses the pt_login title and the keys ending in "3".
        spn = new SpannableStringBuilder();
        spn.append(getString(R.string.pt_login));
        len = spn.length();
        spn.setSpan(new RelativeSizeSpan(0.9f), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if(prefs.getString("visibleLoginTipoLogin3","N").equals("S")){
            if(prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin3")){
            if(prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }
        if((prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")) && prefs.getString("usarCartaoTipoLogin3","S").equals("S")){
            spn.append("\n- "+getString(R.string.use_card));
        }
        spn.setSpan(new RelativeSizeSpan(0.7f), len, spn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType3.setText(spn);


        // Slot 4 uses the other_login title and the keys ending in "4".
        spn = new SpannableStringBuilder();
        spn.append(getString(R.string.other_login));
        len = spn.length();
        spn.setSpan(new RelativeSizeSpan(0.9f), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if(prefs.getString("visibleLoginTipoLogin4","N").equals("S")){
            // Here the default for tipoLogin4 is the credentials text, not the member number. A
            // slot marked "S" with no stored type therefore shows the credentials line, while the
            // fallback branch below still defaults to the member number.
            if(prefs.getString("tipoLogin4",getString(R.string.credenci_login)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin4")){
            if(prefs.getString("tipoLogin4",getString(R.string.num_socio)).equals(getString(R.string.num_socio))){
                spn.append("\n- "+getString(R.string.num_socio));
            }else{
                spn.append("\n- "+getString(R.string.credenci_login));
            }
        }
        if((prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")) && prefs.getString("usarCartaoTipoLogin4","S").equals("S")){
            spn.append("\n- "+getString(R.string.use_card));
        }
        spn.setSpan(new RelativeSizeSpan(0.7f), len, spn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType4.setText(spn);


    }

    /**
     * Opens a multi-choice dialog for slot 1, pre-ticked from the stored values with the same
     * rules that updateLoginButtonsNames uses. The choice is held in finalSelectedLoginType and
     * finalItemsLoginType until finalizeConfiguration writes it.
     */
    public void selecionarLoginType(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        CharSequence[] items = { getString(R.string.num_socio),getString(R.string.credenci_login)};
        boolean[] selected = {false,false};

        // The card entry, index 2, is offered only when an RFID/card key exists. It starts ticked
        // unless usarCartaoTipoLogin is "N".
        if(prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
            items = new CharSequence[]{getString(R.string.num_socio),getString(R.string.credenci_login),getString(R.string.use_card)};
            selected = new boolean[]{false,false,false};
            if(prefs.getString("usarCartaoTipoLogin","S").equals("S")){
                selected[2] = true;
            }else{
                selected[2] = false;
            }
        }

        // At most one of indexes 0 and 1 starts ticked, because a single stored tipoLogin can
        // equal only one of the two resource texts.
        if(prefs.getString("visibleLoginTipoLogin","N").equals("S")){
            selected[0] = prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin")){
            selected[0] =   prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        // This is the same array handed to setMultiChoiceItems. The dialog writes each tick into
        // it, so the listener and Confirm read the live state.
        final boolean[] finalSelected = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                 .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener()
                {
                    // Ticking one of indexes 0 and 1 clears the other in the array. Setting the
                    // same adapter again makes the list rebuild its rows from that array, so the
                    // cleared row stops showing a tick. Unticking is not intercepted, so both can
                    // end up clear.
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        ListAdapter adap = dialog.getListView().getAdapter();
                        if(i ==0){
                            if(b){
                                if(finalSelected[1]){
                                    finalSelected[1]= false;
                                    dialog.getListView().setAdapter(adap);
                                    return;
                                }
                            }
                        }
                        if(i ==1){
                            if(b){
                                if(finalSelected[0]){
                                    finalSelected[0]= false;
                                    dialog.getListView().setAdapter(adap);
                                }
                            }
                        }
                    }
                });

        final CharSequence[] finalItems = items;
        // Confirm accepts the selection if any entry is ticked, the card entry included. Otherwise
        // it shows a toast and returns. The dialog still closes, and the previously confirmed
        // arrays stay as they were.
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean hasOneActive = false;
                for(boolean b:finalSelected){
                    if(b)
                        hasOneActive = b;
                }

                if(!hasOneActive){
                    Toast.makeText(OnVirtualGymUpdateApp.this,"Pelo menos um modo tem de estar ativo!",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only references are kept. Nothing reaches preferences until
                // finalizeConfiguration runs, and closing the screen another way discards the
                // choice.
                finalSelectedLoginType = finalSelected;
                finalItemsLoginType = finalItems;



            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    /**
     * The same dialog as selecionarLoginType, for slot 2. It reads the keys ending in "2" and
     * fills finalSelectedLoginType2 and finalItemsLoginType2.
     */
    public void selecionarLoginType2(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        CharSequence[] items = { getString(R.string.num_socio),getString(R.string.credenci_login)};
        boolean[] selected = {false,false};

        if(prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
            items = new CharSequence[]{getString(R.string.num_socio),getString(R.string.credenci_login),getString(R.string.use_card)};
            selected = new boolean[]{false,false,false};
            if(prefs.getString("usarCartaoTipoLogin2","S").equals("S")){
                selected[2] = true;
            }else{
                selected[2] = false;
            }
        }

        if(prefs.getString("visibleLoginTipoLogin2","N").equals("S")){
            selected[0] = prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin2")){
            selected[0] =   prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin2",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        final boolean[] finalSelected = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        ListAdapter adap = dialog.getListView().getAdapter();
                        if(i ==0){
                            if(b){
                                if(finalSelected[1]){
                                    finalSelected[1]= false;
                                    dialog.getListView().setAdapter(adap);
                                    return;
                                }
                            }
                        }
                        if(i ==1){
                            if(b){
                                if(finalSelected[0]){
                                    finalSelected[0]= false;
                                    dialog.getListView().setAdapter(adap);
                                }
                            }
                        }
                    }
                });

        final CharSequence[] finalItems = items;
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean hasOneActive = false;
                for(boolean b:finalSelected){
                    if(b)
                        hasOneActive = b;
                }

                if(!hasOneActive){
                    Toast.makeText(OnVirtualGymUpdateApp.this,"Pelo menos um modo tem de estar ativo!",Toast.LENGTH_SHORT).show();
                    return;
                }

                finalSelectedLoginType2 = finalSelected;
                finalItemsLoginType2 = finalItems;



            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * The same dialog as selecionarLoginType, for slot 3. It reads the keys ending in "3" and
     * fills finalSelectedLoginType3 and finalItemsLoginType3.
     */
    public void selecionarLoginType3(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        CharSequence[] items = { getString(R.string.num_socio),getString(R.string.credenci_login)};
        boolean[] selected = {false,false};

        if(prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
            items = new CharSequence[]{getString(R.string.num_socio),getString(R.string.credenci_login),getString(R.string.use_card)};
            selected = new boolean[]{false,false,false};
            if(prefs.getString("usarCartaoTipoLogin3","S").equals("S")){
                selected[2] = true;
            }else{
                selected[2] = false;
            }
        }

        if(prefs.getString("visibleLoginTipoLogin3","N").equals("S")){
            selected[0] = prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin3")){
            selected[0] =   prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin3",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        final boolean[] finalSelected = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        ListAdapter adap = dialog.getListView().getAdapter();
                        if(i ==0){
                            if(b){
                                if(finalSelected[1]){
                                    finalSelected[1]= false;
                                    dialog.getListView().setAdapter(adap);
                                    return;
                                }
                            }
                        }
                        if(i ==1){
                            if(b){
                                if(finalSelected[0]){
                                    finalSelected[0]= false;
                                    dialog.getListView().setAdapter(adap);
                                }
                            }
                        }
                    }
                });

        final CharSequence[] finalItems = items;
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean hasOneActive = false;
                for(boolean b:finalSelected){
                    if(b)
                        hasOneActive = b;
                }

                if(!hasOneActive){
                    Toast.makeText(OnVirtualGymUpdateApp.this,"Pelo menos um modo tem de estar ativo!",Toast.LENGTH_SHORT).show();
                    return;
                }

                finalSelectedLoginType3 = finalSelected;
                finalItemsLoginType3 = finalItems;



            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The same dialog as selecionarLoginType, for slot 4. It reads the keys ending in "4" and
     * fills finalSelectedLoginType4 and finalItemsLoginType4.
     */
    public void selecionarLoginType4(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        CharSequence[] items = { getString(R.string.num_socio),getString(R.string.credenci_login)};
        boolean[] selected = {false,false};

        if(prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard")){
            items = new CharSequence[]{getString(R.string.num_socio),getString(R.string.credenci_login),getString(R.string.use_card)};
            selected = new boolean[]{false,false,false};
            if(prefs.getString("usarCartaoTipoLogin4","S").equals("S")){
                selected[2] = true;
            }else{
                selected[2] = false;
            }
        }

        if(prefs.getString("visibleLoginTipoLogin4","N").equals("S")){
            // As in updateLoginButtonsNames, a slot-4 value of "S" with no stored type defaults to
            // credentials, so index 1 starts ticked.
            selected[0] = prefs.getString("tipoLogin4",getString(R.string.credenci_login)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin4",getString(R.string.credenci_login)).equals(getString(R.string.credenci_login));
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin4")){
            selected[0] =   prefs.getString("tipoLogin4",getString(R.string.num_socio)).equals(getString(R.string.num_socio));
            selected[1] = prefs.getString("tipoLogin4",getString(R.string.num_socio)).equals(getString(R.string.credenci_login));
        }
        final boolean[] finalSelected = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        ListAdapter adap = dialog.getListView().getAdapter();
                        if(i ==0){
                            if(b){
                                if(finalSelected[1]){
                                    finalSelected[1]= false;
                                    dialog.getListView().setAdapter(adap);
                                    return;
                                }
                            }
                        }
                        if(i ==1){
                            if(b){
                                if(finalSelected[0]){
                                    finalSelected[0]= false;
                                    dialog.getListView().setAdapter(adap);
                                }
                            }
                        }
                    }
                });

        final CharSequence[] finalItems = items;
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean hasOneActive = false;
                for(boolean b:finalSelected){
                    if(b)
                        hasOneActive = b;
                }

                if(!hasOneActive){
                    Toast.makeText(OnVirtualGymUpdateApp.this,"Pelo menos um modo tem de estar ativo!",Toast.LENGTH_SHORT).show();
                    return;
                }

                finalSelectedLoginType4 = finalSelected;
                finalItemsLoginType4 = finalItems;



            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The pick is only held in logoutMethod and shown on the button. finalizeConfiguration stores
     * it as logOutMode.
     */
    public void selecionarLogoutType(View view) {
        ArrayList<String> items = new ArrayList<>();
        items.add("Área seleccionada");
        items.add("Primeiro ecrã");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Escolha um tipo de logout").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // items is never reassigned, so the anonymous listener can capture it. which
                // indexes the list in the order shown.
                logoutMethod = items.get(which);
                botaoSelectLoginOutType.setText("Modo de LogOut\n"+logoutMethod);
            }
        });
        alert.create().show();

    }

    /**
     * Holds "Sim" or "Não" in showName for finalizeConfiguration and updates the button label at
     * once.
     */
    public void selecionarMostratNome(View view) {
        ArrayList<String> items = new ArrayList<>();
        items.add("Sim");
        items.add("Não");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Mostrar nome após login e na senha?").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showName = items.get(which);
                botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n", showName));
            }
        });
        alert.create().show();

    }

    /**
     * Holds "Sim" or "Não" in showClock for finalizeConfiguration and updates the button label at
     * once.
     */
    public void selecionarMostratClock(View view) {
        ArrayList<String> items = new ArrayList<>();
        items.add("Sim");
        items.add("Não");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Mostrar relógio?").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showClock = items.get(which);
                botaoSelectShowClock.setText(getFormatedString("Mostrar relógio:\n",showClock));
            }
        });
        alert.create().show();

    }

    /**
     * Returns the title at relative size 0.9 followed by the value at 0.7. A value containing ", "
     * is split into "- " lines, and at most three lines are kept before "..." is added. Example:
     * "A, B, C, D" gives "- A\n- B\n- C\n...", while "A, B" gives "- A\n- B".
     */
    public SpannableStringBuilder getFormatedString(String title, String value){
        SpannableStringBuilder finalString = new SpannableStringBuilder();
        StringBuilder sb;
        if(value.contains(", ")){
            sb = new StringBuilder();
            String[] lines = value.split(", ");
            for (int i = 0; i < lines.length; i++) {
                // This check comes before the last-item check. So with exactly four items, the
                // fourth is replaced by "..." and not shown.
                if(i == 3){
                    sb.append("...");
                    break;
                }
                if(i == lines.length-1){
                    sb.append("- ").append(lines[i]);
                    break;
                }
                sb.append("- ").append(lines[i]).append("\n");
            }
            value = sb.toString();
        }
        finalString.append(title);
        int len = finalString.length();
        finalString.setSpan(new RelativeSizeSpan(0.9f), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        finalString.append(value);
        finalString.setSpan(new RelativeSizeSpan(0.7f), len, finalString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return finalString;
    }

    /**
     * Offers ports 0 to countEndPoint−1 (0 to 4 when the key is missing). The choice is committed
     * at once and then the app starts again through its launcher (triggerRebirth), which opens
     * the login of the stored mode.
     */
    public void selecionarEndPoint(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        ArrayList<String> items = new ArrayList<>();
        for(int i = 0; i < prefs.getInt("countEndPoint",5); i ++){
            items.add(""+i);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Escolha um valor para o EndPoint").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n", "" + items.get(which)));
                // commit writes synchronously, so the new port is on disk before triggerRebirth
                // restarts the app and reads it again.
                prefs.edit().putInt("endPoint",Integer.parseInt(items.get(which))).commit();
                OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
            }
        });
        alert.create().show();
    }

    /**
     * Offers 10, 15, … 45, which is eight sizes because the loop stops below 50. The pick is only
     * held in menuSize until finalizeConfiguration stores it as sideMenuSize.
     */
    public void selectMenuSize(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        ArrayList<String> items = new ArrayList<>();
        for(int i = 10; i < 50; i += 5){
            items.add(String.valueOf(i));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Escolha um tamanho").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuSize = Integer.parseInt(items.get(which));
            }
        });
        alert.create().show();
    }

    /**
     * Maps "Sim" to true and anything else to false in the useOldMenu field. finalizeConfiguration
     * writes it only after one of the two is picked.
     */
    public void useOldMenu(View view) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        ArrayList<String> items = new ArrayList<>();
        items.add("Sim");
        items.add("Não");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Deseja usar o menu antigo").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(items.get(which).equals("Sim")){
                    useOldMenu = true;
                } else {
                    useOldMenu = false;
                }

            }
        });
        alert.create().show();
    }

    /**
     * Lists every attached USB device with its name, decimal vendor and product ids, interface
     * count and whether this app holds permission for it. It adds the stored MAC address, or "0"
     * if none is stored. The resulting dialog's buttons then ask the server for a vendor id.
     */
    public void obterVendorID(View view) {

        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        String msg = "";
        Iterator<String> iterator = deviceList.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            UsbDevice usbDevice = deviceList.get(key);
            String vendor = Integer.toHexString(usbDevice.getVendorId())
                    .toUpperCase();
            String product = Integer.toHexString(usbDevice.getProductId())
                    .toUpperCase();
            // Each device adds a block of lines that starts with a newline. With no devices the
            // message shows a count of 0 and an empty list.
            msg = msg
                    + ("\nDEVICENAME: " + usbDevice.getDeviceName()
                    + "\nVENDORID: " + usbDevice.getVendorId()
                    + "\nPRODUCTID: " + usbDevice.getProductId()
                    + "\nINTERFACECOUNT: " + usbDevice.getInterfaceCount()
                    + "\nPERMISSION: " + manager
                    .hasPermission(usbDevice) + "\n");
        }
            final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);
            String macadres = prefs.getString("valorMacAdress", "0");

        showAlertDialogMessageUSB(getString(R.string.config_values),  "NÚMERO DE DISPOSITIVOS: " + deviceList.size() + "\n" + msg + "\n\nMACADRESS: " + macadres);
    }

    /**
     * Opens the yes/no dialog that writes the two-option login keys as soon as a button is
     * pressed.
     */
    public void esconderLogin(View view) {
        showAlertDialogMessageHideLogin("Login com duas opções.", "Deseja realizar login com as duas opções?");


    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopDisconnectTimer();
    }

    /**
     * Asks apiUsers.php (checkLicenseTabletsVendorId) for the vendor id licensed to this gym and
     * MAC address. The tipo parameter is sent only when tipo is 1. Which keys are stored depends
     * on the returned success code, not on tipo: 1 stores VendorID, and 2 stores VendorIDRFID and
     * VendorIDRFIDSaved.
     */
    public void getVendorID(final String macAdress, final int tipo) throws JSONException, UnsupportedEncodingException {

        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", MODE_PRIVATE);

        progressDialog = ProgressDialog.show(this,
                "", "A carregar definições\n\nPor favor aguarde...");

        // One editor is shared by both branches. Each put is saved by the apply or commit that
        // follows it.
        final SharedPreferences.Editor edit = prefs.edit();

        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "checkLicenseTabletsVendorId");
        requestParams.put("gymName", prefs.getString("gymName", ""));
        requestParams.put("macAddress",macAdress);
        if(tipo == 1)
            requestParams.put("tipo","1");

        RestClient.get("apiUsers.php", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    // If decoding fails, response stays empty. The JSONObject constructor then
                    // throws JSONException, which is caught below and closes the progress dialog.
                    response = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    int success = Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId"));

                    if (success == 1) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        json = new JSONObject(response);
                        JSONArray array = json.getJSONArray("checkLicenseTabletsVendorId");

                        // An empty array stores nothing. The progress dialog has already been
                        // closed above.
                        if (array.length() > 0) {

                            JSONObject value = array.getJSONObject(0);
                            edit.putString("VendorID", value.getString("vendorId")).apply();
                            Toast.makeText(getBaseContext(), "USB " + value.getString("vendorId"), Toast.LENGTH_SHORT).show();
                        }
                    }else if(success == 2){

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        json = new JSONObject(response);
                        JSONArray array = json.getJSONArray("checkLicenseTabletsVendorIdRFID");

                        if (array.length() > 0) {
                            JSONObject value = array.getJSONObject(0);
                            // Once VendorIDRFID exists, the contains checks across this screen
                            // treat the tablet as card-capable. The login dialogs then offer a
                            // third entry and the labels add a card line. The labels are not
                            // rebuilt here, only on their next refresh.
                            edit.putString("VendorIDRFID", value.getString("vendorIdRFID")).commit();
                            edit.putString("VendorIDRFIDSaved", value.getString("vendorIdRFID")).commit();

                        }
                        return;
                    }
                    else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (progressDialog != null) {
                        progressDialog.dismiss();

                    }
                }
            }

            // The progress dialog is closed on any HTTP or network failure, and no message is
            // shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Shows the USB listing with two actions. "TAG RFID" asks for the vendor id with tipo 1 and
     * "USB Printer" with tipo 2. Each reads the stored MAC address, or "0", when pressed.
     */
    private void showAlertDialogMessageUSB(String title, String positiveText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(positiveText);
        builder.setPositiveButton("TAG RFID", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    final SharedPreferences prefs = getSharedPreferences(
                            "com.onvirtualgym.tablet", MODE_PRIVATE);
                    String macAdress = prefs.getString("valorMacAdress", "0");
                    getVendorID(macAdress, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("USB Printer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    final SharedPreferences prefs = getSharedPreferences(
                            "com.onvirtualgym.tablet", MODE_PRIVATE);
                    String macAdress = prefs.getString("valorMacAdress", "0");
                    getVendorID(macAdress, 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }


    /* Prints a test ticket */
    private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

        /**
         * Starts true and is first set to the result of openSocket. Any exception while printing
         * sets it to false. onPostExecute then reads it on the UI thread to choose between
         * retrying and reporting.
         */
        boolean printed = true;

        public PrinterJobTicket() {
            super();



        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", MODE_PRIVATE);

                // The minutes are not zero-padded: at 9:05 the time line reads "9:5".
                String dia = new SimpleDateFormat("dd/MM/yyyy")
                        .format(new Date());
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                // Uses the app-wide printer context. The socket is opened here, and closed either
                // after the cut or in the catch block.
                StrategyPrinterContext context = ClientPrinter
                        .getSingletonInstance().getContext();
                printed = context.openSocket();
                boolean foundGroup = false;
                // When the constant list contains the literal "GinasioRM", the test client line
                // leaves out the member number.
                for (String s : Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER)
                    if (s.equals("GinasioRM") )
                        foundGroup = true;

                // The 76mm layout puts four spaces before each line, and the other widths use
                // none. In the other branch, a 58mm printer gets fifteen extra line feeds after
                // the ticket, and other widths get one.
                if(prefs.getString("tipoImpresora","80mm").equals("76mm")){
                    context.printString(
                            "    " + "CYCLING" + "\n", "center", "large"
                    );
                    context.printString("    " + "(Prof. Teste)", "center", "small");
                    context.printString( "\n\n" + "    " + dia + " - " + hour
                            + ":" + minute + "\n\n", "center", "largenotbold" );
                    if(!foundGroup)
                        context.printString( "    " + "Cliente Teste - N.: 1000000" + "\n", "left", "" );
                    else
                        context.printString( "    " + "Cliente Teste" + "\n", "left", "" );
                    context.printString("    " + ("SALA TESTE") + "\n", "left", "");
                    if(prefs.getString("tipoImpresora","80mm").equals("58mm"))
                        context.printString( "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "" );
                    else
                        context.printString("\n", "left", "");

                }else{
                    context.printString(
                            "" + "CYCLING" + "\n", "center", "large"
                    );
                    context.printString("" + "(Prof. Teste)", "center", "small");
                    context.printString( "\n\n" + "" + dia + " - " + hour
                            + ":" + minute + "\n\n", "center", "largenotbold" );
                    if(!foundGroup)
                        context.printString( "" + "Cliente Teste - N.: 1000000" + "\n", "left", "" );
                    else
                        context.printString( "" + "Cliente Teste" + "\n", "left", "" );
                    context.printString("" + ("SALA TESTE") + "\n", "left", "");
                    if(prefs.getString("tipoImpresora","80mm").equals("58mm"))
                        context.printString( "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "" );
                    else
                        context.printString("\n", "left", "");
                }

                // The paper is cut before the socket closes, so the cut command goes out on the
                // same connection as the text.
                context.cut();
                context.closeSocket();

            } catch (Exception e) {
                printed = false;
                // The socket opened above is closed before a retry opens another; with no printer
                // set there is no socket to close.
                if (ClientPrinter.getSingletonInstance().getContext().getStrategy() != null)
                    ClientPrinter.getSingletonInstance().getContext().closeSocket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(!printed){
                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", MODE_PRIVATE);
                // Retries only while printing is still enabled and fewer than two retries have
                // been made. resetDisconnectTimer keeps the 40 s timeout from closing the screen
                // during the waits before a retry.
                if(prefs.getBoolean("use_printer",false) && condicaoParagem <= 1){
                    resetDisconnectTimer();
                    condicaoParagem ++;
                    // In Bluetooth mode the adapter is switched off (if it is on), back on after
                    // 2 s, and the ticket is retried 5 s later to give the link time to come
                    // back. Other connection modes retry at once.
                    if(prefs.getString("ModoConexao","Bluetooth").equals("Bluetooth")){
                        final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
                        if(bluetoothadapter.isEnabled())
                            bluetoothadapter.disable();
                        // The 1000 ms tick interval only paces the empty onTick. onFinish runs 2 s
                        // later, after the first delay.
                        CountDownTimer cdtmain = new CountDownTimer(2000, 1000) {

                            @Override
                            public void onTick(long arg0) {
                            }

                            @Override
                            public void onFinish() {

                                bluetoothadapter.enable();

                                CountDownTimer cdtmain = new CountDownTimer(5000, 1000) {

                                    @Override
                                    public void onTick(long arg0) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Each retry is a new AsyncTask, because an AsyncTask
                                        // instance can run execute only once.
                                        new PrinterJobTicket().execute();
                                    }
                                }.start(); // CountDownTimer

                            }
                        }.start(); // CountDownTimer
                    }else{
                        new PrinterJobTicket().execute();
                    }

                }else{
                    // The final failure closes the progress dialog but leaves the screen open, and
                    // condicaoParagem is not reset.
                    Toast.makeText(getBaseContext(),"Erro ao imprimir a senha de teste.", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }else{
                Toast.makeText(getBaseContext(),"Retire o ticket.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                condicaoParagem = 0;
                finish();
            }
        }

    }


    /**
     * Shows the studios loaded by getAllGyms, ticked from the static arrayClassroom. The dialog
     * updates that array itself, and the listener keeps the index and description lists in step
     * with it. Cancel leaves these static edits in place and only skips setting configClassRoom.
     */
    public void chooseClassRoom(View view) {
        spinnerClassRoom = (Button) findViewById(R.id.spinnerClassRoom);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_studios)
                .setMultiChoiceItems(OnVirtualGymConfigureTablet.AllClassRoom, OnVirtualGymConfigureTablet.arrayClassroom, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // isChecked is true only when a row goes from unticked to ticked. So
                            // an index is added once, as long as the lists matched the array when
                            // the dialog opened.
                            OnVirtualGymConfigureTablet.seletedItemsRoomClass.add(which);
                            OnVirtualGymConfigureTablet.arrayClassroom[which] = true;
                            OnVirtualGymConfigureTablet.spinner_text_class_room.add(OnVirtualGymConfigureTablet.AllClassRoom[which]);
                        } else if (OnVirtualGymConfigureTablet.seletedItemsRoomClass.contains(which)) {
                            // Integer.valueOf makes remove delete by value. remove(int) would
                            // delete the element at that position instead.
                            OnVirtualGymConfigureTablet.seletedItemsRoomClass.remove(Integer.valueOf(which));
                            OnVirtualGymConfigureTablet.arrayClassroom[which] = false;
                            OnVirtualGymConfigureTablet.spinner_text_class_room.remove(OnVirtualGymConfigureTablet.AllClassRoom[which]);
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        configClassRoom = true;

                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /** User clicked cancel */

                    }
                });
        builder.create().show();
    }

    /**
     * Commits the studio ids as "4, 7" under classRoomID. The key is read again by getAllGyms to
     * pre-tick the dialog.
     */
    private void packagesharedPreferences(String id){
        SharedPreferences usersharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        SharedPreferences.Editor packagedesc = usersharedPreferences.edit();
        packagedesc.putString("classRoomID", id);
        packagedesc.commit();
    }

    /**
     * Commits the studio descriptions under the key classRoomDescrition, spelled as it stands.
     */
    private void packagesharedPreferencesDescription(String desc){
        SharedPreferences usersharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        SharedPreferences.Editor packagedesc = usersharedPreferences.edit();
        packagedesc.putString("classRoomDescrition", desc);
        packagedesc.commit();
    }
    /**
     * Commits the number of matched ids. A description shared by two rooms counts twice.
     */
    private void packagesharedPreferencesSize(int size){
        SharedPreferences usersharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        SharedPreferences.Editor packagedesc = usersharedPreferences.edit();
        packagedesc.putInt("classRoomSizeSelected", size);
        packagedesc.commit();
    }

    /**
     * POSTs an empty JSON object to getConfigurationsDataTablet. A single response carries both
     * the gym list and the studio list. AllGyms is replaced before parsing, so a failed parse
     * leaves it empty.
     */
    private void getAllGyms() throws UnsupportedEncodingException {
        /**
         * Parameters to sent
         */
        JSONObject json = new JSONObject();
        StringEntity entity = new StringEntity(json.toString(),
                "UTF-8");


        RestClient.postJson(this, Constants.BASE_URL,
                "apiUsers.php?method=getConfigurationsDataTablet", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = "";
                        try {
                            response = new String(responseBody, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        OnVirtualGymConfigureTablet.AllGyms = new ArrayList<String>();
                        try {
                            JSONObject reply = new JSONObject(response);
                            String success = reply.getString("successGetAllGyms");
                            // A gym failure code 0 shows an alert and returns before the studios
                            // are parsed. A code other than 0 or 1 skips the gyms but still reads
                            // the studios.
                            if (Integer.parseInt(success) == 0) {
                                showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");
                                return;
                            }
                            else if (Integer.parseInt(success) == 1) {
                                reply = new JSONObject(response);
                                JSONArray gyms = reply.getJSONArray("getAllGyms");

                                for (int i= 0;i< gyms.length();i++) {
                                    JSONObject gym = gyms.getJSONObject(i);
                                    OnVirtualGymConfigureTablet.AllGyms.add(gym.getString("descricao"));
                                }

                            }

                            /* Parte de obter estudios */
                            try {
                                reply = new JSONObject(response);
                                success = reply.getString("successGetAllClassroomTablet");

                                // A studio failure code 0 shows an alert and leaves the static
                                // studio arrays as they were.
                                if (Integer.parseInt(success) == 0) {
                                    showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido na obtenção dos estúdios.\nPor favor, tente de novo.");
                                    return;
                                }

                                if (Integer.parseInt(success) == 1) {
                                    reply = new JSONObject(response);
                                    JSONArray array = reply.getJSONArray("getAllClassRoomTablet");
                    /* Lista de Estudios */

                                    OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[array.length()];
                                    OnVirtualGymConfigureTablet.arrayClassroom = new boolean[array.length()];
                                    OnVirtualGymConfigureTablet.classRoomMap = new HashMap<>();
                                    // Each visit starts from the stored selection (classRoomID "4, 7"), ticked in the dialog.
                                    List<String> storedIds = Arrays.asList(getSharedPreferences("com.onvirtualgym.tablet",MODE_PRIVATE).getString("classRoomID", "").split(", "));
                                    OnVirtualGymConfigureTablet.seletedItemsRoomClass.clear();
                                    OnVirtualGymConfigureTablet.spinner_text_class_room.clear();

                                    for (int i= 0;i< array.length();i++) {
                                        JSONObject value = array.getJSONObject(i);
                                        OnVirtualGymConfigureTablet.AllClassRoom[i] = value.getString("descricao");
                                        OnVirtualGymConfigureTablet.classRoomMap.put(Integer.parseInt(value.getString("idLocalAtividades")),value.getString("descricao"));
                                        // The match compares text forms of the ids. So the stored
                                        // "4" ticks a room only if the server sends
                                        // idLocalAtividades as "4".
                                        if (storedIds.contains(value.getString("idLocalAtividades"))) {
                                            OnVirtualGymConfigureTablet.arrayClassroom[i] = true;
                                            OnVirtualGymConfigureTablet.seletedItemsRoomClass.add(i);
                                            OnVirtualGymConfigureTablet.spinner_text_class_room.add(OnVirtualGymConfigureTablet.AllClassRoom[i]);
                                        }
                                    }

                                    // Stores the count of distinct ids. This is less than the
                                    // array length when the server repeats an id.
                                    getSharedPreferences("com.onvirtualgym.tablet",MODE_PRIVATE).edit().putInt("classRoomSize",OnVirtualGymConfigureTablet.classRoomMap.size()).commit();
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Relies on onCreate having set progressDialog. It then tells the user
                        // that the server could not be reached.
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de Comunicação",
                                "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                    }
                });

    }



    /**
     * Rebuilds the tick state from the stored mode names before showing the dialog. Matching uses
     * substring containment, so a stored name that contains another mode's name ticks that mode
     * too. Relies on modos and arrayModos having been filled by getAllModes.
     */
    public void chooseMode(View view) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",MODE_PRIVATE);


        String mos = prefs.getString("modusOperandiNew", "");
        // The three static selection lists are emptied first, so each opening starts from the
        // stored modes rather than from earlier unsaved ticks.
        OnVirtualGymConfigureTablet.seletedItems.clear();
        OnVirtualGymConfigureTablet.spinner_text.clear();
        OnVirtualGymConfigureTablet.selectedIndexs.clear();

        // modos and arrayModos have the same length because getAllModes sizes both from ids.
        for(int i = 0;i < OnVirtualGymConfigureTablet.modos.length;i++){
            if(mos.contains(OnVirtualGymConfigureTablet.modos[i])){
                OnVirtualGymConfigureTablet.arrayModos[i] = true;
                OnVirtualGymConfigureTablet.seletedItems.add(i);
                OnVirtualGymConfigureTablet.spinner_text.add(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.add(i);
            }else{
                OnVirtualGymConfigureTablet.arrayModos[i] = false;
                OnVirtualGymConfigureTablet.seletedItems.remove(Integer.valueOf(i));
                OnVirtualGymConfigureTablet.spinner_text.remove(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(i));

            }


        }


        spinner_modes = (Button)findViewById(R.id.spinner_modes);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_op_mode)
                .setMultiChoiceItems(OnVirtualGymConfigureTablet.modos, OnVirtualGymConfigureTablet.arrayModos,new DialogInterface.OnMultiChoiceClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The four structures, the tick array, the index list, the name list and
                        // the selectedIndexs list, are updated together. Unticking acts only on an
                        // index that is in seletedItems.
                        if(isChecked){
                            OnVirtualGymConfigureTablet.seletedItems.add(which);
                            OnVirtualGymConfigureTablet.arrayModos[which] = true;
                            OnVirtualGymConfigureTablet.spinner_text.add(OnVirtualGymConfigureTablet.modos[which]);
                            OnVirtualGymConfigureTablet.selectedIndexs.add(which);

                        }else if(OnVirtualGymConfigureTablet.seletedItems.contains(which)){
                            OnVirtualGymConfigureTablet.seletedItems.remove(Integer.valueOf(which));
                            OnVirtualGymConfigureTablet.arrayModos[which] = false;
                            OnVirtualGymConfigureTablet.spinner_text.remove(OnVirtualGymConfigureTablet.modos[which]);
                            OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Joins the ticked names with ", " in list order: first the stored modes,
                        // then new ticks in the order they were made. Example: stored "Reserva de
                        // Aulas" plus a new tick on "Planos de Treino" gives "Reserva de Aulas,
                        // Planos de Treino", which finalizeConfiguration maps to ModusOperandi 2.
                        StringBuilder allModus = new StringBuilder("");

                        for (CharSequence t : OnVirtualGymConfigureTablet.spinner_text ) {
                            if(allModus.toString().equals("")){
                                allModus.append(t);
                            }else{
                                allModus.append(", " + t);
                            }
                        }
                        choosenMode = allModus.toString();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /** User clicked cancel */
                    }
                });

        AlertDialog alertDialog=builder.create();
        alertDialog.show();

    }

    /**
     * Sorts selectedIndexs so the stored order follows the server's order, not the tick order. It
     * joins the names and their ids with a bare "," and applies the given editor, including
     * anything already put on it. Example: indexes [2,0], ids [1,2,3] gives "Planos de
     * Treino,Sessão de PT" and "1,3".
     */
    public void configNewModusOperandi(SharedPreferences.Editor edit){
        StringBuilder allModus = new StringBuilder("");
        StringBuilder allModusById = new StringBuilder("");

        Collections.sort(OnVirtualGymConfigureTablet.selectedIndexs);
        Iterator<Integer> iterator = OnVirtualGymConfigureTablet.selectedIndexs.iterator();

        while (iterator.hasNext()) {
            Integer position = iterator.next();
            if(allModus.toString().equals("")){
                allModus.append(OnVirtualGymConfigureTablet.modos[position]);
                allModusById.append(String.valueOf(OnVirtualGymConfigureTablet.ids.get(position)));
            }else{
                allModus.append("," +OnVirtualGymConfigureTablet.modos[position]);
                allModusById.append("," +String.valueOf(OnVirtualGymConfigureTablet.ids.get(position)));
            }
        }
        edit.putString("modusOperandiNew", allModus.toString());
        edit.putString("modusOperandiNewIds", allModusById.toString());
        edit.apply();
    }
    /**
     * Loads the reserve item types from getAllReserveItems into the static ids and desc lists,
     * which are emptied before the request. On success code 1 it sets the three module flags and
     * rebuilds modos and arrayModos. A failure, another code or a JSON error leaves ids and desc
     * empty and keeps the previous arrays.
     */
    private void getAllModes() {




        OnVirtualGymConfigureTablet.ids.clear();
        OnVirtualGymConfigureTablet.desc.clear();

                /**
                 * Parameters to sent
                 */
                RequestParams requestParams = new RequestParams();
                RestClient.get(
                        "apiCalendarAndSchedule.php?method=getAllReserveItems",
                        requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {



                                String response = "";
                                try {
                                    response = new String(responseBody, "UTF-8");

                                } catch (UnsupportedEncodingException e) {

                                    e.printStackTrace();
                                }
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // getInt also accepts a numeric string, so "1" and 1 both
                                    // count as success.
                                    int success = json.getInt("successGetAllReserveItems");
                                    if (success == 1) {


                                        JSONArray array = json.getJSONArray("getAllReserveItems");
                                        for (int i= 0;i< array.length();i++) {
                                            JSONObject value = array.getJSONObject(i);
                                            OnVirtualGymConfigureTablet.ids.add(value.getInt("idTiposReserva"));
                                            OnVirtualGymConfigureTablet.desc.add(value.getString("descricao"));
                                        }

                                        // Each module flag is 1 only when its reserve type id (1,
                                        // 2 or 3) appears in the response.
                                        if(OnVirtualGymConfigureTablet.ids.contains(1)){
                                            Constants.MODULO_PLANOS_TREINO = 1;
                                        }else{
                                            Constants.MODULO_PLANOS_TREINO = 0;
                                        }
                                        if(OnVirtualGymConfigureTablet.ids.contains(2)){
                                            Constants.MODULO_RESERVA_AULAS = 1;
                                        }else{
                                            Constants.MODULO_RESERVA_AULAS = 0;
                                        }
                                        if(OnVirtualGymConfigureTablet.ids.contains(3)){
                                            Constants.MODULO_SESSAO_PT = 1;
                                        }else{
                                            Constants.MODULO_SESSAO_PT = 0;
                                        }

                                        // arrayModos starts all false. chooseMode sets the ticks
                                        // from the stored modes each time it opens.
                                        OnVirtualGymConfigureTablet.modos = new CharSequence[OnVirtualGymConfigureTablet.ids.size()];
                                        OnVirtualGymConfigureTablet.arrayModos = new boolean[OnVirtualGymConfigureTablet.ids.size()];

                                        for(int j = 0;j < OnVirtualGymConfigureTablet.ids.size();j++){
                                            // Ids 1 to 3 get fixed names, the same ones
                                            // finalizeConfiguration searches for. Other ids use
                                            // the server's descricao.
                                            if(OnVirtualGymConfigureTablet.ids.get(j) == 1){
                                                OnVirtualGymConfigureTablet.modos[j] = "Planos de Treino";
                                            }
                                            else if(OnVirtualGymConfigureTablet.ids.get(j) == 2){
                                                OnVirtualGymConfigureTablet.modos[j] = "Reserva de Aulas";
                                            }
                                            else if(OnVirtualGymConfigureTablet.ids.get(j) == 3){
                                                OnVirtualGymConfigureTablet.modos[j] = "Sessão de PT";
                                            }else{
                                                OnVirtualGymConfigureTablet.modos[j] = OnVirtualGymConfigureTablet.desc.get(j);
                                            }

                                        }
                                    }
                                } catch (JSONException e) {
                                }


                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        });

            }

    /**
     * Delegates to the static mainAtivity of OnVirtualGymChooseTabletMode, which must already be
     * set when this button is pressed.
     */
    public void leaveApp(View view) {

        OnVirtualGymChooseTabletMode.mainAtivity.leaveApp();
    }

}
