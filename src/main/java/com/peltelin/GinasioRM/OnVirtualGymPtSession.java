/*
 * Shows a personal-training session screen for one member and one trainer, lets the member tap a
 * session length to book it, and can print a ticket for the booking. onCreate reads the member,
 * the trainer and the duration choices from the launching intent. It then builds a grid of
 * tappable cards, either from a map of payment id to duration or from a plain list, picked by
 * versionOfPt. A tap sends a JSON reservation to the server, and the reply decides which dialog
 * appears; on success a PrinterJobTicket task may print, retrying or rolling the booking back when
 * printing fails. Shared preferences hold the tablet settings and a "reserva" flag that lets only
 * one tap through per visit, while an idle timer and both closing dialog helpers end the session
 * the same way.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.lazyImages.ImageLoaderImageProf;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;
import com.peltelin.GinasioRM.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymPtSession extends Activity {

	
	/**
	 * Filled from the "mylist" extra when versionOfPt is not 1; each string is a duration shown as
	 * a card label.
	 */
	ArrayList<String> duracaoAulaPtList;
	/**
	 * Filled from the same extra when versionOfPt is 1; keys are the payment ids sent with a
	 * booking and values are the durations shown on the cards.
	 */
	HashMap<String, String> duracaoAulaPt;
	
	private ImageView imageViewFoto;
	private TextView textViewNumSocio,textViewNomeSocio,textViewNomeProf;
	private ProgressDialog progressDialog;
	
	/**
	 * Copied from the launching intent; numeroFuncinario is replaced when another trainer is
	 * picked in changeEmp, so later bookings go to the new trainer.
	 */
	private String numeroSocio, numeroFuncinario, nomeUser, nickName;
	/**
	 * Counts print retries for the current booking: values 0 and 1 allow another attempt, 2 stops
	 * and shows the partial-success dialog, and a successful print sets it back to 0.
	 */
	public int condicaoParagem=0;
	
	public ImageLoaderImageProf imageLoader;
	
	/**
	 * Parsed from the "versionOfPt" extra. A value of 1 selects the map-based grid and
	 * addReservationOfPt, and any other value selects the list grid and addReservationOfPtOld. A
	 * value of 0 also makes a failed print roll the booking back.
	 */
	private int versionOfPt;
	
	/**
	 * Idle time in milliseconds before disconnectCallback ends the session.
	 */
	public long DISCONNECT_TIMEOUT = 15000;//15 SEGUNDOS
	/**
	 * Used only to post and cancel disconnectCallback; because it is created with the activity, it
	 * runs the callback on the thread that built the activity, the UI thread.
	 */
	private Handler disconnectHandler = new Handler(){
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Fires after DISCONNECT_TIMEOUT ms with no user input. It marks ptSession as SIM and opens
	 * the login screen in a cleared new task only when logOutMode is "Área seleccionada" (also its
	 * default) or ModusOperandi is 6. It finishes this screen in every case.
	 */
	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {
			
			SharedPreferences tabletPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			tabletPreferences.edit().putString("ptSession", "SIM").apply();
			
			String logOutMode = tabletPreferences.getString("logOutMode", "Área seleccionada");
			Integer  ModusOperandi = tabletPreferences.getInt("ModusOperandi", -1);
			if(logOutMode.equals("Área seleccionada") || ModusOperandi==6){
				Intent intent = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pt_session);	
		
		// This first read of the extras only handles an optional survey; both survey ids must be
		// present or it is skipped.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null) {  
		     if(bundle.containsKey("idQuestionariosNPS") && bundle.containsKey("idTipoQuestionarioNPS") ) {
		    	 // The survey's address reads the member's number from numSocio.
		    	 getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit().putString("numSocio", bundle.getString("numeroSocio")).commit();
		    	 LayoutUtilities.showNPSInquiry(this,bundle.getInt("idQuestionariosNPS"),bundle.getInt("idTipoQuestionarioNPS") );

		     }
		 }
		
		Bundle bExtras =getIntent().getExtras();
		if(bExtras!=null) {  
			// versionOfPt arrives as a string and is parsed here; it must be set before the grid
			// choice further down.
			versionOfPt = Integer.parseInt(bExtras.getString("versionOfPt"));
			numeroSocio = bExtras.getString("numeroSocio");
			numeroFuncinario = bExtras.getString("numeroFuncinario");
			nomeUser = bExtras.getString("nomeUser");
			nickName = bExtras.getString("nickName");	
			
			if(versionOfPt==1){
				// The same "mylist" extra carries a different collection type per version, so the
				// sender must pair the right type with versionOfPt for this cast to hold.
				duracaoAulaPt = (HashMap<String, String>) getIntent().getSerializableExtra("mylist");
			}
			else{
				duracaoAulaPtList = (ArrayList<String>) getIntent().getSerializableExtra("mylist");
			}
		}
		
		SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// Removing the reserva flag re-arms the cards, because each card's click handler books
		// only while this key is absent.
		sharedPref.edit().remove("reserva").commit();
		
		imageLoader= new ImageLoaderImageProf(this);
		imageLoader.clearCache();
		
		textViewNomeSocio 	= (TextView) findViewById(R.id.textViewNomeSocio);
		textViewNumSocio 	= (TextView) findViewById(R.id.textViewNumSocio);
		textViewNomeProf 	= (TextView) findViewById(R.id.textViewNomeProf);
		imageViewFoto 		= (ImageView) findViewById(R.id.imageViewFoto);
		
		// Integer.parseInt normalises the trainer number for the photo file name, e.g. "0042"
		// becomes 42.jpg; a non-numeric number throws here.
		String imageURL = "https://cdn.fitness-portal.example/media/club/users/employees/"+Integer.parseInt(numeroFuncinario)+".jpg";
		imageLoader.DisplayImage(imageURL, imageViewFoto);

		textViewNumSocio.setText(numeroSocio);
		textViewNomeSocio.setText(nomeUser);
		// The member's name shows only when showName is exactly "Sim"; the member number is always
		// shown.
		if(sharedPref.getString("showName","Não").equals("Sim")){
			textViewNomeSocio.setVisibility(View.VISIBLE);
		}
		else{
			textViewNomeSocio.setVisibility(View.GONE);
		}
		textViewNomeProf.setText(nickName);
		
		// Exactly one grid builder runs, matching the collection filled from the extras.
		if(versionOfPt==1) 
			configureGridLayoutNew();
		else
			configureGridLayoutOld();
		
		LinearLayout imageButtonChangeEmp = (LinearLayout) findViewById(R.id.imageButtonChangeEmp);
		// The switch-trainer button is wired only when the login screen's static list holds more
		// than one trainer id; otherwise it is hidden.
		if(OnVirtualGymPTSessionLogin.otherEmpIDs.size() > 1){
			imageButtonChangeEmp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeEmp();
				}
			});
		} else
			imageButtonChangeEmp.setVisibility(View.GONE);
	}

	
	/**
	 * Lets the member switch trainer. The dialog lists otherEmpDescs, and the tapped index picks
	 * the matching entry of otherEmpIDs, so the two static lists must stay parallel. The new id,
	 * name and photo replace the current ones, but the grid is not rebuilt, so the durations stay
	 * as they were.
	 */
	private void changeEmp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_104).setItems(OnVirtualGymPTSessionLogin.otherEmpDescs.toArray(new CharSequence[OnVirtualGymPTSessionLogin.otherEmpDescs.size()]), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				numeroFuncinario = OnVirtualGymPTSessionLogin.otherEmpIDs.get(which);
				textViewNomeProf.setText(OnVirtualGymPTSessionLogin.otherEmpDescs.get(which));
				String imageURL = "https://cdn.fitness-portal.example/media/club/users/employees/"+Integer.parseInt(numeroFuncinario)+".jpg";
				imageLoader.DisplayImage(imageURL, imageViewFoto);
		    }
		});
		builder.create().show();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		resetDisconnectTimer();
	}
	
	
	
	/**
	 * Builds one card per entry of duracaoAulaPt. Card width, height and padding shrink in steps
	 * as the entry count rises, and with more than 10 entries no size branch runs, so each card
	 * keeps the size and text size from its layout file. Tapping a card books the entry's duration
	 * with its key as the payment id.
	 */
	public void configureGridLayoutNew(){

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		GridLayout layout = (GridLayout) findViewById(R.id.mainGridLayout);
		// Clearing first means a second call replaces the cards instead of adding to them.
		layout.removeAllViews();	
		
		int quantity	= duracaoAulaPt.size();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The column count divides the pixel width by a per-card budget that shrinks as entries
		// grow. Subtracting 0.5 and applying Math.round gives columns back, e.g. 1280 / 270 = 4, then
		// round(3.5f) = 4 columns. A screen narrower than the divisor gives 0.
		int width = (metrics.widthPixels);
		// Another case: 7 entries on a 1920 px screen give 1920 / 218 = 8, then round(7.5f) = 8
		// columns.
		if(quantity<=3){
			int columns = width/270;
			layout.setColumnCount(Math.round((float)(columns-0.50)));		
		}			
		else if(quantity<=4){
			int columns = width/270;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=6){
			int columns = width/240;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=8){
			int columns = width/218;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=10){
			int columns = width/204;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}		
		else{
			int columns = width/185;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}
						
		
		// HashMap iteration order is not insertion order, so the cards need not appear sorted by
		// duration.
		for (final Map.Entry<String, String> entry : duracaoAulaPt.entrySet()) {    		        	       
			final View view = inflater.inflate(R.layout.grid_layout, null);
			
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.mainLinearLayout);		
			
			Resources r = getResources();
			ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
			final TextView text= (TextView) view.findViewById(R.id.text);			
				
			// Every sized branch uses a 50 dip text size and only the box changes; for example,
			// one entry gets 333 x 250 dip and ten entries get 179 x 130 dip.
			if(quantity==1){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==2){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==3 ||quantity==4 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());																			
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==5 || quantity==6 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==8 ||quantity==7 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if (quantity==10 || quantity==9){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());	
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			
			linearLayout.setLayoutParams(params);
			
			
			// Padding is in raw pixels, unlike the dip sizes above: 15 px up to 4 entries, 12 px
			// up to 6, and 10 px beyond.
			if(quantity<=4){
				view.setPadding(15, 15, 15, 15);					
			}			
			else if(quantity<=6){
				view.setPadding(12, 12, 12, 12);					
			}			
			else{
				view.setPadding(10, 10, 10, 10);					
			}
				
			
			
			// The trailing apostrophe is added for display and insertReservationOfPt splits it off
			// again, so "30" shows as 30' and is sent back as 30.
			text.setText(entry.getValue().toString()+"'");				
			
			view.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					
					SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
					// Only the first tap while reserva is absent books; later taps do nothing
					// until onCreate removes the key, so repeated taps cannot send a second
					// booking.
					if(!sharedPref.contains("reserva")){							
						sharedPref.edit().putString("reserva","1").commit();	
						
						// The duration is read back from the label rather than from the map, so it
						// still carries the apostrophe.
						insertReservationOfPt(text.getText().toString(),entry.getKey().toString());
					}					
				}
			});
			layout.addView(view);
		}	
	}
	
	
	
	
	
	/**
	 * Uses the same sizing rules as configureGridLayoutNew but builds from duracaoAulaPtList; each
	 * card books with the duration alone, through insertReservationOfPtOld.
	 */
	public void configureGridLayoutOld(){

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		GridLayout layout = (GridLayout) findViewById(R.id.mainGridLayout);
		layout.removeAllViews();	
		
		int quantity	= duracaoAulaPtList.size();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = (metrics.widthPixels);
		// Same column rule as the map version; for example, 5 entries on 800 px give 800 / 240 =
		// 3, then round(2.5f) = 3 columns.
		if(quantity<=3){
			int columns = width/270;
			layout.setColumnCount(Math.round((float)(columns-0.50)));		
		}			
		else if(quantity<=4){
			int columns = width/270;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=6){
			int columns = width/240;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=8){
			int columns = width/218;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}			
		else if(quantity<=10){
			int columns = width/204;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}		
		else{
			int columns = width/185;
			layout.setColumnCount(Math.round((float)(columns-0.50)));			
		}
						
		
		// List order is kept, so the cards appear in the order the sender gave.
		for (final String entry : duracaoAulaPtList) {    		        	       
			final View view = inflater.inflate(R.layout.grid_layout, null);
			
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.mainLinearLayout);		
			
			Resources r = getResources();
			ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
			final TextView text= (TextView) view.findViewById(R.id.text);
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());	
				
			if(quantity==1){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==2){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==3 ||quantity==4 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());																			
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==5 || quantity==6 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if(quantity==8 ||quantity==7 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			else if (quantity==10 || quantity==9){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
				params.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());	
				 text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			}			
			
			linearLayout.setLayoutParams(params);
			
			
			if(quantity<=4){
				view.setPadding(15, 15, 15, 15);					
			}			
			else if(quantity<=6){
				view.setPadding(12, 12, 12, 12);					
			}			
			else{
				view.setPadding(10, 10, 10, 10);					
			}
				
			
			
			text.setText(entry.toString()+"'");				
			
			view.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					
					SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
					// Same single-booking guard as in configureGridLayoutNew.
					if(!sharedPref.contains("reserva")){							
						sharedPref.edit().putString("reserva","1").commit();	
						
						insertReservationOfPtOld(text.getText().toString());
					}					
				}
			});
			layout.addView(view);
		}	
	}
	
	
	/**
	 * Removing before posting leaves at most one pending callback, so each call restarts the full
	 * 15 s window instead of adding a second timer.
	 */
	public void resetDisconnectTimer(){
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	/**
	 * Cancels the pending timeout without posting a new one.
	 */
	public void stopDisconnectTimer(){
		disconnectHandler.removeCallbacks(disconnectCallback);
	}
	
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
	 * Takes a View so it can be bound as a click handler. It returns to login under the same
	 * logout-mode rule as the idle timer but neither writes ptSession nor adds
	 * FLAG_ACTIVITY_NEW_TASK, and it finishes in every case.
	 */
	public void backToLogin(View v){	
		
		SharedPreferences tabletPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String logOutMode = tabletPreferences.getString("logOutMode", "Área seleccionada");
		Integer ModusOperandi = tabletPreferences.getInt("ModusOperandi", -1);
		if(logOutMode.equals("Área seleccionada") || ModusOperandi==6){
			Intent intent = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	
		finish();
	}
	
	/**
	 * Books a session for the map-based grid. It shows a progress dialog and sends the member, the
	 * trainer, the duration without its apostrophe and the payment id as JSON. It then reads
	 * successAddReservationOfPt from the reply, where 0 is a refusal, 1 a booking and any other
	 * value an error; each dialog it shows ends the session when dismissed.
	 */
	public void insertReservationOfPt(final String duracao,String idPagamento){		
		
		progressDialog = ProgressDialog.show(OnVirtualGymPtSession.this, "" ,getString(R.string.string_105));			
		
		JSONObject object = new JSONObject();
		StringEntity se = null;
		try {
			//a duração vem com ' no fim. ex:15'
			String[] sDur = duracao.split("'");
			object.put("fk_numSocio",numeroSocio);
			object.put("fk_numFuncionario",numeroFuncinario);
			object.put("duracao",sDur[0]);
			object.put("idPagamento",idPagamento);
			se = new StringEntity(object.toString(), "UTF-8");
		}
		catch (Exception ex) {				
			ex.printStackTrace();
		}
		
		SharedPreferences tabletPreferences 	= getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// The token sits in a static RestClient field shared by every request, so it is set from
		// the stored accessToken right before this call; with none stored, the fallback string is
		// used.
		RestClient.currentToken=tabletPreferences.getString("accessToken", "accessToken");
		RestClient.postJson(getBaseContext(), Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPt", se, new AsyncHttpResponseHandler(){			

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {						
				String responseBody = "";							
				try {	
					responseBody = new String( response, "UTF-8" );						
				} catch (UnsupportedEncodingException e1) {	
					e1.printStackTrace();
				}	        				

				duracaoAulaPt	  		= new HashMap<String,String>();							
				SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				try {		
					JSONObject jsonObj = new JSONObject(responseBody);			        		   
					
					// As in the older flow, the spinner closes before any outcome.
					progressDialog.dismiss();
					
					if(Integer.parseInt(jsonObj.getString("successAddReservationOfPt"))==0){						
						
						// In each outcome the server's own message, when present, is preferred
						// over the stock text.
						if(new JSONObject(responseBody).has("message")){
							showAlertDialogMessage(getString(R.string.string_106), new JSONObject(responseBody).getString("message"));
						}
						else{
							showAlertDialogMessage(getString(R.string.string_106), getString(R.string.string_86));
						}
					}
					else if(Integer.parseInt(jsonObj.getString("successAddReservationOfPt"))==1){	

						// Printing starts before any dialog. With a printer and no server message,
						// no dialog is shown here, and the ticket task then reports only a failed
						// print.
						boolean printer = sharedPref.getBoolean("use_printer", false);
						if(printer){
							PrinterJobTicket printerJobTicket		= new PrinterJobTicket(textViewNomeSocio.getText().toString(), textViewNumSocio.getText().toString(), textViewNomeProf.getText().toString(), duracao,"");
							printerJobTicket.execute();		
						}

						if(new JSONObject(responseBody).has("message")){
							showAlertDialogMessage(getString(R.string.string_108), new JSONObject(responseBody).getString("message"));
							// btReservar is set to Sim only on success paths that show a dialog,
							// here or after a failed print.
							sharedPref.edit().putString("btReservar", "Sim").commit();
						}
						else{	
							if(!printer){
								showAlertDialogMessage(getString(R.string.string_108), getString(R.string.string_99));
								sharedPref.edit().putString("btReservar", "Sim").commit();
							}								
						}	
					}
					else{							
						if(new JSONObject(responseBody).has("message")){
							showAlertDialogMessage(getString(R.string.string_106), new JSONObject(responseBody).getString("message"));
						}
						else{
							showAlertDialogMessage(getString(R.string.string_106), getString(R.string.string_107));
						}
					}
				} 						
				catch (JSONException e) {		
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
				}			
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
				// A network or HTTP failure shows the same dialog as an unreadable reply.
				showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
				progressDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Rolls back the last booking for this member and trainer after a failed print in version 0.
	 * Only a reply of 1 shows a dialog, the same one used for booking errors, and that dialog ends
	 * the session. A reply of 0, an unreadable reply and a network failure are all silent.
	 */
	public void removerUltimoRegistoPt(){						
								
		RequestParams params = new RequestParams();		
		params.put("method", "removeReservationOfPt");
		params.put("fk_numFuncionario", numeroFuncinario);
		params.put("fk_numSocio", numeroSocio);
		SharedPreferences tabletPreferences 	= getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		RestClient.currentToken=tabletPreferences.getString("accessToken", "accessToken");
		RestClient.get("apiUsers.php",params,new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {				
				String responseBody = "";							
				try {	
					responseBody = new String( response, "UTF-8" );
				} catch (UnsupportedEncodingException e1) {	
					e1.printStackTrace();
				}	        					     	       	        				
				try {							
					JSONObject jsonObj = new JSONObject(responseBody);			        		  

					if(Integer.parseInt(jsonObj.getString("successRemoveReservationOfPt"))==0){						

					}
					else if(Integer.parseInt(jsonObj.getString("successRemoveReservationOfPt"))==1){							
						showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
					}
				} 						
				catch (JSONException e) {		
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

			}
		});
	}
		
	
	
	/**
	 * The dialog cannot be cancelled, so OK is the only way out. OK marks ptSession as SIM,
	 * returns to login under the usual logout-mode rule in a cleared new task, and finishes this
	 * screen.
	 */
	private void showAlertDialogMessage(String titulo, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymPtSession.this);
		builder.setTitle(titulo);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				
				SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				sharedPref.edit().putString("ptSession","SIM").commit();

				String logOutMode = sharedPref.getString("logOutMode", "Área seleccionada");
				Integer ModusOperandi = sharedPref.getInt("ModusOperandi", -1);
				if(logOutMode.equals("Área seleccionada") || ModusOperandi==6){
					Intent intent = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				finish();
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Behaves exactly like showAlertDialogMessage; its callers use it for error and refusal
	 * messages.
	 */
	private void showAlertDialogMessageReserve(String titulo, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymPtSession.this);
		builder.setTitle(titulo);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				
				SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				sharedPref.edit().putString("ptSession","SIM").commit();

				String logOutMode = sharedPref.getString("logOutMode", "Área seleccionada");
				Integer ModusOperandi = sharedPref.getInt("ModusOperandi", -1);
				if(logOutMode.equals("Área seleccionada") || ModusOperandi==6){
					Intent intent = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				finish();
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		SharedPreferences tabletPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String logOutMode = tabletPreferences.getString("logOutMode", "Área seleccionada");
		Integer ModusOperandi = tabletPreferences.getInt("ModusOperandi", -1);
		if(logOutMode.equals("Área seleccionada") || ModusOperandi==6){
			Intent intent = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	
		finish();
	}
	
	
	/**
	 * A plain, dismissable message with no session side effects.
	 */
	public void alertDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());			
		builder.setMessage(msg).setCancelable(true);  			  

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();	
			}
		});
		AlertDialog alert = builder.create(); 
		alert.show();
	}
	
	/**
	 * Older booking call for list-based grids; its JSON carries no payment id. Reply codes are 0
	 * for refusal, 1 for success and 2 for error, and any other code closes the spinner and shows
	 * nothing.
	 */
	public void insertReservationOfPtOld(final String duracao){		
		
		progressDialog = ProgressDialog.show(OnVirtualGymPtSession.this, "" ,getString(R.string.string_105));			
		
		JSONObject object = new JSONObject();
		StringEntity se = null;
		try {
			//a duração vem com ' no fim. ex:15'
			String[] sDur = duracao.split("'");
			object.put("fk_numSocio",numeroSocio);
			object.put("fk_numFuncionario",numeroFuncinario);
			object.put("duracao",sDur[0]);
			se = new StringEntity(object.toString(), "UTF-8");
		}
		catch (Exception ex) {				
			ex.printStackTrace();
		}
		
		SharedPreferences tabletPreferences 	= getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		RestClient.currentToken=tabletPreferences.getString("accessToken", "accessToken");
		RestClient.postJson(getBaseContext(), Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPtOld", se, new AsyncHttpResponseHandler(){			

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {						
				String responseBody = "";							
				try {	
					responseBody = new String( response, "UTF-8" );						
				} catch (UnsupportedEncodingException e1) {	
					e1.printStackTrace();
				}	        				

				duracaoAulaPtList 	= new ArrayList<String>();							
				SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				try {		
					JSONObject jsonObj = new JSONObject(responseBody);	
					
					progressDialog.dismiss();
					
					if(Integer.parseInt(jsonObj.getString("successAddReservationOfPt"))==0){						
						showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", getString(R.string.string_86));
					}
					else if(Integer.parseInt(jsonObj.getString("successAddReservationOfPt"))==1){	

						boolean printer = sharedPref.getBoolean("use_printer", false);
						// Unlike the newer flow, a server message is never shown: with a printer,
						// only the ticket task reports, and without one the stock success text
						// appears.
						if(printer){
							PrinterJobTicket printerJobTicket		= new PrinterJobTicket(textViewNomeSocio.getText().toString(), textViewNumSocio.getText().toString(), textViewNomeProf.getText().toString(), duracao,"");
							printerJobTicket.execute();		
						}
						else{	
							showAlertDialogMessage(getString(R.string.string_108), getString(R.string.string_99));
							sharedPref.edit().putString("btReservar", "Sim").commit();
						}
					}
					else if(Integer.parseInt(jsonObj.getString("successAddReservationOfPt"))==2){							
						showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
					}
				} 						
				catch (JSONException e) {		
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
				}			
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
				showAlertDialogMessageReserve(getString(R.string.string_109), getString(R.string.string_110));
				progressDialog.dismiss();
			}
		});
		
	}
	
	
	/**
	 * Prints the booking ticket off the UI thread; onPostExecute, on the UI thread, decides what
	 * happens when printing failed. printed ends true only if openSocket returned true and no
	 * print step threw.
	 */
	private class PrinterJobTicket extends AsyncTask<Void, Void, Void>{
		
		boolean printed;
		String nome, numSocio, nomeProf, duracao, extraText;
		
		public PrinterJobTicket(String nome, String numSocio, String nomeProf, String duracao, String extraText) {
			this.nome=nome;
			this.numSocio=numSocio;
			this.nomeProf=nomeProf;
			this.duracao=duracao;
			this.extraText=extraText;
			printed = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{

				SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);		

				// Stamps the ticket with the device's current time, day first, to the minute.
				String dataStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

				// The printer context is a process-wide singleton, so its socket is opened and
				// closed within this one task.
				StrategyPrinterContext strategyPrinterContext = ClientPrinter.getSingletonInstance().getContext();							

				printed = strategyPrinterContext.openSocket();

				// tipoImpresora picks the layout: "76mm" indents each line by four spaces, while
				// any other value, including the "80mm" default, prints flush left.
				if(sharedPref.getString("tipoImpresora","80mm").equals("76mm")){
					strategyPrinterContext.printString("    Sessão de PT\n", "center", "large");
					strategyPrinterContext.printString("    (Prof: "+nomeProf+")\n","center","bold");		
					strategyPrinterContext.printString("\n    "+dataStr+" - Duração: "+duracao+"\n\n", "left", "largenotbold");
					if(sharedPref.getString("showName","Não").equals("Sim")){
						// The name line uses the activity's nomeUser rather than the nome passed
						// in, and only when showName is Sim.
						strategyPrinterContext.printString("    "+nomeUser+" - N.: "+numSocio, "left", "");
					}
					else{
						strategyPrinterContext.printString("    N.: "+numSocio, "left", "");
					}

					if(sharedPref.getString("tipoImpresora","80mm").equals("58mm")){
						strategyPrinterContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					}
					else{
						strategyPrinterContext.printString("\n\n", "left", "");
					}
				}
				else{
					strategyPrinterContext.printString("Sessão de PT\n", "center", "large");
					strategyPrinterContext.printString("(Prof: "+nomeProf+")\n","center","bold");		
					strategyPrinterContext.printString("\n"+dataStr+" - Duração: "+duracao+"\n\n", "left", "largenotbold");

					if(sharedPref.getString("showName","Não").equals("Sim")){
						strategyPrinterContext.printString(nomeUser+" - N.: "+numSocio, "left", "");
					}
					else{
						strategyPrinterContext.printString("N.: "+numSocio, "left", "");
					}

					// A 58mm printer gets fifteen line feeds before the cut; any other type gets
					// two.
					if(sharedPref.getString("tipoImpresora","80mm").equals("58mm")){
						strategyPrinterContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					}
					else{
						strategyPrinterContext.printString("\n\n", "left", "");
					}
				}

				// Cut and close both sit inside the try, so a failure in either one lands in the
				// handler below.
				strategyPrinterContext.cut();

				strategyPrinterContext.closeSocket();

			}
			catch(Exception ex){
				printed = false;
				// A print step that throws skips closeSocket above; with no printer set there is
				// no socket to close.
				if(ClientPrinter.getSingletonInstance().getContext().getStrategy() != null)
					ClientPrinter.getSingletonInstance().getContext().closeSocket();
			}					

			return null;		
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);		

			SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			// On a failed print, version 0 rolls the booking back. Other versions retry while a
			// printer is enabled and condicaoParagem is at most 1, which allows three attempts in
			// all: with the counter at 0, then 1, and a stop once it reaches 2.
			if(!printed){	
				if(versionOfPt==0){
					removerUltimoRegistoPt();	
				}
				else{					

					if(sharedPref.getBoolean("use_printer", false)){
						if(condicaoParagem<=1){
							
							// Restarts the 15 s idle window at each retry, so the timeout counts
							// from the retry.
							resetDisconnectTimer();							

							condicaoParagem++;		

							// In Bluetooth mode the adapter is cycled: it is disabled, re-enabled
							// after 2 s, and the print is retried 5 s later. If the adapter is
							// already off, nothing is retried and no dialog appears. Any other
							// connection mode retries at once.
							if(sharedPref.getString("ModoConexao", "Bluetooth").equals("Bluetooth")){
								final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter.isEnabled()) {	

									// Restart Bluetooth, then retry printing once it is back on
									mBluetoothAdapter.disable();

									new CountDownTimer(2000, 1000) {

										public void onTick(long millisUntilFinished) {		

										}

										public void onFinish() {
											mBluetoothAdapter.enable();		

											new CountDownTimer(5000, 1000) {

												public void onTick(long millisUntilFinished) {		

												}

												public void onFinish() {

													// Each retry is a fresh task because an AsyncTask
													// instance can run only once.
													PrinterJobTicket printerJobTicket		= new PrinterJobTicket(nome, numSocio, nomeProf, duracao, extraText);
													printerJobTicket.execute();	

												}
											}.start();										
										}
									}.start();									
								}
							}
							else{
								PrinterJobTicket printerJobTicket		= new PrinterJobTicket(nome, numSocio, nomeProf, duracao, extraText);
								printerJobTicket.execute();	
							}
						}
						else{							
							// The booking stands but the ticket did not print; the success dialog
							// says so and ends the session on OK.
							progressDialog.dismiss();
							showAlertDialogMessage(getString(R.string.string_108), "Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket.");
							sharedPref.edit().putString("btReservar", "Sim").commit();
						}
					}
					else{						
						// use_printer now reads false, so the failure is reported without a retry.
						progressDialog.dismiss();
						showAlertDialogMessage(getString(R.string.string_108), "Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket.");
						sharedPref.edit().putString("btReservar", "Sim").commit();
					}
				}
			}
			else{
				// A successful print resets the retry counter so the next booking gets its full
				// set of attempts.
				progressDialog.dismiss();	
				condicaoParagem = 0;
			}
		}
	}
	
}
