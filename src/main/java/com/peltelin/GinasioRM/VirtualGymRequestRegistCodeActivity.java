/*
 * Lets a member ask for a registration code by entering their member number. On submit the
 * keyboard is hidden and an empty field is rejected with a toast. Otherwise the stored gym name
 * and the number are posted as JSON to the client-state endpoint, with the button disabled and a
 * progress bar shown until a reply or a failure restores them. The reply's integer status picks an
 * alert dialog or, for an active member with an email, opens the email-confirmation screen. The
 * views are looked up once after the layout is set and are shared by the request code and its
 * callbacks.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends Activity {

    /**
     * Bound by importarAssets in onCreate and null until then, so sendRegistCode cannot run before
     * onCreate.
     */
    private EditText editTextCustomerNumber;
    private Button bt_sendRegistCode;
    private ProgressBar progressSendRegistCode;

    /**
     * Copied from the input when the request is built, so the success callback passes on the
     * number that was actually sent even if the field was edited meanwhile.
     */
    private String numSocio;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_code);

        // Must follow setContentView: findViewById only finds views of a layout already set, so an
        // earlier lookup would leave the fields null.
        importarAssets();


    }

    public void sendRegistCode(View view) throws UnsupportedEncodingException, JSONException {


        hideKeyboard();

        // Only an empty field is rejected; any other text, even spaces alone, is sent as typed.
        if(editTextCustomerNumber.length()==0){
            Toast.makeText(this, "Por favor, indica o teu número de sócio.", Toast.LENGTH_SHORT).show();
        }else{
            sendRegistCode();
        }



    }

    public void sendRegistCode() throws JSONException {

        JSONObject jsonParams = new JSONObject();

        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // Empty when nothing is stored. lastIndexOf gives -1 when "- " is absent, so substring(0)
        // sends the whole stored name; otherwise the text after the last such hyphen is sent.
        String gymName = settings.getString("gymName", "");

        // Select only name gym
        int pos = gymName.lastIndexOf("- ");

        // send name gym
        jsonParams.put("gymName", gymName.substring(pos + 1));

        // Disabled before posting so another tap cannot start a second request; both callbacks
        // re-enable it and hide the progress bar.
        bt_sendRegistCode.setEnabled(false);
        progressSendRegistCode.setVisibility(View.VISIBLE);

        numSocio = editTextCustomerNumber.getText().toString();
        jsonParams.put("numSocio", numSocio);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("teste", jsonParams.toString());

        RestClient.postJson(this, Constants.BASE_URL, Constants.VERIFY_STATE_OF_CLIENT, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If decoding fails, res stays "". Parsing then throws a JSONException, which
                // shows the communication failure dialog.
                String res = "";

                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Restored before parsing, so the button works again whatever branch follows, the
                // parse-failure dialog included.
                progressSendRegistCode.setVisibility(View.GONE);
                bt_sendRegistCode.setEnabled(true);


                Log.d("teste", res);

                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(res);

                    // getInt throws JSONException when the key is missing or not numeric, which
                    // ends in the communication-failure dialog. A value outside 0 to 3 matches no
                    // branch and shows nothing.
                    Integer codeComplete = jsonRootObject.getInt("successVerifyStateOfClient");

                    if(codeComplete == 0){

                        //Codigo de registo para socio inexistente

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não se encontra registado.");

                    }else if(codeComplete == 1){

                        //Socio ativo, enviar email

                        Log.d("teste", codeComplete+"");

                        // The loop keeps the email of the last entry. An empty array leaves email
                        // as "" and shows the no-email dialog, and an entry without "email" makes
                        // getString throw into the failure dialog.
                        JSONArray jsonArray = jsonRootObject.getJSONArray("verifyStateOfClient");

                        String email = "";

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonClient = jsonArray.getJSONObject(i);

                            email = jsonClient.getString("email");

                        }

                        if(email.equals("")){

                            showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
                        }else {
                            Log.d("teste", email);

                            Intent intent = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
                            intent.putExtra("numSocio", numSocio);
                            intent.putExtra("email", email);
                            // The full stored name is passed here, not the shortened part sent in
                            // the request.
                            intent.putExtra("gymName", gymName);
                            startActivity(intent);
                        }

                    }else if(codeComplete == 2){

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio encontra-se inativo.");


                        //socio inativo

                    }else if(codeComplete == 3){
                        //Falta o email

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressSendRegistCode.setVisibility(View.GONE);
                bt_sendRegistCode.setEnabled(true);

                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, whatever its id, closes this screen.
        finish();
        return true;
    }


    private void importarAssets(){
        editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
        bt_sendRegistCode = (Button) findViewById(R.id.bt_sendRegistCode);
        progressSendRegistCode = (ProgressBar) findViewById(R.id.progressSendRegistCode);
    }

    /**
     * Each call builds and shows a new dialog; the Ok handler is empty because the dialog closes
     * itself when the button is clicked.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title);

        // set body of  message
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and printed, so sendRegistCode still goes on to check the field.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
