/*
 * Signs a member in to class booking by member number, by username and password, or by an RFID tag
 * typed by a reader or read over USB serial, then passes the credentials to
 * OnVirtualGymChooseClasses. Keys in the com.onvirtualgym.tablet preferences pick the visible
 * inputs; correctPrefs normalises them and sets tipoLogin, so it must run before initAtivity. Each
 * resume checks the tablet licence by MAC address, which fills the static codes the key handlers
 * compare against, and asks for USB permission so the receiver can open the reader. Serial bytes
 * go through tvAppend on the UI thread to loginClass and loginNew.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.library.CalculationUtilities;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are looked up once in onCreate, except textViewgymName, linearLayoutMain and
 * buttonLogin, which initAtivity looks up on each resume; those exist only after the first
 * initAtivity, which onResume calls before it uses them.
 */
public class VirtualGymLoginClassActivity extends Activity {

    /**
     * Action of the PendingIntent that UsbManager.requestPermission fires and of the IntentFilter
     * the receiver listens on; the receiver acts only on this action, so both uses must keep the
     * same string.
     */
    public static final String ACTION_USB_PERMISSION = "com.peltelin.GinasioRM.VirtualGymLoginClassActivity.USB_PERMISSION";
    private TextView textViewgymName, versionName, textViewClassroom;
    private EditText editTextNumSocio, editTextNumSocioRFID, editTextUsername, editTextPassword;
    private Button buttonLogin;
    private LinearLayout invalid, valid,  linearLayoutRepeatRequest, linearLayoutReservaAula, linearLayoutLoginFuncionario,
            linearLayoutMain, gymll, linearLayoutOldMenu, linearLayoutSeparator;
    private ImageView imageViewFunc;
    /**
     * flagLoginFunc is true while the password-only layout chosen through
     * linearLayoutLoginFuncionario is shown, and lets connectToServer_DataBaseClass accept the
     * configuration code; flagCardRead is set when serial data arrives and cleared after each
     * login hand-off.
     */
    private Boolean flagLoginFunc = false, flagCardRead = false;
    /**
     * Opened in onCreate; several methods open the same preferences file again into a local
     * variable and read the same settings through it.
     */
    private SharedPreferences prefs;
    /**
     * tipoLogin is set only by correctPrefs, from tipoLogin2 or the num_socio string, and decides
     * between member-number and username inputs; macAdressWiFi holds the address found by the most
     * recent lookup in the licence check, licence button or login methods.
     */
    private String tipoLogin, macAdressWiFi;

    /**
     * Set to each entry while the USB device list is scanned, so after a scan it holds the
     * matching device or, with no match, the last one listed.
     */
    UsbDevice device;
    UsbManager usbManagerGroupClasses;
    /** The card reader's port, closed before another is opened and when the screen is destroyed. */
    UsbSerialDevice serialPort;
    /**
     * Shared by the licence button and loginClass; each of them shows a new dialog in this field
     * and dismisses it.
     */
    ProgressDialog progressDialog;
    /** The keyboard listener of the last resume, removed before the next one is added. */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Called by the serial library with each chunk the reader sends, possibly off the UI thread,
     * which is why the text goes through tvAppend; a chunk may hold only part of a tag, and the
     * login starts when a chunk containing a newline arrives.
     */
    UsbSerialInterface.UsbReadCallback mCallbackGroupClasses = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {

            try {
                // The bytes are dropped when ConstantsNew reports that this activity is not on the
                // stack, or when that check throws.
                if (!ConstantsNew.checkIfExistActivityOnStack(VirtualGymLoginClassActivity.this.getApplicationContext(), "VirtualGymLoginClassActivity")) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // Without a stored reader vendor id the data is ignored, matching initAtivity, which
            // registers the receiver only when that key exists.
            if (!prefs.contains("VendorIDRFID")) {
                return;
            }

            flagCardRead = true;

            try {
                // The bytes are decoded as UTF-8 and appended to the RFID field, so a tag split
                // over several callbacks is rebuilt in the field by the successive appends.
                String dataUtf8 = new String(data, "UTF-8");
                dataUtf8.concat("/n");
                tvAppend(editTextNumSocioRFID, dataUtf8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    };


    BroadcastReceiver broadcastReceiverGroupClasses = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the permission result is handled; the attach and detach actions in the filter
            // reach this method but fall through. With permission granted and a device present,
            // the port is opened when the device's vendor id equals VendorIDRFID.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            try {
                                SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                // A non-numeric stored vendor id throws NumberFormatException and
                                // the catch leaves the reader unopened. The default "0"
                                // matches only vendor id 0.
                                if (device.getVendorId() == Integer.parseInt(sharedPreferences.getString("VendorIDRFID", "0"))) {
                                    // Any earlier port is closed before the new one replaces it in
                                    // serialPort, so a repeated permission grant does not leave
                                    // two ports reading.
                                    if (serialPort != null) serialPort.close();
                                    UsbDeviceConnection connection = usbManagerGroupClasses.openDevice(device);
                                    // Interface 0 is used; createUsbSerialDevice returns null for
                                    // a device it does not support, and serialPort then becomes
                                    // null.
                                    UsbSerialDevice serial = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
                                    serialPort = serial;
                                    if (serial != null) {
                                        if (serial.open()) {
                                            // The reader is driven at 9600 baud, 8 data bits, 1
                                            // stop bit, no parity and no flow control; settings
                                            // are applied only after open succeeds, and if open
                                            // fails nothing is read.
                                            serial.setBaudRate(9600);
                                            serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serial.setParity(UsbSerialInterface.PARITY_NONE);
                                            serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            // Starts asynchronous reads that deliver each received
                                            // chunk to mCallbackGroupClasses.
                                            serial.read(mCallbackGroupClasses);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides the keyboard, then goes back through onBackPressed, which also removes the Activity
     * and loginUser preferences.
     */
    public void backToChooseMode(View v) {
        hideKeyboard();
        onBackPressed();
    }

    /**
     * Looks up the views, installs the timing watchers used by the Enter handlers, clears the
     * loginUser block and both member fields, wires the licence button and calls correctPrefs,
     * which must run here so tipoLogin is set before onResume reaches initAtivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_gym_login_class);
        versionName = (TextView)findViewById(R.id.versionName);


        flagCardRead = false;

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // ModusOperandi 1 hides buttonChooseClass; a missing key reads as -1 and leaves it shown.
        int modusOperandi = prefs.getInt("ModusOperandi", -1);
        if (modusOperandi == 1) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        hideKeyboard();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On NameNotFoundException the version label keeps the text from the layout.
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextNumSocioRFID = (EditText) findViewById(R.id.editTextNumSocioRFID);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        textViewClassroom = (TextView) findViewById(R.id.textViewClassroom);
        linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
        imageViewFunc = (ImageView) findViewById(R.id.imageViewFunc);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
        linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);


        // Records when the first character enters the RFID field: the Calendar is stored in the
        // view's tag only while the field is still empty, so later characters keep the first time.
        // The Enter handler subtracts it from the Enter time to tell fast reader input from slow
        // typing.
        editTextNumSocioRFID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (editTextNumSocioRFID.getText().toString().length() == 0) {
                    Calendar c = Calendar.getInstance();
                    editTextNumSocioRFID.setTag(c);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same first-character timestamp for the member-number field, read by its Enter handler
        // when a card reader is configured.
        editTextNumSocio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (editTextNumSocio.getText().toString().length() == 0) {
                    Calendar c = Calendar.getInstance();
                    editTextNumSocio.setTag(c);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clears loginUser so that a block left by an unfinished login does not make tvAppend drop
        // reader data on this screen.
        prefs.edit().remove("loginUser").commit();
        editTextNumSocio.setText("");
        editTextNumSocioRFID.setText("");


        addLicenceButton();

        correctPrefs();

    }

    /**
     * Posts a licence code typed on screen, with the gym name, both stored vendor ids and this
     * device's MAC address, to configMacAddressWithFuncCode; on success the licence check runs
     * again so the screen can unlock without a restart.
     */
    private void addLicenceButton(){
        EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
        Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
        buttonAddLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonParams = new JSONObject();
                try{
                    jsonParams.put("codRegisto", editTextLicense.getText().toString());
                    jsonParams.put("gymName", prefs.getString("gymName", ""));
                    jsonParams.put("vendorId", prefs.getString("VendorID", ""));
                    jsonParams.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved", ""));


                    // From Android 6 the address comes from the wlan0 interface, otherwise from
                    // WifiManager. getMacAddr never returns null, so the Ethernet fallback below
                    // is reached only before Android 6, when Wi-Fi is off or not connected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        macAdressWiFi = getMacAddr();
                    }else{
                        macAdressWiFi = getMacAddress(getBaseContext());
                    }
                    if(macAdressWiFi == null){
                        macAdressWiFi = getMacAddressEthernet();
                    }
                    jsonParams.put("mac_address", macAdressWiFi);
                }catch(JSONException e){
                    e.printStackTrace();
                }

                // A JSONException above leaves jsonParams with the fields put before it, and that
                // body is still sent.
                StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");

                progressDialog = ProgressDialog.show(VirtualGymLoginClassActivity.this, "", "Aguarde...");
                // The access token is read from the preferences on each press, with the literal
                // accessToken as default, and set on the static RestClient field used for this
                // request.
                RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                String resposta = "";
                                try {
                                    resposta = new String(responseBody, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                   e.printStackTrace();
                                }

                                try
                                {
                                    JSONObject jObj = new JSONObject(resposta);
                                    // successConfigMacAddress arrives as a string and is parsed; a
                                    // missing key or a non-numeric value throws and is handled by
                                    // the catch below.
                                    int success = Integer.parseInt(jObj.getString("successConfigMacAddress"));
                                    if (success == 1) {
                                        // On 1 the licence check is repeated, which switches the
                                        // screen to valid once the server accepts this MAC
                                        // address.
                                        validateMacAdress();
                                    } else {
                                        // show message received
                                        showAlertDialogMessage(getString(R.string.string_92), jObj.getString("message"));
                                    }
                                }
                                catch(Exception ecr){
                                    ecr.printStackTrace();
                                    // Any parse or handling error shows the MAC address that was
                                    // sent as the dialog message.
                                    showAlertDialogMessage(getString(R.string.string_92), ""+ macAdressWiFi);
                                }
                                // The progress dialog is dismissed on every outcome, after any
                                // alert has been shown.
                                progressDialog.dismiss();

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                // A failed request shows the same MAC address dialog as a parse
                                // error.
                                showAlertDialogMessage(getString(R.string.string_92), ""+ macAdressWiFi);
                                progressDialog.dismiss();
                            }

                        });

            }
        });
    }

    /**
     * Runs on each resume: sets the clock and studio line, marks Activity 1, restores a passed
     * member number, starts the licence check, installs the keyboard listener, lays out the inputs
     * for the stored mode, wires the key handlers and, with a reader configured, registers the
     * receiver and asks for USB permission. It reads tipoLogin, so correctPrefs must have run
     * before.
     */
    public void initAtivity() {

        // The clock runs only when showClock is exactly Sim; any other value or a missing key
        // stops it.
        if (prefs.getString("showClock", "Não").equals("Sim")) {
            LayoutUtilities.setClock((TextView) findViewById(R.id.textViewClock));
        } else {
            LayoutUtilities.stopClock();
        }

        // The decor view is captured once for the keyboard listener, which measures the visible
        // frame against its root height.
        final View viewId = this.getWindow().peekDecorView();

        editTextPassword.setVisibility(View.GONE);

        String classRoomDescrition = prefs.getString("classRoomDescrition", "");
        int classRoomSize = prefs.getInt("classRoomSize", 0);
        int classRoomSizeSelected = prefs.getInt("classRoomSizeSelected", 0);

        // The studio line appears only when a description is stored and the selected count differs
        // from the total. For example, Estúdio A, Estúdio B becomes " A |  B" after the two
        // replacements and is shown after the ESTÚDIO(S) prefix.
        if ((classRoomDescrition.length() > 0) && (classRoomSize != classRoomSizeSelected)) {

            textViewClassroom.setVisibility(View.VISIBLE);
            classRoomDescrition = classRoomDescrition.replace("Estúdio", "");
            classRoomDescrition = classRoomDescrition.replaceAll(", ", " | ");
            textViewClassroom.setText("ESTÚDIO(S): " + classRoomDescrition);

        } else {
            textViewClassroom.setVisibility(View.GONE);
        }

        // The Activity marker 1 is written again in onResume and removed in onBackPressed.
        prefs.edit().putInt("Activity", 1).commit();

        prefs.edit().remove("imprimirAulas").commit();

        Bundle bundle = getIntent().getExtras();

        // With a reader configured, a member number passed in the Intent is ignored and the field
        // is cleared; without one, the numSocio extra pre-fills the field.
        if (prefs.contains("VendorIDRFID")) {
            prefs.edit().remove("loginUser").commit();
            editTextNumSocio.setText("");
        } else {
            if (bundle != null) {
                String numSocio = bundle.getString("numSocio");
                editTextNumSocio.setText(numSocio);
                bundle.remove("numSocio");
            }
        }


        // The check returns before the server answers; the valid or invalid panel is set later in
        // its response handler, or a no-connection dialog appears at once.
        try {
            validateMacAdress();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        textViewgymName = (TextView) findViewById(R.id.textViewgymName);
        linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);

        buttonLogin = (Button) findViewById(R.id.bt_connectClass);
        // The listener from the previous resume is removed before the new one is added, so resumes
        // do not stack listeners on the same view tree.
        viewId.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        viewId.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
           @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                viewId.getWindowVisibleDisplayFrame(r);
                int screenHeight = viewId.getRootView().getHeight();

                // The keyboard counts as open when more than 15% of the root height lies below the
                // visible frame. For example, with a 1200 px root and a frame ending at 700, 500
                // exceeds 180, so the version label is hidden; with neither onlyCard nor
                // cardAndLogin set, the label is left as it is.
                if (screenHeight - r.bottom > screenHeight * 0.15) {

                    if(prefs.contains("onlyCard")){

                        versionName.setVisibility(View.GONE);

                    }else if(prefs.contains("cardAndLogin")){

                        if(prefs.contains("visibleLogin")){


                            versionName.setVisibility(View.GONE);

                        }else{


                            versionName.setVisibility(View.GONE);

                        }

                    }

                }else{

                    if(prefs.contains("onlyCard")){

                        versionName.setVisibility(View.VISIBLE);

                    }else if(prefs.contains("cardAndLogin")){

                        if(prefs.contains("visibleLogin")){


                            versionName.setVisibility(View.VISIBLE);

                        }else{


                            versionName.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }
        });

        // Layout by mode: onlyCard shows the typed inputs chosen by tipoLogin and hides the RFID
        // field; cardAndLogin does the same when visibleLogin is set, and otherwise shows only the
        // RFID field under the string_94 heading. With neither key, the visibility from the layout
        // file stays.
        if (prefs.contains("onlyCard")) {
            linearLayoutReservaAula.setVisibility(View.GONE);
            textViewgymName.setText(prefs.getString("gymName", ""));
            buttonLogin.setVisibility(View.VISIBLE);
            // tipoLogin equal to the num_socio string shows the member-number field; any other
            // value shows username and password instead.
            if (tipoLogin.equals(getString(R.string.num_socio))) {
                editTextNumSocio.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);

            } else {
                editTextNumSocio.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
            }

            editTextNumSocioRFID.setVisibility(View.GONE);
        } else if (prefs.contains("cardAndLogin")) {
            if (prefs.contains("visibleLogin")) {
                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText(prefs.getString("gymName", ""));
                buttonLogin.setVisibility(View.VISIBLE);
                if (tipoLogin.equals(getString(R.string.num_socio))) {
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.GONE);
                } else {
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextPassword.setVisibility(View.VISIBLE);
                }
                editTextNumSocioRFID.setVisibility(View.GONE);
            } else {
                // The soft keyboard is kept hidden in the card-only layout, where input comes from
                // the reader.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText(getString(R.string.string_94));
                buttonLogin.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
                editTextNumSocioRFID.setVisibility(View.VISIBLE);
            }
        }

        // Toggles flagLoginFunc. Entering the mode clears every field and leaves only the password
        // field and login button, so the code typed there is what the handlers compare with the
        // codes from the licence check. Leaving it restores a layout from visibleLogin alone;
        // onlyCard and cardAndLogin are not consulted here.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flagLoginFunc == false) {
                    flagLoginFunc = true;
                    textViewgymName.setText("LOGIN EXCLUSIVO PARA FUNCIONÁRIOS");
                    linearLayoutReservaAula.setVisibility(View.GONE);
                    buttonLogin.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextNumSocioRFID.setVisibility(View.GONE);

                    editTextNumSocio.setText("");
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextNumSocioRFID.setText("");


                } else {
                    flagLoginFunc = false;
                    if (prefs.contains("visibleLogin")) {
                        linearLayoutReservaAula.setVisibility(View.GONE);
                        textViewgymName.setText(prefs.getString("gymName", ""));
                        buttonLogin.setVisibility(View.VISIBLE);
                        if (tipoLogin.equals(getString(R.string.num_socio))) {
                            editTextNumSocio.setVisibility(View.VISIBLE);
                            editTextUsername.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);
                        } else {
                            editTextNumSocio.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.VISIBLE);
                            editTextPassword.setVisibility(View.VISIBLE);
                        }
                        editTextNumSocioRFID.setVisibility(View.GONE);
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        linearLayoutReservaAula.setVisibility(View.GONE);
                        textViewgymName.setText(getString(R.string.string_94));
                        buttonLogin.setVisibility(View.GONE);
                        editTextNumSocio.setVisibility(View.GONE);
                        editTextNumSocioRFID.setVisibility(View.VISIBLE);
                        editTextPassword.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Enter handler for the member-number field; it acts on key down only and returns false
        // for other keys, so ordinary typing is left to the field.
        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    hideKeyboard();

                    // The configuration code from the licence check opens OnVirtualGymUpdateApp
                    // instead of logging in.
                    if (editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {

                        editTextNumSocio.setText("");
                        Intent i = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        return true;
                    }
                    // onlyCode is removed on every resume and never set in this class; when
                    // present, a password equal to LOGIN_FUNCIONARIO_AULAS starts loginGuest, and
                    // anything else switches to the card-only layout and removes the key.
                    if (prefs.contains("onlyCode")) {
                        if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                            loginGuest();
                            return true;
                        } else {
                            editTextNumSocio.setText("");
                            linearLayoutReservaAula.setVisibility(View.GONE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            textViewgymName.setText(getString(R.string.string_94));
                            buttonLogin.setVisibility(View.GONE);
                            editTextNumSocio.setVisibility(View.GONE);
                            editTextNumSocioRFID.setVisibility(View.VISIBLE);
                            prefs.edit().remove("onlyCode").commit();

                            return true;
                        }
                    } else {
                        // The password field, shown in the flagLoginFunc mode, is checked first; a
                        // match with LOGIN_FUNCIONARIO_AULAS starts loginGuest rather than a
                        // member login.
                        if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                            loginGuest();
                            return true;
                        } else {
                            // A numSocio left from an earlier guest login is removed before the
                            // new login.
                            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            if (prefs.contains("numSocio")) {
                                prefs.edit().remove("numSocio").commit();
                            }

                            // With a reader configured, this field also receives tags typed by the
                            // reader, so the entry must pass the timing check and the TipoRFID
                            // conversion before it is sent as login type 3.
                            if (prefs.contains("VendorIDRFID")) {
                                if (prefs.contains("numSocio")) {
                                    prefs.edit().remove("numSocio").commit();
                                }

                                // accept only input typed within one second (card reader)
                                String results = null;
                                Calendar currentTime = Calendar.getInstance();
                                if (editTextNumSocio.getText().toString().length() > 0) {
                                    try {
                                        // A missing tag makes the cast or call throw, and the
                                        // empty catch leaves results null. For example, a first
                                        // character at 10000 ms and Enter at 10250 ms give 250,
                                        // which is accepted only if timeToCard is larger.
                                        Calendar tag = (Calendar) editTextNumSocio.getTag();
                                        long diffInMs = currentTime.getTimeInMillis() - tag.getTimeInMillis();
                                        if (diffInMs < ConstantsNew.timeToCard) {
                                            results = editTextNumSocio.getText().toString();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // Returning false for slow, untimed or empty input leaves the text
                                // in the field and passes Enter on to the view.
                                if (results == null) {
                                    return false;
                                }


                                // DECIMAL passes the text through hex2decimal, and HEXADECIMALCONV
                                // parses it as a long and passes it through decimal2hex, keeping
                                // the text as read if that throws; any other value, including the
                                // default Vazio, sends it unchanged.
                                String tipoRFID = prefs.getString("TipoRFID", "Vazio");
                                if (tipoRFID.equals("DECIMAL")) {
                                    results = String.valueOf(CalculationUtilities.hex2decimal(results));
                                } else {
                                    if (tipoRFID.equals("HEXADECIMALCONV")) {
                                        try {
                                            results = CalculationUtilities.decimal2hex(Long.valueOf(results));
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                String tagRFID = results;

                                String[] data = new String[]{tagRFID};
                                try {
                                    // loginNew either starts OnVirtualGymChooseClasses and
                                    // finishes this activity or shows the no-connection dialog; in
                                    // both cases the field is cleared afterwards.
                                    loginNew(3,data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                editTextNumSocio.setText("");
                            } else {

                                // Without a reader the text is sent as a member number, login type
                                // 2, with no timing check.
                                String numSocio = editTextNumSocio.getText().toString();

                                String[] data = new String[]{numSocio};
                                try {
                                    loginNew(2,data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                editTextNumSocio.setText("");
                            }

                        }

                        // Enter is consumed after any login attempt on this path.
                        return true;
                    }
                }


                return false;
            }
        });


        // Enter handler for the RFID field, which receives tags from a reader that types into the
        // app; it runs the same code checks as the member field, then sends the tag as login type
        // 3 after the timing check and TipoRFID conversion.
        editTextNumSocioRFID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (prefs.contains("onlyCode")) {
                        if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                            loginGuest();
                            flagCardRead = false;
                            return true;
                        } else {
                            editTextNumSocioRFID.setText("");
                            linearLayoutReservaAula.setVisibility(View.GONE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            textViewgymName.setText(getString(R.string.string_94));
                            buttonLogin.setVisibility(View.GONE);
                            editTextNumSocio.setVisibility(View.GONE);
                            editTextNumSocioRFID.setVisibility(View.VISIBLE);
                            prefs.edit().remove("onlyCode").commit();

                            return true;
                        }
                    } else {
                        if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                            loginGuest();
                            flagCardRead = false;
                            return true;
                        } else {

                            // An empty field shows a toast and returns false without changing any
                            // state.
                            if (editTextNumSocioRFID.length() == 0) {
                                Toast.makeText(VirtualGymLoginClassActivity.this, "Introduza o seu número de sócio correcto.", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            if (prefs.contains("numSocio")) {
                                prefs.edit().remove("numSocio").commit();
                            }



                            // accept only input typed within one second (card reader)
                            String results = null;
                            Calendar currentTime = Calendar.getInstance();
                            // Reader input is accepted only when Enter came sooner than timeToCard
                            // after the first character, as timed by the watcher from onCreate;
                            // slower or untagged input returns false and stays in the field.
                            if (editTextNumSocioRFID.getText().toString().length() > 0) {
                                try {
                                    Calendar tag = (Calendar) editTextNumSocioRFID.getTag();
                                    long diffInMs = currentTime.getTimeInMillis() - tag.getTimeInMillis();
                                    if (diffInMs < ConstantsNew.timeToCard) {
                                        results = editTextNumSocioRFID.getText().toString();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (results == null) {
                                return false;
                            }


                            String tipoRFID = prefs.getString("TipoRFID", "Vazio");
                            if (tipoRFID.equals("DECIMAL")) {
                                results = String.valueOf(CalculationUtilities.hex2decimal(results));
                            } else {
                                if (tipoRFID.equals("HEXADECIMALCONV")) {
                                    try {
                                        results = CalculationUtilities.decimal2hex(Long.valueOf(results));
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            String tagRFID = results;


                            String[] data = new String[]{tagRFID};
                            try {
                                loginNew(3,data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Clearing the field lets the watcher take a fresh timestamp for the
                            // next card.
                            editTextNumSocioRFID.setText("");

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // The receiver is registered and permission requested only when a card reader is
        // configured. Otherwise unregReceiver runs, which tolerates a receiver that was never
        // registered. A registration from an earlier resume is undone first.
        usbManagerGroupClasses = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (prefs.contains("VendorIDRFID")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            unregReceiver();
            registerReceiver(broadcastReceiverGroupClasses, filter);
            onClickStart();
        } else {
            unregReceiver();
        }
        // Compares against the stored "VendorID" value. A non-numeric value throws
        // NumberFormatException here, which is not caught.
        if (prefs.contains("VendorID")) {
            // A device matching the stored VendorID also gets a permission request, but the
            // receiver opens a port only for the VendorIDRFID vendor, so this request alone starts
            // no reading.
            SharedPreferences prefsNew = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            HashMap<String, UsbDevice> usbDevices = new HashMap<>();

            usbDevices = usbManagerGroupClasses.getDeviceList();
            if (!usbDevices.isEmpty()) {
                for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                    device = entry.getValue();
                    // Vendor ids are compared as ints; the first matching entry in the map's
                    // iteration order gets the request and the loop stops.
                    if (device.getVendorId() == Integer.parseInt(prefsNew.getString("VendorID", "0"))) {
                        device = entry.getValue();
                        // Request code 0 and an equal Intent make this call and the one in
                        // onClickStart return the same PendingIntent broadcasting
                        // ACTION_USB_PERMISSION.
                        PendingIntent pintent = PendingIntent.getBroadcast(this, 0, new Intent(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION), 0);
                        usbManagerGroupClasses.requestPermission(device, pintent);
                        break;
                    }
                }
            }
        }

        ConstantsNew.configSideMenu(prefs, VirtualGymLoginClassActivity.this.getApplicationContext(), VirtualGymLoginClassActivity.this, (ListView) findViewById(R.id.listViewMenu), "2");

    }

    /**
     * Called from the licence check. true shows the valid panel and side menu and sizes the
     * columns through correctWeights; false gives the left column the full weight, hides the right
     * column and the menu, and shows the invalid panel.
     */
    public void makeValid(boolean permiteLogin) {

        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);

        if (permiteLogin) {
            correctWeights();

            valid.setVisibility(View.VISIBLE);
            listViewMenu.setVisibility(View.VISIBLE);
            invalid.setVisibility(View.GONE);

        } else {

            LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
            LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            paramsLeft.weight = 1f;
            linearLayoutLeft.setLayoutParams(paramsLeft);

            linearLayoutRight.setVisibility(View.GONE);

            valid.setVisibility(View.GONE);
            listViewMenu.setVisibility(View.GONE);
            invalid.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Unregisters the receiver, whether or not it was registered, and closes the serial port so
     * the reader is released when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregReceiver();
        if (serialPort != null) serialPort.close();

        // Cleanup code
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; the catch lets initAtivity
     * and onDestroy call this either way.
     */
    public void unregReceiver() {
        try {
            if (broadcastReceiverGroupClasses != null) {
                unregisterReceiver(broadcastReceiverGroupClasses);
            }
        } catch (Exception e) {

        }
    }

    /**
     * After the default back handling, removes the Activity marker and the loginUser block so the
     * next screen starts without them.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences prefsN = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefsN.edit().remove("Activity").commit();
        if (prefsN.contains("loginUser")) {
            prefsN.edit().remove("loginUser").commit();
        }
    }

    /**
     * Normalises the login-mode keys and sets tipoLogin. Reads go through prefs while writes go
     * through one editor applied at the end, so a value put here is not seen by later checks in
     * the same call: when visibleLoginSaved is first written, visibleLogin is removed on that call
     * and put back on the next one.
     */
    public void correctPrefs() {
        tipoLogin = prefs.getString("tipoLogin2", getString(R.string.num_socio));

        SharedPreferences.Editor editor = prefs.edit();
        // When no visibleLoginTipoLogin key exists, an existing visibleLogin is recorded once in
        // visibleLoginSaved, which later calls use to restore it.
        if (prefs.contains("visibleLoginTipoLogin") || prefs.contains("visibleLoginTipoLogin2") || prefs.contains("visibleLoginTipoLogin3") || prefs.contains("visibleLoginTipoLogin4")) {
        } else {
            if (prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved")) {
                editor.putString("visibleLoginSaved", "YES");
            }
        }
        // The first vendor id seen is kept in VendorIDRFIDSaved, which the licence button sends
        // and which stays stored when VendorIDRFID is removed.
        if (prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved")) {
            editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
        }
        // visibleLoginTipoLogin2 decides when present: S sets visibleLogin and any other value
        // removes it; without that key, visibleLoginSaved decides.
        if (prefs.contains("visibleLoginTipoLogin2")) {
            if (prefs.getString("visibleLoginTipoLogin2", "S").equals("S")) {
                editor.putString("visibleLogin", "YES");
            } else {
                editor.remove("visibleLogin");
            }
        } else {
            if (prefs.contains("visibleLoginSaved")) {
                editor.putString("visibleLogin", "YES");
            } else {
                editor.remove("visibleLogin");
            }
        }
        // VendorIDRFID is rewritten from VendorIDRFIDSaved when usarCartaoTipoLogin2 is "S" (the
        // default) and removed otherwise. When only VendorIDRFID is stored, the saved copy is not
        // readable yet, so the key keeps its own value on that call.
        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
            if (prefs.getString("usarCartaoTipoLogin2", "S").equals("S")) {
                editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", "")));
            } else {
                editor.remove("VendorIDRFID");
            }
        }
        // apply updates the in-memory values at once, so the checks onResume makes right after
        // this call see the result, while the disk write happens later.
        editor.apply();
    }

    /**
     * Runs initAtivity, then correctPrefs, then chooses the layout again, because correctPrefs can
     * add or remove visibleLogin after initAtivity laid out the screen. It then sets column
     * weights, focus, old-menu visibility and input types, and restarts the app when restartApp is
     * true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        initAtivity();

        SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("Activity", 1).commit();
        // onlyCode is cleared on every resume, so the card-only switch it controls lasts only
        // until the screen is shown again.
        sharedPreferences.edit().remove("onlyCode").commit();

        editTextNumSocioRFID.setText("");

        correctPrefs();

        if (sharedPreferences.contains("onlyCard")) {
            linearLayoutReservaAula.setVisibility(View.GONE);
            textViewgymName.setText(sharedPreferences.getString("gymName", ""));
            buttonLogin.setVisibility(View.VISIBLE);
            if (tipoLogin.equals(getString(R.string.num_socio))) {
                editTextNumSocio.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
            } else {
                editTextNumSocio.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
            }
            editTextNumSocioRFID.setVisibility(View.GONE);
        } else if (sharedPreferences.contains("cardAndLogin")) {
            if (sharedPreferences.contains("visibleLogin")) {
                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText(sharedPreferences.getString("gymName", ""));
                buttonLogin.setVisibility(View.VISIBLE);
                if (tipoLogin.equals(getString(R.string.num_socio))) {
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.GONE);
                } else {
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextPassword.setVisibility(View.VISIBLE);
                }
                editTextNumSocioRFID.setVisibility(View.GONE);
            } else {
                linearLayoutReservaAula.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                textViewgymName.setText(getString(R.string.string_94));
                buttonLogin.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
                editTextNumSocioRFID.setVisibility(View.VISIBLE);
            }
        }

        correctWeights();

        correctFocus();

        // useOldMenu defaults to false, which hides the old menu and its separator.
        if (sharedPreferences.getBoolean("useOldMenu", false)) {
            linearLayoutOldMenu.setVisibility(View.VISIBLE);
            linearLayoutSeparator.setVisibility(View.VISIBLE);
        } else {
            linearLayoutOldMenu.setVisibility(View.GONE);
            linearLayoutSeparator.setVisibility(View.GONE);
        }

        // Without a reader, the member field uses a numeric keyboard in member-number mode, or the
        // username field gets TYPE_TEXT_FLAG_AUTO_COMPLETE in credential mode; with a reader, the
        // member field gets that flag instead of the numeric type.
        if(!sharedPreferences.contains("VendorIDRFID")) {
            if (tipoLogin.equals(getString(R.string.num_socio))) {
                editTextNumSocio.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        }else{
            editTextNumSocio.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // restartApp is removed before triggerRebirth, so one true value causes only one restart.
        if (sharedPreferences.contains("restartApp") && sharedPreferences.getBoolean("restartApp", false)) {
            sharedPreferences.edit().remove("restartApp").apply();
            OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
        }

    }

    /**
     * Splits the row between content and side menu when ConstantsNew.allOptions holds more than
     * one entry: with the default sideMenuSize of 30, the left column gets weight 0.7 and the
     * right 0.3. Otherwise the left takes weight 1 and the menu column is hidden.
     */
    private void correctWeights() {
        int sideMenuSize = prefs.getInt("sideMenuSize", 30);

        LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
        LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

        if (ConstantsNew.allOptions.size() > 1) {

            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            paramsLeft.weight = (1f - ((float) (sideMenuSize) / 100));
            linearLayoutLeft.setLayoutParams(paramsLeft);

            LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
            paramsRight.weight = ((float) (sideMenuSize) / 100);
            linearLayoutRight.setLayoutParams(paramsRight);

            linearLayoutRight.setVisibility(View.VISIBLE);

        } else {

            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            paramsLeft.weight = 1f;
            linearLayoutLeft.setLayoutParams(paramsLeft);
            linearLayoutRight.setVisibility(View.GONE);

        }

    }

    /**
     * With visibleLogin, focus goes to the username field when tipoLogin equals credenci_login and
     * to the member field otherwise; without it, the RFID field takes focus so keystrokes from a
     * reader land there.
     */
    private void correctFocus() {

        if (prefs.contains("visibleLogin")) {
            if (tipoLogin.equals(getString(R.string.credenci_login))) {
                editTextUsername.requestFocus();
            } else {
                editTextNumSocio.requestFocus();
            }
        } else {
            editTextNumSocioRFID.requestFocus();
        }
    }

    /**
     * Re-runs the licence check; when a network is available the check hides the repeat-request
     * panel before sending.
     */
    public void repetirPedido(View v) {
        SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        try {
            validateMacAdress();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a one-button alert with the warning icon; the button only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * Hides the soft keyboard when it is taking input; getCurrentFocus can return null, and the
     * exception that follows is caught and logged.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Login button handler. It follows the Enter handlers' code checks, but chooses login type 2
     * or 1 from tipoLogin instead of from the reader setting, and applies no timing check.
     */
    public void connectToServer_DataBaseClass(View v) throws UnsupportedEncodingException, JSONException {
        flagCardRead = false;
        hideKeyboard();


        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // Here the configuration code works only in the flagLoginFunc mode, and is accepted from
        // either the member field or the password field.
        if ((editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) || editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) && flagLoginFunc) {

            editTextNumSocio.setText("");
            editTextPassword.setText("");
            Intent i = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } else {
            if (prefs.contains("onlyCode")) {
                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                    loginGuest();
                    flagCardRead = false;
                    return;
                } else {
                    editTextNumSocio.setText("");
                    linearLayoutReservaAula.setVisibility(View.GONE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    textViewgymName.setText(getString(R.string.string_94));
                    buttonLogin.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextNumSocioRFID.setVisibility(View.VISIBLE);
                    prefs.edit().remove("onlyCode").commit();

                }
            } else {
                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                    loginGuest();
                    flagCardRead = false;
                    return;
                } else {
                    if (prefs.contains("numSocio")) {
                        prefs.edit().remove("numSocio").commit();
                    }
                    // tipoLogin equal to num_socio sends the member number as type 2; otherwise
                    // username and password go as type 1, and both fields are cleared.
                    if (tipoLogin.equals(getString(R.string.num_socio))) {
                        String numSocio = editTextNumSocio.getText().toString();

                        String[] data = new String[]{numSocio};
                        try {
                            loginNew(2,data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        editTextNumSocio.setText("");
                    } else {
                        String username = editTextUsername.getText().toString();
                        String passs = editTextPassword.getText().toString();

                        String[] data = new String[]{username, passs};
                        try {
                            loginNew(1, data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        editTextUsername.setText("");
                        editTextPassword.setText("");
                    }

                }
            }
        }

    }

    /**
     * True when ConnectivityManager reports an active network; the server itself is not contacted.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
        validateMacAdress(isNetworkAvailable());
    }

    /**
     * Sends gymName and this device's MAC address to checkLicenseTablets. Without a network it
     * only shows a dialog and leaves the panels as they were; otherwise the answer arrives
     * asynchronously and switches the screen through makeValid.
     */
    public void validateMacAdress(Boolean isNetworkAvailable) throws JSONException, UnsupportedEncodingException {

        if (!isNetworkAvailable) {
            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
            return;
        }
        linearLayoutRepeatRequest.setVisibility(View.GONE);
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);




        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAdressWiFi = getMacAddr();
        }else{
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        // The address is stored in valorMacAdress before the fallback, then replaced by the
        // Ethernet address when the Wi-Fi lookup gave null.
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        if(macAdressWiFi == null){
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }
        RequestParams params = new RequestParams();

        params.put("method", "checkLicenseTablets");
        params.put("gymName", prefs.getString("gymName",""));
        params.put("macAddress", macAdressWiFi);

        RestClient.get("apiUsers.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String resposta = "";
                        try {
                            resposta = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // checkLicense
                        try {
                            JSONObject jObj = new JSONObject(resposta);
                            // successCheckLicenseTablets arrives as a string; a missing key throws
                            // JSONException and is handled as an invalid licence.
                            int success = Integer.parseInt(jObj.getString("successCheckLicenseTablets"));
                            if (success == 1) {
                                makeValid(true);

                                // makeValid(true) runs first, so a response without these fields
                                // still ends invalid through the catch. The two codes go into
                                // static fields that the key handlers and
                                // connectToServer_DataBaseClass compare with; until a check
                                // succeeds they keep whatever they held before.
                                ConstantsNew.LOGIN_FUNCIONARIO_AULAS = jObj.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
                                Constants.CODIGO_ATUALIZAR_APP =  jObj.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");

                            } else {
                                makeValid(false);
                                Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            makeValid(false);
                            Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG).show();

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed request is shown as an invalid licence.
                        Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG).show();
                        makeValid(false);
                    }
                });
    }

    /**
     * Returns the Wi-Fi MAC from WifiManager only when Wi-Fi is on and the supplicant state maps
     * to CONNECTED or OBTAINING_IPADDR; in every other case it returns null.
     */
    public String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        if (wimanager.isWifiEnabled()) {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }
        return macAddress;
    }

    /**
     * Reads a whole text file in chunks of 1024 characters; only the characters actually read are
     * appended, so a short final chunk adds nothing extra.
     */
    public static String loadFileAsString(String fileName) throws java.io.IOException {
        final int BUFLEN = 1024;
        BufferedReader in =
                new BufferedReader(new FileReader(fileName));
        StringBuffer fileContent = new StringBuffer(BUFLEN);
        char[] buf = new char[BUFLEN];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, bytesRead);
            fileContent.append(readData);
            buf = new char[BUFLEN];
        }
        in.close();
        return fileContent.toString();
    }

    public String getMacAddressEthernet() {
        String result = null;
        String valorEnderecoMacEthernet = null;
        try {
            // The eth0 address file is upper-cased and cut to 17 characters, the length of six
            // two-digit hex pairs with five colons, which drops the trailing newline. An
            // IOException, such as a missing eth0, leaves null as the result.
            valorEnderecoMacEthernet = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = valorEnderecoMacEthernet;
        return result;
    }

    // Android 6 and More
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is formatted; every other
                // interface is skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 without a readable hardware address gives an empty string.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes unpadded lowercase hex followed by a colon, and the last
                    // colon is then deleted; bytes 0x0A and 0xFF give a:ff.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Without wlan0, or when listing interfaces throws, this fixed string is returned, so the
        // result is never null.
        return "02:00:00:00:00:00";
    }


    /**
     * Asks for permission on the first attached device whose vendor id equals VendorIDRFID; the
     * answer arrives in broadcastReceiverGroupClasses, which opens the port. With no match nothing
     * is requested, and a non-numeric stored id throws NumberFormatException from here.
     */
    public void onClickStart() {
        SharedPreferences prefsNew = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        HashMap<String, UsbDevice> usbDevices = new HashMap<>();

        usbDevices = usbManagerGroupClasses.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                if (device.getVendorId() == Integer.parseInt(prefsNew.getString("VendorIDRFID", "0"))) {
                    device = entry.getValue();
                    PendingIntent pintent = PendingIntent.getBroadcast(this, 0, new Intent(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION), 0);
                    usbManagerGroupClasses.requestPermission(device, pintent);
                    break;
                }
            }
        }
    }

    /**
     * Posts reader text to the UI thread. While loginUser is set, chunks are dropped; the chunk
     * that finds the RFID field empty is dropped too but removes the block, so the next chunk is
     * appended. A chunk containing a newline ends the tag and starts the login.
     */
    private void tvAppend(final EditText textView, final CharSequence text) {

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (prefs.contains("loginUser")) {
                    if (editTextNumSocioRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").apply();
                    }
                    return;
                }

                textView.append(text);
                if (text.toString().contains("\n")) {
                    try {
                        String tipoRFID = prefs.getString("TipoRFID", "Vazio");
                        // With DECIMAL the whole field is converted by hex2decimal before the
                        // login; a NumberFormatException from that step or from loginClass shows a
                        // read-error toast.
                        if (tipoRFID.equals("DECIMAL")) {
                            long intout = CalculationUtilities.hex2decimal(editTextNumSocioRFID.getText().toString());
                            editTextNumSocioRFID.setText(""+intout);
                        }
                        loginClass();
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Sends the RFID field as login type 3. loginUser is set first so tvAppend drops further
     * reader data; loginNew does not wait for a server reply, so the dialog is dismissed right
     * after it is shown.
     */
    public void loginClass() {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            progressDialog = ProgressDialog.show(VirtualGymLoginClassActivity.this, "", "A carregar mapa de aulas.\n\nPor favor aguarde...");
            prefs.edit().putString("loginUser", "1").apply();
            String[] data = new String[]{editTextNumSocioRFID.getText().toString()};
            try {
                loginNew(3, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
            editTextNumSocioRFID.setText("");
        } catch (RuntimeException e) {
            // On a RuntimeException with a reader configured, the block is cleared and the
            // activity on top of the task is restarted, checked in this order:
            // OnVirtualGymPTSessionLogin, VirtualGymLoginActivity, then this class; the first
            // match wins.
            if (prefs.contains("VendorIDRFID")) {
                prefs.edit().remove("loginUser").commit();
                editTextNumSocio.setText("");
                if (checkIfExistPtLoginActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else if (checkIfExistLoginUserActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else if (checkIfExistLoginClassActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                editTextNumSocioRFID.setText("");
            }
        }
    }

    /**
     * getRunningTasks(1) returns at most the top task; the result is true when that task's top
     * activity name contains OnVirtualGymPTSessionLogin, and false on no match or any Throwable.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : taskInfo) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");


                if (aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same top-task test for VirtualGymLoginActivity; this class's own name does not contain that
     * string, so it does not match here.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : taskInfo) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");


                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same top-task test, matching this class's own name.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : taskInfo) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");


                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Builds the Intent for OnVirtualGymChooseClasses: type 1 puts username and password from
     * data[0] and data[1], type 2 puts numSocio, and any other type puts tagRFID. It adds the MAC
     * address and tipoPedido 1, starts that activity and finishes this one; nothing is sent to the
     * server from here.
     */
    public void loginNew(final Integer loginType, final String[] data)
            throws JSONException
    {

        // Without a network only the dialog appears; this activity stays open and the caller still
        // clears its field.
        if (!isNetworkAvailable())
        {
            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
            return;
        }

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("gymName", prefs.getString("gymName", ""));

        final Bundle bundle = new Bundle();
        // Type 1 reads two elements of data; the other types read only data[0].
        if (loginType == 1) {
            bundle.putString("username", data[0]);
            bundle.putString("password", data[1]);
        }else {
            if (loginType == 2) {
                bundle.putString("numSocio", data[0]);
            }else{
                bundle.putString("tagRFID", data[0]);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAdressWiFi = getMacAddr();
        }else{
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        if(macAdressWiFi == null){
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }
        bundle.putString("macAddress", macAdressWiFi);

        final Intent i = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
        bundle.putString("tipoPedido", "1");
        i.putExtras(bundle);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        flagCardRead = false;
        finish();

    }

    /**
     * Guest entry for the LOGIN_FUNCIONARIO_AULAS code. The three writes leave numSocio holding
     * the member field's text, which may be empty, and the Intent carries the MAC address and
     * imprimirAulas 3 instead of tipoPedido.
     */
    public void loginGuest(){


        Bundle bundle = new Bundle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAdressWiFi = getMacAddr();
        }else{
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        if(macAdressWiFi == null){
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }
        bundle.putString("macAddress", macAdressWiFi);

        prefs.edit().putString("numSocio", "1000000").apply();
        if (prefs.contains("numSocio")) {
            prefs.edit().remove("numSocio").commit();
        }
        prefs.edit().putString("numSocio", editTextNumSocio.getText().toString()).commit();

        Intent i = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
        bundle.putString("imprimirAulas", "3");
        i.putExtras(bundle);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
