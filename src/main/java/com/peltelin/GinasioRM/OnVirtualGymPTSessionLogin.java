/*
 * Runs a login screen that identifies a gym member by card reader, username and password, or
 * member number, then opens OnVirtualGymPtSession with the session data the server returns.
 * onResume first normalises the stored preferences in correctPrefs. initAtivity then checks the
 * device licence by MAC address, wires the key listeners, lays out the fields for the configured
 * mode and asks USB permission for the reader. Reader bytes are appended to the card field, and a
 * comma or newline makes goToPtReservation post the login. Its reply either starts the next screen
 * or shows an alert that re-enables the login button. The preferences file com.onvirtualgym.tablet
 * and the field tags that time card input are shared by all of these steps.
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate only finds views, wires the input timers and the licence button. Everything that
 * depends on preferences runs from onResume, so it is redone each time the screen comes back to
 * the front.
 */
public class OnVirtualGymPTSessionLogin extends Activity{

	private LinearLayout invalid;
	private LinearLayout valid;
	private LinearLayout linearLayoutMain;
	private LinearLayout linearLayoutRepeatRequest;
	private LinearLayout linearLayoutSeparator;
	private LinearLayout linearLayoutSessaoPt;
	private LinearLayout linearLayoutLoginFuncionario;
	private LinearLayout linearLayoutOldMenu;

	private TextView textViewPasseCartao;
	private TextView versionName;

	private ProgressBar progressBar;
	private ProgressDialog progressDialog;

	private EditText editTextPassword;
	private EditText editTextUsername;
	private EditText editTextUsernameRFID;
	private EditText editTextNumSocio;


	/**
	 * Assigned in initAtivity from the same view id as bt_connect, so both names refer to one
	 * button. It is disabled while a login request or one of its dialogs is pending.
	 */
	private Button buttonLogin;
	private Button bt_connect, bt_regist;

	private SharedPreferences prefs;
	/**
	 * Static parallel lists: index i of otherEmpIDs and of otherEmpDescs hold the numFuncionario
	 * and the nickname of the same entry from getOtherPtEmployees. Both are cleared together
	 * before each refill.
	 */
	public static ArrayList<String> otherEmpIDs;
	public static ArrayList<String> otherEmpDescs;

	private String idPagamentoSessoes;
	private String duracao;
	private String nickName;
	/**
	 * Set by correctPrefs from tipoLogin3, defaulting to the num_socio string, and compared with
	 * credenci_login and num_socio to pick the fields shown and sent. Every reader of it needs
	 * correctPrefs to have run first, or equals is called on null.
	 */
	private String tipoLogin;
	private String nomeUser, numeroSocio, macAdressWiFi;
	private String numeroFuncinario;

	/**
	 * Filled from a login reply and passed as the mylist extra. The map links idPagamentoSessoes
	 * to duracao when the member has sessions; the list holds the duracao values of getPtTablet
	 * otherwise.
	 */
	HashMap<String, String> duracaoAulaPt;
	ArrayList<String> duracaoAulaPtList;

	/**
	 * Both are null unless the last parsed reply carried questionariosNPS. The NPS extras are
	 * added to an intent only when both are set.
	 */
	Integer idQuestionariosNPS;
	Integer idTipoQuestionarioNPS;

	/**
	 * device keeps the last USB device looked at in a vendor scan. serialPort is the open reader
	 * port; it is closed before a new one is opened and again in onDestroy.
	 */
	UsbDevice device;
	UsbManager usbManager;
	UsbSerialDevice serialPort;

	/**
	 * True while the employee toggle is on. Only the password field and the login button show
	 * then, and connectToServer_DataBasePT compares that password with
	 * Constants.CODIGO_ATUALIZAR_APP.
	 */
	private boolean flagLoginFunc = false;

	/**
	 * Action of the PendingIntent handed to requestPermission. The receiver's filter includes it,
	 * so the grant result reaches broadcastReceiverPtLogin.
	 */
	public final String ACTION_USB_PERMISSION = "com.peltelin.GinasioRM.OnVirtualGymPTSessionLogin.USB_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_trainer_session_login);

		versionName = (TextView)findViewById(R.id.versionName);
		// The static lists are replaced here, so each new instance starts with empty employee
		// lists.
		otherEmpIDs = new ArrayList<String>();
		otherEmpDescs = new ArrayList<String>();

		// A failed package lookup only leaves the version label unset.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionNumber = pInfo.versionName;
			versionName.setText("VERSÃO ATUAL - " + versionNumber);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);

		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
		bt_connect = (Button) findViewById(R.id.bt_connect);
		linearLayoutSessaoPt = (LinearLayout)findViewById(R.id.linearLayoutSessaoPt);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		linearLayoutLoginFuncionario = (LinearLayout)findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutOldMenu = (LinearLayout)findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout)findViewById(R.id.linearLayoutSeparator);
		bt_regist = (Button)findViewById(R.id.bt_regist);

		// beforeTextChanged sees the text before the edit, so an empty field means its first
		// character is arriving. That moment goes into the view's tag, which goToPtReservation
		// compares with the time of the login. Later characters keep the stamp; once the field is
		// emptied, the next first character restamps it.
		editTextUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				if (editTextUsername.getText().toString().length() == 0) {
					editTextUsername.setTag(Calendar.getInstance());
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		// Same first-character stamp for the card field, which tvAppend fills from the serial
		// port.
		editTextUsernameRFID.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				if (editTextUsernameRFID.getText().toString().length() == 0) {
					editTextUsernameRFID.setTag(Calendar.getInstance());
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		// Same stamp for the member number field, which also takes card input when a reader is
		// configured.
		editTextNumSocio.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				if (editTextNumSocio.getText().toString().length() == 0) {
					editTextNumSocio.setTag(Calendar.getInstance());
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		// The preference-dependent setup is left to onResume, which runs correctPrefs and
		// initAtivity after this.
		hideKeyboard();
		addLicenceButton();
		correctPrefs();
	}

	/**
	 * Wires the registration button. It posts the typed code with gymName, both stored vendor ids
	 * and a MAC address to configMacAddressWithFuncCode. When successConfigMacAddress is 1,
	 * validateMacAdress reruns the licence check so makeValid switches panels. Any other value
	 * shows the server's message. A parse error or a network failure shows the MAC address that
	 * was sent.
	 */
	private void addLicenceButton() {
		final EditText editTextLicense = (EditText)findViewById(R.id.editTextLicense);

		Button buttonAddLicense = (Button)findViewById(R.id.buttonAddLicense);
		buttonAddLicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject jsonParams= new JSONObject();
				try {
					jsonParams.put("codRegisto", editTextLicense.getText().toString());
					jsonParams.put("gymName", prefs.getString("gymName",""));
					jsonParams.put("vendorId", prefs.getString("VendorID", ""));
					jsonParams.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved", ""));

					// From Android M the wlan0 address is read through NetworkInterface; before
					// that, through WifiManager. getMacAddr returns a string on every path, so the
					// Ethernet fallback below applies only when getMacAddress gives null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						macAdressWiFi = getMacAddr();
					} else {
						macAdressWiFi = getMacAddress(getBaseContext());
					}
					if (macAdressWiFi == null) {
						macAdressWiFi = getMacAddressEthernet();
					}

					jsonParams.put("mac_address", macAdressWiFi);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

				progressDialog = ProgressDialog.show(OnVirtualGymPTSessionLogin.this, "", "Aguarde...");

				// The stored accessToken, which a login reply may have replaced, is placed in
				// RestClient.currentToken before posting. The literal default is used when nothing
				// was saved.
				RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", 0).getString("accessToken","accessToken");
				RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
						"apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {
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
									// parseInt runs on the string form. A missing key or a
									// non-numeric value throws, and the catch below then shows the
									// MAC address instead of a message.
									if (Integer.parseInt(json.getString("successConfigMacAddress")) == 1) {
										validateMacAdress();
									} else {
										showAlertDialogMessage(OnVirtualGymPTSessionLogin.this.getString(R.string.string_92), json.getString("message"));
									}
								} catch (Exception e) {
									e.printStackTrace();
									showAlertDialogMessage(OnVirtualGymPTSessionLogin.this.getString(R.string.string_92), (macAdressWiFi + ""));
								}
								// The progress dialog is dismissed after either outcome.
								progressDialog.dismiss();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								showAlertDialogMessage(OnVirtualGymPTSessionLogin.this.getString(R.string.string_92), (macAdressWiFi + ""));
								progressDialog.dismiss();
							}
						});
			}
		});
	}

	/**
	 * Runs from onResume after correctPrefs. It resets the per-visit keys and the fields, then
	 * starts the licence check. It sets listeners and the layout for the login mode and
	 * (re)attaches the card reader. Each call sets the listeners again, replacing those from the
	 * previous resume.
	 */
	public void initAtivity() {
		if (prefs.getString("showClock", "Não").equals("Sim")) {
			final TextView clockView = (TextView) findViewById(R.id.textViewClock);
			LayoutUtilities.setClock(clockView);
		} else {
			LayoutUtilities.stopClock();
		}

		getWindow().peekDecorView();
		// ModusOperandi 6 hides the class-choice button. The -1 default when it is unset leaves
		// the button shown.
		int opMode = prefs.getInt("ModusOperandi", -1);
		if(opMode == 6) {
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}

		// Activity 1 marks this screen as current, and onBackPressed removes it. loginUser is
		// removed so the next card read is not dropped by the reader callback.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("loginUser").commit();

		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final String password = bundle.getString("password");
			editTextPassword.setText(password);
			bundle.remove("password");
			final String username = bundle.getString("username");
			editTextUsername.setText(username);
			bundle.remove("username");
		}

		try {
			// Runs on every pass; its reply toggles the valid and invalid panels through
			// makeValid.
			validateMacAdress();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (prefs.contains("VendorIDRFID")) {
			bt_regist.setVisibility(View.GONE);
			prefs.edit().remove("loginUser").commit();
			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
			editTextNumSocio.setText("");
		} else {
			bt_regist.setVisibility(View.GONE);
		}

		// Puts the layout back to the configured mode, which also undoes anything the employee
		// toggle changed.
		returnFromFuncLogin();

		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap hides every input but the password, clears all fields and shows
				// the button. A second tap goes back to the mode layout.
				if (!flagLoginFunc) {
					flagLoginFunc = true;
					buttonLogin.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsernameRFID.setVisibility(View.GONE);

					editTextNumSocio.setText("");
					editTextUsername.setText("");
					editTextPassword.setText("");
					editTextUsernameRFID.setText("");
				} else {
					flagLoginFunc = false;
					returnFromFuncLogin();
				}
			}
		});

		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		// Must be assigned before any login runs, since goToPtReservation, the dialogs and the
		// alert timer enable and disable it.
		buttonLogin = (Button) findViewById(R.id.bt_connect);

		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN of Enter is handled, so one press triggers one login; ACTION_UP
				// and other keys fall through and return false.
				switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								hideKeyboard();
								// With a card reader configured, a typed username and password
								// log in by credentials (the card path never reads the password);
								// reader input that lands in the username field alone is still
								// looked up as a card.
								if (editTextPassword.length() != 0 && editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
									progressBar.setVisibility(View.VISIBLE);
									goToPtReservation(1);
									return true;
								}
								if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
									goToPtReservation(2);
									return true;
								}
								if (editTextPassword.length() == 0) {
									Toast.makeText(OnVirtualGymPTSessionLogin.this, getString(R.string.string_95), Toast.LENGTH_SHORT).show();
									return false;
								}
								if (editTextUsername.length() == 0) {
									Toast.makeText(OnVirtualGymPTSessionLogin.this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
									return false;
								}
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(1);
								return true;
						}
						break;
					default:
						break;
				}
				return false;
			}
		});

		// With a reader configured, Enter here goes the card way whenever either field has text,
		// so username and password are not sent from this field. Without a reader both fields are
		// required, and a credential login follows.
		editTextUsername.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								hideKeyboard();
								if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
									goToPtReservation(2);
									return true;
								}
								if (editTextPassword.length() != 0 && prefs.contains("VendorIDRFID")) {
									goToPtReservation(2);
									return true;
								}
								if (editTextPassword.length() == 0) {
									Toast.makeText(OnVirtualGymPTSessionLogin.this, getString(R.string.string_95), Toast.LENGTH_SHORT).show();
									return false;
								}
								if (editTextUsername.length() == 0) {
									Toast.makeText(OnVirtualGymPTSessionLogin.this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
									return false;
								}
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(1);
								return true;
						}
						break;
					default:
						break;
				}
				return false;
			}
		});

		// Any non-empty text takes the card path. goToPtReservation still drops it unless its
		// first character arrived less than ConstantsNew.timeToCard before.
		editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								hideKeyboard();
								if (editTextUsernameRFID.length() == 0) {
									Toast.makeText(OnVirtualGymPTSessionLogin.this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
									return false;
								}
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(2);
								return true;
						}
						break;
					default:
						break;
				}
				return false;
			}
		});

		// Handled only with a reader, when the member number field also takes card input. Without
		// a reader Enter is not consumed, and the button path in connectToServer_DataBasePT sends
		// numSocio instead.
		editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								hideKeyboard();
								if (!prefs.contains("VendorIDRFID")) {
									return false;
								}
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(2);
								return true;
						}
						break;
					default:
						break;
				}
				return false;
			}
		});

		// The layout follows the mode. onlyCard shows username and password. cardAndLogin with
		// visibleLogin shows credentials or the member number, by tipoLogin. cardAndLogin alone
		// shows only the card prompt and card field, with the soft keyboard hidden. With neither
		// key, the visibilities set earlier stay.
		if (prefs.contains("onlyCard")) {
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);

				if (tipoLogin.equals(getString(R.string.credenci_login))) {
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
				} else {
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText(getString(R.string.string_94));
				editTextUsernameRFID.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);

				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
			}
		}

		// Needed by onClickStart and the VendorID scan below, and by the receiver when it opens
		// the port.
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		// The receiver is registered and permission requested only when a card reader vendor id is
		// configured. Otherwise any earlier registration is dropped. This runs on every resume, so
		// the registration of an earlier resume is dropped first and each broadcast arrives once.
		if (prefs.contains("VendorIDRFID")) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

			this.unregReceiver();
			this.registerReceiver(broadcastReceiverPtLogin, filter);
			onClickStart();
		} else {
			this.unregReceiver();
		}

		// A device whose vendor id equals VendorID also gets a permission request. VendorID must
		// hold a decimal integer string, or parseInt throws. The loop breaks, so only the first
		// matching device is asked. The receiver opens a port only for the VendorIDRFID vendor.
		if (prefs.contains("VendorID")) {
			prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
			deviceList = usbManager.getDeviceList();
			if (!deviceList.isEmpty()) {
				for(Map.Entry<String,UsbDevice> entry : deviceList.entrySet()) {
					device = entry.getValue();
					int deviceVID = device.getVendorId();
					if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
						device = entry.getValue();
						PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
						usbManager.requestPermission(device, pi);
						break;
					}
				}
			}
		}

		// Fills the side menu list through ConstantsNew. correctWeights later sizes the panel that
		// holds it.
		ConstantsNew.configSideMenu(prefs, getApplicationContext(), OnVirtualGymPTSessionLogin.this, (ListView) findViewById(R.id.listViewMenu), "3");
	}

	/**
	 * A reduced version of the mode layout in initAtivity. In the card-only case it leaves the
	 * card field, the member number field, the prompt text and the keyboard mode as they are.
	 */
	private void returnFromFuncLogin() {
		if (prefs.contains("onlyCard")) {
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);

				if (tipoLogin.equals(getString(R.string.credenci_login))) {
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
				} else {
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			} else {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A card number may arrive over several chunks. Each call decodes one chunk, and tvAppend
	 * accumulates the chunks in the card field.
	 */
	UsbSerialInterface.UsbReadCallback mCallbackPtSession = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
		@Override
		public void onReceivedData(byte[] arg0) {
			// Bytes are ignored unless ConstantsNew reports this activity on the stack; a failure
			// of that check also ignores them.
			try{
				if(!ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymPTSessionLogin")){
					return;
				}
			}catch(Exception e){
				return;
			}

			// With the reader switched off by correctPrefs, an already open port still delivers,
			// and this check drops its data.
			if(!prefs.contains("VendorIDRFID")){
				return;
			}

			prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			String data = null;
			try {
				// While the loginUser key exists, every chunk is dropped. The key is removed once
				// the card field is empty, so the chunk after that gets through.
				if(prefs.contains("loginUser")) {
					if(editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
					return;
				}
				// The chunk is decoded as UTF-8. tvAppend does the view work on the UI thread
				// through runOnUiThread.
				data = new String(arg0, "UTF-8");
				if (!(data == null))
					data.concat("/n");
				tvAppend(editTextUsernameRFID, data);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Registered in initAtivity for the permission action and for attach and detach, but only the
	 * permission action is acted on. A grant for a device whose vendor id differs from
	 * VendorIDRFID is ignored.
	 */
	BroadcastReceiver broadcastReceiverPtLogin = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				synchronized (this) {

					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A refusal, or a missing device extra, leaves any existing port as it was.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

						if(device != null){
							try {
								prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								// Only the configured card reader is opened: a serial port at 9600
								// baud, 8 data bits, 1 stop bit, no parity and no flow control,
								// feeding mCallbackPtSession. Each resume asks again, so the port
								// of the earlier grant is closed first.
								if (device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID",
										"0"))) {
									if (serialPort != null) serialPort.close();
									UsbDeviceConnection connection = usbManager.openDevice(device);
									// Interface 0 of the device is used. A null result, or open()
									// returning false, leaves no reader attached, and nothing
									// reports it.
									serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
									if(serialPort != null){

										if(serialPort.open()){ //Set Serial Connection Parameters.
											serialPort.setBaudRate(9600);
											serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serialPort.setParity(UsbSerialInterface.PARITY_NONE);
											serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
											serialPort.read(mCallbackPtSession);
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
	 * super finishes the activity, then the Activity marker and any loginUser key are removed.
	 * backToChooseMode also ends here.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		prefs.edit().remove("Activity").commit();

		if (prefs.contains("loginUser")) {
			prefs.edit().remove("loginUser").commit();
		}
	}

	/**
	 * Derives the working keys from the TipoLogin3 settings before initAtivity reads them. Reads
	 * go to prefs and writes to the editor, so every check below sees the values from before this
	 * call. All edits land together at apply.
	 */
	public void correctPrefs() {
		tipoLogin = prefs.getString("tipoLogin3", this.getString(R.string.num_socio));
		SharedPreferences.Editor editor = prefs.edit();

		// When none of the four visibleLoginTipoLogin keys exists, a plain visibleLogin is
		// remembered in visibleLoginSaved.
		if ((!prefs.contains("visibleLoginTipoLogin")) && (!prefs.contains("visibleLoginTipoLogin2")) && (!prefs.contains("visibleLoginTipoLogin3")) && (!prefs.contains("visibleLoginTipoLogin4"))) {
			if (prefs.contains("visibleLogin") && (!prefs.contains("visibleLoginSaved"))) {
				editor.putString("visibleLoginSaved", "YES");
			}
		}

		// VendorIDRFIDSaved keeps the reader vendor id even while VendorIDRFID is removed, so the
		// reader can be switched back on later.
		if (prefs.contains("VendorIDRFID") && (!prefs.contains("VendorIDRFIDSaved"))) {
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
		}

		// visibleLoginTipoLogin3 wins when present: S sets visibleLogin and anything else removes
		// it. Without it, visibleLoginSaved decides.
		if (prefs.contains("visibleLoginTipoLogin3")) {
			String visibleLogin = prefs.getString("visibleLoginTipoLogin3", "S");
			if (visibleLogin.equals("S")) {
				editor.putString("visibleLogin", "YES");
			} else {
				editor.remove("visibleLogin");
			}
		} else if (prefs.contains("visibleLoginSaved")) {
			editor.putString("visibleLogin", "YES");
		} else {
			editor.remove("visibleLogin");
		}

		// Example: with VendorIDRFIDSaved at 1234, a usarCartaoTipoLogin3 of N removes
		// VendorIDRFID, which turns off every card path in this screen. Setting it back to S, or
		// removing it since S is the default, writes 1234 back.
		if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
			String usarCartao = prefs.getString("usarCartaoTipoLogin3", "S");
			if (usarCartao.equals("S")) {
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", ""));
			} else {
				editor.remove("VendorIDRFID");
			}
		}

		// apply changes the in-memory values at once, so initAtivity, run next in onResume,
		// already sees them.
		editor.apply();
	}

	@Override
	protected void onResume() {
		// Order matters here. correctPrefs sets tipoLogin and the keys initAtivity reads. The
		// fields are cleared after initAtivity, and the mode layout is applied again on top.
		super.onResume();

		hideKeyboard();

		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("onlyCode").commit();

		correctPrefs();
		initAtivity();

		editTextUsername.setText("");
		editTextPassword.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");

		if (prefs.contains("onlyCard")) {
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);

				if (tipoLogin.equals(getString(R.string.credenci_login))) {
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
				} else {
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText(getString(R.string.string_94));
				editTextUsernameRFID.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
			}
		}

		// correctFocus puts the cursor where card or typed input should land, by the same
		// visibleLogin and tipoLogin rules as the layout.
		correctWeights();
		correctFocus();

		// useOldMenu shows the old menu block with its separator; the false default hides both.
		boolean oldMenu = prefs.getBoolean("useOldMenu", false);
		if(oldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}

		// Without a reader the member number field takes digits only. With a reader its input type
		// no longer limits it to digits, because reader text arrives there too.
		if(!prefs.contains("VendorIDRFID")){
			editTextNumSocio.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			editTextNumSocio.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}

		// A true restartApp calls OnVirtualGymConfigureTablet.triggerRebirth. The key is removed
		// first, so the next resume does not call it again.
		if (prefs.contains("restartApp")){
			if (prefs.getBoolean("restartApp",false)){
				prefs.edit().remove("restartApp").apply();
				OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
			}
		}
	}

	/**
	 * Splits the screen by sideMenuSize, a percentage with default 30, when
	 * ConstantsNew.allOptions has more than one entry. Example: 30 gives the left panel weight 1 -
	 * 30/100 = 0.7 and the right 0.3. The float cast keeps 30/100 from truncating to 0. With one
	 * option or none, the left panel takes weight 1 and the right is hidden.
	 */
	private void correctWeights() {
		int sideMenuSize = prefs.getInt("sideMenuSize", 30);

		LinearLayout linearLayoutLeft = (LinearLayout)findViewById(R.id.linearLayoutLeft);
		LinearLayout linearLayoutRight = (LinearLayout)findViewById(R.id.linearLayoutRight);

		if(ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			layoutParamsLeft.weight = 1f - (float)sideMenuSize / 100;
			linearLayoutLeft.setLayoutParams(layoutParamsLeft);

			LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
			layoutParamsRight.weight = (float)sideMenuSize / 100;
			linearLayoutRight.setLayoutParams(layoutParamsRight);

			linearLayoutRight.setVisibility(View.VISIBLE);
		} else {
			LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			layoutParamsLeft.weight = 1f;
			linearLayoutLeft.setLayoutParams(layoutParamsLeft);

			linearLayoutRight.setVisibility(View.GONE);
		}
	}

	/**
	 * With visibleLogin, focus goes to the username field for credenci_login and to the member
	 * number field otherwise. Without it, focus goes to the card field, where keyboard-style
	 * reader input then lands.
	 */
	private void correctFocus() {
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		if (prefs.contains("visibleLogin")) {
			if (tipoLogin.equals(getString(R.string.credenci_login))) {
				editTextUsername.requestFocus();
			} else {
				editTextNumSocio.requestFocus();
			}
		} else {
			editTextUsernameRFID.requestFocus();
		}
	}

	/**
	 * Unregisters the receiver and closes the reader port, so neither keeps delivering into this
	 * activity. The gc calls are only requests to the runtime.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregReceiver();
		if (serialPort != null) serialPort.close();

		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * May be called whether or not the receiver is registered: the exception from unregistering an
	 * unknown receiver is swallowed.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiverPtLogin != null) {
				this.unregisterReceiver(broadcastReceiverPtLogin);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Takes a View, the shape android:onClick handlers need. It hides the keyboard and goes back
	 * like the system back key.
	 */
	public void backToChooseMode(final View v) {
		hideKeyboard();
		this.onBackPressed();
	}

	/**
	 * Sends one login. typeOfLogin 2 takes a freshly arrived card value from one of the fields;
	 * any other value sends the credentials or member number chosen by tipoLogin. Both kinds post
	 * to loginGenericReservation with gymName, showName, a MAC address and reservVersion. The
	 * reply either starts OnVirtualGymPtSession and finishes this screen, or shows a message and
	 * re-enables the button.
	 */
	public void goToPtReservation(int typeOfLogin) {

		// Offline, nothing is sent: the spinner is hidden and an alert explains. The button is not
		// touched here.
		if (!isNetworkAvailable()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection),
					getString(R.string.no_con_message));
			return;
		}

		JSONObject jsonParams= new JSONObject();
		StringEntity entity = null;
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		try {
			progressDialog = ProgressDialog.show(this, "", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
		}catch (RuntimeException e){
			if(prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");
				// Restarts whichever of the three login screens is on top of the task, with
				// CLEAR_TOP, and finishes this one. If none matches, nothing restarts.
				if(checkIfExistLoginClassActivityOnStack()){
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else if(checkIfExistLoginUserActivityOnStack()){
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}else if(checkIfExistPtLoginActivityOnStack()){
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
			return;
		}

		try {
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Disabled until the server answers. onSuccess, onFailure, the dialogs, the alert timer
		// and a dropped card read turn it back on.
		buttonLogin.setEnabled(false);

		try {
			jsonParams.put("gymName", prefs.getString("gymName",""));

			if (typeOfLogin == 2) {

				String tagRFID = null;

				Calendar now = Calendar.getInstance();

				// With a card reader, each field's tag holds the moment its first character
				// arrived, stamped by the TextWatchers in onCreate. A value is only used if that
				// moment is under one second before now. Reader input comes in a burst and passes;
				// hand typing usually does not. For example, tag 12.200 s and Enter at 12.900 s
				// gives 700 ms, so it is accepted; typing over three seconds leaves tagRFID null.
				if (editTextUsername.getText().toString().length() > 0) {
					try {
						Calendar cal = (Calendar) editTextUsername.getTag();
						long diff = now.getTimeInMillis() - cal.getTimeInMillis();
						if (diff < ConstantsNew.timeToCard) {
							tagRFID = editTextUsername.getText().toString();
						}
					} catch (Exception e) {
					}
				}

				if (editTextUsernameRFID.getText().toString().length() > 0) {
					try {
						Calendar cal = (Calendar) editTextUsernameRFID.getTag();
						long diff = now.getTimeInMillis() - cal.getTimeInMillis();
						if (diff < ConstantsNew.timeToCard) {
							tagRFID = editTextUsernameRFID.getText().toString();
						}
					} catch (Exception e) {
					}
				}

				// The fields are checked in the order username, card, member number. A later field
				// that also passes overwrites tagRFID, so the member number field wins when more
				// than one qualifies.
				if (editTextNumSocio.getText().toString().length() > 0) {
					try {
						Calendar cal = (Calendar) editTextNumSocio.getTag();
						long diff = now.getTimeInMillis() - cal.getTimeInMillis();
						if (diff < ConstantsNew.timeToCard) {
							tagRFID = editTextNumSocio.getText().toString();
						}
					} catch (Exception e) {
					}
				}

				// All three fields are cleared whether or not a value was accepted, so a slow
				// manual entry has to be entered again.
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");
				editTextNumSocio.setText("");
				progressBar.setVisibility(View.GONE);

				// With no fresh value, no request is sent and no callback will run, so the button
				// is re-enabled here.
				if (tagRFID == null) {
					buttonLogin.setEnabled(true);
					return;
				}
				progressBar.setVisibility(View.VISIBLE);

				// TipoRFID picks the form that is sent. DECIMAL passes the text through
				// hex2decimal. HEXADECIMALCONV parses the trimmed text as a decimal long and
				// passes it to decimal2hex, keeping the raw text if that throws. Any other value,
				// the Vazio default included, sends the text as read.
				if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
					tagRFID = String.valueOf(CalculationUtilities.hex2decimal(tagRFID));
				} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
					try {
						tagRFID = CalculationUtilities.decimal2hex(Long.valueOf(tagRFID.trim()));
					} catch (Exception e) {
					}
				}
				jsonParams.put("tagRFID", tagRFID.trim());
			} else {
				// If tipoLogin equals credenci_login, username and password are sent; if it equals
				// num_socio, numSocio is sent. Any other value sends neither.
				if (tipoLogin.equals(getString(R.string.credenci_login))) {
					jsonParams.put("username", editTextUsername.getText().toString());
					jsonParams.put("password", editTextPassword.getText().toString());
				} else {
					if (tipoLogin.equals(getString(R.string.num_socio))) {
						jsonParams.put("numSocio", editTextNumSocio.getText().toString());
					}
				}
			}

			if(prefs.getString("showName", "Não").equals("Sim")) {
				jsonParams.put("showName", 1);
			} else {
				jsonParams.put("showName", 0);
			}

			editTextUsername.setText("");
			editTextUsernameRFID.setText("");

			// The MAC is chosen as in validateMacAdress, and the value is also stored under
			// valorMacAdress.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				macAdressWiFi = getMacAddr();
			} else {
				macAdressWiFi = getMacAddress(getBaseContext());
			}
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			if (macAdressWiFi == null) {
				macAdressWiFi = getMacAddressEthernet();
				prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			}

			jsonParams.put("macAddress", macAdressWiFi);
			// The typeOfLogin sent to the server is 3 on every path. The card or form choice shows
			// only in which keys are present.
			jsonParams.put("typeOfLogin", 3);
			jsonParams.put("reservVersion", ConstantsNew.reservVersion);

			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		RestClient.postJson(getBaseContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation",
				entity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						// Any reply re-enables the button at once. Case 6 with a choice disables
						// it again until the dialog is answered.
						correctFocus();
						buttonLogin.setEnabled(true);

						String response = "";
						try {
							response = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						progressBar.setVisibility(View.GONE);

						int queryResult = 0;

						duracaoAulaPt = new HashMap<String, String>();
						duracaoAulaPtList = new ArrayList<String>();

						prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						try {

							JSONObject json = new JSONObject(response);

							idQuestionariosNPS = null;
							idTipoQuestionarioNPS = null;

							if (json.has("questionariosNPS")) {
								JSONObject jsonQuestionario = json.getJSONObject("questionariosNPS");
								idQuestionariosNPS = jsonQuestionario.getInt("idQuestionarios");
								idTipoQuestionarioNPS = jsonQuestionario.getInt("idTipoQuestionario");
							}

							// A token in the reply replaces the stored accessToken, which
							// addLicenceButton reads before its request.
							if (json.has("token")){
								prefs.edit().putString("accessToken", json.getString("token")).apply();
							}

							queryResult = Integer.parseInt(json.getString("successLoginGenericReservation"));

							// Any non-1 result carrying both title and message is shown as is and
							// ends the handling. The cases below therefore only see replies
							// missing one of the two. For example, a 6 with title and message
							// gives a plain alert and never the yes/no dialog.
							if (queryResult != 1 && json.has("message") && json.has("title")) {
								showAlertDialogMessage(json.getString("title"), json.getString("message"));
								return;
							}

							switch (queryResult) {
								case 0:
									showAlertDialogMessage(getString(R.string.string_106), "Por favor, tente novamente.");
									return;
								case 1:
									JSONArray jsonArrayUser = new JSONObject(response).getJSONArray("getUserTablet");
									// Each array is walked to its end, so only the last entry's
									// values are kept.
									for (int jj = 0; jj < jsonArrayUser.length(); jj++) {
										JSONObject jsonArrayObject = jsonArrayUser.getJSONObject(jj);
										nomeUser = jsonArrayObject.getString("nome");
										numeroSocio = jsonArrayObject.getString("numSocio");
									}

									JSONArray jsonArrayManager = new JSONObject(response).getJSONArray("getClientManagerTablet");
									for (int jj = 0; jj < jsonArrayManager.length(); jj++) {
										JSONObject jsonArrayObject = jsonArrayManager.getJSONObject(jj);
										numeroFuncinario = jsonArrayObject.getString("numFuncionario");
										nickName = jsonArrayObject.getString("nickname");
									}

									// getSessionOfUser takes precedence: the member's sessions go
									// as a map from idPagamentoSessoes to duracao, with
									// versionOfPt 1. Otherwise the getPtTablet durations go as a
									// list, with versionOfPt 0. If neither key exists the screen
									// stays as it is, with no message.
									if (new JSONObject(response).has("getSessionOfUser")) {
										JSONArray jsonArray = new JSONObject(response).getJSONArray("getSessionOfUser");
										for (int jj = 0; jj < jsonArray.length(); jj++) {
											JSONObject jsonArrayObject = jsonArray.getJSONObject(jj);
											idPagamentoSessoes = jsonArrayObject.getString("idPagamentoSessoes");
											duracao = jsonArrayObject.getString("duracao");
											duracaoAulaPt.put(idPagamentoSessoes, duracao);
										}

										Intent intent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
										intent.putExtra("versionOfPt", "1");
										intent.putExtra("nomeUser", nomeUser);
										intent.putExtra("numeroSocio", numeroSocio);
										intent.putExtra("numeroFuncinario", numeroFuncinario);
										intent.putExtra("nickName", nickName);
										intent.putExtra("mylist", duracaoAulaPt);

										if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
											intent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
											intent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
										}

										OnVirtualGymPTSessionLogin.this.startActivity(intent);
										OnVirtualGymPTSessionLogin.this.finish();

									} else if (new JSONObject(response).has("getPtTablet")) {

										JSONArray jsonArrayPt = new JSONObject(response).getJSONArray("getPtTablet");
										for (int jj = 0; jj < jsonArrayPt.length(); jj++) {
											JSONObject jsonArrayObject = jsonArrayPt.getJSONObject(jj);
											duracaoAulaPtList.add(jsonArrayObject.getString("duracao"));
										}

										Intent i = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
										i.putExtra("versionOfPt", "0");
										i.putExtra("nomeUser", nomeUser);
										i.putExtra("numeroSocio", numeroSocio);
										i.putExtra("numeroFuncinario", numeroFuncinario);
										i.putExtra("nickName", nickName);
										i.putExtra("mylist", duracaoAulaPtList);

										if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
											i.putExtra("idQuestionariosNPS", idQuestionariosNPS);
											i.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
										}

										OnVirtualGymPTSessionLogin.this.startActivity(i);
										OnVirtualGymPTSessionLogin.this.finish();
									}

									break;
								// cliente sem sessões
								case 6:
									// Without getPtTablet there is nothing to offer, so only the
									// message shows. With it, askOnDialog asks first and builds
									// the same version 0 launch from this reply.
									String message = json.getString("message");
									if (!json.has("getPtTablet")) {
										showAlertDialogMessage("Pack de sessões esgotadas.", message);
									} else {
										progressBar.setVisibility(View.VISIBLE);
										buttonLogin.setEnabled(false);
										askOnDialog("Pack de sessões esgotadas.", message, json);
									}
									break;

								default:
									if (new JSONObject(response).has("message")) {
										showAlertDialogMessage(getString(R.string.string_106), new JSONObject(response).getString("message"));
									} else {
										showAlertDialogMessage(getString(R.string.string_106), "Lamentamos, mas não foi possivel efectuar o login.\nPor favor, tente novamente!");
									}
									break;
							}

							// Read after any case that did not return, including after case 1 has
							// started the next screen. The lists are static, so they outlive this
							// activity.
							if (new JSONObject(response).has("getOtherPtEmployees")) {
								otherEmpIDs.clear();
								otherEmpDescs.clear();

								JSONArray jsonArray = new JSONObject(response).getJSONArray("getOtherPtEmployees");
								for (int jj = 0; jj < jsonArray.length(); jj++) {
									JSONObject JO = jsonArray.getJSONObject(jj);
									otherEmpIDs.add(JO.getString("numFuncionario"));
									otherEmpDescs.add(JO.getString("nickname"));
								}
							}

						} catch (JSONException e) {
							// A malformed reply stores ptSession as SIM and shows a toast. The
							// button was already re-enabled at the top.
							e.printStackTrace();
							prefs.edit().putString("ptSession", "SIM").apply();
							Toast.makeText(getBaseContext(), "Falha ao realizar o login.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

						// A transport failure hides the spinner, re-enables the button and
						// refocuses the input field before the toast.
						progressBar.setVisibility(View.GONE);
						buttonLogin.setEnabled(true);
						correctFocus();

						Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Shown for case 6 when getPtTablet is present. SIM launches OnVirtualGymPtSession with
	 * versionOfPt 0 from the reply passed in. NÃO clears the fields and stays on this screen.
	 */
	private void askOnDialog(String title, String message, final JSONObject json) {

		duracaoAulaPtList = new ArrayList<String>();

		AlertDialog.Builder dialog;

		// Lollipop and later get the Material alert theme; earlier versions get the default
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			dialog = new AlertDialog.Builder(this);
		}

		// Not cancelable, so only SIM or NÃO closes it, and each re-enables the button and hides
		// the spinner.
		dialog.setCancelable(false);
		dialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						buttonLogin.setEnabled(true);
						progressBar.setVisibility(View.GONE);

						try {
							// Uses the reply passed in, not the fields, which goToPtReservation
							// has already cleared. The NPS ids are the ones set when that reply
							// was parsed.
							if (json.has("getPtTablet")) {

								JSONArray jsonArrayUser = json.getJSONArray("getUserTablet");
								for (int jj = 0; jj < jsonArrayUser.length(); jj++) {
									JSONObject jsonArrayObject = jsonArrayUser.getJSONObject(jj);
									nomeUser = jsonArrayObject.getString("nome");
									numeroSocio = jsonArrayObject.getString("numSocio");
								}

								JSONArray jsonArrayManager = json.getJSONArray("getClientManagerTablet");
								for (int jj = 0; jj < jsonArrayManager.length(); jj++) {
									JSONObject jsonArrayObject = jsonArrayManager.getJSONObject(jj);
									numeroFuncinario = jsonArrayObject.getString("numFuncionario");
									nickName = jsonArrayObject.getString("nickname");
								}

								JSONArray jsonArrayPt = json.getJSONArray("getPtTablet");
								for (int jj = 0; jj < jsonArrayPt.length(); jj++) {
									JSONObject jsonArrayObject = jsonArrayPt.getJSONObject(jj);
									duracaoAulaPtList.add(jsonArrayObject.getString("duracao"));
								}

								Intent intent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("versionOfPt", "0");
								intent.putExtra("nomeUser", nomeUser);
								intent.putExtra("numeroSocio", numeroSocio);
								intent.putExtra("numeroFuncinario", numeroFuncinario);
								intent.putExtra("nickName", nickName);
								intent.putExtra("mylist", duracaoAulaPtList);

								if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
									intent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
									intent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
								}

								OnVirtualGymPTSessionLogin.this.startActivity(intent);
								OnVirtualGymPTSessionLogin.this.finish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				})
				.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editTextPassword.setText("");
						editTextUsername.setText("");
						editTextUsernameRFID.setText("");
						editTextNumSocio.setText("");
						buttonLogin.setEnabled(true);
						progressBar.setVisibility(View.GONE);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * true applies the side menu weights and shows the valid panel and the menu list. false gives
	 * the left panel the full width, hides the right panel and the list, and shows the invalid
	 * panel. validateMacAdress calls it from each outcome of the licence check.
	 */
	public void makeValid(boolean valid) {

		ListView listView = (ListView) findViewById(R.id.listViewMenu);

		if (valid) {

			correctWeights();

			this.valid.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {

			LinearLayout linearLayoutLeft = (LinearLayout)findViewById(R.id.linearLayoutLeft);
			LinearLayout linearLayoutRight = (LinearLayout)findViewById(R.id.linearLayoutRight);

			LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			layoutParamsLeft.weight = 1f;
			linearLayoutLeft.setLayoutParams(layoutParamsLeft);

			linearLayoutRight.setVisibility(View.GONE);

			this.valid.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Button handler that reruns the licence check with freshly loaded preferences.
	 */
	public void repetirPedido(View view) {
		try {
			prefs = getSharedPreferences("com.onvirtualgym.tablet", 0);
			validateMacAdress();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an alert and resets the login state when it closes, either by Ok or by a 10-second
	 * timer. ClicarOk tells the timer that Ok was already pressed.
	 */
	private void showAlertDialogMessage(String title, String mensagem) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		builder.setTitle(title);
		builder.setMessage(mensagem);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				prefs.edit().remove("loginUser").commit();

				editTextUsername.setText("");
				editTextPassword.setText("");
				editTextUsernameRFID.setText("");
				buttonLogin.setEnabled(true);
				prefs.edit().putString("ClicarOk", "NAO").commit();

			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		final AlertDialog dialog = builder.create();
		try {
			// A failure to show, such as on a finishing activity, is ignored, and the timer below
			// still runs.
			dialog.show();
		} catch (Exception e) {
		}

		// Example: Ok at 4 s clears the fields and writes ClicarOk. At 10 s the timer sees the
		// key, skips its own clearing and dismiss, re-enables the button and removes the key. With
		// no tap, the timer clears the fields and dismisses the dialog itself.
		new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (dialog != null) {
					if (!prefs.contains("ClicarOk")) {

						prefs.edit().remove("loginUser").commit();

						editTextUsername.setText("");
						editTextPassword.setText("");
						editTextUsernameRFID.setText("");
						dialog.dismiss();
					}
				}

				buttonLogin.setEnabled(true);
				prefs.edit().remove("ClicarOk").commit();
			}
		}.start();
	}

	/**
	 * Button handler that opens OnVirtualGymPtSession without the member extras, adding only NPS
	 * ids kept from the last reply, and finishes this screen.
	 */
	public void startChooseClasses(View view) {
		Intent i = new Intent(getApplicationContext(), OnVirtualGymPtSession.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
			i.putExtra("idQuestionariosNPS", idQuestionariosNPS);
			i.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
		}

		startActivity(i);
		finish();

	}

	/**
	 * With no focused view, getCurrentFocus gives null. The exception that follows is caught and
	 * logged, and the keyboard stays as it is.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			if (imm.isAcceptingText()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Login button handler. With the employee toggle on and the password equal to
	 * Constants.CODIGO_ATUALIZAR_APP, set by the licence check, it opens OnVirtualGymUpdateApp
	 * instead of logging in. Otherwise it requires the fields that tipoLogin selects and calls
	 * goToPtReservation(1).
	 */
	public void connectToServer_DataBasePT(View view) throws UnsupportedEncodingException, JSONException {
		hideKeyboard();

		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) && flagLoginFunc) {

			editTextPassword.setText("");

			Intent i = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			if (tipoLogin.equals(getString(R.string.credenci_login))) {
				if (editTextPassword.length() == 0) {
					Toast.makeText(this, getString(R.string.string_95), Toast.LENGTH_SHORT).show();
					return;
				}
				if (editTextUsername.length() == 0) {
					Toast.makeText(this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (editTextNumSocio.length() == 0) {
					Toast.makeText(this, getString(R.string.string_98), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			progressBar.setVisibility(View.VISIBLE);
			goToPtReservation(1);
		}
	}

	/**
	 * Counts any active network as available, without checking that it is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Convenience overload that passes in the current network state.
	 */
	public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
		Boolean isConnected = isNetworkAvailable();
		validateMacAdress(isConnected);
	}

	/**
	 * Checks the licence of this device: a GET to apiUsers.php with method checkLicenseTablets,
	 * gymName and the MAC address. Offline, it only shows the no-connection alert and leaves the
	 * panels as they are.
	 */
	public void validateMacAdress(Boolean isConnected) throws JSONException, UnsupportedEncodingException {

		if (!isConnected) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection),
					getString(R.string.no_con_message));
			return;
		}

		linearLayoutRepeatRequest.setVisibility(View.GONE);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		RequestParams requestParams = new RequestParams();
		requestParams.put("method", "checkLicenseTablets");
		requestParams.put("gymName", prefs.getString("gymName", ""));
		requestParams.put("macAddress", macAdressWiFi);

		RestClient.get("apiUsers.php", requestParams, new AsyncHttpResponseHandler() {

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
					// makeValid(true) runs before the codes are read. If checkLicenseTablets is
					// missing or empty, the JSONException turns the panels back to invalid.
					if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
						makeValid(true);
						// The first entry's codigo and codigoConfiguracoes go into static fields.
						// connectToServer_DataBasePT compares the password with the second one.
						ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets")
								.getJSONObject(0).getString("codigo");
						Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets")
								.getJSONObject(0).getString("codigoConfiguracoes");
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

			// Any transport failure marks the licence invalid, with the same toast as a rejected
			// licence.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG).show();
				makeValid(false);
			}
		});
	}

	/**
	 * Button handler that opens OnVirtualGymRegistActivity and finishes this screen.
	 */
	public void changeToRegistActivity(View view) {
		startActivity(new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class));
		finish();
	}

	/**
	 * Returns the Wi-Fi MAC only when Wi-Fi is on and the supplicant state maps to CONNECTED or
	 * OBTAINING_IPADDR. Otherwise it returns null, and callers fall back to getMacAddressEthernet.
	 */
	public String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;
		if (wimanager.isWifiEnabled()) {
			WifiInfo winfo = wimanager.getConnectionInfo();
			if (winfo != null) {
				NetworkInfo.DetailedState b = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
				if ((b == NetworkInfo.DetailedState.CONNECTED) || (b == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
					macAddress = winfo.getMacAddress();
				}
			}
		}
		return macAddress;
	}

	/**
	 * Reads the whole file in 1024-char chunks into a buffer with initial capacity BUFLEN. The
	 * reader is closed in finally, including when a read throws.
	 */
	public static String loadFileAsString(String filename) throws java.io.IOException {
		final int BUFLEN=1000;
		BufferedReader is = new BufferedReader (new FileReader(filename));
		try {
			String ret="";
			int read=0;
			char[] buffer = new char[1024];
			StringBuffer sb = new StringBuffer(BUFLEN);
			while ((read=is.read(buffer))!=-1)
				sb.append(String.valueOf(buffer, 0, read));
			ret=sb.toString();
			return ret;
		} finally {
			is.close();
		}
	}

	/**
	 * Reads eth0's address from sysfs, uppercases it and keeps 17 chars, the length of six hex
	 * pairs with five colons. Example: "aa:bb:cc:dd:ee:ff\n" gives "AA:BB:CC:DD:EE:FF". A missing
	 * file gives null.
	 */
	public String getMacAddressEthernet() {
		String macSerial = "";
		String res = null;
		try {
			macSerial = loadFileAsString("/sys/class/net/eth0/address");
			res = macSerial.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Uses only the interface named wlan0. Each byte is written by toHexString without padding and
	 * in lowercase, so a byte 0x0A becomes "a" and bytes 02 1A give "2:1a". A null hardware
	 * address returns an empty string. No wlan0, or any exception, returns the literal at the end.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}
				StringBuilder res = new StringBuilder();
				for (byte b : macBytes) {
					res.append(Integer.toHexString(b & 0xFF) + ":");
				}
				if (res.length() > 0) {
					res.deleteCharAt(res.length() - 1);
				}
				return res.toString();
			}
		} catch (Exception ex) {
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Asks permission for the first attached device whose vendor id equals VendorIDRFID, which
	 * must parse as a decimal integer. The answer arrives as an ACTION_USB_PERMISSION broadcast,
	 * and broadcastReceiverPtLogin opens the port.
	 */
	public void onClickStart() {
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
		deviceList = usbManager.getDeviceList();
		if (!deviceList.isEmpty()) {
			for(Map.Entry<String,UsbDevice> entry : deviceList.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					device = entry.getValue();
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(device, pi);
					break;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. It appends each reader chunk to ftv and fires the card login when a
	 * chunk carries a terminator.
	 */
	private void tvAppend(final EditText ftv, final CharSequence ftext) {
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		runOnUiThread(new Runnable() {

			public void run() {
				// The loginUser gate is checked again here at run time, with the same rule as in
				// the callback.
				if (prefs.contains("loginUser")) {
					if (editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
					return;
				}
				ftv.append(ftext);

				// The chunk just appended, not the whole field, is checked for a comma or newline.
				// Example: chunks "04A1" then "B2\n" fill the field with "04A1B2\n", and only the
				// second calls goToPtReservation(2), which reads the whole field.
				if (ftext.toString().contains(",") || ftext.toString().contains("\n")) {
					try {
						if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
							// Only checks the tag here; goToPtReservation converts it, once.
							long numero = CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
						}
						goToPtReservation(2);
					} catch (NumberFormatException e) {
						// A card that hex2decimal rejects under DECIMAL is cleared from the field
						// before any request is sent.
						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						editTextUsernameRFID.setText("");
					}
				}
			}
		});
	}

	/**
	 * getRunningTasks(1) yields the top task only. This returns true when that task's top activity
	 * short name contains VirtualGymLoginClassActivity. Any Throwable is logged and gives false.
	 */
	public Boolean checkIfExistLoginClassActivityOnStack() {
		try {
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1); // get the info from ActivityManager
			for(Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator(); iterator.hasNext();) {
				// get the info containing the Activities in the existing activity stack
				ActivityManager.RunningTaskInfo aTask = iterator.next();
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if(aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
					return true;
				}
			}
		} catch(Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}

	/**
	 * Same check as above for VirtualGymLoginActivity, matched as a substring of the top
	 * activity's short name.
	 */
	public Boolean checkIfExistLoginUserActivityOnStack() {
		try {
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1); // get the info from ActivityManager
			for(Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator(); iterator.hasNext();) {
				// get the info containing the Activities in the existing activity stack
				ActivityManager.RunningTaskInfo aTask = iterator.next();
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if(aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
					return true;
				}
			}
		} catch(Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}

	/**
	 * Same check for this activity's own class name; goToPtReservation uses it last, after the two
	 * other login screens.
	 */
	public Boolean checkIfExistPtLoginActivityOnStack() {
		try {
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1); // get the info from ActivityManager
			for(Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator(); iterator.hasNext();) {
				// get the info containing the Activities in the existing activity stack
				ActivityManager.RunningTaskInfo aTask = iterator.next();
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if(aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
					return true;
				}
			}
		} catch(Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}
}
