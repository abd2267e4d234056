package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows the email the registration code will go to and, once the member confirms,
 * asks the server to send it. After the code is sent the member goes back to the registration
 * form to type it in.
 */
public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {

    private TextView textViewEmail;
    private Button bt_confirmEmail;
    private ProgressBar progressConfirmEmail;

    private String numSocio;
    private String email;
    private String gymName;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_email);

        // Extras from VirtualGymRequestRegistCodeActivity: the number as typed, the member's email
        // and the full stored gym name.
        numSocio = getIntent().getStringExtra("numSocio");
        email = getIntent().getStringExtra("email");
        gymName = getIntent().getStringExtra("gymName");

        importarAssets();

        textViewEmail.setText(email);
    }

    /**
     * Posts gymName, numSocio and email as JSON to SEND_CODE_TO_CLIENT. The button stays disabled
     * until either callback runs.
     */
    public void confirmEmail(View view) throws JSONException {

        JSONObject jsonParams = new JSONObject();

        // Select only name gym, as the registration screens send it
        int pos = gymName.lastIndexOf("- ");

        // send name gym
        jsonParams.put("gymName", gymName.substring(pos + 1));
        jsonParams.put("numSocio", numSocio);
        jsonParams.put("email", email);

        bt_confirmEmail.setEnabled(false);
        progressConfirmEmail.setVisibility(View.VISIBLE);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.BASE_URL, Constants.SEND_CODE_TO_CLIENT, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res = "";

                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                progressConfirmEmail.setVisibility(View.GONE);
                bt_confirmEmail.setEnabled(true);

                try {
                    JSONObject jsonRootObject = new JSONObject(res);

                    if(jsonRootObject.getInt("successSendRegisterCodeToClient") == 1){

                        //Codigo enviado, voltar ao registo
                        showAlertDialogMessageSent();

                    }else{

                        // A refusal shows the server's message, or the communication message
                        showAlertDialogMessage("Obter Código", jsonRootObject.optString("message",
                                "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente."));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressConfirmEmail.setVisibility(View.GONE);
                bt_confirmEmail.setEnabled(true);

                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });
    }

    /**
     * Back to the screen that asks for the member number.
     */
    public void cancelConfirmEmail(View view) {
        finish();
    }

    private void importarAssets(){
        textViewEmail = (TextView) findViewById(R.id.textViewEmail);
        bt_confirmEmail = (Button) findViewById(R.id.bt_confirmEmail);
        progressConfirmEmail = (ProgressBar) findViewById(R.id.progressConfirmEmail);
    }

    /**
     * The code was sent. Ok returns to the registration form still in the task, closing this screen
     * and the one below it, so the numbers already typed there are kept.
     */
    private void showAlertDialogMessageSent(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Código enviado");

        alertDialogBuilder
                .setMessage("O código de registo foi enviado para o seu email " + email + ".\n\nIntroduza-o no formulário de registo.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Alert dialog whose Ok button only dismisses it.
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
}
