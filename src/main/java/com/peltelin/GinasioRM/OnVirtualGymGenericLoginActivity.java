/*
 * Runs a kiosk login screen for one reservation mode. It first asks the server whether this
 * device's MAC address is registered for the gym, and shows either the login form or an invalid
 * panel. A member then logs in with a username and password, a member number, or a card read
 * through a USB serial reader. Each resume runs correctPrefs and then initAtivity, which reset the
 * fields, recheck the device, lay out the screen, bind listeners and register the USB receiver.
 * Card bytes flow from mCallbackGeneric to tvAppend to goToReservation(2), which posts the login
 * and then opens the next activity, prints a ticket or shows a dialog. State is shared through the
 * "com.onvirtualgym.tablet" preferences and the static lists in ConstantsNew.
 */
package com.peltelin.GinasioRM;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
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
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;
import com.peltelin.GinasioRM.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymGenericLoginActivity extends Activity {

	/**
	 * Holds the member number; it is read only when tipoLogin is not the credentials type, and its
	 * text is sent as "numSocio".
	 */
	private EditText editTextNumSocio;
	private EditText editTextPassword, editTextUsername, editTextUsernameRFID;
	/**
	 * valid and invalid are swapped by makeValid; linearLayoutRepeatRequest is hidden whenever a
	 * device check starts with a network present.
	 */
	private LinearLayout valid, invalid, linearLayoutRepeatRequest,linearLayoutLoginFuncionario, linearLayoutSessaoPt,linearLayoutOldMenu,linearLayoutSeparator;
	private Button buttonLogin, bt_connect, bt_regist, buttonChooseClass;
	private ProgressBar progressBar;
	/**
	 * Last address found by the wlan0, WifiManager or eth0 lookups; it is sent to the server and
	 * also shown as the message of the registration error dialogs.
	 */
	private String macAdressWiFi;
	SharedPreferences prefs;
	/**
	 * Action of the PendingIntent given to UsbManager.requestPermission; the receiver filters on
	 * it to get the permission answer.
	 */
	String ACTION_USB_PERMISSION = "com.peltelin.GinasioRM.OnVirtualGymGenericLoginActivity.USB_PERMISSION";
	private TextView versionName,textPageTitle,textViewPasseCartao;
	/**
	 * Set in correctPrefs from key "tipoLogin4" (default: the num_socio string); compared with
	 * credenci_login and num_socio to choose which fields are shown, focused and sent.
	 */
	String tipoLogin;
	/**
	 * Taken from the intent extra "currentModeId", or "Não disponivel" when absent; sent as
	 * idTiposReserva and used to build the side menu.
	 */
	String currentModeID;
	String currentModeDesc;
	/**
	 * Percentage of the width given to the right-hand menu panel by correctWeights; defaults to
	 * 30.
	 */
	int sideMenuSize;
	/**
	 * Toggled by taps on linearLayoutLoginFuncionario; while true only the password field shows,
	 * and startCredentialsLogin compares its text with CODIGO_ATUALIZAR_APP.
	 */
	private boolean flagLoginFunc=false;
	/**
	 * Reset to null on each login response and filled only when the response carries
	 * "questionariosNPS"; they are passed on only when both are set.
	 */
	Integer idTipoQuestionarioNPS,idQuestionariosNPS;
	UsbDevice device;
	UsbManager usbManager;
	/**
	 * Opened by the permission receiver, closed before each reopen and in onDestroy.
	 */
	UsbSerialDevice serialPort;

	/**
	 * Created with the activity on the main thread, so disconnectCallback runs on the UI thread
	 * and may touch views.
	 */
	private Handler disconnectHandler = new Handler();

	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {
			enableLogin();
		}
	};

	/**
	 * Each call removes the pending callback before posting a new one, so enableLogin runs 10 s
	 * after the last interaction: touches at 0 s and 7 s give one reset at 17 s.
	 */
	public void resetDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, 10*1000);
	}

	/**
	 * Called from onStop so no reset runs against a screen that is not shown.
	 */
	public void stopDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * Any touch or key on this screen pushes the field reset back by another 10 s.
	 */
	@Override
	public void onUserInteraction() {
		resetDisconnectTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopDisconnectTimer();
	}

	/**
	 * Must run after setContentView, since every lookup reads the inflated layout. buttonLogin and
	 * bt_connect are both bound to R.id.bt_connect, so they are the same view.
	 */
	public void importAssets() {
		// The same preferences file is reopened by name in several methods below; all of them read
		// and write the one store.
		prefs = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
		versionName = (TextView) findViewById(R.id.versionName);
		textPageTitle = (TextView) findViewById(R.id.textPageTitle);
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
		linearLayoutOldMenu = (LinearLayout)findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout)findViewById(R.id.linearLayoutSeparator);
		buttonLogin = (Button) findViewById(R.id.bt_connect);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		bt_connect = (Button) findViewById(R.id.bt_connect);
		buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_login);
		importAssets();

		// The version label is cosmetic; a missing package only logs and leaves the label unset.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			versionName.setText("VERSÃO ATUAL - "+version);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// correctPrefs runs here so tipoLogin is set before any listener or timer reads it;
		// onResume runs it again before initAtivity.
		hideKeyboard();
		addLicenceButton();
		correctPrefs();
	}
	
	private void addLicenceButton(){
        // The button sends the typed code, gym name, both vendor ids and the MAC to
        // configMacAddressWithFuncCode; a success reruns validateMacAdress so the screen can turn
        // valid without a restart.
        final EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
        Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
        
        buttonAddLicense.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject jsonObjectSend = new JSONObject();
				try {
					jsonObjectSend.put("codRegisto", editTextLicense.getText().toString());
					jsonObjectSend.put("gymName", prefs.getString("gymName", ""));
					jsonObjectSend.put("vendorId", prefs.getString("VendorID", ""));
					jsonObjectSend.put("vendorIdRFID",prefs.getString("VendorIDRFIDSaved", ""));
					// On API 23+ the wlan0 interface is read, and getMacAddr never returns null,
					// so the eth0 fallback is reached only when WifiManager finds no connected
					// Wi-Fi.
					if (Build.VERSION.SDK_INT >= 23) {
						macAdressWiFi = getMacAddr();
					} else {
						macAdressWiFi = getMacAddress(getBaseContext());
					}

					if (macAdressWiFi == null) {
						macAdressWiFi = getMacAddressEthernet();

					}

					jsonObjectSend.put("mac_address", macAdressWiFi);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringEntity entity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
				final ProgressDialog progressDialogCheckLicenceKey = ProgressDialog.show(OnVirtualGymGenericLoginActivity.this, "", getString(R.string.string_91));

				// The stored access token is copied into RestClient before the call; if the key is
				// absent the literal default is used.
				RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

				RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String serverResponse = "";
						try {
							serverResponse = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							JSONObject jsonObject = new JSONObject(serverResponse);
							// Only 1 counts as success; any other number shows the server's
							// message, while a missing key or a non-numeric value throws and is
							// caught below.
							int successLogin = Integer.parseInt(jsonObject.getString("successConfigMacAddress"));
							if (successLogin == 1) {
								validateMacAdress();
							}else{
                                showAlertDialogMessage(getString(R.string.string_92), jsonObject.getString("message"));
                            }
						} catch (Exception e) {
							e.printStackTrace();
							// When the reply cannot be parsed, the dialog shows the MAC address
							// that was sent.
							showAlertDialogMessage(getString(R.string.string_92), ""+macAdressWiFi);
						}

						// The progress dialog is dismissed after every success path, including
						// parse errors, and onFailure dismisses it too.
						progressDialogCheckLicenceKey.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessage(getString(R.string.string_92), ""+macAdressWiFi);

						progressDialogCheckLicenceKey.dismiss();
					}
				});
			}
		});
		
	}

	/**
	 * Called on every onResume. It resets the title, fields and login marker, starts the device
	 * check, lays out the screen, rebinds listeners, (re)registers the USB receiver and finally
	 * focuses the right field.
	 */
	public void initAtivity() {
		// The clock runs only when "showClock" is "Sim"; any other value, or the default "Não",
		// stops it.
		if ((prefs.getString("showClock", "Não").equals("Sim"))) {
			LayoutUtilities.setClock((TextView) findViewById(R.id.textViewClock));
		} else {
			LayoutUtilities.stopClock();
		}
		sideMenuSize = prefs.getInt("sideMenuSize", 30);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			if (extras.containsKey("currentModeId")) {
				currentModeID = (String) extras.get("currentModeId");
			} else {
				currentModeID = "Não disponivel";
			}

			// allOptionsIds and allOptions are parallel lists: with ids ["3","7"] and
			// currentModeID "7", index 1 of allOptions becomes the title. With no match, the title
			// and currentModeDesc keep their earlier values.
			int counter = 0;
			for (String ids : ConstantsNew.allOptionsIds) {
				if (ids.equals(currentModeID)) {
					currentModeDesc = ConstantsNew.allOptions.get(counter);
					textPageTitle.setText(currentModeDesc);
				}
				counter++;
			}

		}

		// "Activity" = 1 marks this screen as open (onBackPressed removes it); "loginUser" is
		// cleared so no earlier user is kept.
		prefs.edit().putInt("Activity", 1).apply();
		prefs.edit().remove("loginUser").apply();

		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");

		// The device check is asynchronous; its reply later calls makeValid, after the layout
		// below has been set.
		validateMacAdress();
		
		// Both branches hide bt_regist; the card branch also clears the fields again.
		if (prefs.contains("VendorIDRFID") ){
			
			bt_regist.setVisibility(View.GONE);
			prefs.edit().remove("loginUser").apply();

			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
			editTextNumSocio.setText("");
		}else{
			bt_regist.setVisibility(View.GONE);
		}

		// configDecorView has an empty body, so this call changes nothing.
		configDecorView();

		configScreen();

		configEvents();

		// The USB receiver is only registered while card login is on. The permission result and
		// attach or detach events all arrive through it. This runs on every resume, so the
		// registration of an earlier resume is dropped first and each broadcast arrives once.
		if (prefs.contains("VendorIDRFID")) {
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			unregReceiver();
			registerReceiver(broadcastReceiverGenericLogin, filter);
			// Asks for USB permission on a matching reader; the answer arrives through the
			// receiver just registered.
			onClickStart();
		} else {
			// Without a card reader the receiver is only removed, so stale USB broadcasts are not
			// handled.
			unregReceiver();
		}

		ConstantsNew.configSideMenu(prefs,getApplicationContext(),OnVirtualGymGenericLoginActivity.this,(ListView) findViewById(R.id.listViewMenu),currentModeID);

		// Runs last so focus goes to the field that configScreen has just made visible.
		enableLogin();
	}

	public void configDecorView() {
	}

	/**
	 * Derives the keys the screen reads ("visibleLogin", "VendorIDRFID") from the per-mode
	 * settings ("visibleLoginTipoLogin4", "usarCartaoTipoLogin4"). It keeps backups in
	 * "visibleLoginSaved" and "VendorIDRFIDSaved" so a value removed for one mode can be restored
	 * later. All writes go through one editor applied at the end.
	 */
	public void correctPrefs() {
		tipoLogin =prefs.getString("tipoLogin4", getString(R.string.num_socio));
		SharedPreferences.Editor editor = prefs.edit();
		// Only when no per-mode visibility key exists yet, an existing "visibleLogin" is recorded
		// as "visibleLoginSaved" = "YES" before it can be removed below.
		if (!prefs.contains("visibleLoginTipoLogin")
				&& !prefs.contains("visibleLoginTipoLogin2")
				&& !prefs.contains("visibleLoginTipoLogin3")
				&& !prefs.contains("visibleLoginTipoLogin4")) {
			if (prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved")) {
				editor.putString("visibleLoginSaved", "YES");
			}
		}


		// Keeps a backup of the reader's vendor id the first time it is seen, since "VendorIDRFID"
		// itself may be removed below.
		if (prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved")) {
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
		}

		// A per-mode setting wins: "S" shows the login fields, any other value hides them. Without
		// that key, the backup from "visibleLoginSaved" decides.
		if (prefs.contains("visibleLoginTipoLogin4")) {
			if (prefs.getString("visibleLoginTipoLogin4", "S").equals("S")) {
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

		// With a known reader, the card login stays on when "usarCartaoTipoLogin4" is "S" or
		// absent. Any other value removes "VendorIDRFID", so every later check treats the tablet
		// as having no reader.
		if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
			if (prefs.getString("usarCartaoTipoLogin4", "S").equals("S")) {
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", ""));
			} else {
				editor.remove("VendorIDRFID");
			}
		}

		editor.apply();
	}

	/**
	 * correctPrefs must run before initAtivity, because initAtivity, configScreen and configEvents
	 * all read "visibleLogin" and "VendorIDRFID".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		correctPrefs();

		initAtivity();

		// The side-menu size is reread and the layout applied again after initAtivity has set the
		// mode and rebuilt the menu.
		sideMenuSize = prefs.getInt("sideMenuSize", 30);
		configScreen();

		// The old menu and its separator appear only when "useOldMenu" is true.
		if(prefs.getBoolean("useOldMenu", false)){
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		}else{
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}
		// A numeric keyboard is used only for member-number login without a card reader; otherwise
		// free text is allowed.
		if (!prefs.contains("VendorIDRFID")) {
			if (tipoLogin.equals(getString(R.string.num_socio))) {
				editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
			}
		} else {
			editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}

		// The flag is removed before the restart is triggered, so the restart happens once.
		if (prefs.contains("restartApp") && prefs.getBoolean("restartApp", false)) {
			prefs.edit().remove("restartApp").apply();
			OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
		}

	}

	/**
	 * With more than one option, the left weight is 1 - s/100 and the right weight is s/100: s =
	 * 30 gives 0.7 and 0.3. With one option or none, the right panel is hidden and the left takes
	 * the full width.
	 */
	private void correctWeights() {
		LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

		if (ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1.0f - ((float) sideMenuSize / 100);
			linearLayoutLeft.setLayoutParams(paramsLeft);

			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
			paramsRight.weight = ((float) sideMenuSize / 100);
			linearLayoutRight.setLayoutParams(paramsRight);

			linearLayoutRight.setVisibility(View.VISIBLE);

		} else {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1.0f;
			linearLayoutLeft.setLayoutParams(paramsLeft);

			linearLayoutRight.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the USB broadcasts and releases the reader port so they are not left open after
		// the activity is gone.
		unregReceiver();
		if (serialPort != null) serialPort.close();

		// GARBAGE COLLECTION
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; the
	 * exception is swallowed so callers can unregister without tracking state.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiverGenericLogin != null) {
				unregisterReceiver(broadcastReceiverGenericLogin);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * getCurrentFocus can be null when no view has focus; the resulting exception is caught and
	 * only logged.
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
	 * true shows the form and menu and recomputes the panel weights; false hides the menu, gives
	 * the left panel the full width and shows the invalid panel.
	 */
	public void makeValid(boolean isValid) {
		ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		if (isValid) {
			correctWeights();
			valid.setVisibility(View.VISIBLE);
			listViewMenu.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {
			LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
			LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1.0f;
			linearLayoutLeft.setLayoutParams(paramsLeft);

			linearLayoutRight.setVisibility(View.GONE);

			valid.setVisibility(View.GONE);
			listViewMenu.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports true whenever an active network exists, whether or not the server can be reached;
	 * the request handlers cover that case.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public void validateMacAdress() {
		validateMacAdress(isNetworkAvailable());
	}

	/**
	 * With no network, it hides the progress bar, shows a dialog and stops, leaving
	 * linearLayoutRepeatRequest as it is. Otherwise it stores the MAC in "valorMacAdress" (commit,
	 * so written before the request) and asks checkLicenseTablets. A success stores two server
	 * codes in static fields, and startCredentialsLogin later compares the password with one of
	 * them.
	 */
	public void validateMacAdress(Boolean isConnected) {
		if (!isConnected) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			return;
		}
		linearLayoutRepeatRequest.setVisibility(View.GONE);
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}
		// The Wi-Fi result is stored even when null, then overwritten by the eth0 address.
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}
		RequestParams params = new RequestParams();
		params.put("method", "checkLicenseTablets");
		params.put("gymName", prefs.getString("gymName", ""));
		params.put("macAddress", macAdressWiFi);

		RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String serverResponse = "";
				try {
					serverResponse = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObject = new JSONObject(serverResponse);
					int successCheckLicenseTablet = Integer.parseInt(jsonObject.getString("successCheckLicenseTablets"));
					// Only 1 shows the form; any other value, or a JSON error, shows the invalid
					// panel and a toast.
					if (successCheckLicenseTablet == 1) {
						makeValid(true);
						// Codes are read from the first entry of "checkLicenseTablets"; the
						// response must carry at least one entry.
						ConstantsNew.LOGIN_FUNCIONARIO_AULAS = jsonObject.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
						Constants.CODIGO_ATUALIZAR_APP =jsonObject.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
					}
					else {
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
				Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG).show();
				makeValid(false);
			}
		});
	}

	/**
	 * Fields are chosen by "cardAndLogin", "visibleLogin", "onlyCard" and tipoLogin. "onlyCard" is
	 * applied after the first "cardAndLogin" block and overrides it. Without "onlyCard",
	 * "cardAndLogin" plus "visibleLogin" shows the fields for tipoLogin, and "cardAndLogin" alone
	 * shows only the card prompt with the keyboard hidden. With neither key, visibilities stay as
	 * they were.
	 */
	public void configScreen() {
		if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);

				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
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
		if (prefs.contains("onlyCard")) {
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextPassword.setVisibility(View.VISIBLE);

		} else {
			if (prefs.contains("cardAndLogin")) {
				if (prefs.contains("visibleLogin")) {
					linearLayoutSessaoPt.setVisibility(View.GONE);

					textViewPasseCartao.setVisibility(View.GONE);
					bt_connect.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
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
					// Card-only mode keeps the soft keyboard hidden, since input comes from the
					// reader.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					linearLayoutSessaoPt.setVisibility(View.GONE);

					textViewPasseCartao.setVisibility(View.VISIBLE);
					textViewPasseCartao.setText(R.string.string_94);
					bt_regist.setVisibility(View.GONE);
					bt_connect.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.GONE);
				}

			}
		}

		correctWeights();

		// For ModusOperandi 6, 0 or 1 the choose-class button is hidden; other values, including
		// the -1 default, leave it as it is.
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
		if(ModusOperandi==6 || ModusOperandi==0 || ModusOperandi==1){
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}

		// The card field is shown only while card login is on; it receives the reader's text.
		if (prefs.contains("VendorIDRFID")) {
			editTextUsernameRFID.setVisibility(View.VISIBLE);
		} else {
			editTextUsernameRFID.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every resume; each set...Listener call replaces the listener of the previous resume,
	 * so handlers are not stacked.
	 */
	public void configEvents() {

		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap switches to staff mode, with only the password field shown and
				// empty; the next tap leaves it and lets configScreen restore the normal fields.
				if(flagLoginFunc==false){
					flagLoginFunc=true;
					buttonLogin.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsernameRFID.setVisibility(View.GONE);
					editTextNumSocio.setText("");
					editTextUsername.setText("");
					editTextPassword.setText("");
					editTextUsernameRFID.setText("");
				}else{
					flagLoginFunc=false;
					configScreen();
				}
			}
		});

		// Key listeners return true only when they start a login, so Enter is consumed; every
		// other key or action returns false and gets the default handling.
		editTextPassword.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (editTextPassword.length() == 0) {
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, R.string.string_95, Toast.LENGTH_SHORT).show();
							return false;
						} else if (editTextUsername.length() == 0) {
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, R.string.string_96, Toast.LENGTH_SHORT).show();
							return false;
						}
						goToReservation(1);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});

		// Only with a card reader does Enter in the username field start a login; it requires both
		// username and password.
		if (prefs.contains("VendorIDRFID")) {

			bt_regist.setVisibility(View.GONE);

			editTextUsername.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							hideKeyboard();
							if (editTextPassword.length() == 0) {
								Toast.makeText(OnVirtualGymGenericLoginActivity.this, getString(R.string.string_95), Toast.LENGTH_SHORT).show();
								return false;
							} else if (editTextUsername.length() == 0) {
								Toast.makeText(OnVirtualGymGenericLoginActivity.this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
								return false;
							}
							goToReservation(1);
							return true;

						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			});
		}
		// Enter in the card field starts a card login (tipoCartao 2) if the field has text; an
		// empty field only shows a toast.
		editTextUsernameRFID.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						hideKeyboard();
						if (editTextUsernameRFID.length() == 0) {
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, R.string.string_97, Toast.LENGTH_SHORT).show();
							return false;
						}
						goToReservation(2);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});
		editTextPassword.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startCredentialsLogin();
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});
		editTextNumSocio.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startCredentialsLogin();
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});
		bt_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCredentialsLogin();
			}
		});
		// Clears the reservation lists in ConstantsNew so no earlier login's data remains, then
		// leaves this screen the same way the back key does.
		buttonChooseClass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConstantsNew.reservationEmpIDs.clear();
				ConstantsNew.reservationEmpDescs.clear();
				ConstantsNew.reservationOptionsIDs.clear();
				ConstantsNew.reservationOptionsDescs.clear();
				ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
				ConstantsNew.reservationOptionsDescsSenha.clear();
				ConstantsNew.reservationOptionsDescsButton.clear();

				hideKeyboard();
				onBackPressed();
			}
		});
	}

	/**
	 * In staff mode, a password equal to CODIGO_ATUALIZAR_APP opens OnVirtualGymUpdateApp instead
	 * of logging in. Otherwise the fields required by tipoLogin are checked (username and
	 * password, or member number) and an empty one stops with a toast.
	 */
	public void startCredentialsLogin() {

		if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) && flagLoginFunc == true) {
			editTextPassword.setText("");

			Intent intent = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else{
			if (tipoLogin.equals(getString(R.string.credenci_login))) {
				if (editTextPassword.length() == 0) {
					Toast.makeText(OnVirtualGymGenericLoginActivity.this, getString(R.string.string_95), Toast.LENGTH_SHORT).show();
					return;
				} else if (editTextUsername.length() == 0) {
					Toast.makeText(OnVirtualGymGenericLoginActivity.this, getString(R.string.string_96), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (editTextNumSocio.length() == 0) {
					Toast.makeText(OnVirtualGymGenericLoginActivity.this, R.string.string_98, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			goToReservation(1);
		}
	}

	/**
	 * After the default back handling, the open-screen marker and any stored login user are
	 * removed with commit, so they are written at once.
	 */
	public void onBackPressed() {
		super.onBackPressed();

		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		prefs.edit().remove("Activity").commit();

		if (prefs.contains("loginUser")) {
			prefs.edit().remove("loginUser").commit();
		}

	}

	/**
	 * Resets the screen for the next member: it hides the progress bar, re-enables the button,
	 * empties every field and focuses the card, username or member-number field, depending on the
	 * mode.
	 */
	public void enableLogin() {
		progressBar.setVisibility(View.GONE);
		buttonLogin.setEnabled(true);

		editTextNumSocio.setText("");
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");

		if (prefs.contains("VendorIDRFID")) {
			hideKeyboard();
			editTextUsernameRFID.requestFocus();
		} else {
			if (tipoLogin.equals(getString(R.string.credenci_login))) {
				editTextUsername.requestFocus();
			} else {
				editTextNumSocio.requestFocus();
			}
		}
	}

	/**
	 * tipoCartao 2 sends the card field as "tagRFID"; any other value sends username and password
	 * or "numSocio", following tipoLogin. The login button stays disabled until a response or an
	 * error calls enableLogin.
	 */
	public void goToReservation(final Integer tipoCartao) {
		if (!isNetworkAvailable()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		buttonLogin.setEnabled(false);

		// Limpar ArrayLists
		ConstantsNew.reservationEmpIDs.clear();
		ConstantsNew.reservationEmpDescs.clear();
		ConstantsNew.reservationOptionsIDs.clear();
		ConstantsNew.reservationOptionsDescs.clear();
		ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
		ConstantsNew.reservationOptionsDescsSenha.clear();
		ConstantsNew.reservationOptionsDescsButton.clear();

		JSONObject jsonObjectSend = new JSONObject();
		try {
			jsonObjectSend.put("gymName", prefs.getString("gymName", ""));
			if (tipoCartao == 2) {
				String valorEditText = editTextUsernameRFID.getText().toString();
				Log.d("RESTCLIENT", "valorEditText -> "+valorEditText);
				// "DECIMAL" converts the read text with hex2decimal, and "HEXADECIMALCONV"
				// converts the trimmed number with decimal2hex. If that conversion fails, the raw
				// text is kept; any other TipoRFID sends the text as read.
				if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
					valorEditText = String.valueOf(CalculationUtilities.hex2decimal(valorEditText));
				} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
					try {
						valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
					} catch (Exception e) {
					}

				}
				jsonObjectSend.put("tagRFID", valorEditText.trim());

			} else if (tipoLogin.equals(getString(R.string.credenci_login))) {
				jsonObjectSend.put("username", editTextUsername.getText().toString());
				jsonObjectSend.put("password", editTextPassword.getText().toString());
			} else if (tipoLogin.equals(getString(R.string.num_socio))) {
				jsonObjectSend.put("numSocio", editTextNumSocio.getText().toString());
			}

			jsonObjectSend.put("reservVersion", ConstantsNew.reservVersion);

			// Fields are cleared once their values are in the payload; the password is cleared
			// later by enableLogin.
			editTextUsername.setText("");
			editTextUsernameRFID.setText("");

			if (Build.VERSION.SDK_INT >= 23) {
				macAdressWiFi = getMacAddr();
			} else {
				macAdressWiFi = getMacAddress(getBaseContext());
			}
			// The address is stored asynchronously here (apply), unlike the commit in
			// validateMacAdress.
			prefs.edit().putString("valorMacAdress", macAdressWiFi).apply();
			if (macAdressWiFi == null) {
				macAdressWiFi = getMacAddressEthernet();
				prefs.edit().putString("valorMacAdress", macAdressWiFi).apply();
			}
			jsonObjectSend.put("macAddress", macAdressWiFi);
			jsonObjectSend.put("idTiposReserva", currentModeID);
			// "showName" is sent as 1 only when the setting is "Sim".
			if ((prefs.getString("showName", "Não").equals("Sim"))) {
				jsonObjectSend.put("showName", 1);
			} else {
				jsonObjectSend.put("showName", 0);
			}

			StringEntity entity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
			RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Called first on both outcomes, so the form is ready again before any dialog
					// or navigation.
					enableLogin();
					String serverResponse = "";
					try {
						serverResponse = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						JSONObject jsonObject = new JSONObject(serverResponse);
						// Reset per response so a questionnaire from an earlier login is never
						// passed on.
						idQuestionariosNPS=null;
						idTipoQuestionarioNPS=null;
						if (jsonObject.has("questionariosNPS")) {
							JSONObject jsonObjectNPS = jsonObject.getJSONObject("questionariosNPS");
							idQuestionariosNPS = jsonObjectNPS.getInt("idQuestionarios");
							idTipoQuestionarioNPS = jsonObjectNPS.getInt("idTipoQuestionario");

						}

						// Only 1 is a successful login; any other value shows the server's
						// "message", or a default text.
						int successLogin = Integer.parseInt(jsonObject.getString("successLoginGenericReservation"));
						if (successLogin == 1) {

							// A returned token replaces the stored access token for later
							// requests.
							if (jsonObject.has("token")) {
								prefs.edit().putString("accessToken", jsonObject.getString("token")).apply();
							}

							if (jsonObject.has("getEmployees")) {
								JSONArray jArrayEmployees = jsonObject.getJSONArray("getEmployees");
								for (int n = 0; n < jArrayEmployees.length(); n++) {
									JSONObject jObjectEmployee = jArrayEmployees.getJSONObject(n);
									ConstantsNew.reservationEmpIDs.add(jObjectEmployee.getInt("numFuncionario"));
									ConstantsNew.reservationEmpDescs.add(jObjectEmployee.getString("nickname"));
								}
							}
							if (jsonObject.has("getOptions")) {

								JSONArray jsonArray = jsonObject.getJSONArray("getOptions");
								// Each option adds one entry to each of the five option lists,
								// with "" when "criterioAdicionarReserva" is absent, so their
								// indexes stay aligned: two options give five lists of size 2.
								for (int n = 0; n < jsonArray.length(); n++) {
									JSONObject jObject = jsonArray.getJSONObject(n);
									ConstantsNew.reservationOptionsIDs.add(jObject.getInt("idOpcoesReserva"));
									if (jObject.has("criterioAdicionarReserva")) {
										ConstantsNew.reservationOptionsCriterioAdicionarReserva.add(jObject.getString("criterioAdicionarReserva"));
									} else {
										ConstantsNew.reservationOptionsCriterioAdicionarReserva.add("");
									}

									ConstantsNew.reservationOptionsDescs.add(jObject.getString("descricao"));
									ConstantsNew.reservationOptionsDescsSenha.add(jObject.getString("textoSenha"));
									ConstantsNew.reservationOptionsDescsButton.add(jObject.getString("textoQuiosque"));
								}
							}
							// A missing "numSocio" throws here, and the generic error dialog below
							// is shown.
							String numSocioString = jsonObject.getString("numSocio");

							// When the response carries "successAddGenericReservation", the member
							// stays on this screen: 1 prints a ticket or shows a success dialog,
							// other values show the error. Without the key,
							// OnVirtualGymGenericActivity is opened with the member's data.
							if (jsonObject.has("successAddGenericReservation")) {
								Integer successAddGenericReservation = jsonObject.getInt("successAddGenericReservation");
								if (successAddGenericReservation == 1) {
									String nomeSocio = null;
									if (jsonObject.has("nome")) {
										nomeSocio = jsonObject.getString("nome");

									}
									if (prefs.getBoolean("use_printer", false)) {
										// The ticket is printed off the UI thread with no teacher
										// and no option, so only the mode, name and number are
										// printed.
										new PrinterJobTicket(currentModeDesc, numSocioString, null, null, prefs, nomeSocio, getApplicationContext()).execute();
									} else {
										showAlertDialogMessage(getString(R.string.string_89), getString(R.string.string_99));
									}
								}else{
									String erroString=getString(R.string.string_100);
									if(jsonObject.has("message")){
										erroString = jsonObject.getString("message");
									}
									showAlertDialogMessage(getString(R.string.string_89), erroString);


								}
							} else {
								Intent i = new Intent(OnVirtualGymGenericLoginActivity.this, OnVirtualGymGenericActivity.class);
								i.putExtra("numeroSocio", numSocioString);
								if (jsonObject.has("nome")) {
									i.putExtra("nome", jsonObject.getString("nome"));
								}
								i.putExtra("currentModeDesc", currentModeDesc);
								i.putExtra("currentModeID", currentModeID);
								// The questionnaire ids are passed only as a pair.
								if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
									i.putExtra("idQuestionariosNPS",idQuestionariosNPS);
									i.putExtra("idTipoQuestionarioNPS",idTipoQuestionarioNPS);
								}
								startActivity(i);
							}
						}else{
							String erroString=getString(R.string.string_101);
							if(jsonObject.has("message")){
								erroString = jsonObject.getString("message");
							}
							showAlertDialogMessage(getString(R.string.string_89), erroString);

						}
					} catch (Exception e) {
						e.printStackTrace();
						String erroString=getString(R.string.string_100);
						showAlertDialogMessage(getString(R.string.string_89), erroString);
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					enableLogin();
					String erroString=getString(R.string.string_102);
					showAlertDialogMessage(getString(R.string.string_89), erroString);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			enableLogin();
		}
	}

	/**
	 * Reader data can arrive in pieces, so each piece is appended to the card field. The login
	 * starts only when a piece contains a comma or a newline: "0A1B" and then "2C\n" give one
	 * login with the trimmed text. While "loginUser" is set, incoming data is dropped; the flag is
	 * cleared once the card field is empty.
	 */
	private void tvAppend(final EditText editText, final CharSequence text) {
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		// The append, the toast and the login all touch views, so they run on the UI thread.
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {

				// RFID normalmente vai em hexadecimal, vamos converter em
				// decimal caso a box lhe diga para usar codigo em Decimal
				// ao inves do Hexadecimal

				if (prefs.contains("loginUser")) {
					if (editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
					return;
				}

				editText.append(text);

				if (text.toString().contains(",") || text.toString().contains("\n")) {
					try {
						// With TipoRFID "DECIMAL", the hex text read from the reader is only
						// checked here (goToReservation converts it, once). If it is not valid
						// hex, the NumberFormatException is caught below: a toast is shown and the field emptied.
						if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
							long result = CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
						}
						goToReservation(2);
					} catch (NumberFormatException erro) {
						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						editTextUsernameRFID.setText("");
					}
				}

			}
		});

	}

	/**
	 * Scans the attached USB devices and asks permission for the first whose vendor id equals
	 * "VendorIDRFID", parsed as a decimal integer. The answer arrives as an ACTION_USB_PERMISSION
	 * broadcast; with no match nothing is requested.
	 */
	@SuppressLint("NewApi")
	public void onClickStart() {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		HashMap<String, UsbDevice> usbDevices = new HashMap<>();
		usbDevices = usbManager.getDeviceList();
		if (!usbDevices.isEmpty()) {
			Iterator iterator = usbDevices.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry pair = (Map.Entry) iterator.next();
				device = (UsbDevice) pair.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					device = (UsbDevice) pair.getValue();

					PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(device, pi);
					// only the first matching reader is used
					break;
				}
			}
		}

	}

	/**
	 * Handles only the permission action; attach and detach broadcasts are received but change
	 * nothing.
	 */
	BroadcastReceiver broadcastReceiverGenericLogin = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The port is opened only if permission was granted and the device still matches the
			// configured vendor id. It is set to 9600 baud, 8 data bits, 1 stop bit, no parity and
			// no flow control, and its data goes to mCallbackGeneric. Each resume asks again, so
			// the port of the earlier grant is closed first.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// The device comes from the broadcast, not from the device field, so the
					// answer for the device that was actually asked is used.
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							try {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								int deviceVID = device.getVendorId();
								if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
									if (serialPort != null) serialPort.close();
									serialPort = UsbSerialDevice.createUsbSerialDevice(device, usbManager.openDevice(device), 0);

									if (serialPort != null) {
										if (serialPort.open()) {
											serialPort.setBaudRate(9600);
											serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serialPort.setParity(UsbSerialInterface.PARITY_NONE);
											serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
											serialPort.read(mCallbackGeneric);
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
	 * Drops the data when this activity is not on the stack, when card login is off, or while
	 * "loginUser" is set. Otherwise it decodes the bytes as UTF-8 and hands them to tvAppend,
	 * which does the UI work.
	 */
	UsbSerialInterface.UsbReadCallback mCallbackGeneric = new UsbSerialInterface.UsbReadCallback() {
		public void onReceivedData(byte[] arg0) {

			try {
				if (!ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymGenericLoginActivity")) {
					return;
				}
			} catch (Exception e) {
				return;
			}

				if (prefs.contains("VendorIDRFID")) {

				} else {
					return;
				}

				// Declared after its first use, so the earlier "VendorIDRFID" check reads the
				// activity's prefs field and the checks below read this local copy.
				SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				try {
					if (prefs.contains("loginUser")) {
						if (editTextUsernameRFID.getText().toString().length() == 0) {
							prefs.edit().remove("loginUser").commit();
						}
						return;
					}

					String texto = new String(arg0, "UTF-8");
					texto.concat("/n");
					tvAppend(editTextUsernameRFID, texto);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}
	};

	/**
	 * Prints a reservation ticket on the shared printer context. The "76mm" layout indents each
	 * line with four spaces. "58mm" feeds 15 blank lines before the cut, and other widths feed
	 * two. A ticket that fails to print is told in a toast.
	 */
	public static class PrinterJobTicket extends AsyncTask<Void, Void, Void> {
		String tipoReserva, numSocio, opcao, nomeProf, nomeSocio;
		SharedPreferences prefs;
		Context context;
		/**
		 * Starts true, takes the result of openSocket, and is set false by any exception;
		 * onPostExecute reads it.
		 */
		boolean printed;

		public PrinterJobTicket(String tipoReserva, String numSocio, String nomeProf, String opcao, SharedPreferences prefs, String nomeSocio, Context context) {
			this.tipoReserva = tipoReserva;
			this.numSocio = numSocio;
			this.nomeProf = nomeProf;
			this.opcao = opcao;
			this.prefs = prefs;
			this.printed = true;
			this.nomeSocio = nomeSocio;
			this.context = context;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Date and time of printing, formatted day/month/year hours:minutes; it appears
				// only when an option is given.
				String dateString = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
				StrategyPrinterContext myContext = ClientPrinter.getSingletonInstance().getContext();

				printed = myContext.openSocket();

				// Only "76mm" gets the indented layout; the default "80mm" and every other width
				// use the plain layout.
				if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
					myContext.printString("    " + tipoReserva + "\n", "center", "large");

					if (nomeProf != null) {
						myContext.printString("    (Prof: " + nomeProf + ")\n", "center", "bold");
					}
					if (opcao != null) {
						myContext.printString("\n    " + dateString + " - " + opcao + "\n\n", "left", "largenotbold");
					}
					if (nomeSocio != null) {
						myContext.printString("    " + nomeSocio + " - N.: " + numSocio, "left", "");
					} else {
						myContext.printString("    N.: " + numSocio, "left", "");
					}
					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						myContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						myContext.printString("\n\n", "left", "");
					}

				} else {
					myContext.printString(tipoReserva + "\n", "center", "large");

					if (nomeProf != null) {
						myContext.printString("(Prof: " + nomeProf + ")\n", "center", "bold");
					}
					if (opcao != null) {
						myContext.printString("\n" + dateString + " - " + opcao + "\n\n", "left", "largenotbold");
					}
					if (nomeSocio != null) {
						myContext.printString(nomeSocio + " - N.: " + numSocio, "left", "");
					} else {
						myContext.printString("N.: " + numSocio, "left", "");
					}

					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						myContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						myContext.printString("\n\n", "left", "");
					}
				}
				// The paper is cut and the socket closed only after every line has printed; an
				// exception skips both.
				myContext.cut();
				myContext.closeSocket();
			} catch (Exception ex) {
				printed = false;
				// A print step that throws skips closeSocket above; with no printer set there is
				// no socket to close.
				if (ClientPrinter.getSingletonInstance().getContext().getStrategy() != null)
					ClientPrinter.getSingletonInstance().getContext().closeSocket();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// printed is true only when the socket opened and every print step ran.
			if (!printed)
				Toast.makeText(context, "Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a dialog that closes itself after 10 s unless Ok was pressed. Ok marks "ClicarOk" and
	 * clears the login user. When the timer ends, the fields are cleared and the dialog dismissed
	 * only if Ok was not pressed; in every case the button is re-enabled and "ClicarOk" removed,
	 * so the next dialog starts fresh.
	 */
	private void showAlertDialogMessage(String titleAlert, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		builder.setTitle(titleAlert);
		builder.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().remove("loginUser").apply();
				prefs.edit().putString("ClicarOk", "NAO").apply();
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		final AlertDialog mAlertDialog = builder.create();
		// show() can throw when the activity window is gone; the exception is ignored and the
		// timer still runs.
		try {
			mAlertDialog.show();
		} catch (Exception e) {
		}

		new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (mAlertDialog != null) {
					if (!prefs.contains("ClicarOk")) {
						prefs.edit().remove("loginUser").commit();
						editTextUsername.setText("");
						editTextPassword.setText("");
						editTextUsernameRFID.setText("");
						mAlertDialog.dismiss();
					}
				}
				buttonLogin.setEnabled(true);
				prefs.edit().remove("ClicarOk").commit();
			}
		}.start();

	}

	/**
	 * Formats each byte of the wlan0 hardware address as lowercase hex without zero padding,
	 * joined by ':': bytes 0x0A and 0xFF give "a:ff". A null address returns ""; no wlan0
	 * interface, or an exception, returns the fixed string below.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					res1.append(Integer.toHexString(b & 0xFF) + ":");
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) {
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Returns the address only while Wi-Fi is enabled and its state is CONNECTED or
	 * OBTAINING_IPADDR; every other case returns null, which sends callers to the eth0 lookup.
	 */
	public String getMacAddress(Context context) {
		WifiManager wim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wim.isWifiEnabled()) {
			WifiInfo winfo = wim.getConnectionInfo();
			if (winfo != null) {
				DetailedState s = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
				if (s == DetailedState.CONNECTED || s == DetailedState.OBTAINING_IPADDR)
					return winfo.getMacAddress();
			}
		}
		return null;
	}

	public String getMacAddressEthernet() {
		try {
			// The file's text is upper-cased and cut to 17 characters, the length of six
			// colon-separated byte pairs such as "AA:BB:CC:DD:EE:FF", which drops the trailing
			// newline.
			String mac = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			return mac;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the whole file in chunks of up to 1024 characters and returns its text unchanged,
	 * including any trailing newline.
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Takes a View so it can serve as a click handler. It repeats the device check with the
	 * current network state, and the repeat layout is hidden again once a network is present.
	 */
	public void repetirPedido(View view) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		validateMacAdress();
	}
}
