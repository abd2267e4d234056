/*
 * Shows a grid of reservation options for one member, lets the member pick a staff member when
 * several exist, and posts the chosen option to the server as a reservation. onCreate reads the
 * member data from the intent extras and the shared option and employee lists in ConstantsNew.
 * configGridLayout then builds one tappable cell per option, sizing the cells and their text by
 * how many options there are. A tap stores the option in fields and calls insertReservation, whose
 * response either starts a ticket print and closes the screen or shows a dialog that closes it on
 * OK. A 15-second inactivity timer, restarted on resume and on each user interaction, also closes
 * the screen.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GinasioRM.lazyImages.ImageLoaderImageProf;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class OnVirtualGymGenericActivity extends Activity {

	/**
	 * Clickable row that opens the employee chooser; it is made visible only when there are two or
	 * more employees.
	 */
	private LinearLayout imageButtonChangeEmp;
	
	private TextView textViewNomeSocio, textViewNumSocio, textViewNomeProf;
	
	private ImageView imageViewFoto;
	
	/**
	 * Loader for the employee photo; its cache is cleared in importAssets before first use.
	 */
	private ImageLoaderImageProf imageLoader;
	private Button buttonChooseClass;
	
	/**
	 * Reservation type passed in by the caller; the ID goes into the request body and the
	 * description onto the printed ticket.
	 */
	private String currentModeDesc, currentModeID;
	private String numeroSocio, nome;
	
	private ProgressDialog progressDialog;
	
	private SharedPreferences prefs;
	
	private String nickName;
	public int condicaoParagem = 0;
	
	/**
	 * Selected employee number as a string; it stays null when the employee list is empty, which
	 * keeps fk_numFuncionario out of the request.
	 */
	private String numeroFuncinario = null;
	
	/**
	 * Counts read from ConstantsNew in onCreate; they drive the employee area's visibility, the
	 * grid's column count and the cell size tier.
	 */
	private int numeroDeFuncionarios = 0, numeroDeOpcoes = 0;
	
	/**
	 * Set on the first tap of any cell so a second tap cannot send another reservation; the shown
	 * code never clears it, so it holds until the screen finishes.
	 */
	private boolean reservating = false;
	
	/**
	 * Values of the tapped option, copied from the parallel ConstantsNew lists at the tapped index
	 * and read later by insertReservation and the ticket printer.
	 */
	private String choosedOption = null, choosedCriteria = null, choosedOptionDesc = null;
	
	/**
	 * Binds the views and opens the shared preferences; it must run after setContentView, since
	 * findViewById searches that layout.
	 */
	public void importAssets(){
		
		textViewNomeSocio = (TextView) findViewById(R.id.textViewNomeSocio);
		textViewNumSocio = (TextView) findViewById(R.id.textViewNumSocio);
		textViewNomeProf = (TextView) findViewById(R.id.textViewNomeProf);
		imageViewFoto = (ImageView) findViewById(R.id.imageViewFoto);
		imageButtonChangeEmp = (LinearLayout) findViewById(R.id.imageButtonChangeEmp);
		buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
		
		imageLoader = new ImageLoaderImageProf(this);
		imageLoader.clearCache();
		
		// The same preferences file supplies the access token, the printer flag and the member
		// number used by the NPS inquiry.
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generic);
		
		importAssets();
		
		// All extras are optional; without them the member number and the mode fields stay null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			numeroSocio = extras.getString("numeroSocio");
			currentModeDesc = extras.getString("currentModeDesc");
			currentModeID = extras.getString("currentModeID");
			// nome stays null when the key is absent and is passed as is to the ticket.
			if(extras.containsKey("nome")){
				textViewNomeSocio.setVisibility(View.VISIBLE);
				textViewNomeSocio.setText(extras.getString("nome"));
				nome = extras.getString("nome");
			}
			else
				textViewNomeSocio.setVisibility(View.GONE);
		}
		
		if (extras != null) {
			// The NPS inquiry is shown only when both of its keys are present. Its address reads the
			// member's number from numSocio.
			if(extras.containsKey("idQuestionariosNPS") && extras.containsKey("idTipoQuestionarioNPS")){
				getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit().putString("numSocio", numeroSocio).commit();
				LayoutUtilities.showNPSInquiry(this, extras.getInt("idQuestionariosNPS"), extras.getInt("idTipoQuestionarioNPS"));
			}
		}
		
		// The employee lists are parallel: reservationEmpIDs at index i pairs with
		// reservationEmpDescs at index i.
		numeroDeFuncionarios = ConstantsNew.reservationEmpIDs.size();
		
		// INVISIBLE rather than GONE keeps the employee area's space in the layout.
		if(numeroDeFuncionarios == 0)
			findViewById(R.id.relativePt).setVisibility(View.INVISIBLE);
		else if(numeroDeFuncionarios == 1)
		{
			numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
			nickName = ConstantsNew.reservationEmpDescs.get(0);
			imageButtonChangeEmp.setVisibility(View.GONE);
		}
		else{
			// With several employees the first is preselected and the chooser lets the member
			// switch to another.
			numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
			nickName = ConstantsNew.reservationEmpDescs.get(0);
			
			imageButtonChangeEmp.setVisibility(View.VISIBLE);
			imageButtonChangeEmp.setOnClickListener(new View.OnClickListener() { 
			    @Override
			    public void onClick(View v) { 
			    	changeEmp();
			    } 
			});
		}
	
		// Closes this screen and returns to whatever started it.
		buttonChooseClass.setOnClickListener(new View.OnClickListener() { 
		    @Override
		    public void onClick(View v) { 
		    	finish();
		    } 
		});
		
		// Column count and cell sizing use the ID list's size while the build loop walks the
		// description list, so the option lists must have the same length.
		numeroDeOpcoes = ConstantsNew.reservationOptionsIDs.size();
		
		// Guarded because numeroFuncinario is null when no employee exists; the photo address is
		// built from the employee number parsed as an int.
		if(numeroDeFuncionarios > 0){
			String employimage = "https://cdn.example/app/images/club/users/employees/"+Integer.parseInt(numeroFuncinario)+".jpg";
			imageLoader.DisplayImage(employimage, imageViewFoto);
		}
		
		textViewNumSocio.setText(numeroSocio);
		textViewNomeProf.setText(nickName);
		
		configGridLayout();
		
	}
	
	/**
	 * Lists the employee names in a dialog; the tapped position indexes both employee lists and
	 * updates the selected number, the shown name and the photo.
	 */
	private void changeEmp() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_88).setItems(ConstantsNew.reservationEmpDescs.toArray(new CharSequence[ConstantsNew.reservationEmpDescs.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(which));
				nickName = ConstantsNew.reservationEmpDescs.get(which);
				
				textViewNomeProf.setText(ConstantsNew.reservationEmpDescs.get(which));
				String employimage = "https://cdn.example/app/images/club/users/employees/"+Integer.parseInt(numeroFuncinario)+".jpg";
				imageLoader.DisplayImage(employimage, imageViewFoto);
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
		
	}
	
	/**
	 * Rebuilds the option grid from scratch: it picks a column count from the screen width, then
	 * inflates one cell per option with a size and text tier chosen by numeroDeOpcoes, and wires
	 * each cell to start a reservation.
	 */
	public void configGridLayout(){
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridLayout layout = (GridLayout) findViewById(R.id.mainGridLayout);
        
        layout.removeAllViews ();
        
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
        
        // Integer division runs first, so subtracting 0.5 gives x.5, which Math.round rounds up to
        // the quotient itself; e.g. width 1280 with 3 options gives 1280/270 = 4, then 3.5, then 4
        // columns. Smaller divisors fit more columns when there are more options.
        if(numeroDeOpcoes <= 3)
        	layout.setColumnCount(Math.round((float)((width/270) - 0.5)));
        else if(numeroDeOpcoes <= 4)
        	layout.setColumnCount(Math.round((float)((width/270) - 0.5)));
        else if(numeroDeOpcoes <= 6)
        	layout.setColumnCount(Math.round((float)((width/240) - 0.5)));
        else if(numeroDeOpcoes <= 8)
        	layout.setColumnCount(Math.round((float)((width/218) - 0.5)));
        else if(numeroDeOpcoes <= 10)
        	layout.setColumnCount(Math.round((float)((width/204) - 0.5)));
        else
        	layout.setColumnCount(Math.round((float)((width/185) - 0.5)));

        int i = 0;
        boolean html = false;
        int top = 0, right = 0;
        String textoParaMostrar = "";
        
        while(i < ConstantsNew.reservationOptionsDescs.size()){
        	
        	
        	// The string "null" marks an option with no button text, so the plain description is
        	// shown. Button text that contains "<html>" is rendered as HTML in a WebView instead.
        	if(ConstantsNew.reservationOptionsDescsButton.get(i).equals("null")){
        		
        		html = false;
        		
				textoParaMostrar = ConstantsNew.reservationOptionsDescs.get(i);
			
        	}
        	else{
        		
        		textoParaMostrar = ConstantsNew.reservationOptionsDescsButton.get(i);
        		
        		if(textoParaMostrar.contains("<html>"))
            		html = true;
            	else
            		html = false;
        	
        	}
        	
            View item_grid = inflater.inflate(R.layout.grid_layout, null);
                 
            LinearLayout linearLayout = (LinearLayout) item_grid.findViewById(R.id.mainLinearLayout);
            
            Resources r = getResources();
            
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            
            TextView text_view = (TextView) item_grid.findViewById(R.id.text);
    
            WebView webview = (WebView) item_grid.findViewById(R.id.webview);
            
            RelativeLayout rl = (RelativeLayout) item_grid.findViewById(R.id.relativeLayoutWebView);
            
            View view = item_grid.findViewById(R.id.viewWebView);
            
            // Value that replaces the %fontsize% placeholder in HTML button text; it goes from 5
            // for a single option down to 2 for five or six options, and more options keep 1.
            String textSize = "1";
            
            // Fixed cell sizes in dp for each tier; above 10 options the params stay as inflated
            // from the item layout.
            if(numeroDeOpcoes == 1){
            	
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
            	
            	// Each tier starts from 50 dp text; the fitting below then shrinks or grows it to
            	// the cell.
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            	textSize = "5";
            }
            else if(numeroDeOpcoes == 2){
            	
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
            	
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            	textSize = "4";
            }
            else if(numeroDeOpcoes == 3 || numeroDeOpcoes == 4 ){
            
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
            	
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            	textSize = "3";
            }
            else if(numeroDeOpcoes == 5 || numeroDeOpcoes == 6){
                   	
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
            	
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            	textSize = "2";
            }
            else if(numeroDeOpcoes == 7 || numeroDeOpcoes == 8){
            	
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
            	
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            }
            else if(numeroDeOpcoes == 9 || numeroDeOpcoes == 10){
            	
            	layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
            	layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
            	
            	text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            	
            }
            
            linearLayout.setLayoutParams(layoutParams);
            
            // Padding in px by option count; top and right take the same value so the usable cell
            // size below can subtract it.
            if(numeroDeOpcoes <= 4){
            	top = 15;
            	right = 15;
            	item_grid.setPadding(15, 15, 15, 15);
            }
            else if(numeroDeOpcoes <= 6){
            	top = 12;
            	right = 12;
            	item_grid.setPadding(12, 12, 12, 12);
            }
            else{
            	top = 10;
                right = 10;
            	item_grid.setPadding(10, 10, 10, 10);
            }
            
            // The cell is measured at the exact size of the layout params above.
            linearLayout.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
            // The usable area is the measured cell minus one padding amount on each axis.
            int cellHeight = linearLayout.getMeasuredHeight() - top;
            int cellWidth = linearLayout.getMeasuredWidth() - right;
            
            if(html){
            	
            	String text = textoParaMostrar.replace("%fontsize%", textSize);
            	
            	text_view.setVisibility(View.GONE);
            	rl.setVisibility(View.VISIBLE);
            	
            	webview.setBackgroundColor(Color.TRANSPARENT);
        		webview.loadData(text, "text/html; charset=utf-8", "utf-8");
        		
        		webview.setVerticalScrollBarEnabled(false);
        		webview.setHorizontalScrollBarEnabled(false);
        		// Disabled, and given a touch listener that consumes every touch, so the WebView
        		// neither scrolls nor handles taps; taps on this cell reach the overlay view below
        		// instead.
        		webview.setEnabled(false);
        		
        		webview.setOnTouchListener(new View.OnTouchListener() {
        		      public boolean onTouch(View v, MotionEvent event) {
        		          return true;
        		      }
        		});
            	
            	// The TextView is hidden here but still receives the HTML text, parsed with
            	// MyTagHandler for list tags.
            	text_view.setGravity(Gravity.NO_GRAVITY);
            	text_view.setText(Html.fromHtml(text, null, new MyTagHandler()));
            }
            else{
            	
            	text_view.setText(textoParaMostrar);
            	
            	// measure(0, 0) passes UNSPECIFIED specs, giving the text's natural size at its
            	// current text size.
            	text_view.measure(0, 0);      //must call measure!
            	int textViewHeight = text_view.getMeasuredHeight();  //get height
            	int textViewWidth = text_view.getMeasuredWidth();
            	
            	// shrink the text if it is wider than the cell
            	if(textViewWidth > cellWidth){
            		
            		// Example: text 600 px wide in a 300 px cell gives ratio 2, which halves the
            		// text size.
            		float ratio = (float)textViewWidth/cellWidth;
            		text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_view.getTextSize()/ratio);
            		
            	}
            	
            	// Measured again after the shrink so the growth step works from the new size.
            	text_view.measure(0, 0);      //must call measure!
        		textViewHeight = text_view.getMeasuredHeight();  //get height
        		textViewWidth = text_view.getMeasuredWidth();

        		// grow the text if it is shorter than the cell, no wider than the cell
            	if(textViewHeight < cellHeight){
            		
            		// Example: cell 150 wide by 200 high, text 50 wide by 50 high gives a height
            		// ratio of 4 and a width ratio of 3; the smaller, 3, triples the text so that
            		// it still fits the width.
            		float ratio = Math.min((float)cellHeight/textViewHeight, (float)cellWidth/textViewWidth);
            		text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_view.getTextSize()*ratio);
            		
            	}
            }
            
            // Captured on each pass so each listener reads its own option index.
            final int finalIndex = i;
            
            // Copies the option's ID, criteria and description (the DescsSenha entry unless it is
            // "null"), then sends the reservation.
            item_grid.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 
                	 if(reservating == false){
                		 
                		 reservating = true;
                    	 
                    	 	choosedOption = String.valueOf(ConstantsNew.reservationOptionsIDs.get(finalIndex));
                			choosedCriteria = ConstantsNew.reservationOptionsCriterioAdicionarReserva.get(finalIndex);
                			if(ConstantsNew.reservationOptionsDescsSenha.get(finalIndex).equals("null"))
                				choosedOptionDesc = ConstantsNew.reservationOptionsDescs.get(finalIndex);
                			else
                				choosedOptionDesc = ConstantsNew.reservationOptionsDescsSenha.get(finalIndex);
                			
                			insertReservation();
                		 
                	 }
                	                	 
                 }
            });
            
            // Same handler on the overlay view, needed because the HTML WebView consumes touches.
            view.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 
                	 if(reservating == false){
                		 
                		 reservating = true;
                    	 
                    	 	choosedOption = String.valueOf(ConstantsNew.reservationOptionsIDs.get(finalIndex));
                			choosedCriteria = ConstantsNew.reservationOptionsCriterioAdicionarReserva.get(finalIndex);
                			if(ConstantsNew.reservationOptionsDescsSenha.get(finalIndex).equals("null"))
                				choosedOptionDesc = ConstantsNew.reservationOptionsDescs.get(finalIndex);
                			else
                				choosedOptionDesc = ConstantsNew.reservationOptionsDescsSenha.get(finalIndex);
                			
                			insertReservation();
                		 
                	 }
                	                	 
                 }
            });
            
            layout.addView(item_grid);
            
            i++;
            
        }
		
	}
	
	/**
	 * Builds the JSON body from the member, mode and chosen option and POSTs it asynchronously;
	 * choosedCriteria must be non-null when this runs.
	 */
	private void insertReservation(){
		
		JSONObject object = new JSONObject();
		
		try {
			object.put("fk_numSocio", numeroSocio);
			object.put("fk_idTiposReserva", currentModeID);
			object.put("fk_idOpcoesReserva", choosedOption);
			// The criteria is sent only when it is neither empty nor the "null" sentinel.
			if((!choosedCriteria.equals("")) && (!choosedCriteria.equals("null")))
				object.put("criterioAdicionarReserva", choosedCriteria);
			// The employee is sent only when one is selected, which requires a non-empty employee
			// list.
			if(numeroFuncinario != null)
				object.put("fk_numFuncionario", numeroFuncinario);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		StringEntity entity = new StringEntity(object.toString(), "UTF-8");
		
		// The token is read from preferences before each call; the second argument is only the
		// fallback when no token is stored.
		RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				
				String responseString = "";
				
				try {
					responseString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try {
					
					final JSONObject reader = new JSONObject(responseString);
	                // The success flag arrives as a string and is parsed as an int; a missing key
	                // or a non-number throws into the catch below, which shows the generic error.
	                final int successAddGenericReservation = Integer.parseInt(reader.getString("successAddGenericReservation"));
	                final String message = reader.getString("message");
	                
	                if(successAddGenericReservation == 1){
	                	
	                	// With the printer enabled, the screen closes right after the ticket job
	                	// starts, without showing the server message.
	                	if(prefs.getBoolean("use_printer", false)){
	            			
	            			OnVirtualGymGenericLoginActivity.PrinterJobTicket printerJobTicket = new OnVirtualGymGenericLoginActivity.PrinterJobTicket(currentModeDesc, numeroSocio, nickName, choosedOptionDesc, prefs, nome, getApplicationContext());
	            	    	printerJobTicket.execute();
	            			
	                		finish();
	            			
	            		}
	                	else{
	                		
	                		showAlertDialogMessageReserve(getString(R.string.string_89), message);  
                    		
	                	}
	                	
	                }else{
                    	
                		showAlertDialogMessageReserve(getString(R.string.string_89), message);
                		
                	}
	                
				} catch (Exception e) {
					
					showAlertDialogMessageReserve(getString(R.string.string_89), getString(R.string.string_90));
					
				}	
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				
				// A network or HTTP failure shows the same generic error dialog.
				showAlertDialogMessageReserve(getString(R.string.string_89), getString(R.string.string_90));
				
			}
		
		});
		
	}
	
	/**
	 * The dialog closes the activity on OK, so every reservation outcome ends the screen.
	 */
	private void showAlertDialogMessageReserve(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            	finish();
            	
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        
        alertDialog.show();
    }
	
	/**
	 * Inactivity timer: disconnectCallback finishes the activity after DISCONNECT_TIMEOUT ms with
	 * no user interaction.
	 */
	private Handler disconnectHandler = new Handler();

	private Runnable disconnectCallback = new Runnable(){
	    @Override
	    public void run() {
	        finish();
	    }
	};
	
	/**
	 * Removing first keeps at most one pending callback, so each interaction restarts the full
	 * timeout.
	 */
	public void resetDisconnectTimer(){
	    disconnectHandler.removeCallbacks(disconnectCallback);
	    disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	public void stopDisconnectTimer(){
	    disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * Milliseconds; it is read at each reset, so a change takes effect at the next restart.
	 */
	public long DISCONNECT_TIMEOUT = 15000;
		
	@Override
	public void onStop() {
	    super.onStop();
	    // Stops the timer while the screen is hidden so it cannot finish the activity in the
	    // background; onResume starts it again.
	    stopDisconnectTimer();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    resetDisconnectTimer();
	}

	@Override
	public void onUserInteraction(){
	    resetDisconnectTimer();
	}
	
	/**
	 * Adds list formatting when Html.fromHtml hands it ul, ol and li tags: a bullet for each ul
	 * item and a running number for each ol item.
	 */
	public class MyTagHandler implements Html.TagHandler {
		
	    /**
	     * handleTag is called once for the opening and once for the closing of each li; first
	     * toggles so only the opening call writes the marker.
	     */
	    boolean first = true;
	    String parent = null;
	    /**
	     * Next number for ordered items; it starts at 1 and increases by one for each ordered item
	     * written.
	     */
	    int index = 1;

	    @Override
	    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
	        // parent records the most recent list tag seen, which decides whether an li gets a
	        // bullet or a number.
	        if (tag.equals("ul")) parent = "ul";
	        else if (tag.equals("ol")) parent = "ol";
	        if (tag.equals("li")) {
	            if (parent.equals("ul")) {
	                if(first){
	                    output.append("\n\t\u2022");
	                    first= false;
	                }else{
	                    first = true;
	                }
	            }
	            else {
	                if(first){
	                    // For example, the second ordered item appends a new line, a tab, then "2.
	                    // ".
	                    output.append("\n\t" + index + ". ");
	                    first= false;
	                    index++;
	                }else{
	                    first = true;
	                }
	            }
	        }
	    }
	}
	
}
