/*
 * Shows a member's training plan: header data comes from shared preferences, and the exercises
 * come from the ListaPlanoTreino singleton, with one tab per plan letter from A to F. onCreate
 * binds the views, fills the header, runs the expiry and birthday checks, then builds the list for
 * the current plan letter; switching tabs rebuilds that list. Printing is a chain of asynchronous
 * steps: fetch the member's plan letters, let the user pick one or all, reload those exercises
 * into a fresh singleton, then an AsyncTask sends formatted lines to a 76 mm or 80 mm printer
 * through the shared printer context. A 30-second inactivity timer is reset on every touch and
 * closes the screen. Closing uses the same exit path as the back key, the home button and a
 * successful print, which may return to the login activity.
 */
package com.peltelin.GinasioRM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.lazyImages.LazyAdapter;
import com.peltelin.GinasioRM.library.Alongamentos;
import com.peltelin.GinasioRM.library.CardioFitness;
import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.CustomListViewExercisesAdapter;
import com.peltelin.GinasioRM.library.FileDownloader;
import com.peltelin.GinasioRM.library.LayoutUtilities;
import com.peltelin.GinasioRM.library.ListaPlanoTreino;
import com.peltelin.GinasioRM.library.Musculacao;
import com.peltelin.GinasioRM.library.RestClient;
import com.peltelin.GinasioRM.library.SubPlanoTreino;
import com.peltelin.GinasioRM.library.TreinoFuncional;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;
import com.peltelin.GinasioRM.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every data source is read from the same private preferences file, and the plan letter in the
 * field plano ties the tabs, the list and the print request together.
 */
public class VirtualGymListExercisesActivity extends Activity {

	/**
	 * Holds the exercises of the currently selected plan letter; loadListOfExercises replaces it
	 * each time it runs.
	 */
	private ArrayList<SubPlanoTreino> listExercises;
	private TextView textViewNome;
	private TextView textViewNome2;
	private LinearLayout linearLayoutListViewExercises;
	private ImageView imageViewFoto;
	private ListView listViewExercises;
	private TextView numEsquema;
	private TextView textViewMetodoTreino;
	private TextView textViewVelocidadeExecucao;
	private TextView textViewFrequenciaTreino;
	private TextView textViewTitle;
	private TextView textViewNumSocio;
	private TextView inicioPlanoTextView;
	private TextView fimPlanoTextView;
	private TextView textViewObjetivo;
	private TextView textViewTrabalhoMuscular;
	private TextView textViewIntensidade;
	private TextView textViewObservacoes;
	private TextView textViewProfessor;
	private TextView textViewMG_atual;
	private TextView codigotv;
	private TextView codigotv2;
	private ImageView imageViewMG_atual;
	private TabHost mTabHost;
	LazyAdapter lazyAdapter;
	private TextView textViewPathologies;
	/**
	 * Written by the worker thread in getImageOfUser and read in the runnable it posts to the main
	 * thread; it stays null when the download fails, which sends the display into the
	 * default-photo branch.
	 */
	private Bitmap imgBitmapUser;
	/**
	 * Filled from preferences in fillGeneralTrainingData, then used for the photo URL, both print
	 * requests, the printed header, the PDF file name and the finish request.
	 */
	private String numSocio;
	static private int varStatic;
	private Button bt_print;

	/**
	 * Static, so it always refers to the adapter built by the most recent loadListOfExercises call
	 * of any instance of this activity.
	 */
	public static CustomListViewExercisesAdapter adapter;

	/**
	 * Starts as the shared singleton; loadTrainingPlanForPrinting clears it and reassigns this
	 * field, so the screen list and the print task then read the reloaded instance.
	 */
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
	/**
	 * Current plan letter. It is set from preferences in onCreate, from the tab listener, and from
	 * the print menu, and finalizeTrainingPlanRequest sends it to the server.
	 */
	private char plano;

	/**
	 * Counts failed prints that took the retry branch in socketPrint.onPostExecute; values 0 and 1
	 * allow a retry, and a successful print resets it to 0.
	 */
	public int condicaoParagem = 0;

	private Handler mHandler = new Handler();
	/**
	 * Inactivity delay in milliseconds (30 s) used by resetDisconnectTimer.
	 */
	public long DISCONNECT_TIMEOUT = 30000;
	/**
	 * One dialog field is shared by the list-loading and printing flows; every show replaces it,
	 * so a later dismiss closes only the most recent dialog.
	 */
	private ProgressDialog progressDialog;
	private WebView mWebView;
	/**
	 * Filled from the plan-count response in getTrainingPlansForPrinting and sent with the PDF
	 * request; it stays null until that response arrives.
	 */
	private String id_planoTreino;
	StringBuilder planos;
	/**
	 * The folder and the file prefix combine into external storage + "/planosdetreino/" +
	 * "plano_socio_" + member number + ".pdf", for example plano_socio_123.pdf.
	 */
	String dest_folder = "/planosdetreino/";
	String filename = "plano_socio_";

	/**
	 * True when the user picked all plans for printing; in that case socketPrint skips
	 * finalizeTrainingPlanRequest after a successful print.
	 */
	boolean todosPlanos=false;
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_exercises_listview);

		// Must run first: it binds every view field and builds the tabs, and every later step in
		// onCreate writes to those fields.
		importarAssets();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Tapping a row enlarges that row's exercise image in a dialog. The cast assumes the image
		// view holds a BitmapDrawable, and the no_exercise picture is used when that drawable has
		// no bitmap.
		listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {

				ImageView iv = (ImageView) view.findViewById(R.id.itemImageViewExercise);
				BitmapDrawable sampleBallDrawable = (BitmapDrawable) iv
						.getDrawable();
				Bitmap bitmap = sampleBallDrawable.getBitmap();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VirtualGymListExercisesActivity.this);
				// Get the layout inflater
				LayoutInflater inflater = LayoutInflater
						.from(VirtualGymListExercisesActivity.this);

				View v = inflater.inflate(R.layout.image_dialog, null);

				ImageView mImageView = (ImageView) v.findViewById(R.id.image);
				if(bitmap!=null){
					mImageView.setImageBitmap(bitmap);
				}
				else{
					mImageView.setImageResource(R.drawable.no_exercise);
				}

				builder.setView(v);
				AlertDialog alert = builder.create();
				alert.show();

			}

		});

		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The NPS inquiry opens only when the launching intent carries both ids; an intent
			// with one id or none skips it.
			if (extras.containsKey("idQuestionariosNPS") == true && extras.containsKey("idTipoQuestionarioNPS") == true) {
				int idQuestionariosNPS = extras.getInt("idQuestionariosNPS");
				int idTipoQuestionarioNPS = extras.getInt("idTipoQuestionarioNPS");
				LayoutUtilities.showNPSInquiry(this, idQuestionariosNPS, idTipoQuestionarioNPS);
			}
		}

		// Verificar se quer mostrar o nome do cliente ou não
		String showName = pref.getString("showName", "Não");
		// The name views are hidden unless the stored value differs from the default "Não", so a
		// missing preference also hides the name.
		if (showName.equals("Não")) {
			textViewNome.setVisibility(View.GONE);
			textViewNome2.setVisibility(View.GONE);
		}

		// Only the first character of the stored plan is used, so "B" and "Bx" both select plan B;
		// the default "A" picks the first tab.
		String LastTrainingPlan = pref.getString("LastTrainingPlan", "A");
		plano = LastTrainingPlan.charAt(0);

		String numEsquemaString = pref.getString("numEsquema", "");
		numEsquema.setText(numEsquemaString+"º Esquema");

		String inicioPlanoString = pref.getString("inicioPlano", "");
		inicioPlanoTextView.setText(inicioPlanoString);

		String fimPlanoString = pref.getString("fimPlano", "");
		fimPlanoTextView.setText(fimPlanoString);
		
		// The default here is true, so the print button shows unless the preference is explicitly
		// false; INVISIBLE keeps the button's space in the layout.
		if(!pref.getBoolean("use_printer", true)){
			bt_print.setVisibility(View.INVISIBLE);
		}

		// When the stored plan letter has no exercises (the count is 0), the screen falls back to
		// plan A and tab A.
		int vazio = planoTreino
				.receberExerciciosPorPlano(plano);
		if (vazio == 0) {
			plano = 'A';
		}

		fillGeneralTrainingData();

		checkDateOfTraning();

		getAllImagesOfExercises();

		checkBirthdayDateOfUser();

		showAnimationOfPathologiesText();

		// The dialog must exist before loadListOfExercises, because that method dismisses it at
		// its end.
		progressDialog = ProgressDialog.show(this, "",
				"A carregar imagens do plano de treino.\n\nPor favor aguarde...");

		loadListOfExercises();

		// Maps the letters A to F to tab indexes 0 to 5; any other letter selects the first tab.
		switch (plano) {
		case 'A':
			mTabHost.setCurrentTab(0);
			break;
		case 'B':
			mTabHost.setCurrentTab(1);
			break;
		case 'C':
			mTabHost.setCurrentTab(2);
			break;
		case 'D':
			mTabHost.setCurrentTab(3);
			break;
		case 'E':
			mTabHost.setCurrentTab(4);
			break;
		case 'F':
			mTabHost.setCurrentTab(5);
			break;
		default:
			mTabHost.setCurrentTab(0);
			break;
		}

		// The listener is registered after the initial setCurrentTab, so opening the screen builds
		// the list once rather than a second time from a tab-change event.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// A tag outside tagA–tagF leaves plano unchanged, and the list is rebuilt for the
				// same letter.
				if (tabId.equals("tagA")) {
					plano = 'A';
				} else if (tabId.equals("tagB")) {
					plano = 'B';
				} else if (tabId.equals("tagC")) {
					plano = 'C';
				} else if (tabId.equals("tagD")) {
					plano = 'D';
				} else if (tabId.equals("tagE")) {
					plano = 'E';
				} else if (tabId.equals("tagF")) {
					plano = 'F';
				}

				varStatic=0;
				loadListOfExercises();

			}
		});

	}

	public void getAllImagesOfExercises() {
		Musculacao exercicio = (Musculacao) planoTreino
				.receberPrimeiroExercicio("Musculacao", plano);
		// Builds the LazyAdapter from the singleton plan with the two other arguments null; the
		// visible list uses CustomListViewExercisesAdapter from loadListOfExercises.
		lazyAdapter = new LazyAdapter(this, planoTreino, null, null);
	}

	/**
	 * Shows a congratulations dialog and the birthday background when today's day and month match
	 * the stored birth date. The stored value is split on "-", and its first two parts are
	 * compared as day then month. Because both sides go through Integer.parseInt, leading zeros do
	 * not matter.
	 */
	public void checkBirthdayDateOfUser() {
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM");
			Date date = new Date();
			String todayDate = sdf.format(date);

			SharedPreferences pref = getSharedPreferences(
					"com.onvirtualgym.tablet", MODE_PRIVATE);
			String dataString = pref.getString("dataDeNascimento", "-");

			String[] separatedTodayDate = new String[2];
			String[] separatedBirthdayDate = new String[2];

			// When the stored value has no "-", the arrays keep null entries, parseInt throws, and
			// the catch leaves the background cleared.
			if (todayDate.contains("-") == true
					&& dataString.contains("-") == true) {

				separatedTodayDate = todayDate.split("-");
				separatedBirthdayDate = dataString.split("-");

			} else {
				linearLayoutListViewExercises.setBackgroundResource(0);
			}

			// The background is cleared before the match test, so only a matching day sets the
			// birthday drawable.
			linearLayoutListViewExercises.setBackgroundResource(0);			

			// se dia de nascimento e mes igual ao mês e dia de hoje então é
			// aniversário
			if (Integer.parseInt(separatedTodayDate[1]) == Integer
					.parseInt(separatedBirthdayDate[1])
					&& Integer.parseInt(separatedTodayDate[0]) == Integer
							.parseInt(separatedBirthdayDate[0])) {
				linearLayoutListViewExercises.setBackgroundResource(R.drawable.background_parabens);
				showAlertDialogMessage(
						"PARABÉNS",
						"Sabemos que hoje é uma dia especial para ti. Em nome de toda a nossa equipa desejamos-te um ótimo aniversário...\n\nClube Exemplo e Plataforma Exemplo");
			}

		} catch (Exception e) {
			// Covers every parse failure. The default "-" splits into no parts at all, so the
			// index lookup throws and the screen keeps a plain background.
			linearLayoutListViewExercises.setBackgroundResource(0);
		}
	}

	/**
	 * Shows the stored pathologies text as a horizontal marquee that restarts forever.
	 */
	public void showAnimationOfPathologiesText() {
		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		String stringPathologies = pref.getString("patologias", "");
		textViewPathologies.setText(stringPathologies);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;

		// The view has not been laid out yet when onCreate calls this, so getWidth normally reads
		// 0. On a screen 1280 px wide the text then slides from x=1280 to x=-1280 over 25 s.
		TranslateAnimation animation = new TranslateAnimation(screenWidth
				+ textViewPathologies.getWidth() / 4, 0
				- (screenWidth - textViewPathologies.getWidth() / 4), 0, 0);
		animation.setDuration(25000);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		textViewPathologies.startAnimation(animation);
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Compares the stored plan end date, read as yyyy-MM-dd, with now. The end date is marked red
	 * and an alert is shown when now is later.
	 */
	public void checkDateOfTraning() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = null;

		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		String dateToStr = pref.getString("fimPlano", "");

		try {
			// An empty or malformed value leaves date1 null, which skips the expiry alert.
			date1 = sdf.parse(dateToStr);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		Date date2 = new Date();

		// The parsed date is midnight at the start of the end day, so any moment during that day
		// already counts as after it.
		if (date1 != null && date2.after(date1) == true) {
			this.fimPlanoTextView.setTextColor(Color.RED);
			showAlertDialogMessage("Plano de treino expirado",
					"Por favor, pede ao teu treinador para revalidar o plano de treino.");
		}
	}

	private void showAlertDialogMessage(String title, String string) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(string);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}

		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Its handleMessage does nothing; it only serves as the queue for the delayed disconnect
	 * callback.
	 */
	private Handler disconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Runs after DISCONNECT_TIMEOUT with no user interaction. It opens the login activity
	 * (clearing the activities above it) in the default logout mode or when ModusOperandi is 0,
	 * and finishes this screen in every case.
	 */
	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {

			getActionBar().setDisplayHomeAsUpEnabled(true);

			SharedPreferences pref = getSharedPreferences(
					"com.onvirtualgym.tablet", MODE_PRIVATE);
			String logOutMode = pref.getString("logOutMode",
					"Área seleccionada");
			Integer tipoLeitura = pref.getInt("ModusOperandi", -1);

			// The same two-condition test appears in each exit path: the default "Área
			// seleccionada" or a ModusOperandi of 0 sends the user back to login, and any other
			// combination only finishes.
			if (logOutMode.equals("Área seleccionada")
					|| tipoLeitura == 0) {

				Intent intent = new Intent(getApplicationContext(),
						VirtualGymLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				b.putString("MACADRESS", "sim");
				intent.putExtras(b);
				startActivity(intent);

			}

			finish();
		}
	};

	/**
	 * Removing the pending callback first keeps at most one callback queued, so each touch pushes
	 * the deadline to 30 s after the latest interaction.
	 */
	public void resetDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	public void stopDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * Called by the framework for every touch or key, which is what keeps an active user from
	 * being logged out.
	 */
	@Override
	public void onUserInteraction() {
		resetDisconnectTimer();
	}

	/**
	 * Without this, the callback could still fire and finish the activity after the user has left
	 * it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopDisconnectTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the countdown each time the screen returns to the foreground.
		resetDisconnectTimer();
		varStatic = 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			showExitDialog();

			return true;
		// Any menu item other than home logs out at once with no confirmation. It empties the plan
		// singleton (the log lines show its size before and after), then follows the shared exit
		// rule.
		default:

			Log.i("Size After", "S= "
					+ planoTreino.receberTamanho());

			planoTreino.removeSingletonInstance();

			Log.i("Size Before", "S= "
					+ planoTreino.receberTamanho());

			SharedPreferences pref2 = getSharedPreferences(
					"com.onvirtualgym.tablet", MODE_PRIVATE);
			String logOutMode = pref2.getString("logOutMode",
					"Área seleccionada");
			Integer tipoLeitura = pref2.getInt("ModusOperandi", -1);

			if (logOutMode.equals("Área seleccionada")
					|| tipoLeitura == 0) {

				Intent intent = new Intent(getApplicationContext(),
						VirtualGymLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				b.putString("MACADRESS", "sim");
				intent.putExtras(b);
				startActivity(intent);
			}

			finish();
			return true;
		}
	}

	/**
	 * Confirmation before leaving. "Yes" repeats the logout steps of the default menu branch, and
	 * "No" has a null listener, so it only closes the dialog.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.exit_2)
				.setMessage(R.string.r_u_sure)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Log.i("Size After", "S= "
										+ planoTreino.receberTamanho());

								// The singleton is emptied before leaving, so the next member's
								// session does not start with these exercises.
								planoTreino.removeSingletonInstance();

								Log.i("Size Before", "S= "
										+ planoTreino.receberTamanho());

								SharedPreferences pref2 = getSharedPreferences(
										"com.onvirtualgym.tablet", MODE_PRIVATE);
								String logOutMode = pref2.getString(
										"logOutMode", "Área seleccionada");
								Integer tipoLeitura = pref2.getInt(
										"ModusOperandi", -1);

								if (logOutMode
										.equals("Área seleccionada")
										|| tipoLeitura == 0) {

									Intent intent = new Intent(
											getApplicationContext(),
											VirtualGymLoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Bundle b = new Bundle();
									b.putString("MACADRESS", "sim");
									intent.putExtras(b);
									startActivity(intent);
								}

								finish();

							}

						}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Copies the header fields from preferences into their views; the observations are kept in obs
	 * for showTextDialogNotes.
	 */
	private void fillGeneralTrainingData() {
		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);

		numSocio = pref.getString("numSocio", "");
		String nome = pref.getString("nome", "");
		// Must come after numSocio is read, because the photo thread builds its URL from that
		// field.
		getImageOfUser();
		textViewNumSocio.setText(numSocio);
		textViewNome.setText(nome);
		// DEFINIR STRING DE MASSA GORDA ATUAL
		calcularMG_Actual();
		// DEFINIR STRING DE OBJETIVO
		String objetivo = pref.getString("programaTreino", "");
		textViewObjetivo.setText(objetivo);

		// O codigo so e mostrado em ginasios que nao constam da lista
		String codigo = pref.getString("codigo", "");
		// homeGym depends only on whether the constant list contains the exact string "GinasioRM",
		// not on the member; when it does, the code view is hidden.
		boolean homeGym = false;
		for(int x =0; x<Constants.VERIFY_GYM_EXERCISES.length; x++){
			if(Constants.VERIFY_GYM_EXERCISES[x].equals("GinasioRM")){
				homeGym =true;
				break;
			}
		}
		
		if (!homeGym) {
			codigotv2.setVisibility(View.VISIBLE);
			codigotv.setText(codigo);
		} else {
			codigotv2.setVisibility(View.INVISIBLE);
		}

		// DEFINIR STRING DE METODO DE TREINO
		String metodoTreino = pref.getString("metodoTreino", "");
		textViewMetodoTreino.setText(metodoTreino);

		// DEFINIR STRING DE VELOCIDADE DE EXECUCAO
		String modoAplicacao = pref.getString("modoAplicacao", "");
		textViewVelocidadeExecucao.setText(modoAplicacao);

		// DEFINIR STRING DE TRABALHO MUSCULAR DE EXECUCAO
		String tipoTrabalhoMuscular = pref
				.getString("tipoTrabalhoMuscular", "");
		textViewTrabalhoMuscular.setText(tipoTrabalhoMuscular);

		// DEFINIR STRING DE INTENSIDADE DE EXECUCAO
		String intensidade = pref.getString("intensidade", "");
		textViewIntensidade.setText(intensidade);

		// DEFINIR STRING DE FREQUENCIA DE TREINO
		String frequenciaTreino = pref.getString("frequenciaTreino", "");
		textViewFrequenciaTreino.setText(frequenciaTreino);

		// DEFINIR STRING DE OBSERVACOES DE TREINO
		obs = pref.getString("observacoesTreino", "");
		// Observations are stored as HTML, so tags in the stored text are rendered rather than
		// shown literally.
		textViewObservacoes.setText(Html.fromHtml(obs));

		// DEFINIR STRING DE PROFESSOR
		String professor = pref.getString("professor", "");
		textViewProfessor.setText(professor);
	}

	/**
	 * Builds one ListViewItem per exercise of the current plan and installs a new adapter. Each
	 * type is recognised by its class simple name and fills its own left and right text columns.
	 * For example, a Musculacao with 3 series and load 20 gets the left text "Séries: 3\nCarga:
	 * 20".
	 */
	private void loadListOfExercises() {
		List<ListViewItem> mItems = new ArrayList<ListViewItem>();

		listExercises = planoTreino.receberListaExercicios(plano);

		for (int i = 0; i < listExercises.size(); i++) {

			SubPlanoTreino treino = listExercises.get(i);
			Log.i("", treino.getClass().getSimpleName());

			String camposLeft = "";
			String camposRight = "";
			String observacoes = "";
			String maquina = "";

			// These checks are independent ifs on the exact class name; a subclass with another
			// simple name matches none of them and gets empty columns.
			if (treino.getClass().getSimpleName()
					.equalsIgnoreCase("TreinoFuncional")) {

				TreinoFuncional exercicio = (TreinoFuncional) treino;
				camposLeft = "Séries: " + exercicio.getSeries() + "\n"
						+ "Carga: " + exercicio.getCarga() + "\n" + "Tempo: "
						+ exercicio.getTempo();
				camposRight = "Repetições: " + exercicio.getRepeticoes() + "\n"
						+ "Intervalo: " + exercicio.getIntervalo();
			}

			if (treino.getClass().getSimpleName()
					.equalsIgnoreCase("CardioFitness")) {

				CardioFitness exercicio = (CardioFitness) treino;
				camposLeft += "Velocidade: " + exercicio.getVelocidade() + "\n"
						+ "Inclinação/Nível: " + exercicio.getInclinacaoNivel();
				camposRight += "Tempo: " + exercicio.getTempo() + "\n" + "F.C.: "
						+ exercicio.getFCT();
			}

			if (treino.getClass().getSimpleName()
					.equalsIgnoreCase("Musculacao")) {

				Musculacao exercicio = (Musculacao) treino;

				// O numero de maquina "0" nao e mostrado
				if (!exercicio.getNumeroMaquina().equals("0")) {
					maquina = "Máquina Nº: " + exercicio.getNumeroMaquina();
				} else {
					maquina = "";
				}

				camposLeft += "Séries: " + exercicio.getSeries() + "\n"
						+ "Carga: " + exercicio.getCarga();
				camposRight += "Repetições: " + exercicio.getRepeticoes() + "\n"
						+ "Intervalo: " + exercicio.getIntervalo();
			}

			if (treino.getClass().getSimpleName()
					.equalsIgnoreCase("Alongamentos")) {

				Alongamentos exercicio = (Alongamentos) treino;
				camposLeft += "Séries: " + exercicio.getSeries();
				camposRight += "Tempo: " + exercicio.getTempo();
			}

			// An empty value or a single "-" counts as no observations.
			if (!treino.getObservacoes().isEmpty()
					&& !treino.getObservacoes().equalsIgnoreCase("-")) {
				
				observacoes = "Observações: " + treino.getObservacoes();
			} else {
				observacoes = "";
			}

			mItems.add(new ListViewItem(treino, treino.getNome(), 
					maquina, camposLeft,
					camposRight, observacoes, treino.getSequencia(),
					treino.getClass().getSimpleName()));

			treino.getImageExercise();
		}

		// Dismisses the dialog opened in onCreate or by printing; on a tab change it closes a
		// dialog that is already closed, which has no effect.
		progressDialog.dismiss();

		adapter = new CustomListViewExercisesAdapter(
				this, mItems);
		listViewExercises.setAdapter(adapter);
	}

	String obs = "";

	/**
	 * Shows the observations HTML kept in obs (set by fillGeneralTrainingData) in a dialog whose
	 * text scrolls when it is longer than the view.
	 */
	public void showTextDialogNotes(View v) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.text_dialog);
		dialog.setTitle("Observações");
		ImageView mImageView = (ImageView) dialog.findViewById(R.id.image);
		mImageView.setImageResource(R.drawable.icon_notas);

		TextView tv1 = (TextView) dialog.findViewById(R.id.text);
		tv1.setText(Html.fromHtml(obs));
		tv1.setTextColor(Color.parseColor("#000000"));

		tv1.setMovementMethod(new ScrollingMovementMethod());

		dialog.show();
	}

	public void importarAssets() {

		linearLayoutListViewExercises = (LinearLayout) findViewById(R.id.linearLayoutExercisesListView);

		listViewExercises = (ListView) findViewById(R.id.listExercisesListView);

		imageViewFoto = (ImageView) findViewById(R.id.imageViewFoto);

		textViewNumSocio = (TextView) findViewById(R.id.socioTextView);

		textViewNome = (TextView) findViewById(R.id.nomeTextView);

		textViewNome2 = (TextView) findViewById(R.id.nomeTextView2);

		textViewMG_atual = (TextView) findViewById(R.id.MG_atualTextView);

		imageViewMG_atual = (ImageView) findViewById(R.id.iconMG_ImageView);

		codigotv = (TextView) findViewById(R.id.codigoTv);

		codigotv2 = (TextView) findViewById(R.id.codigoTv2);

		textViewObjetivo = (TextView) findViewById(R.id.objetivoTextView);

		textViewMetodoTreino = (TextView) findViewById(R.id.metodoTreinoTextView);

		textViewVelocidadeExecucao = (TextView) findViewById(R.id.modoAplicacaoTextView);

		textViewTrabalhoMuscular = (TextView) findViewById(R.id.tipoTrabalhoMuscularTextView);

		textViewIntensidade = (TextView) findViewById(R.id.intensidadeTextView);

		textViewFrequenciaTreino = (TextView) findViewById(R.id.frequenciaTextView);

		textViewObservacoes = (TextView) findViewById(R.id.observacoesTextView);

		textViewProfessor = (TextView) findViewById(R.id.professorTextView);
		
		numEsquema = (TextView) findViewById(R.id.numEsquemaTextView);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);

		fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);

		textViewPathologies = (TextView) findViewById(R.id.textViewPathologies);

		bt_print = (Button) findViewById(R.id.bt_print);

		// setup() must run before addTab, because this TabHost is found by id rather than hosted
		// by a TabActivity.
		mTabHost = (TabHost) findViewById(R.id.tabHost);
		mTabHost.setup();
		int tabs=1;
		SharedPreferences pref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
		// Tabs are added up to the number of ';'-separated entries in listOfPlans. "A;B;" splits
		// into two entries, so only tabs A and B appear. An empty preference still yields one
		// entry, so tab A always exists. A count that matches no step (0, or more than 5) falls
		// through to all six tabs.
		List<String> planosList = new ArrayList<String>(Arrays.asList( pref.getString("listOfPlans", "").split(";") ) );
		
		// Tab 1
		TabHost.TabSpec spec = mTabHost.newTabSpec("tagA");
		spec.setContent(R.id.tab1);
		spec.setIndicator("PLANO A");
		mTabHost.addTab(spec);
		if(planosList.size() == tabs){return;}/////SO TEM UM PLANO

		// Tab 2
		tabs++;
		TabHost.TabSpec spec2 = mTabHost.newTabSpec("tagB");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("PLANO B");
		mTabHost.addTab(spec2);
		if(planosList.size() == tabs){return;}/////SO TEM 2 PLANOS

		// Tab 3
		tabs++;
		TabHost.TabSpec spec3 = mTabHost.newTabSpec("tagC");
		spec3.setContent(R.id.tab3);
		spec3.setIndicator("PLANO C");
		mTabHost.addTab(spec3);	
		if(planosList.size() == tabs){return;}/////SO TEM 3 PLANOS

		// Tab 4
		tabs++;
		TabHost.TabSpec spec4 = mTabHost.newTabSpec("tagD");
		spec4.setContent(R.id.tab4);
		spec4.setIndicator("PLANO D");
		mTabHost.addTab(spec4);
		if(planosList.size() == tabs){return;}/////SO TEM 4 PLANOS

		// Tab 5
		tabs++;
		TabHost.TabSpec spec5 = mTabHost.newTabSpec("tagE");
		spec5.setContent(R.id.tab5);
		spec5.setIndicator("PLANO E");
		mTabHost.addTab(spec5);
		if(planosList.size() == tabs){return;}/////SO TEM 5 PLANOS

		// Tab 6
		TabHost.TabSpec spec6 = mTabHost.newTabSpec("tagF");
		spec6.setContent(R.id.tab6);
		spec6.setIndicator("PLANO F");
		mTabHost.addTab(spec6);

	}

	/**
	 * Shows the stored body-fat percentage and picks an icon colour from a table chosen by sex and
	 * age. "M", compared ignoring case, selects the first table, and any other value the second.
	 * Each table has age bands below 26, 36, 46 and 56, and one above. Within a band the upper
	 * bounds, all inclusive, map to blue, green, yellow and orange, and anything higher is red.
	 */
	public void calcularMG_Actual() {
		// DEFINIR STRING DE MASSA GORDA ATUAL
		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		String massa_gorda = pref.getString("massa_gorda", "");
		// The markers "---" and "null" show "---" and leave the icon as set in the layout.
		if (massa_gorda.equalsIgnoreCase("---") || massa_gorda == null
				|| massa_gorda.equalsIgnoreCase("null")) {
			textViewMG_atual.setText("---");

		} else {
			textViewMG_atual.setText(massa_gorda + " %");

			// Example: sex M, age 30, fat 18.5 gives the band below 36, where 18.5 is over 15 but
			// at most 20, so the icon is green.
			float mass = Float.parseFloat(massa_gorda);
			int idade = Integer.parseInt(pref.getString("idade", ""));
			String sexo = pref.getString("sexo", "");
			if (sexo.equalsIgnoreCase("M")) {
				if (idade < 26) {
					if (mass <= 10) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 16) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 20) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 24) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 36) {
					if (mass <= 15) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 20) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 22) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 24) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 46) {
					if (mass <= 18) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 23) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 29) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 56) {
					if (mass <= 20) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 27) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 30) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else {
					if (mass <= 21) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 27) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 30) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				}
			} else {
				// In this table the bounds are higher. For instance, age 40 with 30 % is over 29
				// but at most 32, which gives yellow.
				if (idade < 26) {
					if (mass <= 19) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 28) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 31) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 36) {
					if (mass <= 20) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 29) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 33) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 46) {
					if (mass <= 23) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 29) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 32) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 36) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else if (idade < 56) {
					if (mass <= 25) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 31) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 34) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 38) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				} else {
					if (mass <= 26) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_blue));
					} else if (mass <= 32) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_green));
					} else if (mass <= 35) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_yellow));
					} else if (mass <= 38) {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_orange));
					} else {
						imageViewMG_atual.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.icon_imc_red));
					}
				}

			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void getImageOfUser() {
		// The handler is created on the calling UI thread, so the runnable posted to it from the
		// worker runs on the UI thread, where views may be touched.
		final Handler mainHandler = new Handler();

		// PREPARAR THREAD (TAREFA ASSINCRONA)
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					// The photo is fetched from a URL built from the member number, on the worker
					// thread, because network access cannot run on the main thread.
					String absoluteUrlPart = "https://cdn.example/images/users/" + numSocio + ".jpg";
					Log.d("TESTE2", "imageUrl -> " + absoluteUrlPart);

					URL url = new URL(absoluteUrlPart);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					InputStream input = connection.getInputStream();
					// decodeStream returns null for data that is not an image, which the display
					// step treats the same as a failed download.
					imgBitmapUser = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();

				} catch (MalformedURLException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				}
				// The post happens whether or not the download succeeded, so the photo view is
				// always updated once.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							imageViewFoto.setImageBitmap(getRoundedShape(imgBitmapUser));
							imageViewFoto.setBackgroundResource(R.drawable.shape_profile);

						} catch (Exception e1) {
							
							// Any failure in the try, such as getRoundedShape receiving a null
							// bitmap, shows the bundled default photo with a transparent
							// background instead of the profile shape.
							imageViewFoto.setImageBitmap(getRoundedShape(BitmapFactory
									.decodeResource(getBaseContext()
									.getResources(), R.drawable.userphoto)));
							imageViewFoto.setBackgroundColor(Color.TRANSPARENT);
						}

					}
				});
			}
		});

		// INICIAR THREAD (TAREFA ASSINCRONA)
		t.start();

	}

	/**
	 * Scales the image to 100 px wide, keeps its aspect ratio, and clips it to a circle. For
	 * example, a 200x100 source gives ratio 2 and a 100x50 result whose circle is centred at
	 * (49.5, 24.5) with radius 25. A square source gives 100x100 with radius 50.
	 */
	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		int targetWidth = 100;
		int targetHeight = 100;
		float ratio = (float) scaleBitmapImage.getWidth() / (float) scaleBitmapImage.getHeight();

		if (ratio > 0) {
			targetHeight = (int) ((float) targetWidth / ratio);

		} else {
			targetWidth = (int) ((float) targetWidth * ratio);
			targetHeight = 100;
		}


		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);


		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		// The radius is half of the shorter side, so on non-square images the circle touches only
		// two edges, and the corners outside it stay transparent.
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		// Clipping before drawing means only pixels inside the circle are copied from the scaled
		// source.
		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap,
				new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
				new Rect(0, 0, targetWidth, targetHeight), null);

		return targetBitmap;

	}

	/**
	 * Entry point of the print button. It cancels the pending inactivity logout while the plan
	 * list loads; any later touch restarts it through onUserInteraction.
	 */
	public void printTrainingPlanClicked(View v) {
		stopDisconnectTimer();

		progressDialog = ProgressDialog.show(this, "",
				"A carregar a lista de planos de treino.\n\nPor favor aguarde...");

		getTrainingPlansForPrinting();
	}

	public void getTrainingPlansForPrinting() {

		RequestParams params = new RequestParams();

		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		// Asks the server which plan letters exist for this member in this gym; the response also
		// carries the plan id needed by the PDF request.
		params.put("method", "getNumberTrainingPlansForPrinting");
		params.put("numSocio", numSocio);
		params.put("gymName",pref.getString("gymName", ""));

		// The access token from preferences is set on the shared RestClient before every request
		// here; the literal "accessToken" is used when none is stored.
		RestClient.currentToken = pref.getString("accessToken", "accessToken");

		RestClient.get( "api.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {

						String s = "";
						try {
							s = new String(response, "UTF-8");

						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						try {

							// Dismissed before parsing, so an early return on a zero success flag
							// leaves no dialog open and shows no menu.
							progressDialog.dismiss();
							JSONObject mainObjectNumberPlansForPrinting = new JSONObject(
									s);

							if (Integer.parseInt(mainObjectNumberPlansForPrinting
									.getString("successGetNumberTrainingPlansForPrinting")) == 0) {
								return;
							}			
							id_planoTreino = mainObjectNumberPlansForPrinting.getString("id_planoTreino");
							
							JSONObject mainObjectForPrint = new JSONObject(s);
							JSONArray messageNumberTrainingPlans = mainObjectForPrint
									.getJSONArray("getNumberTrainingPlansForPrinting");

							List<String> list = new ArrayList<String>();
							JSONObject number;
							// Rebuilt from scratch on each response. For letters A and B it
							// becomes "A;B;", which is stored as listOfPlans and is later read by
							// the tab builder and by the print-all path.
							planos = new StringBuilder();
							for (int i = 0; i < messageNumberTrainingPlans
									.length(); i++) {
								number = messageNumberTrainingPlans
										.getJSONObject(i);
								list.add("PLANO " + number.getString("plano"));
								planos.append(number.getString("plano"));
								planos.append(";");

							}
							
							SharedPreferences.Editor editor = getSharedPreferences("com.onvirtualgym.tablet",
									Context.MODE_PRIVATE).edit();
							editor.putString("listOfPlans", planos.toString());
							// commit writes synchronously, so listOfPlans is already stored when
							// the user picks an option.
							editor.commit();
							
							// The all-plans entry is offered only when there are at least two
							// plans, and "Cancelar" is always last.
							if(list.size()>1)list.add("TODOS OS PLANOS");
							list.add("Cancelar");

							
							showOptionsMenu(list);

						} catch (JSONException e) {
							e.printStackTrace();
							progressDialog.dismiss();
							Toast.makeText(
									getBaseContext(),
									"Falhou o carregamento do plano de treino.\n\n"
											+ "Por favor, tente novamente.",
									Toast.LENGTH_LONG).show();

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {

						progressDialog.dismiss();
						Toast.makeText(
								getBaseContext(),
								"Falhou a comunicação com o servidor.\n\n"
										+ "Por favor, tente novamente.",
								Toast.LENGTH_LONG).show();
					}

				});

	}

	private void showOptionsMenu(List<String> services) {
	
		// The labels become the dialog items, and onClick receives the index of the tapped one.
		final CharSequence[] options = services
				.toArray(new CharSequence[services.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Escolha um Plano de Treino para Imprimir");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (options[which].equals(getString(R.string.plan_a))) {
						loadTrainingPlanForPrinting("A");
						todosPlanos=false;
						plano = 'A';
				} else if (options[which].equals(getString(R.string.plan_b))) {					
						loadTrainingPlanForPrinting("B");
						todosPlanos=false;
						plano = 'B';
				} else if (options[which].equals(getString(R.string.plan_c))) {					
						loadTrainingPlanForPrinting("C");
						todosPlanos=false;
						plano = 'C';
				} else if (options[which].equals(getString(R.string.plan_d))) {					
						loadTrainingPlanForPrinting("D");
						todosPlanos=false;
						plano = 'D';
				} else if (options[which].equals(getString(R.string.plan_e))) {				
						loadTrainingPlanForPrinting("E");
						todosPlanos=false;
						plano = 'E';
				} else if (options[which].equals(getString(R.string.plan_f))) {					
						loadTrainingPlanForPrinting("F");
						todosPlanos=false;
						plano = 'F';
				}else if (options[which].equals(getString(R.string.plan_all))) {
					loadTrainingPlanForPrinting("ALL");
					todosPlanos = true;
				} else if (options[which].equals(getString(R.string.plan_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Replaces the progress dialog, empties the singleton when it has exercises, and reassigns the
	 * field to the singleton instance. This way, only the plan fetched next is in memory when
	 * printing starts.
	 */
	public void loadTrainingPlanForPrinting(String plano){
		progressDialog = ProgressDialog
				.show(this, "",
						"A carregar para imprimir o plano de treino desejado.\n\nPor favor aguarde...");

		if ( planoTreino.receberTamanho() > 0 ) {
			planoTreino.removeSingletonInstance();
		}
		planoTreino = ListaPlanoTreino.getSingletonInstance();
		preencherExerciciosPlanoTreinoForPrintingSocket(plano);
	}
	
	
	/**
	 * Fetches the header data and exercises for one letter or "ALL" from the PDF endpoint, inserts
	 * each exercise into the singleton by typePlan, then starts socketPrint.
	 */
	public void preencherExerciciosPlanoTreinoForPrintingSocket(String plano) {

		SharedPreferences pref = getSharedPreferences(
				"com.onvirtualgym.tablet", MODE_PRIVATE);
		
		RequestParams params2 = new RequestParams();
		params2.put("method", "getTrainingPlanMobileForPrinting");
		params2.put("id_planoTreino", id_planoTreino);
		params2.put("numSocio", numSocio);
		params2.put("plano", plano);
		params2.put("gymName",pref.getString("gymName", ""));

		RestClient.currentToken = pref.getString("accessToken", "accessToken");

		RestClient.get("/pdf.php", params2,
			new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					String s = "";
					try {
						s = new String(response, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						
						JSONObject mainObjectForPrint = new JSONObject(s);
						// getJSONArray throws when any of the three keys is missing, which lands
						// in the catch with a failure toast and nothing sent to the printer.
						JSONArray messageplanosTreinoCabecalho = mainObjectForPrint
								.getJSONArray("getPersonalDataForPrinting");
						JSONArray messageplanosTreinoSubplanos = mainObjectForPrint
								.getJSONArray("getDataTrainingPlanMobileForPrinting");
						JSONArray messageplanosTreinosExercicios = mainObjectForPrint
								.getJSONArray("getTrainingPlanMobileForPrinting");
						
						// Objeto de cada exercicio do plano
						JSONObject e = null;

						int tipoPlan=0;
						for (int i = 0; i < messageplanosTreinosExercicios
								.length(); i++) {
							e = messageplanosTreinosExercicios.getJSONObject(i);
							tipoPlan=Integer.parseInt(e.getString("typePlan"));
							// typePlan 1 is functional, 2 cardio, 3 weight training and 4
							// stretching; other values add nothing. The empty string passed into
							// each constructor takes the same position in all four.
							switch (tipoPlan) {
							case 1:// Tipo funcional
								planoTreino
										.insereExercicio(new TreinoFuncional(e
												.getString("plano").charAt(0), e
												.getString("nome"), e
												.getString("sequencia"), e
												.getString("series"), e
												.getString("carga"), e
												.getString("repeticoes"), e
												.getString("intervalo"), "", e
												.getString("especificacao"), e
												.getString("id"), e
												.getString("descricao"), e
												.getString("tempo"), e
												.getString("observacoes")));
								break;
							case 2:
								// Tipo cardio
								planoTreino
										.insereExercicio(new CardioFitness(e
												.getString("plano").charAt(0), e
												.getString("nome"), e
												.getString("sequencia"), e
												.getString("tempo"), e
												.getString("velocidade"), e
												.getString("inclinacaoNivel"), e
												.getString("FCT"), "", e
												.getString("especificacao"), e
												.getString("id"), e
												.getString("observacoes")));
								break;
							case 3:
								// Tipo musculacao
								planoTreino
										.insereExercicio(new Musculacao(e
												.getString("plano").charAt(0), e
												.getString("nome"), e
												.getString("sequencia"), e
												.getString("series"), e
												.getString("carga"), e
												.getString("repeticoes"), e
												.getString("intervalo"), "", e
												.getString("especificacao"), e
												.getString("id"), e
												.getString("descricao"), e
												.getString("id_along"), e
												.getString("numeroMaq"), e
												.getString("observacoes")));
								break;
							case 4:
								// Tipo alongamento
								planoTreino
										.insereExercicio(new Alongamentos( e
												.getString("plano").charAt(0), e
												.getString("nome"), e
												.getString("sequencia"), e
												.getString("series"), e
												.getString("tempo"), "",
												e.getString("especificacao"), e
														.getString("id"), e
														.getString("descricao"),
												e.getString("observacoes")));
								break;
							}
						}
						
						// The two header arrays go to socketPrint, whose constructor reads only
						// their first element.
						new socketPrint(plano,messageplanosTreinoCabecalho,messageplanosTreinoSubplanos).execute();
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						progressDialog.dismiss();
						Toast.makeText(
								getBaseContext(),
								"Falhou o carregamento do plano de treino.\n\n"
										+ "Por favor, tente novamente.",
								Toast.LENGTH_LONG).show();
					} 

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {

					progressDialog.dismiss();					

					Toast.makeText(
							getBaseContext(),
							"Falhou a comunicação com o servidor.\n\n"
									+ "Por favor, tente novamente.",
							Toast.LENGTH_LONG).show();
				}

			});

	}
	

	/**
	 * Shows the code-entry dialog. Confirming resets the inactivity timer, shows the spinner, and
	 * runs printerTest, which closes this dialog and then loads the plan if the printer connects.
	 */
	public void showInsertDialog(final String plano) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.insert_num_socio_dialog, null, false);

		TextView text = (TextView) v.findViewById(R.id.aulaInfo);
		final ProgressBar progress = (ProgressBar) v
				.findViewById(R.id.progressBar1);
		final EditText et = (EditText) v.findViewById(R.id.editTextCode);
		Button bt_confirmar = (Button) v.findViewById(R.id.checkBoxCode);

		builder.setView(v);

		final AlertDialog finalAlertDialog = builder.create();

		bt_confirmar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetDisconnectTimer();

				progress.setVisibility(View.VISIBLE);
	

				new printerTest(plano,finalAlertDialog).execute();
				

			}

		});

		finalAlertDialog.show();
	}
	
	/**
	 * Opens the printer socket once on a background thread to check the connection, then loads the
	 * chosen plan for printing on success.
	 */
	private class printerTest extends
	AsyncTask<Void, Void, Void> {
		boolean connect;
		String plano;
		AlertDialog ad;
		
		public printerTest(String plano, AlertDialog ad) {
			this.plano = plano;		
			this.ad = ad;
			connect=false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both dialogs are closed before the connection attempt, so the spinner in the code
			// dialog is seen only briefly.
			if(ad!=null)ad.dismiss();
			if(progressDialog!=null)progressDialog.dismiss();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			StrategyPrinterContext context = ClientPrinter.getSingletonInstance().getContext();

			// Uses whatever strategy is currently set on the shared printer context; this task
			// does not set one itself.
			connect = context.openSocket();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(!connect){
				//ERRO NA LIGACAO 
				Toast.makeText(
						getBaseContext(),
						"Erro na ligação à impressora.\n\n"
						+ "Por favor, tente novamente.",
						Toast.LENGTH_LONG).show();
			}
			else{
				Toast.makeText(getBaseContext(),
						"Sucesso na ligação com impressora.",
						Toast.LENGTH_LONG).show();	
				// Starts the whole fetch-and-print chain again for this plan, and socketPrint
				// opens its own socket.
				loadTrainingPlanForPrinting(plano);
				
			}
								
		}
	}

	/**
	 * With a WebView, sends it to the system PrintManager as a job named like plano_socio_123.pdf.
	 * With null, it hands the downloaded PDF in the plan folder to CloudPrintDialog and shows a
	 * toast if no activity handles that intent.
	 */
	public void createWebPrintJob(WebView webView) {
		if (webView != null) {
			// Create a print job with name and adapter instance
			PrintManager printManager = (PrintManager) this
					.getSystemService(Context.PRINT_SERVICE);

			PrintDocumentAdapter printAdapter = webView
					.createPrintDocumentAdapter();
			PrintAttributes.Builder builder = new PrintAttributes.Builder();

			printManager.print(filename + numSocio + ".pdf", printAdapter,
					builder.build());
		} else {

			Intent intent = new Intent(this, CloudPrintDialog.class);
			// The file name is built from the member number shown on screen, and the print-job
			// name uses numSocio; both hold the same value after fillGeneralTrainingData.
			intent.setDataAndType(
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()
							+ dest_folder
							+ filename
							+ textViewNumSocio.getText().toString() + ".pdf")),
					"application/pdf");
			intent.putExtra("title", filename
					+ textViewNumSocio.getText().toString() + ".pdf");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,
						"Lamentamos mas nãs possui a app Google Cloud Print instalada.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Downloads a file on a background thread. The first argument is the URL and the second the
	 * file name inside the plan folder on external storage; afterwards it closes the dialog and
	 * prints the PDF.
	 */
	private class DownloadFile extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg0) {

			String fileUrl = arg0[0];
			// create a File object for the parent directory
			String extr = Environment.getExternalStorageDirectory().toString();
			File futureStudioIconFile = new File(extr, dest_folder);
			// have the object build the directory structure, if needed.
			futureStudioIconFile.mkdir();
			String fileName = arg0[1];

			File outputFile = new File(futureStudioIconFile, fileName);

			try {
				// A failure here is only logged, and the download is still attempted into the same
				// File.
				outputFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileDownloader.downloadFile(fileUrl, outputFile);

			return null;
		}

		protected void onProgressUpdate(Void... progress) {
			Log.i("Tag", "a");
		}

		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			Toast.makeText(
					VirtualGymListExercisesActivity.this,
					"Terminou com sucesso o carregamento do teu plano de treino em pdf.",
					Toast.LENGTH_LONG).show();
			// printPDF passes null, so the downloaded file goes through the CloudPrintDialog
			// branch.
			printPDF();

		}
	}

	public void printPDF() {
		createWebPrintJob(null);
	}

	/**
	 * Deletes every entry in the plan folder. list() returns null when the folder does not exist,
	 * hence the early return, and File.delete does not remove a subfolder that still has files.
	 */
	public void deleteAllFilesOfTrainingPlansDirectory() {

		String extr = Environment.getExternalStorageDirectory().toString();
		File f = new File(extr, dest_folder);
		String[] children = f.list();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			new File(f, children[i]).delete();
		}

	}

	/**
	 * Row data for CustomListViewExercisesAdapter. typePlan holds the exercise class simple name,
	 * and the constructor does not set image.
	 */
	public class ListViewItem {
		public SubPlanoTreino subPlanoTreino;
		public String title;
		public String maquina;
		public String camposLeft;
		public String camposRight;
		public String observacoes;
		public String sequence;
		public String typePlan;
		public Bitmap image;

		public ListViewItem(SubPlanoTreino subPlanoTreino, String title,
				String maquina, String camposLeft, String camposRight, String observacoes, String sequence, String typePlan ) {
			this.subPlanoTreino = subPlanoTreino;
			this.title = title;
			this.maquina = maquina;
			this.camposLeft = camposLeft;
			this.camposRight = camposRight;
			this.observacoes = observacoes;
			this.sequence = sequence;
			this.typePlan = typePlan;
		}

	}
	
	/**
	 * Prints the header and the exercises of one plan or of all plans through the printer context
	 * on a background thread. onPostExecute either retries by restarting Bluetooth or exits the
	 * screen.
	 */
	@SuppressLint("NewApi")
	private class socketPrint extends AsyncTask<Void, Void,Void> {
		String plano, numEsquema,objectivo, inicioefim,nome;
		boolean erro = false;
		boolean connect;
		
		public socketPrint(String plano,JSONArray messageplanosTreinoCabecalho, JSONArray messageplanosTreinoSubplanos) {

			this.plano = plano;
			try {
				connect=false;
				
				// Runs on the UI thread when the task is created. Only the first element of each
				// array is read, and a JSONException leaves these strings null and also skips
				// setting the printer strategy.
				numEsquema =messageplanosTreinoCabecalho.getJSONObject(0).getString("numEsquema");
				objectivo = messageplanosTreinoSubplanos.getJSONObject(0).getString("Objectivo");
				inicioefim = messageplanosTreinoSubplanos.getJSONObject(0).getString("inicio") + " / "+ messageplanosTreinoSubplanos.getJSONObject(0).getString("fim");		
				nome = messageplanosTreinoCabecalho.getJSONObject(0).getString("nome");
				
				SharedPreferences pref = getSharedPreferences("com.onvirtualgym.tablet",MODE_PRIVATE);

				// When the name may be shown, the member name from preferences replaces the one
				// sent by the server.
				if (pref.getString("showName", "Não").equals("Sim")) nome = pref.getString("nome", "");
				
				// Sets the printer strategy from the stored printer model and IP; -1 and an empty
				// IP are passed on when the preferences are missing.
				ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance()
						.generatePrinterSocket(pref.getInt("printer_mod", -1), VirtualGymListExercisesActivity.this, pref.getString("printer_ip", "")));
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		@Override
		protected Void doInBackground(Void... params) {
			StrategyPrinterContext context = ClientPrinter.getSingletonInstance().getContext();

			try {
				// A false result or an exception sets erro and stops before anything is printed,
				// leaving the retry decision to onPostExecute.
				connect = context.openSocket();
				if(!connect){
					erro=true;
					return null;
				}
			} catch (Exception e1) {erro = true; return null;	}

			SharedPreferences pref = getSharedPreferences(
					"com.onvirtualgym.tablet", MODE_PRIVATE);

			try {

				// The 76 mm layout indents every line by four spaces and prints the member number
				// only when the name is allowed. The 80 mm layout always prints the member number
				// and adds the name only when allowed.
				if (pref.getString("tipoImpresora", "80mm").equals("76mm")) {
					context.printString("    Esquema n: ", "left", "bold");
					context.printString("    " + numEsquema + "\n", "left", "");
					if (pref.getString("showName", "Não").equals("Sim")) {
						context.printString("    Socio N: ", "left", "bold");
						context.printString("    " + numSocio + "\n", "left", "");
					}
					context.printString("    Nome: ", "left", "bold");
					context.printString("    " + nome + "\n", "left", "");
					context.printString("    Objetivo: ", "left", "bold");
					context.printString("    " + objectivo + "\n", "left", "");
					context.printString("    Início/Fim do plano: ", "left", "bold");
					context.printString("    " + inicioefim + "\n", "left", "");
				} else {
					context.printString("Esquema n: ", "left", "bold");
					context.printString(numEsquema + "\n", "left", "");
					context.printString("Socio N: ", "left", "bold");
					context.printString(numSocio + "\n", "left", "");
					if (pref.getString("showName", "Não").equals("Sim")) {
						context.printString("Nome: ", "left", "bold");
						context.printString(nome + "\n", "left", "");
					}
					context.printString("Objetivo: ", "left", "bold");
					context.printString(objectivo + "\n", "left", "");
					context.printString("Início/Fim do plano: ", "left", "bold");
					context.printString(inicioefim + "\n", "left", "");
				}
				
				List<String> list = new ArrayList<String>();
				if(plano.equals("ALL")){
				 // For all plans the letters come from listOfPlans as stored by the last
				 // plan-count response, so "A;B;" prints plans A and B in that order.
				 list = new ArrayList<String>(Arrays.asList( pref.getString("listOfPlans", "").split(";") ) );
				}else{
					list.add(plano);
				}
				char lastPlano = '0';
				for(int i = 0; i<list.size();i++){
					context.printString("\nPLANO " + list.get(i)+"\n", "center", "largenotbold2");

					List<SubPlanoTreino> listExercises = planoTreino
						.receberListaExerciciosSemAlongamentos(list.get(i).charAt(0));
				for (SubPlanoTreino treino : listExercises) {
					// The list is already requested without stretching, and this check also skips
					// any Alongamentos that still arrives, so stretching exercises are never
					// printed.
					if (treino.getClass().getSimpleName()
							.equalsIgnoreCase("Alongamentos"))
						continue; // PULAR ESTA ITERAÇÃO == ALONGAMENTOS

					if (lastPlano != treino.getPlano()) {
						lastPlano = treino.getPlano();
					}
					
					if (treino.getClass().getSimpleName()
							.equalsIgnoreCase("TreinoFuncional")) {
						TreinoFuncional exercicio = (TreinoFuncional) treino;

						
							if (pref.getString("tipoImpresora", "80mm").equals("76mm")) {//IMPRESSORA 76mm
								context.printString("    " + exercicio.getNome() + "\n",
										"center", "fatnormal");
								// %-27s left-pads the first field to 27 characters, so the second
								// field starts in the same column on every line. "Séries: 3" has 9
								// characters and gets 18 spaces before " Carga: 20".
								context.printString("    "
										+ String.format("    %-27s", "Séries: "
												+ exercicio.getSeries()) + " Carga: "
										+ exercicio.getCarga() + "\n", "left", "small");

								context.printString(
										"    "
												+ String.format("    %-27s",
														"Intervalo: "
																+ exercicio.getIntervalo())
												+ " Repetiçoes: "
												+ exercicio.getRepeticoes() + "\n",
										"left", "small");
								context.printString("    "
										+ String.format("    %-27s", "Tempo: "
												+ exercicio.getTempo()) + "\n", "left",
										"small");
							} else {//IMPRESSORA 80mm
								context.printString(exercicio.getNome() + "\n",
										"center", "fatnormal");
								context.printString(String.format("%-27s", "Séries: "
										+ exercicio.getSeries()) + " Carga: "
										+ exercicio.getCarga() + "\n", "left", "small");
								context.printString(String.format("%-27s", "Intervalo: "
										+ exercicio.getIntervalo())
										+ " Repetiçoes: "
										+ exercicio.getRepeticoes() + "\n", "left",
										"small");
								context.printString(String.format("%-27s", "Tempo: "
										+ exercicio.getTempo()) + "\n", "left",
										"small");

							}

						
					}

					if (treino.getClass().getSimpleName()
							.equalsIgnoreCase("CardioFitness")) {
						CardioFitness exercicio = (CardioFitness) treino;

						if (pref.getString("tipoImpresora", "80mm").equals("76mm")) {//IMPRESSORA 76mm
							context.printString("    " + exercicio.getNome() + "\n",
									"center", "fatnormal");
							context.printString("    "
									+ String.format("    %-27s", "Velocidade: "
											+ exercicio.getVelocidade()) + " Tempo: "
									+ exercicio.getTempo() + "\n", "left", "small");
							context.printString("    "
									+ String.format("    %-27s", "Inclinação: "
											+ exercicio.getInclinacaoNivel())
									+ " F.C: " + exercicio.getFCT() + "\n", "left",
									"small");
						} else {//IMPRESSORA 80mm
							context.printString(exercicio.getNome() + "\n",
									"center", "fatnormal");
							context.printString(String.format("%-27s", "Velocidade: "
									+ exercicio.getVelocidade()) + " Tempo: "
									+ exercicio.getTempo() + "\n", "left", "small");
							context.printString(String.format("%-27s", "Inclinação: "
									+ exercicio.getInclinacaoNivel())
									+ " F.C: " + exercicio.getFCT() + "\n", "left",
									"small");
						}
						
					}

					if (treino.getClass().getSimpleName()
							.equalsIgnoreCase("Musculacao")) {
						Musculacao exercicio = (Musculacao) treino;
						
						boolean showNumberOfMachine = false;

						// O numero de maquina "0" nao e impresso
						if (!exercicio.getNumeroMaquina().equals("0")) {
							showNumberOfMachine = true;
						}
						
						if (pref.getString("tipoImpresora", "80mm").equals("76mm")) {//IMPRESSORA 76mm
							context.printString("    " + exercicio.getNome() + "\n",
									"center", "fatnormal");
							if (showNumberOfMachine) {
								context.printString(
										"    Máquina N: "
												+ exercicio.getNumeroMaquina() + "\n",
										"left", "small");
							}
							context.printString("    "
									+ String.format("    %-27s", "Séries: "
											+ exercicio.getSeries()) + " Carga: "
									+ exercicio.getCarga() + "\n", "left", "small");
							context.printString(
									"    "
											+ String.format("    %-27s", "Intervalo: "
													+ exercicio.getIntervalo())
											+ " Repetiçoes: "
											+ exercicio.getRepeticoes() + "\n", "left",
									"small");
						} else {//IMPRESSORA 80mm
							context.printString(exercicio.getNome() + "\n",
									"center", "fatnormal");
							if (showNumberOfMachine) {
								context.printString("Máquina N: "
										+ exercicio.getNumeroMaquina() + "\n",
										"left", "small");
							}
							context.printString(String.format("%-27s", "Séries: "
									+ exercicio.getSeries()) + " Carga: "
									+ exercicio.getCarga() + "\n", "left", "small");
							context.printString(String.format("%-27s", "Intervalo: "
									+ exercicio.getIntervalo())
									+ " Repetiçoes: "
									+ exercicio.getRepeticoes() + "\n", "left",
									"small");						
						}
						

					}

					// OBSERVACOES E ESPAÇO
					if (pref.getString("tipoImpresora", "80mm").equals("76mm")) {
						// An exercise with observations gets them plus a blank line, and one
						// without gets a single newline, so consecutive exercises are always
						// separated.
						if (!treino.getObservacoes().isEmpty()) {
						context.printString(
								"    Observações: "
										+ treino.getObservacoes() + "\n\n",
								"left", "small");

					} else {
						context.printString("\n", "left", "small");
					}
					} else {
						if (!treino.getObservacoes().isEmpty()) {
							context.printString("Observações: "
											+ treino.getObservacoes() + "\n\n",
									"left", "small");

						} else {
							context.printString("\n", "left", "small");
						}
					}

				}
				
				}
				context.printString(
						"\n    No final do treino deve realizar os alongamentos dos grupos musculares que treinou.\n",
						"center", "");

				// cut runs only when every print call before it succeeded; an exception jumps to
				// the catch, which closes the socket too and sets erro.
				context.cut();
				context.closeSocket();
				} catch (Exception e) {
					e.printStackTrace();
					context.closeSocket();
					erro = true;
				}
			
			return null;

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			 super.onPostExecute(result);
			 // On error, a retry is allowed only when use_printer is true (its default here is
			 // false) and fewer than two retries have run; otherwise the user sees an error toast
			 // and returns to login.
			 if (erro) { /// ERROR!
				 SharedPreferences pref = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);
				 if (pref.getBoolean("use_printer", false) && condicaoParagem<=1) {
					 resetDisconnectTimer();
					 condicaoParagem++;
					 if (pref.getString("ModoConexao", "Bluetooth").equals("Bluetooth")){
						 final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						 // In Bluetooth mode with the adapter on, the adapter is turned off and
						 // turned on again 2 s later; the second 5 s timer does nothing on tick or
						 // finish.
						 if (bluetoothAdapter.isEnabled()) {
							 // Reinicia o bluetooth para a proxima tentativa
							 bluetoothAdapter.disable();
							 CountDownTimer waitTimer = new CountDownTimer(2000, 1000) {
								 public void onTick(long millisUntilFinished) {
								 }
								 public void onFinish() {
									 bluetoothAdapter.enable();		  						
									 CountDownTimer waitTimer2 = new CountDownTimer(5000, 1000) {
										 public void onTick(long millisUntilFinished) {
										 }
										 public void onFinish() {
										 }
									 }.start();
								 }
							 }.start();
						 }
					 }
					 
				 } else {
					 // Error exit: the toast is shown, login opens with the same extra as the
					 // other exits, and the progress dialog is closed; unlike the success path,
					 // this activity is not finished here.
					 Toast.makeText(getBaseContext(), "Erro ao imprimir o plano de treino.\nPor favor tente novamente", Toast.LENGTH_LONG).show();
					 Intent intent = new Intent(getApplicationContext(),
								VirtualGymLoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Bundle b = new Bundle();
								b.putString("MACADRESS", "sim");
								intent.putExtras(b);
								startActivity(intent);
								progressDialog.dismiss();
				 }
				 
			 }else {
				 progressDialog.dismiss();
				 condicaoParagem = 0;
				 Toast.makeText(getBaseContext(),"Sucesso na ligação com impressora.", Toast.LENGTH_LONG).show();
				 
				 // The finish request is sent only for a single plan, because it reports the
				 // letter in plano, which the all-plans choice leaves unchanged.
				 if(!todosPlanos){
					 finalizeTrainingPlanRequest();
				 }
				 
				 SharedPreferences pref2 = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE);

				 String logOutMode = pref2.getString("logOutMode", "Área seleccionada");
				 Integer tipoLeitura = pref2.getInt("ModusOperandi", -1);

				 if (logOutMode.equals("Área seleccionada") || tipoLeitura == 0) {

					 Intent intent = new Intent(getApplicationContext(),
								VirtualGymLoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Bundle b = new Bundle();
								b.putString("MACADRESS", "sim");
								intent.putExtras(b);
								startActivity(intent);
				 }
				 

				 // Every successful print ends the screen, whether or not login was opened.
				 finish();
			 }
		}
	
	}
	
	
	/**
	 * Tells the server that this member's plan has been handed out. It posts the plan id stored in
	 * preferences and the current letter as JSON, with the method and member number in the query
	 * string.
	 */
	public void finalizeTrainingPlanRequest() {
		JSONObject obj = null;

		StringEntity entity = null;

		try {
			obj = new JSONObject();

			// The id comes from the preferences key id_planoTreino, not from the id_planoTreino
			// field filled by getTrainingPlansForPrinting.
			obj.put("id_planoTreino", this
					.getBaseContext()
					.getSharedPreferences("com.onvirtualgym.tablet",
							MODE_PRIVATE).getString("id_planoTreino", ""));
			// Concatenating with "" turns the char into a one-letter string such as "B".
			obj.put("plano", ""+plano);
		
			// If building the JSON fails, entity stays null and the request is still sent.
			entity = new StringEntity(obj.toString(), "UTF-8");

		} catch (Exception e) {
			 
			e.printStackTrace();
		} 

		RestClient.currentToken = this.getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(
				this.getBaseContext(),
				Constants.BASE_URL,
				"api.php?method=finishTrainingPlanOfClient"+"&fk_numSocio="+numSocio,
				entity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String s = "";
						try {
							s = new String(response, "UTF-8");

						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						try {

							JSONObject mainObject = new JSONObject(s);
							// The success flag is parsed but not acted on; only a JSON parse
							// failure does anything, by dismissing the progress dialog.
							Integer.parseInt(mainObject.getString("successFinishTrainingPlanOfClient"));

						} catch (JSONException e) {
							progressDialog
									.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {

					}

				});
	}

}
