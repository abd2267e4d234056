/*
 * Startup router for a gym tablet, choosing the next screen from the saved "ModusOperandi" integer
 * and the module switches in Constants. It launches either the configuration screen, the
 * training-plan login, class booking, the PT-session login or Sendingdata_serverActivity. In a
 * combined mode where only one of its modules is enabled, it rewrites the saved mode to that
 * single mode before launching. Each start method clears the shared static
 * ConstantsNew.firstEnter, so the fallback block at the end of onCreate runs only when no branch
 * above launched anything. While the activity is resumed, a broadcast receiver shows an alert when
 * connectivity is lost; static helpers read device MAC addresses.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class OnVirtualGymChooseTabletMode extends Activity {

	private LinearLayout linearLayoutPlanoTreino, linearLayoutReservaAula, linearLayoutSessaoPt, invalid,
			valid, linearLayoutRepeatRequest;
	private String macAdressWiFi;
	/**
	 * Holds the most recently created instance; it is assigned in onCreate.
	 */
	public static OnVirtualGymChooseTabletMode mainAtivity;
	protected final IntentFilter mIntentFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);
	protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

	/**
	 * EXTRA_NO_CONNECTIVITY defaults to false, so only a broadcast that explicitly reports loss of
	 * all connectivity opens the dialog.
	 */
	protected class ConnectionDetector extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				Log.i("Test", "No connection");
				showAlertDialogMessage(getString(R.string.string_57), getString(R.string.string_58));
			}
		}
	}

	/**
	 * Brings up the home screen with a HOME intent instead of finishing this activity.
	 */
	public void leaveApp() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME);
		startActivity(homeIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_on_virtual_gym_choose_tablet_mode);
		mainAtivity = this;
		valid = (LinearLayout) findViewById(R.id.linearLayoutValid);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalid);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);
		linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
		linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);

		// Starts with the "invalid" layout shown and the "valid" one hidden.
		makeValid(false);

		SharedPreferences preferences = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		// finish() only schedules the close, so the rest of onCreate still runs after the
		// "Activity" flag is removed.
		if (preferences.contains("Activity")) {
			preferences.edit().remove("Activity").commit();
			finish();
		}
		// Builds a printer socket from the saved mode and IP, then sets it as the strategy on the
		// printer singleton's context.
		if (preferences.contains("printer_mod")) {
			ClientPrinter
					.getSingletonInstance()
					.getContext()
					.setStrategy(
							ClientPrinter
									.getSingletonInstance()
									.generatePrinterSocket(
											preferences.getInt("printer_mod",
													-1), this,
											preferences.getString("printer_ip", "")));
		}
		// With no saved mode, the tablet has not been configured yet, so it goes to the
		// configuration screen.
		if(!preferences.contains("ModusOperandi"))
		{
			Intent intent = new Intent(getApplicationContext(),
	    			OnVirtualGymConfigureTablet.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	ConstantsNew.firstEnter=false;
		}
		else if(preferences.getInt("ModusOperandi", -1)==0)
		{
			if(Constants.MODULO_PLANOS_TREINO==1)
			{
				preferences.edit().remove("MAC").commit();
				startLoginActivity();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(),
		    			OnVirtualGymConfigureTablet.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    	ConstantsNew.firstEnter=false;
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==1)
		{
			if(Constants.MODULO_RESERVA_AULAS==1)
			{
				preferences.edit().remove("MAC").commit();
				startChooseClasses();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(),
		    			OnVirtualGymConfigureTablet.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    	ConstantsNew.firstEnter=false;
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==2)
		{
			// Both modules enabled: MAC is set to "nPedido" and nothing is launched here, leaving
			// the launch to the firstEnter block below. If only one module is enabled, the mode is
			// downgraded to 1 or 0. If neither is, no branch runs.
			if(Constants.MODULO_PLANOS_TREINO==1 && Constants.MODULO_RESERVA_AULAS==1)
			{
				preferences.edit().putString("MAC", "nPedido").commit();
			}
			else if(Constants.MODULO_RESERVA_AULAS==1)
			{
				preferences.edit().putInt("ModusOperandi", 1).commit();
				preferences.edit().remove("MAC").commit();
				startChooseClasses();
			}
			else if(Constants.MODULO_PLANOS_TREINO==1)
			{
				preferences.edit().putInt("ModusOperandi", 0).commit();
				preferences.edit().remove("MAC").commit();
				startLoginActivity();
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==3)
		{
			// Same pattern for training plans with PT sessions: the mode falls back to 6 (PT only)
			// or 0 (plans only).
			if(Constants.MODULO_PLANOS_TREINO==1 && Constants.MODULO_SESSAO_PT==1)
			{
				preferences.edit().putString("MAC", "nPedido").commit();
			}
			else if(Constants.MODULO_SESSAO_PT==1)
			{
				preferences.edit().putInt("ModusOperandi", 6).commit();
				preferences.edit().remove("MAC").commit();
				startChoosePT();
			}
			else if(Constants.MODULO_PLANOS_TREINO==1)
			{
				preferences.edit().putInt("ModusOperandi", 0).commit();
				preferences.edit().remove("MAC").commit();
				startLoginActivity();
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==4)
		{
			// Classes with PT sessions: the mode falls back to 6 or 1. With neither module
			// enabled, nothing is launched here.
			if(Constants.MODULO_RESERVA_AULAS==1 && Constants.MODULO_SESSAO_PT==1)
			{
				preferences.edit().putString("MAC", "nPedido").commit();
			}
			else if(Constants.MODULO_SESSAO_PT==1)
			{
				preferences.edit().putInt("ModusOperandi", 6).commit();
				preferences.edit().remove("MAC").commit();
				startChoosePT();
			}
			else if(Constants.MODULO_RESERVA_AULAS==1)
			{
				preferences.edit().putInt("ModusOperandi", 1).commit();
				preferences.edit().remove("MAC").commit();
				startChooseClasses();
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==5)
		{
			// Mode 5 needs all three modules, with no partial fallback; otherwise the tablet is
			// sent back to configuration.
			if(Constants.MODULO_RESERVA_AULAS==1 && Constants.MODULO_SESSAO_PT==1 && Constants.MODULO_PLANOS_TREINO==1)
			{
				preferences.edit().putString("MAC", "nPedido").commit();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(),
		    			OnVirtualGymConfigureTablet.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    	ConstantsNew.firstEnter=false;
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==6)
		{
			if(Constants.MODULO_SESSAO_PT==1)
			{
				preferences.edit().remove("MAC").commit();
				startChoosePT();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(),
		    			OnVirtualGymConfigureTablet.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    	ConstantsNew.firstEnter=false;
			}
		}
		else if(preferences.getInt("ModusOperandi", -1)==7)
		{
			startChooseServiceMode();
		}
		// Reached with firstEnter still true only if no start method ran above. The mode is read
		// again because the branches above may have rewritten it. Example: mode 4 with both
		// modules on stores MAC "nPedido", launches nothing above, then maps 4 to
		// startChooseClasses here.
		if(ConstantsNew.firstEnter==true)
		{
			Integer ModusOperandi = preferences.getInt("ModusOperandi", -1);
			if(ModusOperandi != -1)
			{
				if(ModusOperandi == 5 || ModusOperandi == 2 || ModusOperandi == 3 || ModusOperandi==0)
				{
					startLoginActivity();
				}
				else if(ModusOperandi==4 || ModusOperandi==1)
				{
					startChooseClasses();
				}
				else if(ModusOperandi==6)
				{
					startChoosePT();
				}		
			}
			// Cleared so that later passes through onCreate skip this fallback.
			ConstantsNew.firstEnter=false;
		}
			
		
	}
	
	public void startChooseServiceMode()
	{
		Intent intent = new Intent(getApplicationContext(),
    			Sendingdata_serverActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	ConstantsNew.firstEnter=false;
	}

	/**
	 * Only takes effect when the view's layout params support margins; for any other params type
	 * it does nothing.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	public void startChooseClasses() {
		Intent intent = new Intent(getApplicationContext(),
				VirtualGymLoginClassActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ConstantsNew.firstEnter=false;
	}

	public void startChoosePT() {
		Intent intent = new Intent(getApplicationContext(),
				OnVirtualGymPTSessionLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ConstantsNew.firstEnter=false;
	}

	public void startLoginActivity() {
		Intent intent = new Intent(getApplicationContext(),
				VirtualGymLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ConstantsNew.firstEnter=false;
	}
	
	/**
	 * Shows exactly one of the two layouts: the valid one when true, the invalid one otherwise.
	 */
	public void makeValid(boolean valido)
	{
		if(valido)
		{
			valid.setVisibility(LinearLayout.VISIBLE);
			invalid.setVisibility(LinearLayout.GONE);
		}
		else
		{
			valid.setVisibility(LinearLayout.GONE);
			invalid.setVisibility(LinearLayout.VISIBLE);
		}
	}

	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);

		builder.setMessage(message);

		// The Ok listener is empty; the button only dismisses the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Unlike the no-argument overload, this version leaves ConstantsNew.firstEnter unchanged.
	 */
	public void startChooseClasses(View v) {
		Intent intent = new Intent(getApplicationContext(),
				VirtualGymLoginClassActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Unlike the no-argument overload, this version leaves ConstantsNew.firstEnter unchanged.
	 */
	public void startChoosePT(View v) {
		Intent intent = new Intent(getApplicationContext(),
				OnVirtualGymPTSessionLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Unlike the no-argument overload, this version leaves ConstantsNew.firstEnter unchanged.
	 */
	public void startLoginActivity(View v) {
		Intent intent = new Intent(getApplicationContext(),
				VirtualGymLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Registration is paired with unregistration in onPause. Exceptions are swallowed, so a failed
	 * registration leaves the connectivity alert inactive.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			this.registerReceiver(mConnectionDetector, mIntentFilter);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Android throws if the receiver was never registered; swallowing that keeps onPause from
		// failing after a failed registration.
		try {
			this.unregisterReceiver(mConnectionDetector);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole file in 1024-char chunks and appends each chunk; BUFLEN only sets the
	 * buffer's initial capacity, not a size limit.
	 */
	public static String loadFileAsString(String filename) throws java.io.IOException {
		final int BUFLEN = 1000;
		StringBuffer fileData = new StringBuffer(BUFLEN);
		BufferedReader is = new BufferedReader(new FileReader(filename));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = is.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		is.close();
		return fileData.toString();
	}

	/**
	 * Keeps the first 17 characters, the length of a colon-separated six-byte address such as
	 * "AA:BB:CC:DD:EE:FF", which drops anything after it such as a trailing newline. Returns null
	 * when the file can't be read.
	 */
	public String getMacAddressEthernet() {
		String mac = null;
		try {
			mac = loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * Returns the Wi-Fi MAC only when Wi-Fi is enabled and the supplicant state maps to CONNECTED
	 * or OBTAINING_IPADDR; it returns null in every other case.
	 */
	public String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wimanager.isWifiEnabled()) {
			WifiInfo wifiInfo = wimanager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = WifiInfo
						.getDetailedStateOf(wifiInfo.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED
						|| state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					return wifiInfo.getMacAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Searches the network interfaces for one named "wlan0", ignoring case, and formats its
	 * hardware address.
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
					// An interface with no hardware address yields an empty string rather than the
					// fallback value below.
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// The & 0xFF masks the sign, so the byte -85 (0xAB) becomes 171 and prints as
					// "ab". There is no zero padding, so 0x0A prints as "a".
					res1.append(Integer.toHexString(b & 0xFF) + ":");
				}

				if (res1.length() > 0) {
					// Removes the trailing colon left by the loop.
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}

		} catch (Exception ex) {
		}
		// Returned when no wlan0 interface exists or when enumerating the interfaces throws.
		return "02:00:00:00:00:00";
	}

}
