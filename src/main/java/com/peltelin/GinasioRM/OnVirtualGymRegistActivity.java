/*
 * Registers a gym member's account from a tablet form and then sends the user on to the next
 * screen. onCreate binds the views and asks the server whether registration codes can be emailed,
 * which turns the "send code" text on or off. Submitting checks the five fields locally, then
 * posts a JSON body to the registClient endpoint. The reply's numeric "success" field picks the
 * dialog to show. After a success, the dialog's Ok button picks the next activity from the
 * "ModusOperandi" integer in the "com.onvirtualgym.tablet" preferences. The register button stays
 * disabled and the progress bar visible while a registration request is in flight.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the regist_user layout; its public methods taking a View are the form's click
 * handlers.
 */
public class OnVirtualGymRegistActivity extends Activity {

	private EditText editTextCustomerNumber;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextRepeatPassword;
	/**
	 * The registration callback fills these while it parses a reply; a dialog is shown only when
	 * errorMsg is non-null after parsing.
	 */
	private String errorMsg;
	private String errorTitle;
	private Button buttonRegist;
	private String numSocio;
	
	private String id_planoTreino;
	private String email;	
	private String nome;
	private String numEsquema;
	/**
	 * Created by verifyIfPossibleSendEmail and dismissed in its response callbacks.
	 */
	private ProgressDialog progressdialog;
	private TextView textViewSendRegisterCode;
	
	private EditText editTextCustomerRegistCode;
	
	private ProgressBar progressBar;
	ArrayList<String> AllGyms;
	
    static final int DATE_DIALOG_ID = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_user);
		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout; it also starts the email-capability request.
		importarAssets();
		
		SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
	}
	
	/* Importar todos os componentes da view */
	public void importarAssets(){
		
		editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
		buttonRegist = (Button)findViewById(R.id.bt_registUser);
		progressBar = (ProgressBar)findViewById(R.id.progressBarRegister);
		editTextCustomerRegistCode = (EditText) findViewById(R.id.editTextCustomerRegistCode);
		textViewSendRegisterCode = (TextView) findViewById(R.id.textViewSendRegisterCode);
		// The send-code text starts disabled, so it can't be used until the server reply turns it
		// on.
		textViewSendRegisterCode.setEnabled(false);
				
		// Runs on every onCreate, so each new instance of the activity repeats the request and
		// shows a fresh progress dialog.
		verifyIfPossibleSendEmail();
		
	}
	
	public void changeToLoginActivity(View view)
	{
		// Tablets with training plans (modes 0, 2, 3 and 5), whose training-plan login opens this
		// form, go back to that login.
		int modusOperandi = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getInt("ModusOperandi", -1);
		// If no mode is stored, the default -1 matches none of the listed modes, so the PT session
		// login opens.
		Intent i = new Intent(getApplicationContext(), modusOperandi == 0 || modusOperandi == 2 || modusOperandi == 3
				|| modusOperandi == 5 ? VirtualGymLoginActivity.class : OnVirtualGymPTSessionLogin.class);
        // CLEAR_TOP removes activities above an existing instance of the target; together with
        // finish() this avoids stacking another login screen on top of this form.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
	}
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)
		        getSystemService(Context.INPUT_METHOD_SERVICE); 

		// getCurrentFocus() can be null when no view has focus; the exception is caught and
		// printed, so the keyboard is simply left as it is.
		try {
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch(Exception e) {
		e.printStackTrace();
		}
	}
	
	/* Verificar campos para realizar o registo */
	public void registUser (View view) throws UnsupportedEncodingException, JSONException {
		//Fecha Teclado automaticamente
		hideKeyboard();

		// The checks run in a fixed order: all fields filled, then username, password, code, and
		// finally the password match. The first one that fails shows its message and stops, so a
		// form with both a bad username and a bad password only reports the username.
		if(editTextCustomerNumber.length() != 0 && 
				editTextUsername.length() != 0 && 
				editTextPassword.length() != 0 && 
				editTextRepeatPassword.length() != 0 &&
				editTextCustomerRegistCode.length() != 0){
			
			// Verificar os nomes de utilizador
			String nomeUtilizador = editTextUsername.getText().toString();
			if(!isUsernameValid(nomeUtilizador))
			{
				showAlertDialogMessage("Nome de Utilizador Inválido","O seu nome de utilizador tem de conter entre 6 a 30 caracteres."
						+ "\n\n\n" + "Apenas são permitidos os seguintes caracteres:\n\n" +
						"Letras minúsculas/maiúsculas (a-z);\n" +
						"Números (0-9);\n" +
						"Underscores (_);\n" +
						"Pontos finais (.)");
				return;
			}
			
			// Verificar a palavra-passe
			String password = editTextPassword.getText().toString();
			if(!isPasswordValid(password))
			{
				showAlertDialogMessage("Palavra-passe Inválida","A sua palavra-passe tem de conter pelo menos 8 caracteres."
						+ "\n\n\n" + "Apenas são permitidos os seguintes caracteres:\n\n" +
						"Letras minúsculas/maiúsculas (a-z);\n" +
						"Números (0-9);\n" +
						"Caracteres de pontuação comuns."); 
				return;
			}
			
			// Código de Registo do Cliente, verificar
			String codeRegisto = editTextCustomerRegistCode.getText().toString();
			if(!isRegistCodeValid(codeRegisto))
			{
				showAlertDialogMessage("Código de Registo Inválido","Verifique por favor o seu código de registo. "
						+ "\n\n"
						+ " Pode-nos solicitar o envio do código para o seu email, clicando na opção 'Receber o código de registo no email'"
						+ "\n\n\n"
						+ "Caso tenha dificuldades, poderá contactar um dos elementos do staff do seu clube."
						+ "\n");
				return;
			}
			
			// Se a segunda palavra-passe for igual à primeira...
			if(editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())){
				
				// Disabling the button blocks a second submission while the request is in flight;
				// both callbacks enable it again.
				buttonRegist.setEnabled(false);
				
				 // Clears any error left by an earlier attempt, so the response handler only
				 // reports errors from this request.
				 errorMsg = null;
				 errorTitle = null;
				 progressBar.setVisibility(View.VISIBLE);
				 
				 registUser();			
				 
			}else{
				Toast.makeText(this, "A palavra-passe tem de ser a mesma.", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "Por favor, preenche todos os campos.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the registration JSON from the form and the stored gym name, then posts it
	 * asynchronously; the result is handled only in the callbacks below, not returned.
	 */
	public void registUser () throws JSONException, UnsupportedEncodingException {
		
		errorMsg = null;
		
		//Criar o JSON do pedido
		JSONObject jsonObj = new JSONObject();
		SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
		String gymName = prefs.getString("gymName", "");
		// Keeps the text from the character after the last "-" of "- ". For "Lisboa - Centro",
		// lastIndexOf gives 7, so substring(8) yields " Centro" with its leading space. If there
		// is no "- ", the -1 + 1 = 0 keeps the whole name.
		gymName = gymName.substring(gymName.lastIndexOf("- ") + 1);		
		
		jsonObj.put("gymName", gymName);		
		jsonObj.put("numSocio", editTextCustomerNumber.getText().toString());
		jsonObj.put("username", editTextUsername.getText().toString());
		jsonObj.put("password", editTextPassword.getText().toString());
		// The code is upper-cased before sending, just as isRegistCodeValid upper-cases it before
		// checking.
		jsonObj.put("codigoRegisto", editTextCustomerRegistCode.getText().toString().toUpperCase());
		
		// Encoded as UTF-8 so accented characters in the fields reach the server intact.
		StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
			
        RestClient.postJson(OnVirtualGymRegistActivity.this, Constants.BASE_URL, "apiUsers.php?method=registClient", entity , new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            	
            	 String resultado = "";
            	 try {
                      // If decoding fails, resultado stays empty; parsing then throws and the
                      // catch below handles it.
                      resultado = new String(response, "UTF-8");
                 } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                 }
            	 
            	 // The form is restored before parsing, so every outcome, including a parse
            	 // exception, leaves the button usable again.
            	 progressBar.setVisibility(View.GONE);
         		 buttonRegist.setEnabled(true); //Botão regist fica ativo
         		 
         		 try {
					
					//TRATAR DADOS DO JSON
					 String success = new JSONObject(resultado).getString("success");
					 // The reply must contain both a "success" value and a "getUser" array; if
					 // either is missing, a JSONException sends control to the catch before any
					 // dialog is shown.
					 JSONArray user = new JSONObject(resultado).getJSONArray("getUser");
					 
					 // "success" is a numeric string: 1 means registered, 0 a generic failure, and
					 // 2 to 6 specific refusals. For example "4" shows the username-taken dialog
					 // and returns.
					 if (Integer.parseInt(success) == 1) { //Sucesso no registo
						 
						 showAlertDialogMessageOk("Registo realizado com sucesso","A sua conta foi registada com sucesso.");
						 						 
					 } else if (Integer.parseInt(success) == 0) {
						 
						 showAlertDialogMessage("Falhou o Registo","Lamentamos, mas não foi possível efetuar o registo."
						 		+ "\n");
						 
						 return;
					 } else {
						if (Integer.parseInt(success) == 2) { // CODIGO SOCIO NAO EXISTE
							 
							 showAlertDialogMessage("Falhou o Registo",
									 "Lamentamos, mas este número de sócio ainda não se encontra registado no software."
											 + "\n\n" + "Por favor, fale com o seu treinador para o adicionar.");
						 
						 return;
					 }
						if (Integer.parseInt(success) == 3) { // CODIGO SOCIO JA TEM CONTA
							 
							 showAlertDialogMessage("Falhou o Registo",
									 "Lamentamos, mas este número de sócio já possui uma conta registada no software."
										+ "\n\n" + "Verifique se está a colocar o seu número de sócio corretamente.");
						 
						 return;
					 }
						if (Integer.parseInt(success) == 4) { // USERNAME JA EXISTE
							 
							 showAlertDialogMessage("Falhou o Registo",
									 "Lamentamos, mas este nome de utilizador já pertence a outro sócio."
										+ "\n\n" + "Por favor, escolha outro nome de utilizador.");
						 
						 return;
					 }
						if (Integer.parseInt(success) == 5) { // CODIGO REGISTO INVALIDO
							 
							 showAlertDialogMessage("Falhou o Registo",
									 "Lamentamos, mas o código de registo introduzido não é válido."
										+ "\n\n" + "Por favor, confirme o seu código de registo.");
						 
						 return;
					 }
						if (Integer.parseInt(success) == 6) { // CODIGO SOCIO NAO ATIVO
							 
							 showAlertDialogMessage("Falhou o Registo",
									 "Lamentamos, mas o seu número de sócio encontra-se inativo."
										+ "\n\n" + "Por favor, regularize a sua situação.");
						 
						 return;
					 }
					 
					// Reached only for success values outside 0 to 6. An empty getUser array then
					// sets a generic error; a non-empty one shows nothing.
					if (user.length() == 0) {
						errorTitle = "Erro";
						errorMsg = "ocorreu um erro!";
					}
					 }
				} catch (JSONException e) {
					e.printStackTrace();
					// Only the title is set here, so errorMsg stays null and the check below shows
					// no dialog.
					errorTitle = "Error regist";
				}	 
           	 
           	 if(errorMsg != null){
           		showAlertDialogMessage(errorTitle,errorMsg);
           	 }             	
             
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	
            	// Covers both network errors and HTTP error statuses; the status code and body are
            	// ignored, and the user sees the same communication message either way.
            	progressBar.setVisibility(View.GONE);
        		buttonRegist.setEnabled(true); //Botão regist fica ativo	
        		
        		showAlertDialogMessage("Falha de Comunicação","Lamentamos, houve um problema de comunicação com o servidor."
        									+ "\n\n" + "Por favor, tente novamente.");
                 
            }
            
        });
		
	}
		
    public void requestRegCode(View view)
    {
    	// finish() is not called, so this form stays below the code-request screen and Back
    	// returns to it.
    	Intent gotoRequestRegCodeActivity = new Intent(OnVirtualGymRegistActivity.this,VirtualGymRequestRegistCodeActivity.class);
		startActivity(gotoRequestRegCodeActivity);
		
    }
			
	/**
	 * Dialog for errors: the Ok listener is empty, so pressing it only closes the dialog, and the
	 * dialog can also be cancelled with Back.
	 */
	private void showAlertDialogMessage(String title,String message){
		   AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

	        dialogBuilder.setTitle(title);

	        // this is the message to be displayed
	        dialogBuilder.setMessage(message);

	        // this is a listener for positive button
	        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });

	        // set the icon
	        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

	        // create the dialog using the builder
	        AlertDialog dialog = dialogBuilder.create();

	        // show the dialog
	        dialog.show();		
	}
	
	private void showAlertDialogMessageOk(String title,String message){
		   AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		   // Not cancelable, so the only way out is Ok, which always runs the navigation below.
		   dialogBuilder.setCancelable(false);

	        dialogBuilder.setTitle(title);

	        // this is the message to be displayed
	        dialogBuilder.setMessage(message);
	        

	        // this is a listener for positive button
	        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
            		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                    // Modes 0, 2, 3 and 5 go to the login, 1 and 4 to class selection, and 6 to
                    // the PT session login. The default -1, or any other value, matches no branch,
                    // so only finish() runs and the previous screen shows.
                    Integer modusOperandi = prefs.getInt("ModusOperandi",-1);
                    
                    if(modusOperandi == 0)
                    {
                    	startLoginActivity();
                    }
                    else if(modusOperandi == 1)
                    {
                    	startChooseClasses();
                    }
                    else if(modusOperandi == 2)
                    {
                    	startLoginActivity();
                    }
                    else if(modusOperandi == 3)
                    {
                    	startLoginActivity();
                    }
                    else if(modusOperandi == 4)
                    {
                    	startChooseClasses();
                    }
                    else if(modusOperandi == 5)
                    {
                    	startLoginActivity();
                    }
                    else if(modusOperandi == 6)
                    {
                    	startChoosePT();
                    }
                    
	                // This runs after every branch; the helpers of modes 0 to 6 also call finish().
	                finish(); 
	            }
	        });

	        // set the icon
	        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

	        // create the dialog using the builder
	        AlertDialog dialog = dialogBuilder.create();

	        // show the dialog
	        dialog.show();		
	}
	
    	
	public void startChooseClasses(){
		
		// Class-selection screen, reached after registering in modes 1 and 4.
		Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
		finish();
	}

	public void startChoosePT(){

		// PT session login, reached after registering in mode 6.
		Intent i = new Intent(getApplicationContext(),OnVirtualGymPTSessionLogin.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
        finish();
	}
	
	public void startLoginActivity(){

		// Training-plan login, reached after registering in modes 0, 2, 3 and 5.
		Intent i = new Intent(getApplicationContext(),VirtualGymLoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		
	}
	
    public static boolean isUsernameValid(String username) {
    	
    	// Requires 6 to 30 characters, each an ASCII letter, digit, underscore or dot. "user_01"
    	// (7 chars) passes; "abc" is too short and "us@r123" fails on the "@".
    	Pattern userPattern = Pattern.compile("^[A-Za-z\\d_.]{6,30}$", Pattern.CASE_INSENSITIVE);
        
    	return userPattern.matcher(username).matches();
    }
    
    
    public static boolean isPasswordValid(String password) {
   
    	    	
    	// Requires at least 8 characters from the listed set, which includes a space, with no
    	// upper limit and no rule on which kinds must appear. "abc 12345" (9 chars) passes; any
    	// character outside the set, such as "€", fails the whole string.
    	Pattern pat = Pattern.compile("^[A-Za-z\\d@$!%*#?\\-&_.,;=()/~^ºª+ ]{8,}$", Pattern.CASE_INSENSITIVE);
                
        return pat.matcher(password).matches();
    }
    
    public static boolean isRegistCodeValid(String codeRegisto) {
        
    	// Upper-casing first lets lowercase input pass the uppercase-only pattern: "ab12cd"
    	// becomes "AB12CD" and matches, while "AB-123" fails on the hyphen.
    	String code = codeRegisto.toUpperCase();    	
    	
    	if(code.matches("^[A-Z0-9]{6,}$")){
			
			return true;
		}
		
		return false;
    }
    
    
    public void verifyIfPossibleSendEmail()
    {
    	// Blocks the screen until the capability reply arrives; each callback path below that
    	// reaches a decision dismisses it.
    	progressdialog = ProgressDialog.show(this, "", "A carregar dados...");
        
    	//Criar o RequestParams do pedido
    	RequestParams param = new RequestParams();
    	
        RestClient.get("api.php?method=getSendEmailToClients", param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            	
            	 String resultado = "";
            	 try {
                      resultado = new String(response, "UTF-8");
                 } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                 }      
            	
                JSONObject responseJSON;                
                
                try {
                	
					responseJSON = new JSONObject(resultado);
					//O parametro successGetSendEmailToClients define se podemos enviar os códigos por email OU NÃO
					if(Integer.parseInt(responseJSON.getString("successGetSendEmailToClients")) == 0){
						
						// Guarded because the dialog field is only assigned at the start of this
						// method.
						if(progressdialog!=null){
							
							progressdialog.dismiss();
						}
						
						textViewSendRegisterCode.setEnabled(false);
						textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");
								
					}else if(Integer.parseInt(responseJSON.getString("successGetSendEmailToClients")) == 1){
						
						//Possivel enviar para o email dos utilizadores
						
						if(progressdialog!=null){
							
							progressdialog.dismiss();
						}
						
						textViewSendRegisterCode.setEnabled(true);
						textViewSendRegisterCode.setText("Receber o código de registo no seu email?");
						
						
					}
					
				} catch (JSONException e) {
					
					// A reply that is not valid JSON or lacks the flag falls back to the same
					// disabled state as flag 0.
					progressdialog.dismiss();
					e.printStackTrace();
					
					textViewSendRegisterCode.setEnabled(false);
					textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");
				}				
				
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	// When the request fails, the form falls back to the disabled reception hint, so
            	// registration is still possible with a code obtained in person.
            	progressdialog.dismiss();
            	
            	textViewSendRegisterCode.setEnabled(false);
				textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");
                
            }
            
        });
    }
}
