/*
 * Loads today's group classes from the schedule API and shows them as tappable cards, each of
 * which opens the class screen. onCreate copies the launch extras into credential fields and
 * starts either getClassesForToday or getClassesForTodayWithoutNumSocio. Each one shows a progress
 * dialog and posts a JSON login body. Its reply callback then branches on a status code: it shows
 * an exiting dialog, shows a waiting-time message through checkMaxMinutes, or fills arrayHolidays
 * and listClasses and calls configureGridLayout. All methods share one private preferences file,
 * which holds the member number, token, printing mode and a cached class list. The back button,
 * dialog OK, a 15-second idle timeout restarted by user interaction, a network failure and the
 * "btReservar" flag all finish the screen, first reopening the login activity when logOutMode is
 * "Área seleccionada" (its default) or ModusOperandi is 1.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GinasioRM.lazyImages.ImageLoaderImageGroupClass;
import com.peltelin.GinasioRM.library.ClassItem;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ConstantsNew;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.ListaPlanoTreino;
import com.peltelin.GinasioRM.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields carry state between onCreate, the asynchronous HTTP callbacks and the card
 * views: the fetch methods fill listClasses and arrayHolidays, and configureGridLayout and the
 * card click listeners read them later.
 */
public class OnVirtualGymChooseClasses extends Activity {

    private EditText editTextNumSocio;
    /**
     * Matches the platform's connectivity-change broadcast, the kind of Intent that
     * ConnectionDetector reads; a receiver gets such broadcasts only once registered with a filter
     * like this.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    private int countHttpResponses = 0;
    /**
     * Holiday rows from the latest reply. Each fetch method replaces the list before posting, the
     * success branch appends parsed rows, and a card's click listener scans it to pass today's
     * opening and closing hours on.
     */
    private ArrayList<HolidaysItem> arrayHolidays = new ArrayList<HolidaysItem>();
    private TextView txtNSocio;

    TextView[] text;
    StringBuilder planos;
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private Button buttonLogin;

    private String errorTitle;
    private String errorMsg;

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private RelativeLayout relativeChooseClass;
    /**
     * Static, so it outlives this instance and can be read from other classes; onCreate empties it
     * and a reply carrying both "nome" and "numSocio" sets it.
     */
    public static  String nome = "";
    private String numSocio;

    /**
     * Classes for the grid, in reply order. A success branch swaps in a fresh list before filling
     * it, and configureGridLayout builds one card per element.
     */
    ArrayList<ClassItem> listClasses;
    /**
     * Takes image requests keyed by nome_imagem together with the ClassItem they belong to; the
     * cards poll that ClassItem's getImagem() once a second and keep the gym logo while it returns
     * null.
     */
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    int item;

    private Handler mHandler = new Handler();
    /** The cards' image timers, cancelled when the screen is destroyed. */
    private ArrayList<Timer> preloadImagesTimers = new ArrayList<Timer>();

    /**
     * Reads the launch extras into the credential fields and starts one fetch: the no-member fetch
     * when "imprimirAulas" parses to 3, otherwise getClassesForToday. With no extras at all,
     * getClassesForToday finds every credential null and finishes the activity without sending a
     * request.
     */
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Cleared here because a static field keeps the name set by an earlier instance of this
        // screen.
        nome = "";
        setContentView(R.layout.choose_classes);

        // Every method below opens this same private file by name, so a key written in one method
        // is read in another.
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        relativeChooseClass = (RelativeLayout) findViewById(R.id.relativeChooseClass);
        txtNSocio = (TextView) findViewById(R.id.textViewNumSocio);

        // Only the exact stored value "0000" hides the member label; a missing number reads as ""
        // and leaves it visible.
        if(settings.getString("numSocio","").equals("0000")){
            txtNSocio.setVisibility(View.INVISIBLE);
        }else{
            txtNSocio.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
            if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("GinasioRM")) {
                break;
            }
        }

        // Emptied until a reply supplies the name and number.
        txtNSocio.setText("");

        // Content stays hidden until a reply arrives; onSuccess shows it and each error branch
        // hides it again.
        relativeChooseClass.setVisibility(View.GONE);
        // Any exception from this block is swallowed: for example a non-numeric "imprimirAulas"
        // makes Integer.parseInt throw before either fetch starts, so the screen stays blank with
        // no request in flight.
        try{
            Bundle data = getIntent().getExtras();
            if (data != null) {
                data.getString("tipoPedido");
                // These must be assigned before the fetch call, because getClassesForToday reads
                // them synchronously to choose the login fields.
                username = data.getString("username");
                password = data.getString("password");
                numSocioNew = data.getString("numSocio");
                tagRFID = data.getString("tagRFID");
                macAddress = data.getString("macAddress");

                String imprimirAulas = data.getString("imprimirAulas");
                if (imprimirAulas != null) {
                    // The "YES" value is committed right after the request is posted but before
                    // its reply is handled, so the reply handler can still remove it or replace it
                    // with "1". Card clicks test only whether the key exists, not its value.
                    if (Integer.parseInt(imprimirAulas) == 3) {
                        getClassesForTodayWithoutNumSocio();
                        settings.edit().putString("imprimirAulas","YES").commit();
                    } else {
                        getClassesForToday();
                    }
                } else {
                    getClassesForToday();
                }
            } else {
                getClassesForToday();
            }
        }catch(Exception e){

        }

        // Both are assigned after the fetch call but before its reply, since the request is
        // asynchronous and its callback runs later on the main thread; the success branch relies
        // on imageLoaderGroupClasses being set by then.
        listClasses = new ArrayList<ClassItem>();
        imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getApplicationContext());

    }

    /**
     * Removes the "imprimirAulas" mode so it does not reach the next session, then reopens the
     * login activity when logOutMode is missing or "Área seleccionada", or ModusOperandi is 1. The
     * screen finishes in either case.
     */
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        settings.edit().remove("imprimirAulas").commit();

        String logOutMode = settings.getString("logOutMode", "Área seleccionada");
        Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

        if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
            Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
            // With CLEAR_TOP, a login activity already in the task has the activities above it
            // closed, instead of a second login screen being stacked over them.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle infoToLogin = new Bundle();
            infoToLogin.putString("MACADRESS", "sim");
            i.putExtras(infoToLogin);
            startActivity(i);
        }
        finish();
    }

    /**
     * Same exit as onBackPressed; the View parameter lets it serve as a click handler.
     */
    public void backToLogin(View view) {
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        settings.edit().remove("imprimirAulas").commit();

        String logOutMode = settings.getString("logOutMode", "Área seleccionada");
        Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

        if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
            Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle infoToLogin = new Bundle();
            infoToLogin.putString("MACADRESS", "sim");
            i.putExtras(infoToLogin);
            startActivity(i);
        }
        finish();
    }

    // Monday = 0 ... Sunday = 6
    public int getDayOfWeek() {
        // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7, so this chain remaps them:
        // Wednesday is Calendar value 4 and becomes 2. The result is sent as the string field
        // "dia_semana".
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            return 0;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            return 1;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            return 2;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            return 3;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            return 4;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            return 5;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            return 6;
        }
        return 0;
    }

    /**
     * Rebuilds the grid from listClasses. It picks a column count, then inflates one card per
     * class with a size and padding that depend on the card count, an image timer, the class name,
     * the next start time and a click listener that opens the class screen.
     */
    public void configureGridLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GridLayout mainGrid = (GridLayout) findViewById(R.id.mainGridLayout);
        // Clearing first keeps a repeated call from appending a second set of cards.
        mainGrid.removeAllViews();

        int numberOfCards = listClasses.size();

        // Column counts by card count: up to 3 cards use 3 columns, 4 use 2 (a 2 by 2 grid), 5–6
        // use 3, 7–8 use 4, 9–10 use 5, 11–12 use 4, 13–15 use 5 and more use 6. For example, 11
        // cards fill two rows of 4 and one of 3. An empty list still sets 3 columns and adds
        // nothing.
        if (numberOfCards <= 3) {
            mainGrid.setColumnCount( 3 );
        }  else if(numberOfCards <= 4){
            mainGrid.setColumnCount( 2 );
        }  else if (numberOfCards <= 6) {
            mainGrid.setColumnCount( 3 );
        }  else if (numberOfCards <= 8) {
            mainGrid.setColumnCount( 4 );
        }  else if (numberOfCards <= 10) {
            mainGrid.setColumnCount( 5 );
        }  else if (numberOfCards <= 12) {
            mainGrid.setColumnCount( 4 );
        }  else if (numberOfCards <= 15) {
            mainGrid.setColumnCount( 5 );
        }  else {
            mainGrid.setColumnCount( 6 );
        }

        for(final ClassItem ci : listClasses){
            final View view = inflater.inflate(R.layout.custom_class, null);

            LinearLayout ll = (LinearLayout) view.findViewById(R.id.mainLinearLayout);

            Resources r = getResources();
            ViewGroup.LayoutParams params = ll.getLayoutParams();

            // Card sizes are set in dp for 1 to 10 cards and shrink as the count grows; with 11 or
            // more cards, the sizes from the custom_class layout stay as they are.
            if (numberOfCards == 1) {
                // applyDimension scales dp by the screen density and the cast truncates, so at
                // density 2.0, 333 dp gives 666 px.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
                params.width = px;

                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
                params.height = px;
            } else if (numberOfCards == 2) {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
                params.width = px;

                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
                params.height = px;
            } else if (numberOfCards == 3 || numberOfCards == 4) {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
                params.width = px;

                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
                params.height = px;
            } else if (numberOfCards == 5 || numberOfCards == 6) {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
                params.width = px;

                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
                params.height = px;
            } else if (numberOfCards == 7 || numberOfCards == 8) {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
                params.width = px;

                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
                params.height = px;
            } else if (numberOfCards == 10 || numberOfCards ==9) {
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
                    params.width = px;

                    px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
                    params.height = px;
            }

            // Written back so the changed width and height take effect.
            ll.setLayoutParams(params);

            final ImageView image = (ImageView) view.findViewById(R.id.image);
            // The logo shows until a timer tick finds a downloaded bitmap.
            image.setImageResource(R.drawable.logo_gym);


            // refresh the image every second until the loader has downloaded it
            Timer preloadImagesTimer = new Timer();
            // Kept in the list so onDestroy can cancel it; a Timer runs its own thread, which
            // keeps firing until cancelled.
            preloadImagesTimers.add(preloadImagesTimer);
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's background thread, and views may only be
                    // changed on the main thread, hence the hop.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Bitmap bm = ci.getImagem();
                            if (bm  != null) {
                                image.setImageBitmap( bm );
                            } else {
                                image.setImageResource( R.drawable.logo_gym );
                            }
                        }
                    });
                }
            };
            // The first run is immediate, then every 1000 ms for the life of the timer; the bitmap
            // is set again on each tick even after it has arrived.
            preloadImagesTimer.schedule(doAsynchronousTask, 0, 1000);

            // setPadding takes pixels, not dp, so the same numbers look smaller on denser screens;
            // 5 or 6 cards get 12 px on every side.
            if (numberOfCards <= 4) {
                view.setPadding(15, 15, 15, 15);
            } else if (numberOfCards <= 6) {
                view.setPadding(12, 12, 12, 12);
            } else if (numberOfCards <= 8) {
                view.setPadding(10, 10, 10, 10);
            } else if (numberOfCards <= 10) {
                view.setPadding(8, 8, 8, 8);
            } else if (numberOfCards <= 15) {
                view.setPadding(5, 5, 5, 5);
            } else {
                view.setPadding(3, 3, 3, 3);
            }

            final TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(ci.nomeAula);

            TextView textNextGroupClasse = (TextView) view.findViewById(R.id.textNextGroupClasse);

            // The next start is expected as "HH:mm:ss" and shown as "HH:mm", so "18:30:00" becomes
            // "18:30". A class without "horaProximaAula" carries "", which fails to parse and
            // shows the string_51 text instead.
            SimpleDateFormat spf = new SimpleDateFormat("HH:mm:ss");
            String nextHour = "";
            try {
                Date horaProximaAulaTemp = spf.parse(ci.horaProximaAula);
                SimpleDateFormat spfNovo = new SimpleDateFormat("HH:mm");
                nextHour = spfNovo.format(horaProximaAulaTemp);

            } catch (Exception e) {
                e.printStackTrace();
                nextHour = getString(R.string.string_51);
            }

            // string_52 is a prefix placed directly before the formatted time.
            textNextGroupClasse.setText(getString(R.string.string_52)+nextHour);

            // Opens the class screen with the card's displayed name, its image name and whatever
            // ci.imagem holds at click time, plus the printing flag and today's holiday hours when
            // they apply.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    Intent nextView = new Intent(getApplicationContext(), OnVirtualGymClassActivity.class);
                    nextView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextView.putExtra("NomeDaAula", text.getText().toString());
                    nextView.putExtra("ImagemDaAula", ci.nome_imagem);
                    nextView.putExtra("ImagemDaAulaBitmap", ci.imagem);

                    // Only presence matters here, so a stored "YES" and a stored "1" both send the
                    // extra "1".
                    if (settings.contains("imprimirAulas")) {
                        nextView.putExtra("imprimirAulas", "1");
                    }

                    Calendar c = Calendar.getInstance();
                    Date d = c.getTime();

                    // Formatted as "yyyy-MM-dd" because holidays are matched by exact string
                    // comparison with their "dia" field, so the server must use the same format.
                    SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                    String showDate = spf.format(d);

                    // Passes the hours of the first holiday dated today that has a non-empty
                    // opening or closing hour. A day with an empty opening hour has already
                    // stopped at the closed-gym dialog during loading, unless the date changed in
                    // between.
                    for (HolidaysItem item : arrayHolidays) {
                        if (showDate.equals(item.getDiaFeriado())) {
                            if (item.getHoraAbertura().length() > 0 || item.getHoraEncerramento().length() > 0) {
                                nextView.putExtra("horaAbertura", item.getHoraAbertura());
                                nextView.putExtra("horaEncerramento", item.getHoraEncerramento());
                                break;
                            }
                        }
                    }
                    startActivity(nextView);
                }
            });
            mainGrid.addView(view);
        }

    }

    /**
     * Posts the member login request and handles its reply. The reply carries either
     * "successLoginGenericReservation", a member status switch, or
     * "successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken" with a "status" field
     * that must be 200. A status of 1 in either shape loads holidays and classes and builds the
     * grid.
     */
    public void getClassesForToday() {
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // The dialog is dismissed in both callbacks, and in onDestroy when the activity finishes
        // before any reply arrives.
        progressDialog = ProgressDialog.show(OnVirtualGymChooseClasses.this, "", getString(R.string.string_53));
        // A fresh list, so holidays from an earlier fetch are not matched against today.
        arrayHolidays = new ArrayList<HolidaysItem>();
       // apiCalendarAndSchedule.php?method=loginGenericReservation

        JSONObject parameters = new JSONObject();
        try {
            String estudios = settings.getString("classRoomID" ,"");
            parameters.put("gymName", settings.getString("gymName" ,""));
            parameters.put("dia_semana", String.valueOf(getDayOfWeek()));
            // The studio filter is sent only when "classRoomID" is non-empty and the stored number
            // is not "0000". This reads the number saved before this call, since numSocioNew is
            // stored further down.
            if( estudios.length()>0 && !settings.getString("numSocio", "").equals("0000")) {
                parameters.put("estudios", estudios);
            }

            // Credential priority: username and password together, else tagRFID, else numSocioNew,
            // which is also saved as the current member number. With none of them, the activity
            // finishes here and nothing is posted.
            if(username != null && password != null) {
                parameters.put("username", username);
                parameters.put("password", password);
            }else if(tagRFID != null){
                parameters.put("tagRFID", tagRFID);
            }else{
                if(numSocioNew != null){
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads in this process already see the new number.
                    settings.edit().putString("numSocio", numSocioNew).apply();
                    parameters.put("numSocio", numSocioNew);
                }else{
                    // Returning keeps the request from being sent; the progress dialog shown above
                    // is closed by onDestroy.
                    finish();
                    return;
                }
            }
            // org.json removes a key when put is given null, so a missing macAddress is simply
            // left out of the body.
            parameters.put("macAddress", macAddress);

            // Any value other than the exact "Sim", including the default "Não", sends 0.
            if(settings.getString("showName", "Não").equals("Sim")){
                parameters.put("showName", 1);
            }else{
                parameters.put("showName", 0);
            }
            parameters.put("typeOfLogin", 2);
            parameters.put("reservVersion", ConstantsNew.reservVersion);

        } catch (JSONException e) {
            // A JSONException leaves the body with the fields put so far, and the request is still
            // sent.
            e.printStackTrace();
        }

        // The body is encoded as UTF-8 so accented characters in names survive.
        StringEntity entity = new StringEntity(parameters.toString(), "UTF-8");

        // The shared static token is emptied before this login post; the token that comes back in
        // the reply is then saved under "accessToken".
        RestClient.currentToken = "";
        RestClient.postJson(getApplicationContext(), "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {

            // Turns the bytes into text, dismisses the progress dialog, shows the content and
            // branches on which status key the reply carries; any JSONException along the way
            // shows a failure toast and finishes the screen.
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                String json = "";
                try {
                    // UTF-8 is a charset every Java platform must support. If decoding did fail,
                    // json would stay "" and new JSONObject("") would throw, ending in the
                    // toast-and-finish handler.
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // The dialog closes and the content appears before parsing, so each error
                    // branch below must hide the content again itself.
                    progressDialog.dismiss();
                    relativeChooseClass.setVisibility(View.VISIBLE);
                    JSONObject jObject = new JSONObject(json);

                    // An early exit: a status other than 1 that comes with both "title" and
                    // "message" shows them unchanged. Without both keys, the detailed switch
                    // further down chooses the text.
                    if (jObject.has("successLoginGenericReservation")) {
                        if (Integer.parseInt(jObject.getString("successLoginGenericReservation")) != 1) {
                            if (jObject.has("message") && jObject.has("title")) {
                                String title = jObject.getString("title");
                                String message = jObject.getString("message");

                                showAlertDialogMessageNoClass(title, message);
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }

                    // The label shows "name - number" when both keys exist, or just the number
                    // otherwise; only the first case updates the static nome.
                    if (jObject.has("nome") && jObject.has("numSocio")) {
                        txtNSocio.setText( jObject.getString("nome")+ " - "+jObject.getString("numSocio") );
                        nome = jObject.getString("nome");
                    } else if (jObject.has("numSocio")) {
                        txtNSocio.setText( jObject.getString("numSocio") );
                    }

                    // Stored under "accessToken" in the shared preferences file, where later
                    // screens can read it.
                    if (jObject.has("token")) {
                        settings.edit().putString("accessToken", jObject.getString("token")).apply();
                    }

                    if (jObject.has("questionariosNPS")) {
                        // The survey's address reads the member's number, so the reply's is stored first.
                        if (jObject.has("numSocio")) {
                            settings.edit().putString("numSocio", jObject.getString("numSocio")).apply();
                        }
                        // The survey is shown before the class status is handled, so it can appear
                        // together with the class grid or with an error dialog. Both of its ids
                        // are read with getInt, and a missing one throws, sending the whole reply
                        // to the failure toast.
                        JSONObject respostaNPS = jObject.getJSONObject("questionariosNPS");
                        int questionID = respostaNPS.getInt("idQuestionarios");
                        int questionTypeID = respostaNPS.getInt("idTipoQuestionario");
                        LayoutUtilities.showNPSInquiry(OnVirtualGymChooseClasses.this, questionID, questionTypeID);
                    }
                    // Status switch: 0 shows the server's message, a waiting-time message or a
                    // generic one; 1 loads holidays and classes; 2 and 3 report an inactive
                    // client, 4 a pending one and 5 a suspended one; any other value asks the user
                    // to check the member number.
                    if (jObject.has("successLoginGenericReservation")) {
                        // This reply shape clears the printing mode, so card clicks will not pass
                        // "imprimirAulas"; the other shape below sets it to "1" instead.
                        settings.edit().remove("imprimirAulas").apply();
                        Integer numClientStatus = Integer.parseInt(jObject.getString("successLoginGenericReservation"));
                        if (numClientStatus == 0) {
                            // string_54 is the title unless the reply sends its own.
                            String title = getString(R.string.string_54);
                            if (jObject.has("title")) {
                                title = jObject.getString("title");
                            }
                            if (jObject.has("message")) {
                                String message = jObject.getString("message");
                                showAlertDialogMessageNoClass(title, message);
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            } else if (jObject.has("maxMinutes")) {
                                String maxMinutes = jObject.getString("maxMinutes");
                                checkMaxMinutes(maxMinutes);
                                return;
                            } else {
                                showAlertDialogMessageNoClass(getString(R.string.string_55),getString(R.string.string_56));
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            }

                        } else if (numClientStatus == 1) {

                            // Holiday rows are read in order. A row missing any of its four fields
                            // throws, and the empty catch keeps the rows already added and skips
                            // the rest.
                            JSONArray JSONarrayHolidays = new JSONArray();
                            try {
                                if (new JSONObject(json).has("getAllHolidaysInGym")) {
                                    JSONarrayHolidays = new JSONObject(json).getJSONArray("getAllHolidaysInGym");
                                } else {
                                    JSONarrayHolidays = new JSONArray();
                                }

                                for (int i = 0; i < JSONarrayHolidays.length(); i++) {
                                    JSONObject holiday = JSONarrayHolidays.getJSONObject(i);
                                    String startDate = holiday.getString("dia");
                                    String description = holiday.getString("descricao");
                                    String horaAbertura = holiday.getString("horaAbertura");
                                    String horaEncerramento = holiday.getString("horaEncerramento");

                                    HolidaysItem item = new HolidaysItem(startDate, description, horaAbertura, horaEncerramento);
                                    // Adiciona ao array de feriados
                                    arrayHolidays.add(item);
                                }
                            } catch (JSONException e) {
                            }

                            Calendar c = Calendar.getInstance();
                            Date d = c.getTime();

                            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                            String showDate = spf.format(d);
                            // A holiday dated today with an empty opening hour means no group
                            // classes today: the dialog is shown and the class list is not built.
                            // Holidays that have hours stay in arrayHolidays for the click
                            // listener.
                            for (HolidaysItem item : arrayHolidays) {
                                if (showDate.equals(item.getDiaFeriado())) {
                                    if (item.getHoraAbertura().length() == 0) {
                                        showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                        relativeChooseClass.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }

                            if (jObject.has("nameOfClient")) {
                                // Saves the client's name and number under "nomeSocio" and
                                // "numSocio" in the shared preferences file.
                                settings.edit().putString("nomeSocio", jObject.getString("nameOfClient")).apply();
                            }
                            if (jObject.has("numSocio")) {
                                settings.edit().putString("numSocio", jObject.getString("numSocio")).apply();
                            }

                            for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
                                if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("GinasioRM")) {
                                    break;
                                }
                            }
                            JSONObject myJSON = new JSONObject(json);
                            // obtem aulas do dia do buiness object
                            JSONArray JSONAmodalidades = myJSON.getJSONArray("getAllActivitiesOfTodayInGymFilteredWithToken");
                            // lista de aulas do dia
                            listClasses = new ArrayList<ClassItem>();
                            planos = new StringBuilder();
                            SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                            // Each class needs "descricao" and "nome_imagem"; a missing one throws
                            // and sends the reply to the failure toast. "horaProximaAula" is
                            // optional and defaults to "". Each class is also cached as "aula_<i>"
                            // and "aula_imagem<i>".
                            for (int i = 0; i < JSONAmodalidades.length(); i++) {
                                JSONObject modalidade = JSONAmodalidades.getJSONObject(i);
                                String horaProximaAula = "";
                                if(modalidade.has("horaProximaAula")){
                                    horaProximaAula = modalidade.getString("horaProximaAula");
                                }

                                listClasses.add(new ClassItem(modalidade.getString("descricao"), modalidade.getString("nome_imagem"), null, horaProximaAula));

                                // Keys from a longer earlier list are not removed, so readers of
                                // this cache should stop at "numero_aulas". For example, after 8
                                // classes and then 5, "aula_5" to "aula_7" still hold old names
                                // while "numero_aulas" is 5.
                                editor.putString("aula_" + i, modalidade.getString("descricao"));
                                editor.putString("aula_imagem" + i, modalidade.getString("nome_imagem"));
                            }
                            String imageUrl;

                            // Downloads are requested before the grid is built; the card timers
                            // pick up the bitmaps whenever they arrive.
                            for (ClassItem ci : listClasses) {

                                // The image address is a fixed path followed by the class's
                                // nome_imagem plus ".jpg", so nome_imagem is expected to be a bare
                                // file name without an extension.
                                imageUrl = "https://cdn.gym-media.example/images/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                imageLoaderGroupClasses.DisplayImage(imageUrl, ci.nome_imagem, ci);
                            }
                            // The date is cached as "dd-MM-yyyy", not in the "yyyy-MM-dd" form
                            // used for holiday matching.
                            editor.putInt("numero_aulas", JSONAmodalidades.length());
                            Date date = new Date();
                            SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                            editor.putString("lastRequestClasses", dt.format(date));
                            // One apply writes every cached entry together.
                            editor.apply();
                            // Runs last, once listClasses holds the new classes.
                            configureGridLayout();

                        } else if (numClientStatus == 2) {
                            // Statuses 2 and 3 show the same inactive-client text.
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 3) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 4) {

                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como pendente não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 5) {

                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como suspenso não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;

                        } else {
                            // Covers any other number, such as 6 or -1.
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Por favor verifique o número de sócio inserido");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        }
                    } else if (jObject.has("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken")) {
                        settings.edit().putString("imprimirAulas","1").apply();

                        // getInt throws when "status" is missing, which ends in the failure toast.
                        Integer statusCode = jObject.getInt("status");
                        if (statusCode == 200) {
                            Integer numClientStatus = Integer.parseInt(jObject.getString("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken"));
                            // Handled like status 0 above, with a fixed default title and literal
                            // fallback text.
                            if (numClientStatus == 0) {
                                String title = "Carregamento das Aulas de Grupo";
                                if (jObject.has("title")) {
                                    title = jObject.getString("title");
                                }
                                if (jObject.has("message")) {
                                    String message = jObject.getString("message");
                                    showAlertDialogMessageNoClass(title, message);
                                    relativeChooseClass.setVisibility(View.GONE);
                                    return;
                                } else if (jObject.has("maxMinutes")) {
                                    String maxMinutes = jObject.getString("maxMinutes");
                                    checkMaxMinutes(maxMinutes);
                                    return;
                                } else {
                                    showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                                    relativeChooseClass.setVisibility(View.GONE);
                                    return;
                                }

                            } else if (numClientStatus == 1) {

                                JSONArray JSONarrayHolidays = new JSONArray();
                                try {
                                    // This shape uses its own keys for holidays and classes:
                                    // "getAllHolidaysInGymWithoutNumSocio" and
                                    // "getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken".
                                    if (new JSONObject(json).has("getAllHolidaysInGymWithoutNumSocio")) {
                                        JSONarrayHolidays = new JSONObject(json).getJSONArray("getAllHolidaysInGymWithoutNumSocio");
                                    } else {
                                        JSONarrayHolidays = new JSONArray();
                                    }

                                    for (int i = 0; i < JSONarrayHolidays.length(); i++) {
                                        JSONObject holiday = JSONarrayHolidays.getJSONObject(i);
                                        String startDate = holiday.getString("dia");
                                        String description = holiday.getString("descricao");
                                        String horaAbertura = holiday.getString("horaAbertura");
                                        String horaEncerramento = holiday.getString("horaEncerramento");

                                        HolidaysItem item = new HolidaysItem(startDate, description, horaAbertura, horaEncerramento);
                                        // Adiciona ao array de feriados
                                        arrayHolidays.add(item);
                                    }
                                } catch (JSONException e) {
                                }

                                Calendar c = Calendar.getInstance();
                                Date d = c.getTime();

                                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                                String showDate = spf.format(d);
                                for (HolidaysItem item : arrayHolidays) {
                                    if (showDate.equals(item.getDiaFeriado())) {
                                        if (item.getHoraAbertura().length() == 0) {
                                            showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                            relativeChooseClass.setVisibility(View.GONE);
                                            return;
                                        }
                                    }
                                }

                                // Only the number is saved here; this shape does not read
                                // "nameOfClient".
                                if (jObject.has("numSocio")) {
                                    settings.edit().putString("numSocio", jObject.getString("numSocio")).apply();
                                }

                                JSONObject myJSON = new JSONObject(json);
                                // obtem aulas do dia do buiness object
                                JSONArray JSONAmodalidades = myJSON.getJSONArray("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken");
                                // lista de aulas do dia
                                listClasses = new ArrayList<ClassItem>();
                                planos = new StringBuilder();
                                SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                                for (int i = 0; i < JSONAmodalidades.length(); i++) {
                                    JSONObject modalidade = JSONAmodalidades.getJSONObject(i);
                                    String horaProximaAula = "";
                                    if(modalidade.has("horaProximaAula")){
                                        horaProximaAula = modalidade.getString("horaProximaAula");
                                    }

                                    listClasses.add(new ClassItem(modalidade.getString("descricao"), modalidade.getString("nome_imagem"), null, horaProximaAula));

                                    editor.putString("aula_" + i, modalidade.getString("descricao"));
                                    editor.putString("aula_imagem" + i, modalidade.getString("nome_imagem"));
                                }

                                String imageUrl;
                                for (ClassItem ci : listClasses) {

                                    imageUrl = "https://cdn.gym-media.example/images/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                    imageLoaderGroupClasses.DisplayImage(imageUrl, ci.nome_imagem, ci);
                                }
                                editor.putInt("numero_aulas", JSONAmodalidades.length());
                                Date date = new Date();
                                SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                                editor.putString("lastRequestClasses", dt.format(date));
                                // commit() writes synchronously on the main thread, unlike the
                                // apply() in the member branch; both leave the same keys.
                                editor.commit();
                                configureGridLayout();
                            }
                        } else {
                            // Reached for any "status" other than 200.
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas você não possui permissão para realizar esta operação.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente."
                            , Toast.LENGTH_LONG).show();
                    // This exit finishes without starting the login activity.
                    finish();
                }

            }

            // A network or HTTP error ends the screen: the dialog closes, the login activity
            // reopens under the usual rule, and a failure toast follows.
            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressDialog.dismiss();

                SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                String logOutMode = settings.getString("logOutMode", "Área seleccionada");
                Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

                if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
                    Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle infoToLogin = new Bundle();
                    infoToLogin.putString("MACADRESS", "sim");
                    i.putExtras(infoToLogin);
                    startActivity(i);
                }

                finish();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente."
                        , Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Same request and reply handling as getClassesForToday, but without credentials. It stores
     * and sends the fixed member number "1000000", skips the survey, and uses a literal loading
     * text and literal fallbacks for status 0.
     */
    public void getClassesForTodayWithoutNumSocio() {
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // The dialog is dismissed in the callbacks, or in onDestroy if the screen ends first.
        progressDialog = ProgressDialog.show(OnVirtualGymChooseClasses.this, "", "A carregar aulas de hoje.\n\nPor favor aguarde...");
        // Holidays are reset here as in getClassesForToday.
        arrayHolidays = new ArrayList<HolidaysItem>();
       // apiCalendarAndSchedule.php?method=loginGenericReservation

        JSONObject parameters = new JSONObject();
        try {
            String estudios = settings.getString("classRoomID" ,"");
            parameters.put("gymName", settings.getString("gymName" ,""));
            parameters.put("dia_semana", String.valueOf(getDayOfWeek()));
            // The check reads the stored number before the next line overwrites it, so a
            // previously stored "0000" still suppresses the studio filter.
            if( estudios.length()>0 && !settings.getString("numSocio", "").equals("0000")) {
                parameters.put("estudios", estudios);
            }
            // Overwrites the stored member number; later readers of "numSocio" see this value
            // until a reply with its own "numSocio" replaces it.
            settings.edit().putString("numSocio", "1000000").apply();
            parameters.put("numSocio", "1000000");
            // As in the member fetch, a null macAddress leaves the key out of the body.
            parameters.put("macAddress", macAddress);
            if(settings.getString("showName", "Não").equals("Sim")){
                parameters.put("showName", 1);
            }else{
                parameters.put("showName", 0);
            }
            parameters.put("typeOfLogin", 2);
            parameters.put("reservVersion", ConstantsNew.reservVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(parameters.toString(), "UTF-8");

        RestClient.currentToken = "";
        // Same endpoint and token reset as the member fetch.
        RestClient.postJson(getApplicationContext(), "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {

            // Parses the reply as in getClassesForToday: any JSONException, including one from an
            // empty decoded body, ends in the failure toast.
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    progressDialog.dismiss();
                    relativeChooseClass.setVisibility(View.VISIBLE);
                    JSONObject jObject = new JSONObject(json);

                    // The same early exit for a failed status that has both a title and a message.
                    if (jObject.has("successLoginGenericReservation")) {
                        if (Integer.parseInt(jObject.getString("successLoginGenericReservation")) != 1) {
                            if (jObject.has("message") && jObject.has("title")) {
                                String title = jObject.getString("title");
                                String message = jObject.getString("message");

                                showAlertDialogMessageNoClass(title, message);
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }

                    // The name-and-number label, as in the member fetch.
                    if (jObject.has("nome") && jObject.has("numSocio")) {
                        txtNSocio.setText( jObject.getString("nome")+ " - "+jObject.getString("numSocio") );
                        nome = jObject.getString("nome");
                    } else if (jObject.has("numSocio")) {
                        txtNSocio.setText( jObject.getString("numSocio") );
                    }

                    if (jObject.has("token")) {
                        settings.edit().putString("accessToken", jObject.getString("token")).apply();
                    }
                    // Unlike getClassesForToday, no survey check runs before this switch; the
                    // cases match, except that the status 0 fallbacks use literal texts instead of
                    // string resources.
                    if (jObject.has("successLoginGenericReservation")) {
                        // Clears the "YES" written by onCreate, since this reply shape removes the
                        // printing mode.
                        settings.edit().remove("imprimirAulas").apply();
                        Integer numClientStatus = Integer.parseInt(jObject.getString("successLoginGenericReservation"));
                        if (numClientStatus == 0) {
                            String title = "Carregamento das Aulas de Grupo";
                            if (jObject.has("title")) {
                                title = jObject.getString("title");
                            }
                            if (jObject.has("message")) {
                                String message = jObject.getString("message");
                                showAlertDialogMessageNoClass(title, message);
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            } else if (jObject.has("maxMinutes")) {
                                String maxMinutes = jObject.getString("maxMinutes");
                                checkMaxMinutes(maxMinutes);
                                return;
                            } else {
                                showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                                relativeChooseClass.setVisibility(View.GONE);
                                return;
                            }

                        } else if (numClientStatus == 1) {

                            // Holiday parsing keeps the rows read before a malformed one, as
                            // above.
                            JSONArray JSONarrayHolidays = new JSONArray();
                            try {
                                if (new JSONObject(json).has("getAllHolidaysInGym")) {
                                    JSONarrayHolidays = new JSONObject(json).getJSONArray("getAllHolidaysInGym");
                                } else {
                                    JSONarrayHolidays = new JSONArray();
                                }

                                for (int i = 0; i < JSONarrayHolidays.length(); i++) {
                                    JSONObject holiday = JSONarrayHolidays.getJSONObject(i);
                                    String startDate = holiday.getString("dia");
                                    String description = holiday.getString("descricao");
                                    String horaAbertura = holiday.getString("horaAbertura");
                                    String horaEncerramento = holiday.getString("horaEncerramento");

                                    HolidaysItem item = new HolidaysItem(startDate, description, horaAbertura, horaEncerramento);
                                    // Adiciona ao array de feriados
                                    arrayHolidays.add(item);
                                }
                            } catch (JSONException e) {
                            }

                            Calendar c = Calendar.getInstance();
                            Date d = c.getTime();

                            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                            String showDate = spf.format(d);
                            // A today-dated holiday with an empty opening hour stops loading, as
                            // in the member fetch.
                            for (HolidaysItem item : arrayHolidays) {
                                if (showDate.equals(item.getDiaFeriado())) {
                                    if (item.getHoraAbertura().length() == 0) {
                                        showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                        relativeChooseClass.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }

                            if (jObject.has("nameOfClient")) {
                                settings.edit().putString("nomeSocio", jObject.getString("nameOfClient")).apply();
                            }
                            if (jObject.has("numSocio")) {
                                settings.edit().putString("numSocio", jObject.getString("numSocio")).apply();
                            }

                            for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
                                if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("GinasioRM")) {
                                    break;
                                }
                            }
                            // Classes are read from the member-shape key here as well.
                            JSONObject myJSON = new JSONObject(json);
                            // obtem aulas do dia do buiness object
                            JSONArray JSONAmodalidades = myJSON.getJSONArray("getAllActivitiesOfTodayInGymFilteredWithToken");
                            // lista de aulas do dia
                            listClasses = new ArrayList<ClassItem>();
                            planos = new StringBuilder();
                            SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                            // Same class parsing and cache keys; stale "aula_" entries from a
                            // longer earlier list remain.
                            for (int i = 0; i < JSONAmodalidades.length(); i++) {
                                JSONObject modalidade = JSONAmodalidades.getJSONObject(i);
                                String horaProximaAula = "";
                                if(modalidade.has("horaProximaAula")){
                                    horaProximaAula = modalidade.getString("horaProximaAula");
                                }

                                listClasses.add(new ClassItem(modalidade.getString("descricao"), modalidade.getString("nome_imagem"), null, horaProximaAula));

                                editor.putString("aula_" + i, modalidade.getString("descricao"));
                                editor.putString("aula_imagem" + i, modalidade.getString("nome_imagem"));
                            }
                            String imageUrl;

                            for (ClassItem ci : listClasses) {

                                imageUrl = "https://cdn.gym-media.example/images/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                // Downloads are requested before the grid is built.
                                imageLoaderGroupClasses.DisplayImage(imageUrl, ci.nome_imagem, ci);
                            }
                            editor.putInt("numero_aulas", JSONAmodalidades.length());
                            Date date = new Date();
                            SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                            editor.putString("lastRequestClasses", dt.format(date));
                            // apply writes the cache in the background.
                            editor.apply();
                            // The grid is built last, from the new listClasses.
                            configureGridLayout();

                        } else if (numClientStatus == 2) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 3) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 4) {

                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como pendente não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        } else if (numClientStatus == 5) {

                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como suspenso não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;

                        } else {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Por favor verifique o número de sócio inserido");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        }
                    } else if (jObject.has("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken")) {
                        // Replaces the "YES" from onCreate with "1"; card clicks treat either
                        // value the same.
                        settings.edit().putString("imprimirAulas","1").apply();

                        Integer statusCode = jObject.getInt("status");
                        if (statusCode == 200) {
                            Integer numClientStatus = Integer.parseInt(jObject.getString("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken"));
                            if (numClientStatus == 0) {
                                String title = "Carregamento das Aulas de Grupo";
                                if (jObject.has("title")) {
                                    title = jObject.getString("title");
                                }
                                if (jObject.has("message")) {
                                    String message = jObject.getString("message");
                                    showAlertDialogMessageNoClass(title, message);
                                    relativeChooseClass.setVisibility(View.GONE);
                                    return;
                                } else if (jObject.has("maxMinutes")) {
                                    String maxMinutes = jObject.getString("maxMinutes");
                                    checkMaxMinutes(maxMinutes);
                                    return;
                                } else {
                                    showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                                    relativeChooseClass.setVisibility(View.GONE);
                                    return;
                                }

                            } else if (numClientStatus == 1) {

                                JSONArray JSONarrayHolidays = new JSONArray();
                                try {
                                    // This shape's own holiday and class keys are used.
                                    if (new JSONObject(json).has("getAllHolidaysInGymWithoutNumSocio")) {
                                        JSONarrayHolidays = new JSONObject(json).getJSONArray("getAllHolidaysInGymWithoutNumSocio");
                                    } else {
                                        JSONarrayHolidays = new JSONArray();
                                    }

                                    for (int i = 0; i < JSONarrayHolidays.length(); i++) {
                                        JSONObject holiday = JSONarrayHolidays.getJSONObject(i);
                                        String startDate = holiday.getString("dia");
                                        String description = holiday.getString("descricao");
                                        String horaAbertura = holiday.getString("horaAbertura");
                                        String horaEncerramento = holiday.getString("horaEncerramento");

                                        HolidaysItem item = new HolidaysItem(startDate, description, horaAbertura, horaEncerramento);
                                        // Adiciona ao array de feriados
                                        arrayHolidays.add(item);
                                    }
                                } catch (JSONException e) {
                                }

                                Calendar c = Calendar.getInstance();
                                Date d = c.getTime();

                                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                                String showDate = spf.format(d);
                                // A today-dated holiday with an empty opening hour stops loading.
                                for (HolidaysItem item : arrayHolidays) {
                                    if (showDate.equals(item.getDiaFeriado())) {
                                        if (item.getHoraAbertura().length() == 0) {
                                            showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                            relativeChooseClass.setVisibility(View.GONE);
                                            return;
                                        }
                                    }
                                }

                                if (jObject.has("numSocio")) {
                                    settings.edit().putString("numSocio", jObject.getString("numSocio")).apply();
                                }

                                JSONObject myJSON = new JSONObject(json);
                                // obtem aulas do dia do buiness object
                                JSONArray JSONAmodalidades = myJSON.getJSONArray("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken");
                                // lista de aulas do dia
                                listClasses = new ArrayList<ClassItem>();
                                planos = new StringBuilder();
                                SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                                // Class parsing and caching, as above.
                                for (int i = 0; i < JSONAmodalidades.length(); i++) {
                                    JSONObject modalidade = JSONAmodalidades.getJSONObject(i);
                                    String horaProximaAula = "";
                                    if(modalidade.has("horaProximaAula")){
                                        horaProximaAula = modalidade.getString("horaProximaAula");
                                    }

                                    listClasses.add(new ClassItem(modalidade.getString("descricao"), modalidade.getString("nome_imagem"), null, horaProximaAula));

                                    editor.putString("aula_" + i, modalidade.getString("descricao"));
                                    editor.putString("aula_imagem" + i, modalidade.getString("nome_imagem"));
                                }

                                String imageUrl;
                                for (ClassItem ci : listClasses) {

                                    imageUrl = "https://cdn.gym-media.example/images/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                    imageLoaderGroupClasses.DisplayImage(imageUrl, ci.nome_imagem, ci);
                                }
                                editor.putInt("numero_aulas", JSONAmodalidades.length());
                                Date date = new Date();
                                SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                                editor.putString("lastRequestClasses", dt.format(date));
                                // A synchronous commit here, as in the matching branch of the
                                // member fetch.
                                editor.commit();
                                configureGridLayout();
                            }
                        } else {
                            // Reached for any "status" other than 200.
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas você não possui permissão para realizar esta operação.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente."
                            , Toast.LENGTH_LONG).show();
                    finish();
                }

            }

            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Network failure leaves the screen the same way as in the member fetch.
                progressDialog.dismiss();

                SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                String logOutMode = settings.getString("logOutMode", "Área seleccionada");
                Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

                if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
                    Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle infoToLogin = new Bundle();
                    infoToLogin.putString("MACADRESS", "sim");
                    i.putExtras(infoToLogin);
                    startActivity(i);
                }

                finish();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente."
                        , Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Dismisses a still-visible progress dialog, since a dialog left showing when its activity is
     * destroyed is reported as a leaked window. It also cancels every card timer so their threads
     * stop posting image updates. The two gc calls only request a collection.
     */
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // cancel stops further runs, but a tick already posted to the main thread may still run
        // once.
        for (Timer preloadImagesTimer : preloadImagesTimers) {
            preloadImagesTimer.cancel();
        }
    }

    /**
     * Shows a dialog whose OK ends the screen, reopening the login activity under the same
     * logOutMode and ModusOperandi rule as onBackPressed. The back key can still dismiss the
     * dialog, which closes only the dialog and leaves the hidden content in place.
     */
    private void showAlertDialogMessageNoClass(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // will finish activity

                SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                String logOutMode = settings.getString("logOutMode", "Área seleccionada");
                Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

                if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
                    Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle infoToLogin = new Bundle();
                    infoToLogin.putString("MACADRESS", "sim");
                    i.putExtras(infoToLogin);
                    startActivity(i);
                }

                finish();
            }
        });

        // The platform's standard alert icon.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog look, but OK just closes it and the screen stays open.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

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
     * Created on the main thread during construction, so the callback it posts runs there. It has
     * no message handling of its own and serves to delay disconnectCallback.
     */
    private Handler disconnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Idle exit: after DISCONNECT_TIMEOUT without interaction, it leaves the same way as the back
     * button, except that "imprimirAulas" is kept.
     */
    private Runnable disconnectCallback = new Runnable() {

        @Override
        public void run() {

            SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            String logOutMode = settings.getString("logOutMode", "Área seleccionada");
            Integer ModusOperandi = settings.getInt("ModusOperandi", -1);

            if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
                Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle infoToLogin = new Bundle();
                infoToLogin.putString("MACADRESS", "sim");
                i.putExtras(infoToLogin);
                startActivity(i);
            }

            finish();

        }
    };
    /**
     * Idle limit in milliseconds, 15000 being 15 seconds. It is read on each reset, so a changed
     * value applies from the next interaction.
     */
    public long DISCONNECT_TIMEOUT = 15000L;

    /**
     * Removing before posting keeps at most one pending exit. A touch at 10 s restarts the count,
     * so the exit comes at 25 s instead of 15 s.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /**
     * Cancels the pending exit without posting a new one.
     */
    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * The platform calls this for touch, key and trackball events sent to the activity, so each of
     * them restarts the idle countdown.
     */
    public void onUserInteraction() {
        resetDisconnectTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stopped screen does not end itself while in the background; onResume starts the
        // countdown again.
        stopDisconnectTimer();
    }

    /**
     * One holiday row as the server sent it: date, description, opening hour and closing hour, all
     * strings. An empty opening hour marks today as closed in the loading checks, and non-empty
     * hours are forwarded on card clicks.
     */
    public class HolidaysItem {
        public String diaFeriado;
        public String descricaoFeriado;
        public String horaAbertura;
        public String horaEncerramento;

        public HolidaysItem(String diaFeriado, String descricaoFeriado, String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;
            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        /**
         * Compared as a string with today's "yyyy-MM-dd".
         */
        public String getDiaFeriado() {
            return diaFeriado;
        }

        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Filled from the launch extras in onCreate; null means the extra was absent, and
     * getClassesForToday skips that credential.
     */
    String username = null;
    String password = null;
    String numSocioNew = null;
    String tagRFID = null;
    String macAddress = null;

    @Override
    protected void onResume() {
        // When "btReservar" is found on return, it is removed so it acts once, and the screen
        // leaves as onBackPressed does. The idle countdown is restarted afterwards in either case.
        super.onResume();
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (settings.contains("btReservar")) {
            settings.edit().remove("btReservar").apply(); // remove chave reservar

            String logOutMode = settings.getString("logOutMode", "Área seleccionada");  // verifica logout
            Integer ModusOperandi = settings.getInt("ModusOperandi", -1);  // verifica modo

            if (logOutMode.equals("Área seleccionada") || ModusOperandi == 1) {
                Intent i = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle infoToLogin = new Bundle();
                infoToLogin.putString("MACADRESS", "sim");
                i.putExtras(infoToLogin);
                startActivity(i);
            }
            finish();

        }
        // Starts the idle countdown on first display and on every return to the screen.
        resetDisconnectTimer();
    }

    /**
     * Reacts to connectivity broadcasts once registered with a filter like mIntentFilter: when the
     * broadcast reports no connectivity, it shows an alert and disables buttonLogin; otherwise it
     * enables it.
     */
    protected class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // false is the default, so a broadcast without the extra counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");
                buttonLogin.setEnabled(false);
            } else {
                buttonLogin.setEnabled(true);
            }

        }
    }

    /**
     * Builds the waiting-time phrase from a minute count and shows it in the exiting dialog. For
     * example, "45" gives "45 minuto(s)", "120" gives "2 hora(s)" and "90" gives "1 hora(s) e 30
     * minuto(s)". maxMinutes must be a decimal integer string, or Integer.parseInt throws.
     */
    public void checkMaxMinutes(String maxMinutes) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", Activity.MODE_PRIVATE);

        long minutes = Integer.parseInt(maxMinutes);
        String minutesToShow = "";
        // Hours and leftover minutes come from integer division and remainder, so 135 gives 2
        // hours and 15 minutes.
        if (minutes >= 60) {
            long sumMinutes = minutes % 60;
            long sumHours = minutes / 60;
            if (sumMinutes == 0) {
                minutesToShow = "na(s) próxima(s) " + sumHours + " hora(s)";
            } else {
                minutesToShow = "na(s) próxima(s) " + sumHours + " hora(s) e " + sumMinutes + " minuto(s)";
            }
        } else {
            minutesToShow = "no(s) próximo(s) " + minutes + " minuto(s)";
        }

        // These three values are read from the same preferences file; missing ones read as "" and
        // 0, which leads to the plain message below.
        String classRoomDescrition = sharedPreferences.getString("classRoomDescrition", "");
        final int classRoomSize = sharedPreferences.getInt("classRoomSize", 0);
        final int classRoomSizeSelected = sharedPreferences.getInt("classRoomSizeSelected", 0);

        // Studio names are added when a description is stored and the two sizes differ. Each
        // "Estúdio" word is removed and each ", " separator becomes " | ", so "Estúdio A, Estúdio
        // B" reads as A | B, give or take leftover spaces.
        if (classRoomDescrition.length() > 0 && classRoomSize != classRoomSizeSelected) {
            classRoomDescrition = classRoomDescrition.replace("Estúdio", "");
            // replaceAll takes a regular expression, but ", " holds no special characters, so it
            // matches literally.
            classRoomDescrition = classRoomDescrition.replaceAll(", ", " | ");

            showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + minutesToShow + " e estúdio(s) " + classRoomDescrition + ", não existem aulas que possa reservar.");
            // This branch returns without hiding relativeChooseClass, while the plain branch below
            // hides it; the dialog's OK ends the screen in both.
            return;
        }

        showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + minutesToShow + ", não existem aulas que possa reservar.");
        relativeChooseClass.setVisibility(View.GONE);
    }
}
