/*
 * Runs the tablet's login screen for gym members. On every resume it reloads the login mode from
 * shared preferences, checks the device licence with the server by MAC address, and installs key
 * listeners on the username, password and card fields. A login comes in by credentials, by member
 * number, or from an RFID card read over a USB serial port, which tvAppend turns into
 * loginUser(2). A good server answer stores member and plan data in preferences and rebuilds the
 * training plan singleton in three steps. checkCountHttpResponses counts those steps and opens the
 * exercise list on the third.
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
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.peltelin.GinasioRM.library.Alongamentos;
import com.peltelin.GinasioRM.library.CalculationUtilities;
import com.peltelin.GinasioRM.library.CardioFitness;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.ListaPlanoTreino;
import com.peltelin.GinasioRM.library.Musculacao;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.library.TreinoFuncional;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields hold nothing until initAtivity runs from onResume. Only valid, invalid,
 * versionName and the three layouts looked up in onCreate exist earlier, so any method that
 * touches editTextUsername or buttonLogin must run after the first onResume.
 */
public class VirtualGymLoginActivity extends Activity {

	private Button buttonLogin, bt_connect, bt_regist;
	/**
	 * numSocio through numEsquema are filled from the server's getUser array and then written to
	 * preferences. tipoLogin is read in correctPrefs and compared with the num_socio and
	 * credenci_login string resources to choose the login path. errorTitle and errorMsg collect
	 * one message that is shown at the end of a login response.
	 */
	private String numSocio, nome, codigo, sexo, macAdressWiFi, id_planoTreino,
			idade, dataDeNascimento, tipoLogin, errorMsg, errorTitle, numEsquema;
	private ProgressBar progressBar;
	private EditText editTextUsername, editTextPassword, editTextUsernameRFID;
	private LinearLayout linearLayoutMain, valid, invalid, linearLayoutPlanoTreino,
			linearLayoutLoginFuncionario, linearLayoutRepeatRequest, linearLayoutOldMenu,
			linearLayoutSeparator;
	private ProgressDialog progressDialog;
	private TextView textViewPasseCartao, gymName, versionName;
	private Handler mHandler = new Handler();

	/**
	 * Counts the plan-building steps that have finished since the last login. Each of the three
	 * fill methods adds one through checkCountHttpResponses, and the third one moves to the
	 * exercise list and resets the count to zero.
	 */
	private int countHttpResponses;
	SharedPreferences prefs;
	/**
	 * The shared list of exercises that the next screen reads. loadTrainingPlan replaces it before
	 * each new plan is filled.
	 */
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
	/**
	 * True while the staff login mode is shown, where only the password field and login button are
	 * visible. connectToServer_DataBasePT checks it before it accepts the update code.
	 */
	private Boolean flagLoginFunc = false;
	String lastTrainingPlan = "", lastTrainingPlanDate = "";
	/**
	 * Survey ids from the optional questionariosNPS object of a login response. Each response
	 * resets both to null, and they are passed on as extras only when both are set.
	 */
	Integer idQuestionariosNPS;
	Integer idTipoQuestionarioNPS;

	/**
	 * Set to true by the serial read callback when card data arrives. Every login attempt sets it
	 * back to false, and the username Enter listener reads it to pick the card path.
	 */
	private Boolean flagCardRead = false;

	protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

	/**
	 * Holds the "PLANO x;" list built by getTrainingPlans and saved under listOfPlans.
	 */
	StringBuilder planos;

	/**
	 * The right-hand menu width as a percentage, read from preferences with a default of 30. With
	 * 30, correctWeights gives the left panel a weight of 0.7 and the menu a weight of 0.3.
	 */
	private int sideMenuSize;

	/**
	 * onCreate only binds the licence views, wires the licence button and normalises preferences.
	 * The remaining views, the listeners and the USB receiver are set up by initAtivity, which
	 * onResume calls every time the screen returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);
		setContentView(R.layout.login);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);

		flagCardRead = false;

		versionName = (TextView) findViewById(R.id.versionName);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);

		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);
		addLicenceButton();
		correctPrefs();
	}

	/**
	 * Wires the licence button. It posts the typed registration code, gym name, both stored vendor
	 * ids and this device's MAC address to configMacAddressWithFuncCode. When the server reports
	 * success, validateMacAdress runs again so the screen switches to its licensed layout.
	 */
	private void addLicenceButton() {
		final EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
		Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
		buttonAddLicense.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				JSONObject json = new JSONObject();
				try {
					json.put("codRegisto", editTextLicense.getText().toString());
					json.put("gymName", prefs.getString("gymName", ""));
					json.put("vendorId", prefs.getString("VendorID", ""));
					json.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved", ""));

					// From API 23 the address comes from the wlan0 interface; earlier versions use
					// WifiManager. getMacAddr returns a string in every case, so the Ethernet
					// fallback below can only run on the older path, when Wi-Fi is off or not
					// connected.
					if (Build.VERSION.SDK_INT >= 23) {
						macAdressWiFi = getMacAddr();
					} else {
						macAdressWiFi = getMacAddress(getBaseContext());
					}
					if (macAdressWiFi == null) {
						macAdressWiFi = getMacAddressEthernet();
					}

					json.put("mac_address", macAdressWiFi);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				StringEntity entity = null;
				entity = new StringEntity(json.toString(), "UTF-8");
				progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "Aguarde...");

				// TOKEN STUFF
				SharedPreferences sharedPrefs = getSharedPreferences("com.onvirtualgym.tablet",
						Context.MODE_PRIVATE);
				// RestClient.currentToken is a static field read by the request, so it must be set
				// before postJson. If no token has been stored yet, the literal default string is
				// sent.
				RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");
				// END

				RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
						"apiUsers.php?method=configMacAddressWithFuncCode", entity,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] response) {
								String jsonResponse = "";
								try {
									jsonResponse = new String(response, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								JSONObject jobj = null;
								try {
									jobj = new JSONObject(jsonResponse);
									// The flag arrives as a string and is parsed. A missing key or
									// a non-numeric value throws, which the catch below turns into
									// a dialog.
									int success = Integer
											.parseInt(jobj.getString("successConfigMacAddress"));
									if (success == 1) {
										validateMacAdress();
									} else {
										// Configuration failed
										showAlertDialogMessage(
												getString(R.string.string_92),
												jobj.getString("message"));
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Any failure here, including a failure thrown by
									// validateMacAdress, shows the MAC address that was sent, so
									// it can be read from the screen.
									showAlertDialogMessage(
											getString(R.string.string_92),
											"" + macAdressWiFi);
								}

								// Reached after both branches and after the catch, so the wait
								// dialog always closes once a response arrives.
								progressDialog.dismiss();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
								showAlertDialogMessage(getString(R.string.string_92),
										"" + macAdressWiFi);
								progressDialog.dismiss();
							}
						});

			}
		});

	}

	/**
	 * Puts the login fields back to the layout set by the login-mode preferences after staff mode
	 * is left. With onlyCard, or with cardAndLogin plus visibleLogin, the username, password and
	 * button are shown. With cardAndLogin alone, only the RFID field is shown and the soft
	 * keyboard is hidden. If neither key is present, no visibility changes.
	 */
	private void returnFromFuncLogin() {
		if (prefs.contains("onlyCard")) {
			linearLayoutPlanoTreino.setVisibility(View.GONE);
			buttonLogin.setVisibility(View.VISIBLE);
			editTextPassword.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			bt_regist.setVisibility(View.GONE);
			editTextUsernameRFID.setVisibility(View.GONE);

			// In member-number mode the password is never shown and the username field asks for
			// the number.
			if (tipoLogin.equals(getString(R.string.num_socio))) {
				editTextPassword.setVisibility(View.GONE);
				bt_regist.setVisibility(View.GONE);
				editTextUsername.setHint("Número de sócio");
			} else {
				editTextUsername.setHint(R.string.label_username);
			}
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutPlanoTreino.setVisibility(View.GONE);
				buttonLogin.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);
				editTextUsernameRFID.setVisibility(View.GONE);

				if (tipoLogin.equals(getString(R.string.num_socio))) {
					editTextPassword.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
					editTextUsername.setHint("Número de sócio");
				} else {
					editTextUsername.setHint(R.string.label_username);
				}
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutPlanoTreino.setVisibility(View.GONE);
				buttonLogin.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				bt_regist.setVisibility(View.GONE);
				editTextUsernameRFID.setVisibility(View.VISIBLE);

				if (tipoLogin.equals(getString(R.string.num_socio))) {
					editTextPassword.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
					editTextUsername.setHint("Número de sócio");
				} else {
					editTextUsername.setHint(R.string.label_username);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole screen state and runs from every onResume. It re-binds views, clears
	 * every field and the loginUser flag, starts the licence check, and installs fresh key
	 * listeners. It also registers the USB receiver when a card reader is configured and sets up
	 * the side menu. Because tipoLogin is read here, correctPrefs must run first.
	 */
	public void initAtivity() {
		if (prefs.getString("showClock", "Não").equals("Sim")) {
			TextView textViewClock = (TextView) findViewById(R.id.textViewClock);
			LayoutUtilities.setClock(textViewClock);
		} else {
			LayoutUtilities.stopClock();
		}

		getWindow().peekDecorView();

		// A ModusOperandi of 0 hides the class-choice button. The default of -1 and any other
		// value leave it as the layout has it.
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

		if (ModusOperandi == 0) {
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName.setText("VERSÃO ATUAL - " + pinfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		// When the first character goes into the empty field, the current time is stored in the
		// view's tag. The card path later accepts the text only if Enter comes within
		// ConstantsNew.timeToCard of that moment. For example, a first character at t and Enter at
		// t + 300 ms gives a diff of 300 ms, which is compared with that limit.
		editTextUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}
			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				if (editTextUsername.getText().toString().length() == 0) {
					editTextUsername.setTag(Calendar.getInstance());
				}
			}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		// Same timestamp rule for the RFID field. The time is taken before the first character is
		// inserted, so the measured span covers the whole entry.
		editTextUsernameRFID.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}
			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				if (editTextUsernameRFID.getText().toString().length() == 0) {
					editTextUsernameRFID.setTag(Calendar.getInstance());
				}
			}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
		bt_connect = (Button) findViewById(R.id.bt_connect);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		buttonLogin = (Button) findViewById(R.id.bt_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);

		// loginUser in preferences marks a card login in progress, and tvAppend ignores reader
		// data while it is present. Clearing it here lets the next card read through.
		prefs.edit().remove("loginUser").commit();
		editTextUsernameRFID.setText("");
		editTextPassword.setText("");
		editTextUsername.setText("");

		// Activity=1 records this screen as the current one. onBackPressed removes the key.
		prefs.edit().putInt("Activity", 1).commit();

		// The licence check is asynchronous. Its response later calls makeValid, which shows
		// either the training area or the invalid panel.
		try {
			validateMacAdress();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (prefs.contains("VendorIDRFID")) {
			prefs.edit().remove("loginUser").commit();
			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
		}
		returnFromFuncLogin();

		// The first tap enters staff mode, leaving only the password field and the button. A
		// second tap leaves staff mode and restores the layout of the current login mode.
		linearLayoutLoginFuncionario.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flagLoginFunc == false) {
					flagLoginFunc = true;
					buttonLogin.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsernameRFID.setVisibility(View.GONE);
					editTextUsername.setText("");
					editTextPassword.setText("");
					editTextUsernameRFID.setText("");
				} else {
					flagLoginFunc = false;
					returnFromFuncLogin();
				}
			}
		});

		editTextPassword.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER: {
							hideKeyboard();
							// With a card reader configured, Enter here takes the card path, unless
							// both username and password were typed: those log in by credentials,
							// since the card path reads only the username and RFID fields and
							// their timing. Otherwise both password and username are required.
							if (editTextUsername.length() != 0 && editTextPassword.length() == 0 && prefs.contains("VendorIDRFID")) {
								try {
									loginUser(2);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								return true;
							}

							if (editTextPassword.length() != 0 && editTextUsername.length() == 0 && prefs.contains("VendorIDRFID")) {
								try {
									loginUser(2);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								return true;
							}

							else {

								// Password is checked before username, so with both empty the
								// password message is shown. Returning false leaves the Enter key
								// unconsumed.
								if (editTextPassword.length() == 0) {
									Toast.makeText(VirtualGymLoginActivity.this,
											getString(R.string.string_95),
											Toast.LENGTH_SHORT).show();
									return false;
								} else if (editTextUsername.length() == 0) {
									Toast.makeText(VirtualGymLoginActivity.this,
											getString(R.string.string_96),
											Toast.LENGTH_SHORT).show();
									return false;
								}
								progressBar.setVisibility(View.VISIBLE);
								try {
									loginUser(1);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								return true;
							}
						}
						default:
							break;
					}
				}
				return false;
			}
		});

		// Installed only when a card reader id is stored. Its second check reads live preferences,
		// so the credential and member-number branches below run only if the reader id has been
		// removed since this listener was installed.
		if (prefs.contains("VendorIDRFID")) {
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER: {
								hideKeyboard();
								// Both card branches call loginUser(2). That call keeps only text
								// typed within the time window, so stale typing is dropped there
								// without a message.
								if (editTextUsername.length() != 0 && flagCardRead == true
										&& prefs.contains("VendorIDRFID")) {
									try {
										loginUser(2);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									return true;
								}

								if (prefs.contains("VendorIDRFID")) {
									try {
										loginUser(2);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									return true;

								}

								if (tipoLogin.equals(getString(R.string.credenci_login))) {
									if (editTextUsername.length() == 0) {
										Toast.makeText(VirtualGymLoginActivity.this,
												getString(R.string.string_96),
												Toast.LENGTH_SHORT).show();
										return false;
									} else if (editTextPassword.length() == 0) {
										Toast.makeText(VirtualGymLoginActivity.this,
												getString(R.string.string_95),
												Toast.LENGTH_SHORT).show();
										return false;
									}
									try {
										loginUser(1);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									return true;

								} else if (tipoLogin.equals(getString(R.string.num_socio))) {
									if (editTextUsername.length() == 0) {
										Toast.makeText(VirtualGymLoginActivity.this,
												"Introduza o seu número de sócio.",
												Toast.LENGTH_SHORT).show();
										return false;
									}
									try {
										loginUserWOutPassword(1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return true;
								}
							}
							default:
								break;
						}
					}
					return false;
				}
			});
		}

		// Enter in the RFID field always takes the card path once the field is not empty. It does
		// the same check that tvAppend triggers when serial data contains a line break.
		editTextUsernameRFID.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER: {
							hideKeyboard();

							if (editTextUsernameRFID.length() == 0) {
								Toast.makeText(VirtualGymLoginActivity.this,
										getString(R.string.string_96),
										Toast.LENGTH_SHORT).show();
								return false;
							}
							progressBar.setVisibility(View.VISIBLE);
							try {
								loginUser(2);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							return true;
						}
						default:
							break;
					}
				}
				return false;
			}

		});

		// RFID USB código
		// Find the specific USB device
		usbManager = (UsbManager) getSystemService(USB_SERVICE);
		// The receiver handles the permission reply that onClickStart asks for. Without a reader
		// id the receiver is unregistered; unregReceiver swallows the exception thrown when it was
		// never registered.
		if (prefs.contains("VendorIDRFID")) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			registerReceiver(broadcastReceiver, filter);

			onClickStart();
		} else {
			unregReceiver();
		}

		// Asks for permission for the first attached device whose vendor id equals VendorID. The
		// stored value must be a decimal integer string, because parseInt throws otherwise. The
		// reply goes to the same receiver, which opens only a device matching VendorIDRFID.
		if (prefs.contains("VendorID")) {
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			HashMap<String, UsbDevice> connectedDevices = new HashMap<String, UsbDevice>();
			connectedDevices = usbManager.getDeviceList();
			if (!connectedDevices.isEmpty()) {
				for (java.util.Map.Entry<String, UsbDevice> entry : connectedDevices.entrySet()) {
					device = entry.getValue();
					int deviceVID = device.getVendorId();
					if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
						device = entry.getValue();
						PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0,
								new Intent(ACTION_USB_PERMISSION), 0);
						usbManager.requestPermission(device, mPendingIntent);
						break;
					}
				}
			}
		}

		if (tipoLogin.equals(getString(R.string.num_socio))) {
			editTextPassword.setVisibility(View.GONE);
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setHint("Número de sócio");
		} else {
			editTextUsername.setHint(R.string.label_username);
		}

		// The last argument identifies this screen to the side-menu builder.
		ConstantsNew.configSideMenu(
				prefs,
				getApplicationContext(),
				VirtualGymLoginActivity.this,
				(ListView) findViewById(R.id.listViewMenu),
				"1");
	}

	/**
	 * Called from the layout's onClick attribute. It finishes this screen so the registration
	 * screen replaces it.
	 */
	public void changeToRegistActivity(View view) {

		Intent intent = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
		startActivity(intent);

		finish();
	}

	/**
	 * Clears the current-screen marker and any card-login flag so the next screen starts without a
	 * pending card read.
	 */
	public void onBackPressed() {
		super.onBackPressed();

		SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().remove("Activity").commit();

		if (sharedPreferences.contains("loginUser")) {
			sharedPreferences.edit().remove("loginUser").commit();
		}
	}

	/**
	 * Switches between the licensed and unlicensed layouts. A valid licence restores the panel
	 * split through correctWeights. An invalid one gives the left panel the full width and hides
	 * the menu, the plan area and the right panel.
	 */
	public void makeValid(boolean isValid) {
		ListView lv = (ListView) findViewById(R.id.listViewMenu);
		if (isValid) {
			correctWeights();
			valid.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {
			LinearLayout linearLayoutEquilibro = (LinearLayout) findViewById(R.id.linearLayoutLeft);
			LinearLayout linearLayoutConfiguracoes = (LinearLayout) findViewById(R.id.linearLayoutRight);

			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutEquilibro
					.getLayoutParams();
			paramsLeft.weight = 1.0f;
			linearLayoutEquilibro.setLayoutParams(paramsLeft);

			linearLayoutConfiguracoes.setVisibility(View.GONE);
			valid.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The receiver is unregistered, the card reader's port closed and any open progress dialog is
	 * dismissed as the activity is destroyed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// Unregisters the receiver and closes the serial port so the reader is released when the
		// screen goes away.
		unregReceiver();
		if (serialPort != null) serialPort.close();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; the empty catch makes
	 * repeated calls harmless.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiver != null)
				unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {}
	}

	/**
	 * Hide the keyboard in screen
	 */
	private void hideKeyboard() {
		// getCurrentFocus can be null when nothing has focus, and the catch covers the exception
		// that follows. The keyboard is hidden only while the input method is accepting text.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		try {
			if (imm.isAcceptingText()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Retry handler for the licence check. validateMacAdress hides the retry layout again before
	 * sending the request.
	 */
	public void repetirPedido(View view) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);

		try {
			validateMacAdress();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public void connectToServer_DataBasePT(View view) throws UnsupportedEncodingException,
			JSONException {
		// In staff mode, a password equal to the code received in the last licence check opens the
		// app update screen instead of logging in. The code is empty until a licence check has
		// succeeded.
		if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)
				&& flagLoginFunc == true) {
			// CODIGO SUPER SECRETO PARA ATUALIZAR APP
			editTextPassword.setText("");

			Intent intent = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		// A button press is never a card read, so any earlier reader flag is dropped.
		flagCardRead = false;

		// When tipoLogin matches neither string resource, the press does nothing.
		if (tipoLogin.equals(getString(R.string.credenci_login))) {
			loginWPassword();
		} else if (tipoLogin.equals(getString(R.string.num_socio))) {
			loginWOutPassword();
		}
	}

	/**
	 * Credential login from the button. It checks the password first and then the username, both
	 * must be non-empty, and then it sends loginUser(1).
	 */
	public void loginWPassword() throws UnsupportedEncodingException, JSONException {
		hideKeyboard();
		SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);

		if (editTextPassword.length() == 0) {
			Toast.makeText(VirtualGymLoginActivity.this, getString(R.string.string_95),
					Toast.LENGTH_SHORT).show();
			return;
		} else if (editTextUsername.length() == 0) {
			Toast.makeText(VirtualGymLoginActivity.this, getString(R.string.string_96),
					Toast.LENGTH_SHORT).show();
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		loginUser(1);
	}

	/**
	 * Member-number login from the button. The button stays disabled until one of the request
	 * callbacks enables it again, which blocks double submits.
	 */
	public void loginWOutPassword() throws JSONException {
		hideKeyboard();
		SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);

		if (editTextUsername.length() == 0) {
			Toast.makeText(VirtualGymLoginActivity.this, "Introduz o teu número de sócio.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		buttonLogin.setEnabled(false);
		errorMsg = null;
		errorTitle = null;
		progressBar.setVisibility(View.VISIBLE);
		loginUserWOutPassword(1);
	}

	/**
	 * Sends a login for member-number mode to the same endpoint as loginUser. The body carries
	 * numSocio, or tagRFID on the card path (2), together with the MAC address, gym name and login
	 * type. The response handling matches loginUser except that codes 2 and 3 have no branch of
	 * their own.
	 */
	private void loginUserWOutPassword(int buttonOrCard) throws JSONException {
		if (!isNetworkAvailable()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			return;
		}

		flagCardRead = false;

		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		JSONObject json = new JSONObject();

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}

		// The MAC address is stored even when it is null, and then overwritten with the Ethernet
		// value when that fallback is used.
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		json.put("macAddress", macAdressWiFi);

		if (buttonOrCard == 2) {
			String tmpTagRFID = null;
			Calendar currentTime = Calendar.getInstance();

			// A missing or wrong tag throws and is ignored, so that field counts as stale. When
			// both fields hold fresh text, the RFID field wins because it is checked second.
			if (editTextUsername.getText().toString().length() > 0) {
				try {
					// Only accept text typed within the last second
					Calendar aux1 = (Calendar) editTextUsername.getTag();
					long diff = currentTime.getTimeInMillis() - aux1.getTimeInMillis();
					if (diff < ConstantsNew.timeToCard) {
						tmpTagRFID = editTextUsername.getText().toString();
					}
				} catch (Exception e2) {}
			}

			if (editTextUsernameRFID.getText().toString().length() > 0) {
				try {
					Calendar aux2 = (Calendar) editTextUsernameRFID.getTag();
					long diff = currentTime.getTimeInMillis() - aux2.getTimeInMillis();
					if (diff < ConstantsNew.timeToCard) {
						tmpTagRFID = editTextUsernameRFID.getText().toString();
					}
				} catch (Exception e) {}
			}

			editTextUsername.setText("");
			editTextUsernameRFID.setText("");

			progressBar.setVisibility(View.GONE);
			// Both fields are already cleared, so stale or absent text ends the attempt with no
			// request and no message.
			if (tmpTagRFID == null) {
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			// numSocio keeps the tag as it was read, before the conversion below, while the
			// request carries the converted value.
			numSocio = tmpTagRFID;

			// Convert from hexadecimal to decimal if RFID_type == DECIMAL
			if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
				long decTagRFID = CalculationUtilities.hex2decimal(tmpTagRFID);
				tmpTagRFID = String.valueOf(decTagRFID);
			}
			// Convert from decimal to hexadecimal if RFID_type == HEXADECIMALCONV
			else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
				try {
					tmpTagRFID = CalculationUtilities.decimal2hex(Long.valueOf(tmpTagRFID));
				} catch (Exception e) {}
			}
			json.put("tagRFID", tmpTagRFID);

		} else {
			json.put("numSocio", editTextUsername.getText().toString());
		}
		json.put("gymName", prefs.getString("gymName", ""));
		// typeOfLogin 1 and reservVersion go with every login request, whichever path is taken.
		json.put("typeOfLogin", 1);
		json.put("reservVersion", ConstantsNew.reservVersion);

		StringEntity entity = null;

		entity = new StringEntity(json.toString(), "UTF-8");

		progressBar.setVisibility(View.VISIBLE);

		Log.d("Url", Constants.BASE_URL
				+ "apiCalendarAndSchedule.php?method=loginGenericReservation");

		RestClient.postJson(VirtualGymLoginActivity.this, Constants.BASE_URL,
				"apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String jsonResponse = "";

						correctFocus();

						try {
							jsonResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							prefs.edit().remove("loginUser").commit();
							editTextUsername.setText("");
						}
						JSONObject jobj = null;
						try {
							progressBar.setVisibility(View.GONE);
							buttonLogin.setEnabled(true);
							jobj = new JSONObject(jsonResponse);
							idQuestionariosNPS = null;
							idTipoQuestionarioNPS = null;

							if (jobj.has("questionariosNPS")) {
								JSONObject questionario = jobj.getJSONObject("questionariosNPS");
								idQuestionariosNPS = questionario.getInt("idQuestionarios");
								idTipoQuestionarioNPS = questionario.getInt("idTipoQuestionario");
							}

							// A failure that carries its own title and message shows the server's
							// text. Code 0 without them shows the local message, as a toast on the
							// card path or as a dialog otherwise. Any other value takes the
							// success branch, so a token must be present or getString throws into
							// the catch.
							if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) != 1
									&& jobj.has("message") && jobj.has("title")) {
								showAlertDialogMessage(jobj.getString("title"),
										jobj.getString("message"));
								return;
							}
							// Failed to login
							else if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) == 0) {
								if (buttonOrCard == 2) {
									showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
								} else {
									showAlertDialogMessage("Falha Login",
											"A tua identificação está incorreta.");
								}
								return;
							} else {
								// TOKEN
								prefs.edit().putString("accessToken", jobj.getString("token")).apply();
								editTextUsername.setEnabled(true);

								// Each element overwrites the same fields, so the last user in the
								// array wins. The keys are read literally as the server names
								// them. A plan id of the string "null" clears both plan fields, so
								// parsing numEsquema later fails.
								JSONArray json = new JSONObject(jsonResponse).getJSONArray("getUser");
								for (int i = 0; i < json.length(); i++) {
									JSONObject jsonObject = json.getJSONObject(i);
									numSocio = jsonObject.getString("numSocio");
									nome = jsonObject.getString("nome");
									codigo = jsonObject.getString("codigo");
									sexo = jsonObject.getString("sexo");
									idade = jsonObject.getString("idade");
									dataDeNascimento = jsonObject.getString("dataDeNascimento");
									id_planoTreino = jsonObject.getString("MAX(id_planoTreino)");
									numEsquema = jsonObject.getString("MAX(numEsquema)");
									lastTrainingPlan = jsonObject.getString("nomePlano");

									lastTrainingPlanDate = jsonObject.getString("dataFinalizacaoPlano");

									if (id_planoTreino.equalsIgnoreCase("null")) {
										id_planoTreino = null;
										numEsquema = null;
									}

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							errorTitle = "Erro no login";
							errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
						}

						// A null or non-numeric plan number sets the missing-plan message, which
						// replaces a login error set just above. A value of zero or below stores
						// nothing and opens no plan.
						int numEsquemaNew = 0;
						try {
							numEsquemaNew = Integer.parseInt(numEsquema);
						} catch (Exception e) {
							errorTitle = "Plano inexistente";
							errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
						}

						if (numEsquemaNew > 0) {
							SharedPreferences.Editor editor = getSharedPreferences(
									"com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();
							editor.putString("numSocio", numSocio);
							editor.putString("nome", nome);
							editor.putString("sexo", sexo);
							editor.putString("idade", idade);
							editor.putString("dataDeNascimento", dataDeNascimento);
							editor.putString("codigo", codigo);
							editor.putString("id_planoTreino", id_planoTreino);
							editor.putString("numEsquema", numEsquema);
							// The finish date is rewritten from dd/MM/yyyy to dd-MM-yyyy so it
							// matches the today string that getTrainingPlans compares with. If
							// parsing fails, only a log entry is written, and both stored keys
							// keep their earlier values.
							if (lastTrainingPlan.length() > 0 && lastTrainingPlan != null
									&& !lastTrainingPlan.equals("null")) {
								try {
									Date reverseTraining = new SimpleDateFormat("dd/MM/yyyy")
											.parse(lastTrainingPlanDate);
									SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
									lastTrainingPlanDate = dateFormat.format(reverseTraining);

									editor.putString("LastTrainingPlanDate", lastTrainingPlanDate);
									editor.putString("LastTrainingPlan", lastTrainingPlan);
								} catch (Exception e) {
									Log.i("Exception : ", e.getMessage());
								}
							} else {
								// With no plan name, both keys are removed, so getTrainingPlans
								// starts the rotation again at plan A.
								editor.remove("LastTrainingPlanDate").remove("LastTrainingPlan");
							}
							editor.commit();

							loadTrainingPlan(jobj);
						}

						if (errorMsg != null) {
							showAlertDialogMessage(errorTitle, errorMsg);
						}
					}

					// A network or HTTP failure re-enables the button, clears the card flag and
					// the field, and shows a toast instead of a dialog.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
						correctFocus();

						progressBar.setVisibility(View.GONE);
						buttonLogin.setEnabled(true);

						Toast.makeText(getBaseContext(), "Falhou o acesso à internet...",
								Toast.LENGTH_LONG).show();
						prefs.edit().remove("loginUser").commit();
						editTextUsername.setText("");
					}
				});
	}

	/**
	 * Sends the general login: username and password for path 1, or a timed card tag for path 2,
	 * plus the MAC address, login type and version. It validates the reply and stores the member
	 * data, then hands the response to loginTrainingPlan through loadTrainingPlan. All work up to
	 * the request runs on the UI thread.
	 */
	public void loginUser(int buttonOrCard) throws JSONException, UnsupportedEncodingException {
		errorMsg = null;
		errorTitle = null;
		if (!isNetworkAvailable()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			return;
		}
		flagCardRead = false;
		JSONObject json = new JSONObject();
		progressBar.setVisibility(View.VISIBLE);
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		// The dialog fails to show when the window is no longer usable. With a card reader
		// configured, the login screen now on top of the task is restarted with CLEAR_TOP so the
		// next card read starts fresh. Without a reader, the attempt simply ends.
		try {
			progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "",
					"A carregar treinos disponíveis.\n\nPor favor aguarde...");
		} catch (RuntimeException x) {
			if (prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");

				if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (checkIfExistLoginUserActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();
					Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();

				}
			}
			return;
		}

		StringEntity entity = null;
		try {

			// The dialog is closed again before the request; the plan loader later opens its own
			// wait dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Se for um cartão ler o cartão
			if (buttonOrCard == 2) {
				String tmpTagRFID = null;
				Calendar currentTime = Calendar.getInstance();

				// The same freshness rule as in loginUserWOutPassword. A missing tag here
				// explicitly sets the tag to null.
				if (editTextUsername.getText().toString().length() > 0) {
					try {
						// Only accept text typed within the last second
						Calendar aux1 = (Calendar) editTextUsername.getTag();
						long diff = currentTime.getTimeInMillis() - aux1.getTimeInMillis();
						if (diff < ConstantsNew.timeToCard) {
							tmpTagRFID = editTextUsername.getText().toString();
						}
					} catch (Exception e2) {
						tmpTagRFID = null;
					}
				}

				if (editTextUsernameRFID.getText().toString().length() > 0) {
					try {
						Calendar aux2 = (Calendar) editTextUsernameRFID.getTag();
						long diff = currentTime.getTimeInMillis() - aux2.getTimeInMillis();
						if (diff < ConstantsNew.timeToCard) {
							tmpTagRFID = editTextUsernameRFID.getText().toString();
						}
					} catch (Exception e) {}
				}

				editTextUsername.setText("");
				editTextUsernameRFID.setText("");

				progressBar.setVisibility(View.GONE);
				if (tmpTagRFID == null) {
					return;
				}
				progressBar.setVisibility(View.VISIBLE);

				// Convert from hexadecimal to decimal if RFID_type == DECIMAL
				if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
					long decTagRFID = CalculationUtilities.hex2decimal(tmpTagRFID);
					tmpTagRFID = String.valueOf(decTagRFID);
				}
				// Convert from decimal to hexadecimal if RFID_type ==
				// HEXADECIMALCONV
				else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
					try {
						// Trimming removes surrounding whitespace, such as the line break that
						// ends a serial read, before the text is parsed as a number. A non-numeric
						// tag keeps its original text.
						tmpTagRFID = CalculationUtilities.decimal2hex(Long.valueOf(tmpTagRFID.trim()));
					} catch (Exception e) {}
				}
				json.put("tagRFID", tmpTagRFID.trim());
			} else {
				json.put("username", editTextUsername.getText().toString());
				json.put("password", editTextPassword.getText().toString());
			}

			if (Build.VERSION.SDK_INT >= 23) {
				macAdressWiFi = getMacAddr();
			} else {
				macAdressWiFi = getMacAddress(getBaseContext());
			}

			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

			if (macAdressWiFi == null) {
				macAdressWiFi = getMacAddressEthernet();
				prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			}

			json.put("macAddress", macAdressWiFi);

			json.put("typeOfLogin", 1);
			json.put("reservVersion", ConstantsNew.reservVersion);
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			return;
		}

		Log.d("Url", Constants.BASE_URL
				+ "apiCalendarAndSchedule.php?method=loginGenericReservation");

		RestClient.postJson(VirtualGymLoginActivity.this, Constants.BASE_URL,
				"apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String jsonResponse = "";
						correctFocus();
						try {
							jsonResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							prefs.edit().remove("loginUser").commit();
							editTextUsernameRFID.setText("");
							editTextPassword.setText("");
							editTextUsername.setText("");
						}
						JSONObject jobj = null;
						try {
							progressBar.setVisibility(View.GONE);
							buttonLogin.setEnabled(true);
							jobj = new JSONObject(jsonResponse);
							idQuestionariosNPS = null;
							idTipoQuestionarioNPS = null;
							if (jobj.has("questionariosNPS")) {
								JSONObject questionario = jobj.getJSONObject("questionariosNPS");
								idQuestionariosNPS = questionario.getInt("idQuestionarios");
								idTipoQuestionarioNPS = questionario.getInt("idTipoQuestionario");
							}

							// Order matters. A failure carrying title and message shows the
							// server's text first. Codes 0 and 2 report a wrong identification,
							// and code 3 reports an inactive member number; the card path uses a
							// toast for all of them. Only code 1 stores the token and reads the
							// user, and any other code runs none of these branches.
							int success = Integer.parseInt(jobj.getString("successLoginGenericReservation"));
							if (success != 1 && jobj.has("message") && jobj.has("title")) {
								showAlertDialogMessage(jobj.getString("title"),
										jobj.getString("message"));
								return;

							} else if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) == 0) {
								if (buttonOrCard == 2) {
									showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
								} else {
									showAlertDialogMessage("Falha no Login",
											"A tua identificação está incorreta.");
								}
								return;
								// Authentication failed
							} else if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) == 2) {
								if (buttonOrCard == 2) {
									showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
								} else {
									showAlertDialogMessage("Falha no Login",
											"A tua identificação está incorreta.");
								}
								return;
							} else if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) == 3) {
								if (buttonOrCard == 2) {
									showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
								} else {
									showAlertDialogMessage("Falha no Login",
											"O seu número de sócio não se encontra ativo.");
								}
								return;
							}
							// Authentication is ok
							else if (Integer.parseInt(jobj.getString("successLoginGenericReservation")) == 1) {
								// TOKEN
								prefs.edit().putString("accessToken", jobj.getString("token")).apply();

								editTextPassword.setEnabled(true);
								editTextUsername.setEnabled(true);

								JSONArray json = new JSONObject(jsonResponse).getJSONArray("getUser");
								for (int i = 0; i < json.length(); i++) {
									JSONObject jsonObject = json.getJSONObject(i);
									numSocio = jsonObject.getString("numSocio");
									nome = jsonObject.getString("nome");
									codigo = jsonObject.getString("codigo");
									sexo = jsonObject.getString("sexo");
									idade = jsonObject.getString("idade");
									dataDeNascimento = jsonObject.getString("dataDeNascimento");

									id_planoTreino = jsonObject.getString("MAX(id_planoTreino)");
									numEsquema = jsonObject.getString("MAX(numEsquema)");
									lastTrainingPlan = jsonObject.getString("nomePlano");
									lastTrainingPlanDate = jsonObject.getString("dataFinalizacaoPlano");
									if (id_planoTreino.equalsIgnoreCase("null")) {
										id_planoTreino = null;
										numEsquema = null;
									}

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							errorTitle = "Erro no login";
							errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
						}

						int numEsquemaNew = 0;
						try {
							numEsquemaNew = Integer.parseInt(numEsquema);
						} catch (Exception e) {
							errorTitle = "Plano inexistente";
							errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
						}

						// Member and plan data are written only for a positive plan number, and
						// loadTrainingPlan then builds the plan from the same response object.
						if (numEsquemaNew > 0) {
							SharedPreferences.Editor editor = getSharedPreferences(
									"com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();
							editor.putString("numSocio", numSocio);
							editor.putString("nome", nome);
							editor.putString("sexo", sexo);
							editor.putString("idade", idade);
							editor.putString("dataDeNascimento", dataDeNascimento);
							editor.putString("codigo", codigo);
							editor.putString("id_planoTreino", id_planoTreino);
							editor.putString("numEsquema", numEsquema);

							if (lastTrainingPlan.length() > 0 && lastTrainingPlan != null
									&& !lastTrainingPlan.equals("null")) {
								try {
									Date reverseTraining = new SimpleDateFormat("dd/MM/yyyy")
											.parse(lastTrainingPlanDate);
									SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
									lastTrainingPlanDate = dateFormat.format(reverseTraining);

									editor.putString("LastTrainingPlanDate", lastTrainingPlanDate);
									editor.putString("LastTrainingPlan", lastTrainingPlan);
								} catch (Exception e) {
									Log.i("Exception : ", e.getMessage());
								}
							} else {
								editor.remove("LastTrainingPlanDate").remove("LastTrainingPlan");
							}
							editor.commit();

							loadTrainingPlan(jobj);
						}

						if (errorMsg != null) {
							showAlertDialogMessage(errorTitle, errorMsg);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
						correctFocus();
						progressBar.setVisibility(View.GONE);
						buttonLogin.setEnabled(true);
						Toast.makeText(getBaseContext(), "Falhou o acesso à internet...",
								Toast.LENGTH_LONG).show();
						prefs.edit().remove("loginUser").commit();
						editTextUsernameRFID.setText("");
						editTextPassword.setText("");
						editTextUsername.setText("");
					}
				});
	}

	/**
	 * Load the training plan made by PT for the user
	 * 
	 * @param obj
	 */
	public void loadTrainingPlan(JSONObject obj) {
		// The dialog shown here stays open until the third step reaches checkCountHttpResponses,
		// which dismisses it.
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		try {
			progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "",
					"A carregar plano de treino.\n\nPor favor aguarde...");
		} catch (RuntimeException x) {
			if (prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextUsernameRFID.setText("");
				editTextPassword.setText("");
				editTextUsername.setText("");

				if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();
					Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();

				} else if (checkIfExistLoginUserActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
			return;
		}
		// Delete last training plan done
		if (planoTreino.receberTamanho() > 0) {
			planoTreino.removeSingletonInstance();
		}
		planoTreino = ListaPlanoTreino.getSingletonInstance();

		// A JSONException here stops the remaining steps, so the count of three is not reached and
		// the activity stays on screen; the count starts again at zero for the next login.
		try {
			// Build the new PT training plan
			preencherExerciciosPlanoTreino(obj);
			preencherDadosPlanoTreino(obj);
			getTrainingPlans(obj);
		} catch (JSONException e) {
			e.printStackTrace();
			countHttpResponses = 0;
		}
	}

	/**
	 * Fills the plan list from planExercises and maps typePlan 1 to 4 onto the four exercise
	 * classes; other type values are skipped. An empty plano value or a non-numeric typePlan
	 * throws a runtime exception that the JSONException catch in loadTrainingPlan does not handle.
	 * The step is counted once at the end, not once per exercise.
	 */
	public void preencherExerciciosPlanoTreino(JSONObject obj) throws JSONException {
		JSONArray json = obj.getJSONArray("planExercises");
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonObject = json.getJSONObject(i);
			switch (Integer.parseInt(jsonObject.getString("typePlan"))) {
				case 1:
					// Treino Funcional
					planoTreino.insereExercicio(new TreinoFuncional(jsonObject.getString("plano")
							.charAt(0), jsonObject.getString("nome"), jsonObject
							.getString("sequencia"), jsonObject.getString("series"), jsonObject
							.getString("carga"), jsonObject.getString("repeticoes"), jsonObject
							.getString("intervalo"), "", jsonObject.getString("especificacao"),
							jsonObject.getString("id"), jsonObject.getString("descricao"),
							jsonObject.getString("tempo"), jsonObject.getString("observacoes")));
					break;
				case 2:
					// Cardio Fitness Trainer
					planoTreino.insereExercicio(new CardioFitness(jsonObject.getString("plano")
							.charAt(0), jsonObject.getString("nome"), jsonObject
							.getString("sequencia"), jsonObject.getString("tempo"), jsonObject
							.getString("velocidade"), jsonObject.getString("inclinacaoNivel"),
							jsonObject.getString("FCT"), "",
							jsonObject.getString("especificacao"), jsonObject.getString("id"),
							jsonObject.getString("observacoes")));
					break;
				case 3:
					// Musculação
					planoTreino.insereExercicio(new Musculacao(jsonObject.getString("plano")
							.charAt(0), jsonObject.getString("nome"), jsonObject
							.getString("sequencia"), jsonObject.getString("series"), jsonObject
							.getString("carga"), jsonObject.getString("repeticoes"), jsonObject
							.getString("intervalo"), "", jsonObject.getString("especificacao"),
							jsonObject.getString("id"), jsonObject.getString("descricao"),
							jsonObject.getString("id_along"), jsonObject.getString("numeroMaq"),
							jsonObject.getString("observacoes")));
					break;
				case 4:
					// Alongamentos
					planoTreino.insereExercicio(new Alongamentos(jsonObject.getString("plano")
							.charAt(0), jsonObject.getString("nome"), jsonObject
							.getString("sequencia"), jsonObject.getString("series"), jsonObject
							.getString("tempo"), "", jsonObject.getString("especificacao"),
							jsonObject.getString("id"), jsonObject.getString("descricao"),
							jsonObject.getString("observacoes")));
					break;
				default:
					break;
			}
		}
		checkCountHttpResponses();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Derives the live keys visibleLogin and VendorIDRFID from their saved copies and per-mode
	 * overrides. A usarCartaoTipoLogin value other than "S" removes the live reader id while
	 * VendorIDRFIDSaved keeps it for later. Every check here reads the values stored before the
	 * call, and all edits land together at apply.
	 */
	public void correctPrefs() {
		tipoLogin = prefs.getString("tipoLogin", getString(R.string.num_socio));

		SharedPreferences.Editor editor = prefs.edit();

		if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2")
				&& !prefs.contains("visibleLoginTipoLogin3") && !prefs.contains("visibleLoginTipoLogin4")) {
			if (prefs.contains("visibleLogin")) {
				if (!prefs.contains("visibleLoginSaved")) {
					editor.putString("visibleLoginSaved", "YES");
				}
			}
		}

		if (prefs.contains("VendorIDRFID")) {
			if (!prefs.contains("VendorIDRFIDSaved")) {
				editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
			}
		}

		if (prefs.contains("visibleLoginTipoLogin")) {
			if (prefs.getString("visibleLoginTipoLogin", "S").equals("S")) {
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

		if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
			if (prefs.getString("usarCartaoTipoLogin", "S").equals("S")) {
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", ""));
			} else {
				editor.remove("VendorIDRFID");
			}
		}

		editor.apply();
	}

	/**
	 * The order matters here. correctPrefs sets tipoLogin and the reader keys before initAtivity
	 * reads them, and initAtivity binds the views before the code below uses them. onlyCode is
	 * removed on each return to this screen.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		hideKeyboard();

		SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("Activity", 1).commit();

		sharedPreferences.edit().remove("onlyCode").commit();

		correctPrefs();

		initAtivity();
		sideMenuSize = sharedPreferences.getInt("sideMenuSize", 30);

		editTextUsername.setText("");
		editTextPassword.setText("");
		editTextUsernameRFID.setText("");

		// Repeats the mode layout from returnFromFuncLogin, and also sets the card prompt text.
		// The hint is set once more below for every mode.
		if (sharedPreferences.contains("onlyCard")) {
			linearLayoutPlanoTreino.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			bt_regist.setVisibility(View.GONE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);

			if (tipoLogin.equals(getString(R.string.num_socio))) {
				editTextPassword.setVisibility(View.GONE);
				bt_regist.setVisibility(View.GONE);
				editTextUsername.setHint("Número de sócio");
			} else {
				editTextUsername.setHint(R.string.label_username);
			}
		} else if (sharedPreferences.contains("cardAndLogin")) {
			if (sharedPreferences.contains("visibleLogin")) {
				linearLayoutPlanoTreino.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);

				if (tipoLogin.equals(getString(R.string.num_socio))) {
					editTextPassword.setVisibility(View.GONE);
					bt_regist.setVisibility(View.GONE);
					editTextUsername.setHint("Número de sócio");
				} else {
					editTextUsername.setHint(R.string.label_username);
				}
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutPlanoTreino.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText(getString(R.string.string_94));
				bt_regist.setVisibility(View.GONE);
				editTextUsernameRFID.setVisibility(View.VISIBLE);

				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				bt_regist.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
			}
		}

		if (tipoLogin.equals(getString(R.string.num_socio))) {
			editTextPassword.setVisibility(View.GONE);
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setHint("Número de sócio");
		} else {
			editTextUsername.setHint(R.string.label_username);
		}

		correctWeights();
		correctFocus();

		if (sharedPreferences.getBoolean("useOldMenu", false)) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}

		// A numeric keyboard is used only for member-number mode without a reader. When a reader
		// id is stored, the field takes text so card data can arrive there.
		if (!sharedPreferences.contains("VendorIDRFID")) {
			if (tipoLogin.equals(getString(R.string.num_socio))) {
				editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				editTextUsername
						.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
			}
		} else {
			editTextUsername
					.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}

		// The flag is removed before the restart so the relaunched app does not restart again.
		if (sharedPreferences.contains("restartApp")) {
			if (sharedPreferences.getBoolean("restartApp", false)) {
				sharedPreferences.edit().remove("restartApp").apply();
				OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
			}
		}
	}

	/**
	 * The menu panel appears only when ConstantsNew.allOptions has more than one entry. Then the
	 * two weights add up to 1: with sideMenuSize 25, the left weight is 0.75 and the right weight
	 * is 0.25.
	 */
	private void correctWeights() {
		LinearLayout linearLayoutEquilibro = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout linearLayoutConfiguracoes = (LinearLayout) findViewById(R.id.linearLayoutRight);
		if (ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutEquilibro
					.getLayoutParams();
			paramsLeft.weight = 1.0f - (float) sideMenuSize / 100.0f;
			linearLayoutEquilibro.setLayoutParams(paramsLeft);
			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) linearLayoutConfiguracoes
					.getLayoutParams();
			paramsRight.weight = (float) sideMenuSize / 100.0f;
			linearLayoutConfiguracoes.setLayoutParams(paramsRight);
			linearLayoutConfiguracoes.setVisibility(View.VISIBLE);
		} else {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutEquilibro
					.getLayoutParams();
			paramsLeft.weight = 1.0f;
			linearLayoutEquilibro.setLayoutParams(paramsLeft);
			linearLayoutConfiguracoes.setVisibility(View.GONE);
		}
	}

	/**
	 * Without visibleLogin, focus goes to the RFID field so text entered while no login field is
	 * visible lands there. Both login types focus the username field otherwise.
	 */
	public void correctFocus() {
		if (prefs.contains("visibleLogin")) {
			if (tipoLogin.equals(getString(R.string.credenci_login))) {
				editTextUsername.requestFocus();
			} else {
				editTextUsername.requestFocus();
			}
		} else {
			editTextUsernameRFID.requestFocus();
		}
	}

	/*
	 * Store the training plan data in the preferences
	 */
	public void preencherDadosPlanoTreino(JSONObject obj) throws JSONException {
		// Writes the plan summary from every element of getDataTrainingPlan into preferences, so
		// the last element wins. A fat-mass value of "null" is stored as "---". Most text fields
		// get a leading space.
		JSONArray json = obj.getJSONArray("getDataTrainingPlan");
		for (int i = 0; i < json.length(); i++) {

			JSONObject jsonObject = json.getJSONObject(i);

			String massaG = jsonObject.getString("massa_gorda");
			if (massaG == null || massaG.equalsIgnoreCase("null")) {
				massaG = "---";
			} else {
				massaG = jsonObject.getString("massa_gorda");
			}
			String Patologias = jsonObject.getString("patologias");
			SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet",
					Context.MODE_PRIVATE).edit();
			editor.putString("programaTreino", "Programa de " + jsonObject.getString("Objectivo"));
			editor.putString("metodoTreino", " " + jsonObject.getString("metodoTreino"));
			editor.putString("modoAplicacao", " " + jsonObject.getString("modoAplicacao"));
			editor.putString("tipoTrabalhoMuscular",
					" " + jsonObject.getString("tipoTrabalhoMuscular"));
			editor.putString("intensidade", " " + jsonObject.getString("intensidade"));
			editor.putString("massa_gorda", massaG);
			editor.putString("frequenciaTreino",
					" " + jsonObject.getString("frequencia") + "x p/ semana");
			editor.putString("observacoesTreino", " " + jsonObject.getString("observacoes"));
			editor.putString("professor", " " + jsonObject.getString("Professor"));
			editor.putString("inicioPlano", jsonObject.getString("inicio"));
			editor.putString("fimPlano", jsonObject.getString("fim"));
			editor.putString("patologias", Patologias);
			editor.commit();
			Log.i("Error msg", "Entrou2");
		}
		checkCountHttpResponses();
	}

	/**
	 * Saves the plan labels and picks today's plan. Plans A;B;C with last plan B and a stored date
	 * before today give C, and last plan C wraps to A. A stored date equal to today keeps the
	 * plan. With no stored date, today is stored, and an existing plan is then kept. A last plan
	 * not found in the list stays as it is, and only the date moves.
	 */
	public void getTrainingPlans(JSONObject obj) throws JSONException {
		StringBuilder tipoPlanos = new StringBuilder();

		JSONArray json = obj.getJSONArray("getNumberTrainingPlans");
		planos = new StringBuilder();
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonObject = json.getJSONObject(i);

			planos.append("PLANO " + jsonObject.getString("plano"));
			planos.append(";");
			tipoPlanos.append(jsonObject.getString("plano") + ";");
		}
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("listOfPlans", planos.toString());
		editor.commit();

		final String todayDate = (String) DateFormat.format("dd-MM-yyyy",
				new Date().getTime());

		String LastTrainingPlanDate = prefs.getString("LastTrainingPlanDate", "");

		if (LastTrainingPlanDate.length() == 0) {
			editor.putString("LastTrainingPlanDate", todayDate);
			editor.commit();
			LastTrainingPlanDate = todayDate;
		}

		if (LastTrainingPlanDate.equalsIgnoreCase(todayDate)
				&& prefs.contains("LastTrainingPlan")) {
			Log.i("Datas", "As datas são iguais");
		} else {
			editor.putString("LastTrainingPlanDate", todayDate);
			String LastTrainingPlan = prefs.getString("LastTrainingPlan", "");

			// With no previous plan, LastTrainingPlan is set to A.
			if (LastTrainingPlan.length() == 0) {
				editor.putString("LastTrainingPlan", "A");
				editor.commit();
			} else {
				// Passar ao plano seguinte ao último realizado (volta ao primeiro no fim)
				String[] planosSeparados = tipoPlanos.toString().split(";");
				for (int i = 0; i < planosSeparados.length; i++) {
					Log.i("Datas", planosSeparados[i]);
					if (planosSeparados[i].equalsIgnoreCase(LastTrainingPlan)) {
						if (i == planosSeparados.length - 1) {
							// Significa que já não tem +
							editor.putString("LastTrainingPlan", planosSeparados[0]);
						} else {
							// Ir para o plano i+1

							editor.putString("LastTrainingPlan", planosSeparados[i + 1]);
						}
					}
				}
			}
			editor.commit();
		}
		checkCountHttpResponses();
	}

	/**
	 * Closing the dialog clears the card flag and the fields, so the next card read goes through.
	 * When the dialog cannot be shown and a reader is configured, the login screen on top is
	 * restarted, as in loginUser.
	 */
	private void showAlertDialogMessage(String Title, String Message) {
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Title);
			builder.setMessage(Message);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					prefs.edit().remove("loginUser").commit();
					editTextPassword.setText("");
					editTextUsername.setText("");
					editTextUsernameRFID.setText("");
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (RuntimeException x) {
			if (prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");

				if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();
					Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();

				} else if (checkIfExistLoginUserActivityOnStack()) {
					showAlertDialogMessageToast("Não foi possível ler o seu cartão.\n\nPor favor tente novamente.");
					Toast.makeText(getBaseContext(),
							"Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG)
							.show();

					Intent i = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
			return;
		}
	}

	/**
	 * Unlike the dialog, this clears the card flag and the fields at once, so the reader is ready
	 * while the toast is still visible.
	 */
	private void showAlertDialogMessageToast(String Message) {
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
		prefs.edit().remove("loginUser").commit();
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");
	}

	/**
	 * Called once by each of the three plan steps. On the third call it closes the plan dialog,
	 * starts the exercise list with CLEAR_TOP, adds the survey ids when both are set, and finishes
	 * this screen.
	 */
	public void checkCountHttpResponses() {
		countHttpResponses++;
		if (countHttpResponses == 3) {
			countHttpResponses = 0;
			progressDialog.dismiss();
			Intent i = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
				i.putExtra("idQuestionariosNPS", idQuestionariosNPS);
				i.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
			}
			startActivity(i);
			finish();
		}
	}

	public void backToChooseMode(View view) {
		hideKeyboard();
		onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only checks that an active network entry exists, not that it is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	/**
	 * Entry point used by the screen; it checks the network first.
	 */
	public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
		Boolean isNetworkAvailable = isNetworkAvailable();
		validateMacAdress(isNetworkAvailable);
	}

	/**
	 * Without a network the error dialog is shown and no request is sent. Otherwise
	 * checkLicenseTablets is sent with the gym name and MAC address. A success of 1 stores the
	 * staff code and the update code from the first array element in static fields. Any other
	 * answer, a parse error or a failed request marks the device unlicensed.
	 */
	public void validateMacAdress(Boolean isNetworkAvailable) throws JSONException,
			UnsupportedEncodingException {
		if (!isNetworkAvailable) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			return;
		}

		linearLayoutRepeatRequest.setVisibility(View.GONE);

		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", 0);

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}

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
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String jsonResponse = "";
				try {
					jsonResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(jsonResponse);
					int success = Integer.parseInt(jobj.getString("successCheckLicenseTablets"));
					if (success == 1) {
						// Authentication ok
						makeValid(true);
						ConstantsNew.LOGIN_FUNCIONARIO_AULAS = jobj.getJSONArray("checkLicenseTablets")
								.getJSONObject(0).getString("codigo");
						Constants.CODIGO_ATUALIZAR_APP = jobj.getJSONArray("checkLicenseTablets")
								.getJSONObject(0).getString("codigoConfiguracoes");
					} else {
						// Authentication failed
						makeValid(false);
						Toast.makeText(getBaseContext(), getString(R.string.string_93),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					makeValid(false);
					Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Toast.makeText(getBaseContext(), getString(R.string.string_93), Toast.LENGTH_LONG)
						.show();
				makeValid(false);
			}
		});
	}

	/**
	 * Returns the Wi-Fi MAC address only when Wi-Fi is enabled and the supplicant state maps to
	 * CONNECTED or OBTAINING_IPADDR, and null in every other case. On newer platforms WifiManager
	 * may return a fixed placeholder instead of the real address.
	 */
	public String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;
		if (wimanager.isWifiEnabled()) {
			if (macAddress == null) {
				WifiInfo winfo = wimanager.getConnectionInfo();
				if (winfo != null) {
					NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(winfo
							.getSupplicantState());
					if (state == NetworkInfo.DetailedState.CONNECTED
							|| state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
						macAddress = winfo.getMacAddress();
					} else {
						macAddress = null;
					}
				} else {
					macAddress = null;
				}
			}
		} else {
			macAddress = null;
		}

		return macAddress;
	}

	/**
	 * Reads the whole file in 1024-char chunks; BUFLEN only sets the starting capacity of the
	 * buffer.
	 */
	public static String loadFileAsString(String filename) throws java.io.IOException {
		final int BUFLEN = 1000;
		BufferedReader in = new BufferedReader(new FileReader(filename));
		StringBuffer fileData = new StringBuffer(BUFLEN);

		int read = 0;
		char[] buf = new char[1024];
		while ((read = in.read(buf)) != -1) {
			fileData.append(String.valueOf(buf, 0, read));
		}
		in.close();
		return fileData.toString();
	}

	/**
	 * Reads eth0's address from sysfs and uppercases it. The first 17 characters hold six
	 * two-digit groups and five colons, which drops the trailing newline. A missing file returns
	 * null; a shorter file throws StringIndexOutOfBoundsException, which is not caught here.
	 */
	public String getMacAddressEthernet() {
		String macAddress = null;
		try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address");
			macAddress = macAddress.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * Builds the wlan0 address from its hardware bytes with no zero padding, so bytes 0x0A and
	 * 0xBC give "a:bc". This differs from the uppercase, padded Ethernet format. A null hardware
	 * address returns an empty string; no wlan0 or any exception returns the fixed string at the
	 * end.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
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

	// RFID CARD
	UsbManager usbManager;
	UsbDevice device;

	/**
	 * serialPort must already be open; it is null until the receiver opens a reader.
	 */
	public void onClickStop() {
		serialPort.close();
	}

	/**
	 * Requests USB permission for the first attached device whose vendor id equals VendorIDRFID.
	 * The reply arrives as ACTION_USB_PERMISSION, which broadcastReceiver handles by opening the
	 * port. No reader attached means no request.
	 */
	public void onClickStart() {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		HashMap<String, UsbDevice> connectedDevices = new HashMap<String, UsbDevice>();
		connectedDevices = usbManager.getDeviceList();
		if (!connectedDevices.isEmpty()) {
			for (java.util.Map.Entry<String, UsbDevice> entry : connectedDevices.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					device = entry.getValue();
					PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(
							ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(device, mPendingIntent);
					break;
				}
			}
		}
	}

	/**
	 * Opened by the permission receiver and closed in onDestroy or before a new open, so this
	 * screen holds at most one port.
	 */
	UsbSerialDevice serialPort = null;

	// Callback triggered whenever data is read
	UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] arg0) {
			try {
				if (!ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(),
						"VirtualGymLoginActivity")) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			if (prefs.contains("VendorIDRFID") == false) {
				return;
			}

			flagCardRead = true;
			String data = null;
			try {
				data = new String(arg0, "UTF-8");
				data.concat("/n");
				tvAppend(editTextUsernameRFID, data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The broadcast action used for the permission PendingIntent and in the receiver's filter.
	 * Field initialisers run before onCreate, so it is set before initAtivity uses it.
	 */
	public final String ACTION_USB_PERMISSION = "com.peltelin.GinasioRM.VirtualGymLoginActivity.USB_PERMISSION";

	/**
	 * Handles only the permission reply; the attach and detach actions in the filter reach this
	 * method but match no branch. A granted device that matches VendorIDRFID is opened at 9600
	 * baud, 8 data bits, 1 stop bit, no parity and no flow control, and then read through
	 * mCallback. Exceptions during opening are dropped.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {

			if (ACTION_USB_PERMISSION.equals(arg1.getAction())) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) arg1.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (arg1.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							try {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
										Context.MODE_PRIVATE);
								if (device.getVendorId() == Integer.parseInt(prefs.getString(
										"VendorIDRFID", "0"))) {
									// Any earlier port is closed first so a repeated permission
									// reply does not leave two open connections.
									if (serialPort != null) serialPort.close();
									UsbDeviceConnection connection = usbManager.openDevice(device);
									serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection,
											0);
									if (serialPort != null) {
										// Defining the configuration parameters
										if (serialPort.open()) {
											serialPort.setBaudRate(9600);
											serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serialPort.setParity(UsbSerialInterface.PARITY_NONE);
											serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
											serialPort.read(mCallback);
										}

									}
								}

							} catch (Exception e) {}
						}
					}
				}
			}
		}
	};

	/**
	 * Runs on the UI thread. While a card login is pending, incoming data is dropped, and an empty
	 * RFID field also clears the pending flag so the next read can proceed. Otherwise the chunk is
	 * appended, and a chunk with a line break starts loginUser(2). For example, chunks "1A2B" and
	 * "3C\n" fill the field and start one login.
	 */
	private void tvAppend(final EditText editText, final CharSequence text) {
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prefs.contains("loginUser")) {
					if (editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
					return;
				}
				editText.append(text);

				if (text.toString().contains("\n")) {
					try {
						// Only checks the tag here; loginUser converts it, once.
						if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
							long convert = CalculationUtilities
									.hex2decimal(editTextUsernameRFID.getText().toString());
						}
						// The pending flag is set before the login so further reader data is
						// ignored until a dialog, toast or screen change clears it.
						prefs.edit().putString("loginUser", "1").commit();
						loginUser(2);
					} catch (NumberFormatException e) {
						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT)
								.show();
						editTextUsernameRFID.setText("");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Check if exists login PT Session Activity on stack
	 * 
	 * @return Boolean value
	 */
	public Boolean checkIfExistPtLoginActivityOnStack() {
		// Looks only at the top activity of the first task returned by getRunningTasks(1) and
		// matches a class name by substring. An empty list or any other failure is logged and
		// returns false.
		try {
			ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(
					Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

			Log.i("login activity =", "===============================");
			Log.i("login activity =",
					"aTask.baseActivity: "
							+ taskList.get(0).baseActivity.flattenToShortString());
			Log.i("login activity =", "aTask.baseActivity: "
					+ taskList.get(0).baseActivity.getClassName());
			Log.i("login activity =",
					"aTask.topActivity: "
							+ taskList.get(0).topActivity.flattenToShortString());
			Log.i("login activity =", "aTask.topActivity: "
					+ taskList.get(0).topActivity.getClassName());
			Log.i("login activity =", "===============================");

			if (taskList
					.get(0).topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
				return true;
			}

		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}

		return false;
	}

	/**
	 * Check if exists login Class Activity on stack
	 * 
	 * @return Boolean value
	 */
	public Boolean checkIfExistLoginClassActivityOnStack() {
		// Same check as for the session login, matching the class login screen.
		try {
			ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(
					Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

			Log.i("login activity =", "===============================");
			Log.i("login activity =",
					"aTask.baseActivity: "
							+ taskList.get(0).baseActivity.flattenToShortString());
			Log.i("login activity =", "aTask.baseActivity: "
					+ taskList.get(0).baseActivity.getClassName());
			Log.i("login activity =",
					"aTask.topActivity: "
							+ taskList.get(0).topActivity.flattenToShortString());
			Log.i("login activity =", "aTask.topActivity: "
					+ taskList.get(0).topActivity.getClassName());
			Log.i("login activity =", "===============================");

			if (taskList
					.get(0).topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
				return true;
			}

		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}

		return false;
	}

	/**
	 * Check if exists login User Activity on stack
	 * 
	 * @return Boolean value
	 */
	public Boolean checkIfExistLoginUserActivityOnStack() {
		// Same check without logging, matching this login screen. It is used to restart this
		// screen when a dialog cannot be shown.
		try {
			ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(
					Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

			if (taskList
					.get(0).topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
				return true;
			}

		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
		}

		return false;
	}

}
