/*
 * Shows today's sessions of one group class. The launching intent supplies the class name, image
 * and optional opening hours, and a GET to apiGroupClasses.php fills in the description, duration,
 * intensity and calorie fields and builds the session list. onCreate picks one of two request
 * methods, and the second one leaves out the member number. Both parse the same response shape,
 * store the reservation time windows in the shared preferences file, drop sessions outside the
 * given hours, and hand the list plus a notice text to the list adapter. An inactivity timer
 * closes the screen after 30 seconds and leaves a flag in preferences, and each user interaction
 * restarts it.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.library.ClassItem;
import com.peltelin.GinasioRM.library.CustomListViewClassesAdapter;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnVirtualGymClassActivity extends Activity {
    /**
     * Loading dialog opened in onCreate and dismissed by whichever response callback runs; the
     * error paths dismiss it again before closing the screen.
     */
    public ProgressDialog progressDialog;
    /**
     * Rebuilt as a new list on each successful response and handed to the adapter; it stays null
     * until a response arrives.
     */
    private List<ClassItem> items;
    private ListView listViewClasses;

    /**
     * descricaoLonga is filled by the server response and read later by showMoreInfo; nomeDaAula
     * comes from the intent and is also sent as activityName in both requests.
     */
    private String nome_imagem, nomeDaAula, descricaoLonga;
    private Bitmap imagemBitmap;
    private ImageView modalidadeImagem;
    private TextView duracaoTV, caloriasTV, intensidadeTV, modalidadeDescricao, modalidadeTitulo;
    private TextView moreInfoTV;
    private RelativeLayout moreInfoLL;

    /**
     * Kept apart from progressDialog: createDialog is the only method that opens it and
     * closeDialog the only one that closes it.
     */
    public ProgressDialog progressDialogPrinter;
    private LinearLayout linearLayoutReturn;

    /**
     * Milliseconds, as postDelayed expects. The field is public and not final, so a new value
     * takes effect at the next resetDisconnectTimer call.
     */
    public long DISCONNECT_TIMEOUT = 15 * 2000; // 30 sec

    int item;
    /**
     * Hours in HH:mm form, read by the session filter in both response handlers.
     */
    private String horaAbertura, horaEncerramento;

    TextView[] text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before importarAssets, because its findViewById calls search this
        // content view.
        setContentView(R.layout.class_activity);

        // Shown before the request is sent; each response path dismisses it.
        progressDialog = ProgressDialog.show(this, "", "A carregar dados da aula.\n\nPor favor aguarde...");

        // Must run before the title and image are set below and before any response arrives, since
        // the callbacks write into these view fields.
        importarAssets();

        Bundle extras = getIntent().getExtras();
        nomeDaAula = extras.getString("NomeDaAula");
        nome_imagem = extras.getString("ImagemDaAula");
        // Read straight from the intent rather than from extras; a missing bitmap falls back to
        // the app logo below.
        imagemBitmap = getIntent().getParcelableExtra("ImagemDaAulaBitmap");
        String imprimirAulas = extras.getString("imprimirAulas");
        if (extras.containsKey("horaAbertura")) {
            horaAbertura = extras.getString("horaAbertura");
        } else {
            // The empty string instead of null lets the filter's length() checks run without a
            // null test.
            horaAbertura = "";
        }
        if (extras.containsKey("horaEncerramento")) {
            horaEncerramento = extras.getString("horaEncerramento");
        } else {
            horaEncerramento = "";
        }

        // Only a value that parses to 1, such as "1" or "01", picks the request without the member
        // number. Any other number, or no extra at all, sends the member number.
        if (imprimirAulas != null) {
            int resultado = Integer.parseInt(imprimirAulas);
            if (resultado == 1)
                getClassInfoWithoutNumSocio();
            else
                getClassInfo();
        } else {
            getClassInfo();
        }

        // Runs right after the request is queued, not after it answers, so the title comes from
        // the intent alone.
        modalidadeTitulo.setText(nomeDaAula);

        if (imagemBitmap != null) {
            modalidadeImagem.setImageBitmap(imagemBitmap);
        } else {
            modalidadeImagem.setImageResource(R.drawable.logo_gym);
        }


        // Opens the long description; the response handler hides this row when that description is
        // blank.
        moreInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreInfo();
            }
        });
    }


    public void importarAssets() {
        // Looks up every view the screen writes to and wires the return bar to close the screen.
        listViewClasses = (ListView) findViewById(R.id.listClassesListView);

        modalidadeImagem = (ImageView) findViewById(R.id.modalidade_imagem);
        modalidadeDescricao = (TextView) findViewById(R.id.modalidade_descricaocurta);
        modalidadeTitulo = (TextView) findViewById(R.id.modalidade_titulo);
        linearLayoutReturn = (LinearLayout) findViewById(R.id.linearLayoutReturn);

        linearLayoutReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreInfoTV = (TextView) findViewById(R.id.maisinformacoes);
        moreInfoLL = (RelativeLayout) findViewById(R.id.moreInfoLinearLayout);

        duracaoTV = (TextView) findViewById(R.id.duracaoTextView);
        intensidadeTV = (TextView) findViewById(R.id.intensidadeTextView);
        caloriasTV = (TextView) findViewById(R.id.caloriasTextView);
    }


    public int getDayOfWeek() {
        // Calendar numbers Sunday as 1 through Saturday as 7; this maps Monday to 0 and Sunday to
        // 6. On a Wednesday, DAY_OF_WEEK is 4 and the result is 2, which both requests send as
        // dia_semana.
        int day_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (2 == day_week)
            return 0;
        else if (3 == day_week)
            return 1;
        else if (4 == day_week)
            return 2;
        else if (5 == day_week)
            return 3;
        else if (6 == day_week)
            return 4;
        else if (7 == day_week)
            return 5;
        else if (1 == day_week)
            return 6;
        return 0;

    }


    public void onBackPressed() {
        // When the backPressed flag is present, this press is swallowed: the flag is removed and
        // the screen stays. Only a press with no flag closes it.
        SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        if (sharedPref.contains("backPressed")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("backPressed");
            editor.commit();
        } else {
            super.onBackPressed();
            finish();
        }

    }


    /***
     * Obtain the actual activity Info
     ***/
    public void getClassInfo() {
        //Specify the parameters
        RequestParams params = new RequestParams();
        // gymName and numSocio come from the shared preferences file, with an empty string when
        // unset.
        params.put("method", "getScheduleOfActivitityTodayInGymFiltered");
        SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        params.put("gymName", sharedPref.getString("gymName", ""));
        params.put("dia_semana", String.valueOf(getDayOfWeek()));
        params.put("activityName", nomeDaAula);
        params.put("numSocio", sharedPref.getString("numSocio", ""));

        // The stored access token is assigned to RestClient before the call, falling back to the
        // literal "accessToken" when none is stored.
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int sCode, Header[] headers, byte[] response) {
                // If decoding failed, the empty string makes the JSONObject constructor throw, and
                // the catch below shows the load-failure toast and closes the screen.
                String json = "";
                try {
                    json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String msg = "";

                try {
                    // Dismissed before parsing, so the dialog closes even when the body is
                    // malformed.
                    progressDialog.dismiss();

                    JSONObject jsonObj = new JSONObject(json);
                    // The success flag arrives as a string. A value of 0 shows the alert, whose
                    // Ok closes the activity. Any value other than 0 or 1 leaves the list unset.
                    int success = Integer.parseInt(jsonObj.getString("successGetScheduleOfActivitityTodayInGym"));

                    if (success == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de comunicação", "Falha a comunicar com servidor. Verifique a sua ligação à internet");

                    } else if (success == 1) {
                        // Every element writes the same views and the same preference keys, so
                        // with several elements the last one's values are what remain.
                        JSONArray res = new JSONObject(json).getJSONArray("activityInfo");

                        for (int i = 0; i < res.length(); i++) {
                            JSONObject aula = res.getJSONObject(i);
                            modalidadeDescricao.setText(aula.getString("descricao_breve"));
                            duracaoTV.setText(aula.getString("duracao") + " min");
                            intensidadeTV.setText(aula.getString("intensidadeAtividade"));
                            caloriasTV.setText(aula.getString("gasto_calorico") + " kcal");
                            descricaoLonga = aula.getString("descricao_longa");
                            // The four reservation window strings go to the shared preferences
                            // file; commit writes them before the loop moves on.
                            SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("preResStart", aula.getString("inicioPreReserva"));
                            editor.putString("preResEnd", aula.getString("fimPreReserva"));
                            editor.putString("resStart", aula.getString("inicioReserva"));
                            editor.putString("resEnd", aula.getString("fimReserva"));
                            editor.commit();

                            // Only a blank or single-newline description hides the more-info row;
                            // nothing in this class makes it visible again.
                            if (descricaoLonga.equals("") || descricaoLonga.equals("\n")) {
                                moreInfoLL.setVisibility(View.GONE);
                            }
                        }

                        // The body is parsed a second time to read the session array; a missing
                        // key throws and ends in the catch below.
                        res = new JSONObject(json).getJSONArray("activityGroupClassesInfo");
                        items = new ArrayList<ClassItem>();
                        for (int i = 0; i < res.length(); i++) {
                            JSONObject aula = res.getJSONObject(i);
                            // HH:mm parses to a time on the epoch day, so session times and the
                            // opening bounds are all compared within one base day.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            // The opening-hours filter runs when either hour was passed in. A
                            // session starting before the opening hour or ending after the closing
                            // hour is left out of the list, and the notice text is set. With hours
                            // 08:00 to 21:00, a 20:30 session with duracao 45 ends at 21:15 and is
                            // left out. An hour that was not given bounds nothing.
                            if (horaAbertura.length() > 0 || horaEncerramento.length() > 0) {
                                Date aulaRes = null;
                                try {
                                    aulaRes = sdf.parse(aula.getString("hora"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // A blank or malformed opening hour leaves this null, which turns
                                // off the lower bound in the test below.
                                Date horaAberturaDate = null;
                                try {
                                    horaAberturaDate = sdf.parse(horaAbertura);
                                } catch (ParseException e) {

                                }

                                // The end is the start plus duracao minutes, formatted and parsed
                                // again so it sits on the same base day as the bounds. For
                                // example, 07:30 with duracao 60 gives "08:30".
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(aulaRes);
                                cal.add(Calendar.MINUTE, Integer.parseInt(aula.getString("duracao")));
                                String ajuste_hora = sdf.format(cal.getTime());

                                Date aulaFim = null;
                                try {
                                    aulaFim = sdf.parse(ajuste_hora);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                Date horaEncerramentoDate = null;
                                try {
                                    horaEncerramentoDate = sdf.parse(horaEncerramento);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Each dropped session sets the notice text, which quotes both
                                // hours as given, even an empty one. With an opening hour of
                                // 08:00, a 07:30 session is dropped here.
                                if ((horaAberturaDate != null && aulaRes.before(horaAberturaDate)) || (horaEncerramentoDate != null && aulaFim.after(horaEncerramentoDate))) {
                                    msg = "Informamos que durante o dia de hoje, as aulas de grupo apenas se encontram disponíveis entre as " + horaAbertura + " e as " + horaEncerramento + ".";
                                } else {

                                    // Sessions inside the hours get an entry. aulaReservada is
                                    // copied only when the response carries it.
                                    ClassItem classItem = new ClassItem(nomeDaAula, aula.getString("hora"), aula.getString("profissionalResponsavel"), aula.getString("local"), aula.getInt("countReservations"), aula.getInt("lotacaoTotal"), aula.getInt("countEfectivePreReservations"), aula.getInt("countTotalPreReservations"), aula.getInt("id_funcionariosAtividadesGrupo"), aula.getString("duracao"), aula.getInt("idReservasAtividadesGrupo"));
                                    if (aula.has("aulaReservada")) {
                                        classItem.aulaReservada = aula.getInt("aulaReservada");
                                    }
                                    items.add(classItem);
                                }
                            } else {
                                // With no hours passed in, every session in the array is listed.
                                ClassItem classItem = new ClassItem(nomeDaAula, aula.getString("hora"), aula.getString("profissionalResponsavel"), aula.getString("local"), aula.getInt("countReservations"), aula.getInt("lotacaoTotal"), aula.getInt("countEfectivePreReservations"), aula.getInt("countTotalPreReservations"), aula.getInt("id_funcionariosAtividadesGrupo"), aula.getString("duracao"), aula.getInt("idReservasAtividadesGrupo"));
                                if (aula.has("aulaReservada")) {
                                    classItem.aulaReservada = aula.getInt("aulaReservada");
                                }
                                items.add(classItem);
                            }
                        }
                        // msg stays empty when no session was dropped, or when the filter did not
                        // run.
                        CustomListViewClassesAdapter myListViewAdapter = new CustomListViewClassesAdapter(OnVirtualGymClassActivity.this, items, msg);
                        listViewClasses.setAdapter(myListViewAdapter);
                        // The inactivity timer starts here only after the list is shown; onResume
                        // has usually started it already.
                        resetDisconnectTimer();
                    }

                } catch (Exception e) {
                    // Any missing key, bad number or malformed JSON ends here. The nested try
                    // makes sure finish still runs if the dismiss or toast throws.
                    e.printStackTrace();

                    try {
                        int duration = Toast.LENGTH_LONG;
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(getBaseContext(), "Falhou o carregamento.\n\nPor favor, tente novamente.", duration);
                        toast.show();

                        finish();
                    } catch (Exception e1) {
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int sCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    progressDialog.dismiss();

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", duration);
                    toast.show();
                    finish();
                } catch (Exception e1) {
                    finish();
                }
            }

        });
    }


    /***
     * Obtain the actual activity Info
     ***/
    public void getClassInfoWithoutNumSocio() {
        //Specify the parameters
        RequestParams params = new RequestParams();
        // Unlike getClassInfo, this request sends no numSocio and uses its own method name.
        params.put("method", "getScheduleOfActivitityTodayInGymFilteredWithoutNumSocio");
        SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
        params.put("gymName", sharedPref.getString("gymName", ""));
        params.put("dia_semana", String.valueOf(getDayOfWeek()));
        params.put("activityName", nomeDaAula);

        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int sCode, Header[] headers, byte[] response) {
                String json = "";
                try {
                    json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String msg = "";
                try {
                    progressDialog.dismiss();

                    JSONObject jsonObj = new JSONObject(json);
                    // The success flag has its own key here; 0 and 1 are handled as in
                    // getClassInfo.
                    int success = Integer.parseInt(jsonObj.getString("successGetScheduleOfActivitityTodayInGymWithoutNumSocio"));

                    if (success == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de comunicação", "Falha a comunicar com servidor. Verifique a sua ligação à internet");

                    } else if (success == 1) {
                        JSONArray res = new JSONObject(json).getJSONArray("activityInfo");

                        for (int i = 0; i < res.length(); i++) {
                            JSONObject aula = res.getJSONObject(i);
                            modalidadeDescricao.setText(aula.getString("descricao_breve"));
                            duracaoTV.setText(aula.getString("duracao") + " min");
                            intensidadeTV.setText(aula.getString("intensidadeAtividade"));
                            caloriasTV.setText(aula.getString("gasto_calorico") + " kcal");
                            descricaoLonga = aula.getString("descricao_longa");
                            SharedPreferences sharedPref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("preResStart", aula.getString("inicioPreReserva"));
                            editor.putString("preResEnd", aula.getString("fimPreReserva"));
                            editor.putString("resStart", aula.getString("inicioReserva"));
                            editor.putString("resEnd", aula.getString("fimReserva"));
                            editor.commit();

                            if (descricaoLonga.equals("") || descricaoLonga.equals("\n")) {
                                moreInfoLL.setVisibility(View.GONE);
                            }
                        }

                        // The sessions come from a differently named array, but each element is
                        // read with the same keys.
                        res = new JSONObject(json).getJSONArray("activityGroupClassesInfoWithoutNumSocio");
                        items = new ArrayList<ClassItem>();
                        for (int i = 0; i < res.length(); i++) {
                            JSONObject aula = res.getJSONObject(i);
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            // The same opening-hours filter as in getClassInfo, with the same
                            // dropped-session notice.
                            if (horaAbertura.length() > 0 || horaEncerramento.length() > 0) {
                                Date aulaRes = null;
                                try {
                                    aulaRes = sdf.parse(aula.getString("hora"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                Date horaAberturaDate = null;
                                try {
                                    horaAberturaDate = sdf.parse(horaAbertura);
                                } catch (ParseException e) {

                                }

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(aulaRes);
                                cal.add(Calendar.MINUTE, Integer.parseInt(aula.getString("duracao")));
                                String ajuste_hora = sdf.format(cal.getTime());

                                Date aulaFim = null;
                                try {
                                    aulaFim = sdf.parse(ajuste_hora);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                Date horaEncerramentoDate = null;
                                try {
                                    horaEncerramentoDate = sdf.parse(horaEncerramento);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if ((horaAberturaDate != null && aulaRes.before(horaAberturaDate)) || (horaEncerramentoDate != null && aulaFim.after(horaEncerramentoDate))) {
                                    msg = "Informamos que durante o dia de hoje, as aulas de grupo apenas se encontram disponíveis entre as " + horaAbertura + " e as " + horaEncerramento + ".";
                                } else {

                                    // The last constructor argument is 0 instead of
                                    // idReservasAtividadesGrupo, and aulaReservada is never set on
                                    // this path.
                                    ClassItem classItem = new ClassItem(nomeDaAula, aula.getString("hora"), aula.getString("profissionalResponsavel"), aula.getString("local"), aula.getInt("countReservations"), aula.getInt("lotacaoTotal"), aula.getInt("countEfectivePreReservations"), aula.getInt("countTotalPreReservations"), aula.getInt("id_funcionariosAtividadesGrupo"), aula.getString("duracao"), 0);
                                    items.add(classItem);
                                }
                            } else {
                                ClassItem classItem = new ClassItem(nomeDaAula, aula.getString("hora"), aula.getString("profissionalResponsavel"), aula.getString("local"), aula.getInt("countReservations"), aula.getInt("lotacaoTotal"), aula.getInt("countEfectivePreReservations"), aula.getInt("countTotalPreReservations"), aula.getInt("id_funcionariosAtividadesGrupo"), aula.getString("duracao"), 0);
                                items.add(classItem);
                            }
                        }
                        CustomListViewClassesAdapter myListViewAdapter = new CustomListViewClassesAdapter(OnVirtualGymClassActivity.this, items, msg);
                        listViewClasses.setAdapter(myListViewAdapter);
                        // As in getClassInfo, the timer restarts once the list is on screen.
                        resetDisconnectTimer();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        int duration = Toast.LENGTH_LONG;
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(getBaseContext(), "Falhou o carregamento.\n\nPor favor, tente novamente.", duration);
                        toast.show();

                        finish();
                    } catch (Exception e1) {
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int sCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    progressDialog.dismiss();

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", duration);
                    toast.show();
                    finish();
                } catch (Exception e1) {
                    finish();
                }
            }

        });
    }


    /**
     * Ok closes the screen, so the message stays until it is read.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // The builder keeps its default cancelable setting, so back or an outside touch dismisses
        // the dialog and leaves the screen open.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Built during construction on the main thread, so it posts to that thread's looper; it takes
     * no messages and only schedules disconnectCallback.
     */
    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /* Task run after the inactivity period */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // After the timeout, this writes btReservar = "Sim" to the shared preferences file and
            // then closes the screen.
            SharedPreferences pref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("btReservar", "Sim");
            editor.commit();
            finish();
        }
    };

    public void resetDisconnectTimer() {
        // Removing first means at most one pending callback at a time, so each call pushes the
        // deadline a full 30 seconds from now.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        // Cancels the pending close without starting a new one.
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {
        // Android calls this on every touch, key or trackball event, so any activity on the screen
        // keeps it open.
        resetDisconnectTimer();
    }

    public void onStop() {
        // Stopping the timer keeps a hidden screen from being closed and from writing the
        // btReservar flag.
        super.onStop();
        stopDisconnectTimer();
    }

    public void onResume() {
        // Also runs right after onCreate, so the timer already counts while the first response is
        // loading.
        super.onResume();
        resetDisconnectTimer();
    }

    public void closeDialog() {
        // Safe before createDialog has ever run, and when the dialog is already closed.
        if (progressDialogPrinter != null) {
            if (progressDialogPrinter.isShowing()) {
                progressDialogPrinter.dismiss();
            }
        }
    }

    public void createDialog(String msg) {
        // Replaces the stored reference; a dialog from an earlier call that is still showing will
        // not be closed by closeDialog.
        progressDialogPrinter = ProgressDialog.show(this, "", msg);
    }

    public void showMoreInfo() {
        // Has no buttons, so back or an outside touch closes it. The message is the descricaoLonga
        // from the last response, which is null if none has arrived.
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymClassActivity.this);
        builder.setTitle(nomeDaAula);

        builder.setMessage(descricaoLonga);
        builder.create().show();
    }
}
