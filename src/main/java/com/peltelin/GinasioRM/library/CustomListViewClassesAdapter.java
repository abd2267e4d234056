/*
 * Adapter behind a tablet list of today's group classes: each row shows time, teacher, place,
 * duration and occupancy, and its buttons book the member or a guest, cancel a booking, or, when
 * the imprimirAulas preference exists, print the class's reservation list. checkDate turns minute
 * offsets from shared preferences into booking windows and leaves its result in fields that every
 * row and handler reads, so callers run it first. Bookings flow through ReserveRequest into
 * PrinterJobTicket, and the print path through getDetailsOfGroupClass into
 * PrinterJobTicketClients. Both print tasks retry through the shared condicaoParagem counter, and
 * finish closes the hosting activity.
 */
package com.peltelin.GinasioRM.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GinasioRM.OnVirtualGymChooseClasses;
import com.peltelin.GinasioRM.OnVirtualGymClassActivity;
import com.peltelin.GinasioRM.R;
import com.peltelin.GinasioRM.printerLibrary.ClientPrinter;
import com.peltelin.GinasioRM.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the rows in items and inflates item_list_single_class for each one. Several handlers, both
 * print tasks, finish and closeDialog cast context to OnVirtualGymClassActivity, so the adapter
 * must be built with that activity.
 */
public class CustomListViewClassesAdapter extends BaseAdapter {

	/**
	 * Serves as the Context for preferences, strings and dialogs, and, once cast, as the hosting
	 * activity whose timer, dialog and finish are called.
	 */
	Context context;
	List<ClassItem> items;
	LayoutInflater inflater;
	/**
	 * One dialog slot shared by cancel, booking and detail requests; each request replaces it, and
	 * the response handlers or print tasks dismiss whatever it holds at that moment.
	 */
	private ProgressDialog progressDialog;

	private int lastPosition = -1;
	private String msgFeriado;
	/**
	 * Set to 1 by checkDate when the current minute is past preResEnd, whatever branch matched;
	 * getView then decides whether the pre-reservation lot stays visible. Nothing in this class
	 * sets it back to 0.
	 */
	private int checkDataEnd = 0;
	/**
	 * Milliseconds from the current minute to the class start, written only by the -1 branch of
	 * checkDate and read by the dialogs that say how long until booking opens.
	 */
	private long diffTime;
	/**
	 * Bounds of the pre-reservation and reservation windows for the class last passed to
	 * checkDate. Every getView call overwrites them for its own row, so the click handlers call
	 * checkDate again before they read them.
	 */
	Date preResStart;
	Date preResEnd;
	Date resStart;
	Date resEnd;

	/**
	 * Replaced with a fresh list by each getDetailsOfGroupClass call, so entries from an earlier
	 * fetch are not printed again.
	 */
	private ArrayList<SenhaItem> arraySenhas = new ArrayList<SenhaItem>();

	// Contador de quantas vezes pode tentar imprimir o ticket.
	public int condicaoParagem = 0;

	/**
	 * feriado must be non-null, since its length is read directly. A non-empty value is shown at
	 * once in a dialog titled string_18 whose OK button only closes it.
	 */
	public CustomListViewClassesAdapter(Activity context,
			List<ClassItem> items, String feriado) {
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.msgFeriado = feriado;

		if (msgFeriado.length() > 0) {
			// Definir título
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.string_18);
			// Definir a mensagem do dialog
			builder.setMessage(msgFeriado);

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});

			builder.show();
		}
	}

	/**
	 * Row count comes straight from items, which must therefore be non-null.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null for every position; getView reads items directly, so any code that needs a
	 * row's ClassItem must read items the same way.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Last classification from checkDate: 1 inside a window, -1 before both windows, -2 after
	 * both. Shared by all rows, so getView calls checkDate for its own class before branching on
	 * it; a call that matches no branch or fails to parse leaves the previous value in place.
	 */
	private int checkData;

	/**
	 * Classifies the current minute against the booking windows of a class starting at horas in
	 * HH:mm and returns 1, -1, -2 or 0, where 0 means no branch matched or the time failed to
	 * parse. Each bound is the class time plus a signed minute offset read from preferences,
	 * defaulting to 0 when the key is absent.
	 */
	public int checkDate(String horas) {
		int returnDate = 0;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// Parsing with only HH:mm puts the class time and the truncated current time on the same
		// reference day, so only hour and minute take part in the comparisons.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		// Cleared first, so after a parse failure these hold null rather than the bounds of
		// another class.
		preResStart = null;
		preResEnd = null;
		resStart = null;
		resEnd = null;

		Calendar c1 = null;
		Calendar c2 = null;
		Calendar c3 = null;
		Calendar c4 = null;
		Calendar c = null;

		c1 = Calendar.getInstance();
		c2 = Calendar.getInstance();
		c3 = Calendar.getInstance();
		c4 = Calendar.getInstance();
		c = Calendar.getInstance();

		try {
			Date horaAula = sdf.parse(horas);
			c1.setTime(horaAula);
			c2.setTime(horaAula);
			c3.setTime(horaAula);
			c4.setTime(horaAula);
			// Example: horas 18:00 with preResStart -120, preResEnd -60, resStart -60 and resEnd 0
			// gives a pre-reservation window 16:00 to 17:00 and a reservation window 17:00 to
			// 18:00. A non-numeric preference makes Integer.parseInt throw NumberFormatException,
			// which the ParseException catch does not handle.
			c1.add(Calendar.MINUTE, Integer.parseInt(sharedPref.getString(
					"preResStart", "0")));
			c2.add(Calendar.MINUTE,
					Integer.parseInt(sharedPref.getString("preResEnd", "0")));
			c3.add(Calendar.MINUTE,
					Integer.parseInt(sharedPref.getString("resStart", "0")));
			c4.add(Calendar.MINUTE,
					Integer.parseInt(sharedPref.getString("resEnd", "0")));

			this.preResStart = c1.getTime();
			this.preResEnd = c2.getTime();
			this.resStart = c3.getTime();
			this.resEnd = c4.getTime();

			// Formatting then reparsing drops the date and seconds, so the current time sits on
			// the same reference day as horaAula.
			Date hrAgora = sdf.parse(sdf.format(c.getTime()));

			// && binds tighter than ||, so this reads as strictly inside the window or equal to
			// either bound, making both ends inclusive. At 16:30 in the example the
			// pre-reservation window matches and 1 is returned.
			if (hrAgora.after(this.preResStart)
					&& hrAgora.before(this.preResEnd)
					|| hrAgora.equals(this.preResEnd)
					|| hrAgora.equals(this.preResStart)) {
				returnDate = 1;
				if (hrAgora.after(this.preResEnd)) {
					// Quando for dia 100% livre de reservas, o lote de
					// reservas antecipadas não deve ser exibido
					checkDataEnd = 1;
				}
				this.checkData = 1;
			} else if (hrAgora.after(this.resStart)
					&& hrAgora.before(this.resEnd) || hrAgora.equals(this.resEnd)
					|| hrAgora.equals(this.resStart)) {
				// Reservation window, also inclusive. At 17:30 in the example this branch returns
				// 1 and also sets checkDataEnd, because 17:30 is after the pre-reservation end of
				// 17:00.
				returnDate = 1;
				if (hrAgora.after(this.preResEnd)) {
					// Quando for dia 100% livre de reservas, o lote de
					// reservas antecipadas não deve ser exibido
					checkDataEnd = 1;

				}
				this.checkData = 1;
			} else if (hrAgora.before(this.preResStart)
					&& hrAgora.before(this.resStart)
					|| hrAgora.equals(this.preResStart)
					|| hrAgora.equals(this.resStart)) {
				// Before both windows: at 15:00 in the example both starts lie ahead, so -1 is
				// returned and diffTime becomes 18:00 minus 15:00, that is 10,800,000 ms.
				returnDate = -1;
				if (hrAgora.after(this.preResEnd)) {
					// Quando for dia 100% livre de reservas, o lote de
					// reservas antecipadas não deve ser exibido
					checkDataEnd = 1;
				}
				this.checkData = -1;
				this.diffTime = horaAula.getTime() - hrAgora.getTime();
			} else if (hrAgora.after(this.resEnd)
					&& hrAgora.after(this.preResEnd)) {
				// After both ends: at 18:30 in the example -2 is returned. A time lying in a gap
				// between the two windows, for example 17:15 with the reservation window moved to
				// 17:30 to 18:00, matches none of the branches and returns 0.
				returnDate = -2;
				if (hrAgora.after(this.preResEnd)) {
					// Quando for dia 100% livre de reservas, o lote de
					// reservas antecipadas não deve ser exibido
					checkDataEnd = 1;
				}
				this.checkData = -2;
			}

		} catch (ParseException e) {
			// A parse failure is only logged; the method then returns 0 with the four bounds still
			// null.
			e.printStackTrace();
		}

		return returnDate;
	}

	/**
	 * Binds a new or recycled row to items at position and installs three click handlers that
	 * capture this row's item and views. Because rows are recycled, every visibility, enabled
	 * state and colour the branches below may change is first reset to a default here.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		final ClassItem item = items.get(position);

		final SharedPreferences sharedPref = context.getSharedPreferences(
				"com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		// A recycled convertView is reused as it is; only a null one is inflated, without a
		// parent, so the list attaches it itself.
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_list_single_class, null);

		final TextView vagasTextView = (TextView) vi.findViewById(R.id.itemVagasClass);
		final TextView professorTextView = (TextView) vi
				.findViewById(R.id.itemProfessorClassString);
		final TextView localTextView = (TextView) vi
				.findViewById(R.id.itemLocalClassString);
		final TextView horasTextView = (TextView) vi.findViewById(R.id.itemHorasClass);
		final TextView duracaoTextView = (TextView) vi.findViewById(R.id.itemDuracaoClass);
		final TextView preResVagas = (TextView) vi
				.findViewById(R.id.preResevaVagas);

		final TextView ResVagas = (TextView) vi.findViewById(R.id.reservaVagas);

		final LinearLayout bt_marcacao = (LinearLayout) vi
				.findViewById(R.id.itemMarcacao);

		final LinearLayout linearLayoutLocal = (LinearLayout) vi
				.findViewById(R.id.linearLayoutLocal);
		// Hidden by default; only the branches that show the guest button make it visible again.
		linearLayoutLocal.setVisibility(View.GONE);

		final LinearLayout lotLayout = (LinearLayout) vi
				.findViewById(R.id.linearLotacaoPre);

		final LinearLayout infoLayout = (LinearLayout) vi
				.findViewById(R.id.linearLayoutItemMensagem);
		final TextView infoTextView = (TextView) vi
				.findViewById(R.id.textViewMensagem);
		final Button btReservar = (Button) vi.findViewById(R.id.botaoMarcacao);
		final Button btCancel = (Button) vi
				.findViewById(R.id.botaoCancelMarcacao);
		final RelativeLayout rl = (RelativeLayout) vi
				.findViewById(R.id.itemRelativeLayoutClasses);
		final Button btReservarConvidado = (Button) vi
				.findViewById(R.id.botaoMarcacaoConvidado);
		// Reset because a recycled row may still carry a disabled button, a hidden button bar or a
		// dimmed background left by another class.
		btReservar.setEnabled(true);
		btReservarConvidado.setEnabled(true);
		bt_marcacao.setVisibility(View.VISIBLE);
		rl.setBackgroundColor(Color.TRANSPARENT);

		// The guest button starts hidden with its default text, and only some branches below show
		// it or change its label.
		btReservarConvidado.setVisibility(View.GONE);
		btReservarConvidado.setText(R.string.string_19);

		// Verificar se é o GINÁSIO
		boolean verificaGinasio = false;

		// Looks for GinasioRM in the constant list; neither side depends on the item, so the
		// result is the same for every row. When it is absent the pre-reservation lot layout is
		// shown.
		for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES.length; i++) {
			if (Constants.VERIFY_GYM_GROUP_CLASSES[i].equals("GinasioRM")) {
				verificaGinasio = true;
				break;
			}
		}

		if (verificaGinasio == false)
			lotLayout.setVisibility(View.VISIBLE);

		// Getting total vagas em objecto.
		String vagas = context.getString(R.string.string_20);

		final boolean finalVerificaGinasio = verificaGinasio;

		// string_20 is a format template that receives the total number of places.
		vagasTextView.setText(String.format(vagas, String.valueOf(item.numVagasTotal)));
		professorTextView.setText(item.professor);
		localTextView.setText(item.local);
		horasTextView.setText(item.horas);
		// Pre-reserved places as occupied over total, then the remaining places as occupied minus
		// pre-occupied over total minus pre-total. Example: total 20, pre-total 5, occupied 12 and
		// pre-occupied 4 show 4/5 and 8/15.
		preResVagas.setText(String.valueOf(item.numVagasPreOcupadas) + "/"
				+ String.valueOf(item.numVagasPreOcupadasTotal));

		ResVagas.setText(" "
				+ String.valueOf(item.numVagasOcupadas
						- item.numVagasPreOcupadas)
				+ "/"
				+ String.valueOf(item.numVagasTotal - item.numVagasPreOcupadasTotal));
		duracaoTextView.setText(item.duracao + " min");

		// Actualiza checkData e checkDataEnd para a hora desta aula
		checkDate(item.horas);

		// The message strip starts hidden; only the full, closed and past branches below show it.
		infoLayout.setVisibility(View.GONE);

		// With imprimirAulas present the rows serve to print reservation lists rather than to
		// book: the button reads string_21 and the row is dimmed when nobody is booked, string_22
		// otherwise.
		if (sharedPref.contains("imprimirAulas")) {

			if ((item.numVagasOcupadas <= 0)) {
				btReservar.setText(R.string.string_21);
				btReservar.setBackgroundColor(Color.rgb(0, 128, 0));
				rl.setBackgroundColor(Color.argb(70, 0, 0, 0));
			} else {
				btReservar.setText(R.string.string_22);
				btReservar.setBackgroundColor(Color.rgb(0, 128, 0));
			}

			// Past both windows: string_23 in blue over a dimmed row. The button stays active,
			// since the print handler does not consult the time.
			if (checkData == -2) {
				infoLayout.setVisibility(View.VISIBLE);
				infoTextView.setText(R.string.string_23);
				infoTextView.setTextColor(Color.rgb(0, 132, 203));
				rl.setBackgroundColor(Color.argb(70, 0, 0, 0));

			} else if (checkData == 1) {

				// Inside a window a full class shows string_24 in red; otherwise the guest button
				// appears labelled string_25, with linearLayoutLocal shown and the place text
				// inside it hidden.
				if (item.numVagasOcupadas == item.numVagasTotal) {
					infoLayout.setVisibility(View.VISIBLE);
					infoTextView.setText(R.string.string_24);
					infoTextView.setTextColor(Color.rgb(239, 64, 54));
				} else {
					// Apresentar o botão "reservar convidado"
					btReservarConvidado.setVisibility(View.VISIBLE);
					linearLayoutLocal.setVisibility(View.VISIBLE);
					btReservarConvidado.setText(R.string.string_25);
					localTextView.setVisibility(View.GONE);
				}

			} else if (item.numVagasOcupadas == item.numVagasTotal
					|| checkData < 0) {
				// Reached for checkData -1, or for a full class when checkData is 0; the guest
				// button is shown in a pink tone instead of the place text.
				localTextView.setVisibility(View.GONE);
				btReservarConvidado.setVisibility(View.VISIBLE);
				linearLayoutLocal.setVisibility(View.VISIBLE);
				btReservarConvidado.setBackgroundColor(Color.rgb(231, 120,
						135));
			}
		} else {

			// Booking mode past both windows: the button bar and guest button go, string_26
			// appears in blue and the row is dimmed, so no booking can be started.
			if (checkData == -2) {
				localTextView.setVisibility(View.VISIBLE);
				btReservarConvidado.setVisibility(View.GONE);
				bt_marcacao.setVisibility(View.GONE);
				infoLayout.setVisibility(View.VISIBLE);
				infoTextView.setText(R.string.string_26);
				infoTextView.setTextColor(Color.rgb(0, 132, 203));
				rl.setBackgroundColor(Color.argb(70, 0, 0, 0));
			} else if (checkData == 1) {

				// Inside a window: a full class the member has not booked (booking id 0) hides the
				// button bar and shows string_27 in red.
				localTextView.setVisibility(View.VISIBLE);
				btReservarConvidado.setVisibility(View.GONE);

				if (item.numVagasOcupadas == item.numVagasTotal
						&& item.idReservasAtividadesGrupo == 0) {
					bt_marcacao.setVisibility(View.GONE);
					infoLayout.setVisibility(View.VISIBLE);
					infoTextView.setText(R.string.string_27);
					infoTextView.setTextColor(Color.rgb(239, 64, 54));
				}

				// Parâmetros do Linear Layout dos botões
				LinearLayout.LayoutParams blParams = (LinearLayout.LayoutParams) bt_marcacao
						.getLayoutParams();

				// Aula já marcada
				if (item.idReservasAtividadesGrupo != 0) {
					// Already booked: both book and cancel buttons show and the bar gets weight 4,
					// twice the weight used when only the book button is visible.
					btReservar.setVisibility(View.VISIBLE);
					btCancel.setVisibility(View.VISIBLE);

					// Setting 4 para o linearlayout dos botões
					blParams.weight = 4;

					btReservar.setText(R.string.string_28);
				} else { // Aula ainda não marcada
					// Not yet booked: only the book button, with weight 2 for the bar.
					btReservar.setVisibility(View.VISIBLE);
					btCancel.setVisibility(View.GONE);

					// Setting 2 para o linearlayout dos botões
					blParams.weight = 2;

					btReservar.setText(R.string.string_29);
				}

				// The LayoutParams object is edited in place and then set again so the new weight
				// is applied.
				bt_marcacao.setLayoutParams(blParams);
			} else if (item.numVagasOcupadas == item.numVagasTotal
					|| checkData < 0) {
				// Full or before the windows: the book button turns pink but stays enabled, and
				// its handler decides what a tap does.
				btReservar.setBackgroundColor(Color.rgb(231, 120, 135));
				localTextView.setVisibility(View.VISIBLE);
				btReservarConvidado.setVisibility(View.GONE);
			}

		}

		// Obter a hora actual do relógio do dispositivo

		final Calendar dataAgora = Calendar.getInstance();

		// Current time truncated to HH:mm the same way checkDate does it, so it can be compared
		// with preResEnd.
		final SimpleDateFormat formatterHr = new SimpleDateFormat("HH:mm");
		Date horaAgoraParseada = null;

		try {
			String horaAgora = formatterHr.format(dataAgora.getTime());
			horaAgoraParseada = formatterHr.parse(horaAgora);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Depois do fim das pré-reservas, o lote de pré-reservas é ocultado
		// e a lotação passa a mostrar o total de vagas
		if (checkDataEnd == 1) {
			// Once checkDataEnd is set, the pre-reservation lot shows only while now is before
			// preResEnd; afterwards it is hidden and the reservation line counts the whole class,
			// e.g. 12/20 instead of 8/15. preResEnd here is the value checkDate computed for this
			// row.
			if (horaAgoraParseada.before(this.preResEnd)) {
				lotLayout.setVisibility(View.VISIBLE);
			} else {
				lotLayout.setVisibility(View.GONE);
				ResVagas.setText(" " + String.valueOf(item.numVagasOcupadas)
						+ "/" + String.valueOf(item.numVagasTotal));
			}
		}

		// Cancels this row's booking by posting the booking id, the member number from
		// preferences, the class id and today's date as yyyy-MM-dd. The cancel button is disabled
		// during the request and re-enabled on every answer except a success flag of 1, which
		// shows string_31 through closeDialog and so closes the screen once acknowledged.
		final View.OnClickListener removeMarcacao = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				progressDialog = ProgressDialog
						.show(context,
								"",
								context.getString(R.string.string_30));
				btCancel.setEnabled(false);

				JSONObject params = new JSONObject();
				try {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					Date dataAtual = new Date();
					String dia = formatter.format(dataAtual);

					params.put("idReservasAtividadesGrupo",
							item.idReservasAtividadesGrupo);
					params.put("numSocio", sharedPref.getString("numSocio", ""));
					params.put("idFuncionariosAtividadesGrupo",
							String.valueOf(item.idAula));
					params.put("data_atividade", dia);
				} catch (JSONException e) {
					// If the JSON cannot be built the request is not sent and the progress dialog
					// is closed.
					e.printStackTrace();
					progressDialog.dismiss();
					return;
				}

				StringEntity entity = new StringEntity(params.toString(),
						"UTF-8");
				// The token is reread from preferences before each request; when the key is absent
				// the literal string accessToken is sent.
				RestClient.currentToken = context.getSharedPreferences(
						"com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString(
						"accessToken", "accessToken");
				RestClient
						.postJson(
								context,
								Constants.BASE_URL,
								"apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses",
								entity, new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] data) {
										String response = "";
										
										// A decoding failure leaves response empty; the JSON parse
										// below then throws and control reaches the generic
										// string_32 dialog.
										try {
											response = new String(data,
													"UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										try {
											JSONObject jsonObject = new JSONObject(
													response);

											// The flag arrives as a string and is parsed; a
											// missing key or a non-numeric value is caught below
											// and reported with string_32.
											if (Integer
													.parseInt(jsonObject
															.getString("successRemoveReservationOfClientToActivityGroupClasses")) == 1) {
												progressDialog.dismiss();

												StringBuilder infoLogin = new StringBuilder();
												infoLogin
														.append(context
																.getString(R.string.string_31));
												closeDialog(infoLogin
														.toString());

											} else {
												progressDialog.dismiss();
												btCancel
														.setEnabled(true);

												// A refusal shows the response's message field; if
												// that key is missing, getString throws and the
												// catch shows string_32 instead.
												closeDialog(jsonObject
														.getString("message"));
											}

										} catch (Exception e) {
											e.printStackTrace();

											progressDialog.dismiss();
											btCancel.setEnabled(true);
											closeDialog(context
													.getString(R.string.string_32));

										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] data,
											Throwable error) {

										// Network or HTTP failure: the cancel button is enabled
										// again so the user can retry, and string_32 is shown.
										progressDialog.dismiss();
										btCancel.setEnabled(true);

										closeDialog(context
												.getString(R.string.string_32));

									}
								});

			}
		};

		final View.OnClickListener marcacaoConvidado = new View.OnClickListener() {
			// Guest booking handler: resets the activity's inactivity timer, recomputes the
			// windows for this class and then acts on the result: nothing for 0, a waiting-time
			// dialog for -1, a name prompt for 1 and a closed dialog for -2.
			@Override
			public void onClick(View v) {

				// Manager do onVirtualGym para efeitos de timeout no ecran da
				// lista de aulas
				((OnVirtualGymClassActivity) context).resetDisconnectTimer();

				// LOOKUP CHECK TIME/DATE
				int checkHour = checkDate(item.horas);

				final SharedPreferences sharedPref = context
						.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				switch (checkHour) {
				case 0:
					break;
				case -1:
					// Reservas ainda não abertas: indicar quanto tempo falta

					boolean preResSUC = preResStart.before(resStart);
					// When both windows open at the same offset only one opening time is reported.
					// Offsets are added to the class time, so a negative value means minutes
					// before it, and the sign is dropped for the message.
					if (Integer.parseInt(sharedPref.getString("preResStart",
							"0")) == Integer.parseInt(sharedPref.getString(
							"resStart", "0"))) {

						int OpenToReservation = Integer
								.parseInt(sharedPref.getString("preResStart",
										"0"));
						if (OpenToReservation < 0)
							OpenToReservation = OpenToReservation * -1;

						builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.string_63);

						// Message choice by time left: above 60 minutes it gives hours and
						// leftover minutes, split again on whether the hour count exceeds 1;
						// otherwise minutes only, split on whether they exceed 1. Example: 150
						// minutes gives 2 and 30 with string_34, 90 minutes gives 1 and 30 with
						// string_35, and exactly 60 stays in the minutes branch as 60 with
						// string_36.
						if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
							if (TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
								builder.setMessage(String
										.format(
												context.getString(R.string.string_34),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toHours(diffTime),
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime) % 60));
							} else {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_35),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toHours(diffTime),
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime) % 60));
							}
						} else {
							if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_36),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime)));
							} else {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_37),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime)));
							}
						}

						builder.create().show();
					} else {
						// Separate offsets: the reservation offset is passed first and, unless the
						// gym check matched, the pre-reservation offset second; the gym variants
						// leave the latter out.
						int OpenToPreReservation = Integer
								.parseInt(sharedPref.getString("preResStart",
										"0"));
						int OpenToReservation = Integer
								.parseInt(sharedPref.getString("resStart", "0"));

						if (OpenToPreReservation < 0)
							OpenToPreReservation = OpenToPreReservation * -1;
						if (OpenToReservation < 0)
							OpenToReservation = OpenToReservation * -1;

						builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.string_63);

						if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
							if (TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
								// finalVerificaGinasio is the final copy of the getView gym check,
								// captured because the handler runs later.
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_38),
											OpenToReservation,
											OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toHours(diffTime),
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime) % 60));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_39),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toHours(diffTime),
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime) % 60));
								}
							} else {
								if (!finalVerificaGinasio) {
									builder.setMessage(String
											.format(context
													.getString(R.string.string_40),
													OpenToReservation,
													OpenToPreReservation,
													TimeUnit.MILLISECONDS
															.toHours(diffTime),
													TimeUnit.MILLISECONDS
															.toMinutes(diffTime) % 60));
								} else {
									builder.setMessage(String
											.format(context
													.getString(R.string.string_41),
													OpenToReservation,
													TimeUnit.MILLISECONDS
															.toHours(diffTime),
													TimeUnit.MILLISECONDS
															.toMinutes(diffTime) % 60));
								}
							}
						} else {
							if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_42),
											OpenToReservation, OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_44),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								}
							} else {
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_45),
											OpenToReservation, OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_46),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								}
							}
						}

						builder.create().show();
					}
					break;
				case 1:
					// Pedir o nome do convidado antes de reservar

					final AlertDialog.Builder builderBtConvidado = new AlertDialog.Builder(
							context);

					// Name prompt: the positive button books with the typed name, the negative one
					// books as a guest without a name. Both pass btReservarConvidado as the button
					// the outcome re-enables and disable btReservar meanwhile.
					final View view = LayoutInflater.from(context).inflate(
							R.layout.confirm_guest_name, null);

					final EditText editText = (EditText) view
							.findViewById(R.id.editText);

					builderBtConvidado.setView(view);
					builderBtConvidado.setTitle(R.string.string_67);
					builderBtConvidado.setMessage(R.string.string_68);

					builderBtConvidado.setPositiveButton(R.string.string_69,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// An empty name is not sent to the server and the ticket then
									// uses the default guest label.
									ReserveRequest(item, sharedPref.getString(
											"numSocio", ""), btReservarConvidado, 1,
											editText.getText().toString());
									btReservar.setEnabled(false);

								}
							});

					builderBtConvidado.setNegativeButton(
							R.string.string_70,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									ReserveRequest(item, sharedPref.getString(
											"numSocio", ""), btReservarConvidado, 1);
									btReservar.setEnabled(false);

								}
							});

					builderBtConvidado
							.setIcon(android.R.drawable.ic_dialog_alert);

					// The created dialog is discarded; show builds and displays its own.
					builderBtConvidado.create();

					builderBtConvidado.show();

					break;
				// The booking windows for this class have closed, so only a notice is shown.
				case -2:
					// Hora de reserva já ultrapassada

					builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.string_63);

					builder.setMessage(R.string.string_64);
					builder.create().show();

					break;
				}
			}
		};

		// Verifica se podes marcar a aula

		final View.OnClickListener marcacao = new View.OnClickListener() {
			// Member booking and print handler, shared by the button bar and the book button. In
			// print mode the time check is skipped by forcing -5; otherwise checkDate decides as
			// in the guest handler, and case 1 books the member number stored in preferences.
			@Override
			public void onClick(View v) {

				// Manager do onVirtualGym para efeitos de timeout no ecran da
				// lista de aulas
				((OnVirtualGymClassActivity) context).resetDisconnectTimer();
				// LOOKUP CHECK TIME/DATE
				int checkHour = -1;

				// This reads the outer sharedPref; the local with the same name below is not yet
				// in scope here.
				if (sharedPref.contains("imprimirAulas")) {
					checkHour = -5;
				} else {
					checkHour = checkDate(item.horas);
				}

				final SharedPreferences sharedPref = context
						.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				switch (checkHour) {
				case 0:
					break;
				case -1:
					// Reservas ainda não abertas: indicar quanto tempo falta

					boolean preResSUC = preResStart.before(resStart);
					// Same waiting-time messages as the guest handler, titled string_33 for a
					// single opening time and string_50 for separate ones.
					if (Integer.parseInt(sharedPref.getString("preResStart",
							"0")) == Integer.parseInt(sharedPref.getString(
							"resStart", "0"))) {

						int OpenToReservation = Integer
								.parseInt(sharedPref.getString("preResStart",
										"0"));
						if (OpenToReservation < 0)
							OpenToReservation = OpenToReservation * -1;

						builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.string_33);

						if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
							if (TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_34),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toHours(diffTime),
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime) % 60));
							} else {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_35),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toHours(diffTime),
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime) % 60));
							}
						} else {
							if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_36),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime)));
							} else {
								builder.setMessage(String
										.format(context
												.getString(R.string.string_37),
												OpenToReservation,
												TimeUnit.MILLISECONDS
														.toMinutes(diffTime)));
							}
						}

						builder.create().show();
						break;
					} else {
						int OpenToPreReservation = Integer
								.parseInt(sharedPref.getString("preResStart",
										"0"));
						int OpenToReservation = Integer
								.parseInt(sharedPref.getString("resStart", "0"));

						if (OpenToPreReservation < 0)
							OpenToPreReservation = OpenToPreReservation * -1;
						if (OpenToReservation < 0)
							OpenToReservation = OpenToReservation * -1;

						builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.string_50);

						if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
							if (TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_38),
											OpenToReservation,
											OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toHours(diffTime),
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime) % 60));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_39),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toHours(diffTime),
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime) % 60));
								}
							} else {
								if (!finalVerificaGinasio) {
									builder.setMessage(String
											.format(context
													.getString(R.string.string_40),
													OpenToReservation,
													OpenToPreReservation,
													TimeUnit.MILLISECONDS
															.toHours(diffTime),
													TimeUnit.MILLISECONDS
															.toMinutes(diffTime) % 60));
								} else {
									builder.setMessage(String
											.format(context
													.getString(R.string.string_41),
													OpenToReservation,
													TimeUnit.MILLISECONDS
															.toHours(diffTime),
													TimeUnit.MILLISECONDS
															.toMinutes(diffTime) % 60));
								}
							}
						} else {
							if (TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_42),
											OpenToReservation, OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_44),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								}
							} else {
								if (!finalVerificaGinasio) {
									builder.setMessage(String.format(
											context.getString(R.string.string_45),
											OpenToReservation, OpenToPreReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								} else {
									builder.setMessage(String.format(
											context.getString(R.string.string_46),
											OpenToReservation,
											TimeUnit.MILLISECONDS
													.toMinutes(diffTime)));
								}
							}
						}

						builder.create().show();
					}

					break;
				case 1:
					// Member booking with convidado 0; btReservar stays disabled until the
					// response or the print task enables it again.
					ReserveRequest(item, sharedPref.getString("numSocio",
							""), btReservar, 0);
					btReservar.setEnabled(false);
					break;
				case -5:
					// Modo de impressão da lista de reservas da aula

					if (item.numVagasOcupadas <= 0) {
						rl.setBackgroundColor(Color.argb(70, 0, 0, 0));

						builder.setTitle(R.string.string_65);
						builder.setMessage(R.string.string_66);
						builder.create().show();
						break;
					} else {

						// Fetches today's reservations for the class and prints them; the button
						// is disabled inside that call.
						getDetailsOfGroupClass(item, btReservar);
						break;
					}

				// Booking time is over; in print mode this case is never reached, because
				// checkHour was forced to -5.
				case -2:
					// Hora de reserva já ultrapassada
					builder.setTitle(R.string.string_63);
					builder.setMessage(R.string.string_64);
					builder.create().show();
					break;

				}
			}
		};

		// The bar and the book button trigger the same handler.
		bt_marcacao.setOnClickListener(marcacao);

		// --------- btReservar

		btReservar.setOnClickListener(marcacao);

		// --------- btReservarConvidado

		btReservarConvidado.setOnClickListener(marcacaoConvidado);

		// Only shown for a class already booked, so cancellation always refers to this row's
		// booking id.
		btCancel.setOnClickListener(removeMarcacao);

		return vi;
	}


	/**
	 * Prints one booking ticket on the shared ClientPrinter in the background, then, on the UI
	 * thread, either finishes the screen or retries. reserva selects the name line: 0 prints the
	 * name alone, 1 appends string_86 in bold.
	 */
	private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

		ClassItem item;
		/**
		 * Starts true; doInBackground overwrites it with the result of openSocket and sets it
		 * false on any exception, and onPostExecute branches on it.
		 */
		boolean printed;
		boolean preReserve;
		String nome;
		String numSocio;
		Button botaomarcacao;
		int reserva;
		String numeroReserva;
		String guestString;
		String nomeSocioConvidado;

		/**
		 * The printed name comes from OnVirtualGymChooseClasses.nome followed by a dash when
		 * showName is Sim, else empty, not from the nome argument. guestString is always the
		 * default string_84 here.
		 */
		public PrinterJobTicket(ClassItem item, String nome, String numSocio,
				boolean preReserve, Button botao, int reserva,
				String numReserva) {
			this.item = item;

			SharedPreferences sharedPref = context.getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			if (sharedPref.getString("showName", "Não").equals("Sim"))
				this.nome = OnVirtualGymChooseClasses.nome + " - ";
			else
				this.nome = "";
			this.numSocio = numSocio;
			this.preReserve = preReserve;
			this.printed = true;
			this.botaomarcacao = botao;
			this.reserva = reserva;
			this.numeroReserva = numReserva;
			this.guestString = context.getString(R.string.string_84);

		}

		/**
		 * Same as the other constructor, plus a guest label: a null or empty name gives string_84,
		 * anything else string_85 formatted with that name.
		 */
		public PrinterJobTicket(ClassItem item, String nome, String numSocio,
				boolean preReserve, Button botao, int reserva,
				String numReserva, String nomeSocioConvidado) {
			this.item = item;

			SharedPreferences sharedPref = context.getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			if (sharedPref.getString("showName", "Não").equals("Sim"))
				this.nome = OnVirtualGymChooseClasses.nome + " - ";
			else
				this.nome = "";
			this.numSocio = numSocio;
			this.preReserve = preReserve;
			this.printed = true;
			this.botaomarcacao = botao;
			this.reserva = reserva;
			this.numeroReserva = numReserva;
			this.nomeSocioConvidado = nomeSocioConvidado;

			if (nomeSocioConvidado != null) {

				if (nomeSocioConvidado.equals("")) {
					this.guestString = context.getString(R.string.string_84);
				} else
					this.guestString = String.format(context
							.getString(R.string.string_85),
							nomeSocioConvidado);
			} else {
				this.guestString = context.getString(R.string.string_84);
			}
		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {

				SharedPreferences sharedPref = context.getSharedPreferences(
						"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date dataAtual = new Date();
				String dataHoje = formatter.format(dataAtual);

				StrategyPrinterContext context = ClientPrinter
						.getSingletonInstance().getContext();
				// printed takes the result of openSocket, but printing continues either way; only
				// an exception stops it in this method.
				printed = context.openSocket();

				boolean verificaGinasio = false;

				// Verificar se é o GINÁSIO
				for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++) {
					if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i]
							.equals("GinasioRM")) {
						verificaGinasio = true;
						break;
					}
				}

				// Gyms in this list print the member number without the name.
				boolean ginasioSemNumCliente = false;
				for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
					if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i]
							.equals("GinasioRM")) {
						ginasioSemNumCliente = true;
						break;
					}
				}

				// 76mm layout: the same content as the other branch with a four-space indent on
				// most lines; any other tipoImpresora, including the default 80mm, takes the else
				// branch.
				if (sharedPref.getString("tipoImpresora", "80mm").equals(
						"76mm")) {
					context.printString("    " + item.nomeAula + "\n",
							"center", "large");
					if (!verificaGinasio)
						context.printString("    (Prof. " + item.professor
								+ ")", "center", "small");
					context.printString("\n\n    " + dataHoje + " - "
							+ item.horas + "\n\n", "center", "largenotbold");
					if (reserva == 1) {

						if (!verificaGinasio) {
							// 1000000 is the member number the guest booking request sends, so
							// such a ticket prints guestString in bold instead of a member's name.
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										"    " + guestString.toUpperCase()
												+ " - ", "left", "bold");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString(
											"    "
													+ nome.toUpperCase()
													+ "N.: " + numSocio + " - ",
											"left", "");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							}
						} else {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										"    " + guestString.toUpperCase()
												+ " - ", "left", "bold");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("    N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString("    " + nome.toUpperCase(),
											"left", "");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							}
						}

					} else if (reserva == 0) {

						if (!verificaGinasio) {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										"    " + guestString.toUpperCase()
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ "\n", "left", "");
								else
									context.printString(
											"    " + nome.toUpperCase()
													+ "N.: " + numSocio + "\n",
											"left", "");
							}
						} else {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										"    " + guestString.toUpperCase()
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString(
											"    N.: " + numSocio + " - ",
											"left", "");
								else
									context.printString(
											"    " + nome.toUpperCase() + "\n",
											"left", "");
							}
						}
					}

					// Place, string_87 and the reservation number, which is empty when the booking
					// response had none.
					context.printString("    "
							+ item.local
							+

							CustomListViewClassesAdapter.this.context.getString(R.string.string_87)
							+ numeroReserva + "\n", "left", "");

					// Imprimir espaços para corte de ticket.
					if (sharedPref.getString("tipoImpresora", "80mm").equals(
							"58mm"))
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					else
						context.printString("\n", "left", "");
					context.cut();

				} else {
					// 80MM and 58MM format.
					context.printString(item.nomeAula + "\n", "center",
							"large");
					if (!verificaGinasio)
						context.printString("(Prof. " + item.professor + ")",
								"center", "small");
					context.printString("\n\n" + dataHoje + " - " + item.horas
							+ "\n\n", "center", "largenotbold");
					if (reserva == 1) {

						if (!verificaGinasio) {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										guestString.toUpperCase() + " - ",
										"left", "bold");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString(
											nome.toUpperCase() + "N.: "
													+ numSocio + " - ", "left",
											"");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							}
						} else {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										guestString.toUpperCase() + " - ",
										"left", "bold");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString(""
											+ nome.toUpperCase(), "left\n", "");
								context.printString(
										CustomListViewClassesAdapter.this.context
												.getString(R.string.string_86)
												+ "\n", "left", "bold");
							}
						}

					} else if (reserva == 0) {
						if (!verificaGinasio) {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										guestString.toUpperCase() + "\n",
										"left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString(
											nome.toUpperCase() + "N.: "
													+ numSocio + "\n", "left",
											"");
							}
						} else {
							if (numSocio.equals("1000000")) {
								// Cliente é convidado
								context.printString(
										guestString.toUpperCase() + "\n",
										"left", "bold");
							} else {
								if (ginasioSemNumCliente)
									context.printString("N.: " + numSocio
											+ " - ", "left", "");
								else
									context.printString(nome.toUpperCase()
											+ "\n", "left", "");
							}
						}
					}
					// The 80mm and 58mm layout writes the N.Reserva label directly instead of
					// string_87.
					context.printString(item.local + " - N.Reserva - "
							+ numeroReserva + "\n", "left", "");

					// Imprimir espaços para corte de ticket.
					if (sharedPref.getString("tipoImpresora", "80mm").equals(
							"58mm"))
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					else
						context.printString("\n", "left", "");
					// 58mm paper gets ten blank lines before the cut, any other width one.
					context.cut();
				}

				// Reached only when every print call succeeded; the failure path closes the socket
				// in the catch.
				context.closeSocket();
			} catch (Exception e) {
				printed = false;
				// The socket opened above is closed before a reprint opens another; with no printer
				// set there is no socket to close.
				if (ClientPrinter.getSingletonInstance().getContext().getStrategy() != null)
					ClientPrinter.getSingletonInstance().getContext().closeSocket();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			SharedPreferences sharedPref = context.getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if (!printed) {

				// Retries while use_printer is on and condicaoParagem is at most 1. The counter
				// lives on the adapter, is shared with PrinterJobTicketClients and is not reset
				// here, so 0 retries, 1 retries, and 2 gives up: at most three attempts in total.
				if (sharedPref.getBoolean("use_printer", false)
						&& condicaoParagem <= 1) {
					((OnVirtualGymClassActivity) context)
							.resetDisconnectTimer();
					condicaoParagem = condicaoParagem + 1;
					final String modoConexao = sharedPref.getString(
							"ModoConexao", "Bluetooth");
					// Bluetooth printers are retried by cycling the adapter: off, a 2 s wait, on,
					// a 5 s wait, then a new job. The CountDownTimers serve only as delays and
					// need the main looper, which onPostExecute runs on. Only an enabled adapter
					// is cycled; if it is already off, the failure is reported as below.
					if (modoConexao.equals("Bluetooth")) {
						// Reset BT adapter
						final BluetoothAdapter bluetoothadapter = BluetoothAdapter
								.getDefaultAdapter();
						if (bluetoothadapter.isEnabled()) {
							bluetoothadapter.disable();

							new CountDownTimer(2000, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									bluetoothadapter.enable();

									new CountDownTimer(5000, 1000) {
										public void onTick(
												long millisUntilFinished) {

										}

										public void onFinish() {
											// The retry always uses the seven-argument constructor
											// with reserva 1, so it prints string_86 and the
											// default guest label even when the first job did not.
											PrinterJobTicket print = new PrinterJobTicket(
													item, nome, numSocio,
													false, botaomarcacao, 1,
													numeroReserva);
											print.execute();

											return;
										}
									}.start();

									return;
								}
							}.start();
						} else {
							// Sem Bluetooth ligado não há nova tentativa
							progressDialog.dismiss();
							// Without an enabled adapter there is nothing to cycle, so the booking
							// is reported as made with a failed ticket.
							closeDialog("Reserva efectuada, mas ocorreu um erro na impressão do ticket.");
							sharedPref.edit().remove("backPressed").commit();
							sharedPref.edit().putString("btReservar", "Sim").commit();
							botaomarcacao.setEnabled(true);
						}
					} else {
						// Network and other connection modes retry at once, without a delay.
						PrinterJobTicket print = new PrinterJobTicket(item,
								nome, numSocio, false, botaomarcacao, 1,
								numeroReserva);
						print.execute();
					}

				} else {
					// Sem impressora ou tentativas esgotadas
					progressDialog.dismiss();
					// Gives up: the error is reported, backPressed is cleared, btReservar is
					// marked Sim and the button is enabled again; the screen stays open until the
					// dialog's Ok calls finish.
					StringBuilder infoLogin = new StringBuilder();
					infoLogin
							.append("Reserva efectuada, mas ocorreu um erro na impressão do ticket.");
					closeDialog(infoLogin.toString());

					sharedPref.edit().remove("backPressed").commit();
					sharedPref.edit().putString("btReservar", "Sim").commit();
					botaomarcacao.setEnabled(true);

				}
			} else {

				// Success: the progress dialog closes, the flags are updated, the button is
				// disabled and the screen finishes without any dialog.
				progressDialog.dismiss();

				sharedPref.edit().putString("btReservar", "Sim").commit();
				sharedPref.edit().remove("backPressed").commit();
				botaomarcacao.setEnabled(false);

				finish();
			}
		}

	}

	/**
	 * Overload for callers without a guest name; passes null.
	 */
	private void ReserveRequest(ClassItem item, String customer_id,
			Button botao, int convidado) {
		ReserveRequest(item, customer_id, botao, convidado, null);
	}

	/**
	 * Posts a booking for today's date and this class id. convidado 1 uses the guest method with
	 * member number 1000000 and the typed name when non-empty; convidado 0 uses the member method
	 * with customer_id. The numeric flag in the response selects the message, the preference
	 * updates and whether a ticket is printed.
	 */
	private void ReserveRequest(final ClassItem item, String customer_id,
			final Button botao, int convidado, final String nomeSocioConvidado) {

		progressDialog = ProgressDialog.show(this.context, "",
				this.context.getString(R.string.string_71));

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		final SharedPreferences sharedPref = this.context
				.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		Date dataAtual = new Date();
		String dia = formatter.format(dataAtual);

		String METHOD_STR = null;

		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try {
			if (convidado == 1) {
				METHOD_STR = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
				params.put("numSocio", "1000000");
				if (nomeSocioConvidado != null)
					if (!nomeSocioConvidado.equals(""))
						params.put("nomeSocioConvidado", nomeSocioConvidado);
			} else {
				if (convidado == 0) {
					METHOD_STR = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
					params.put("numSocio", customer_id);
				}
			}
			// backPressed is Sim while the request is pending; each outcome removes it, either
			// here or through the print task.
			sharedPref.edit().putString("backPressed", "Sim").commit();
			params.put("gymName", sharedPref.getString("gymName", ""));
			params.put("data_atividade", dia);
			params.put("idFuncionariosAtividadesGrupo",
					String.valueOf(item.idAula));
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception e) {

			e.printStackTrace();
		}

		RestClient.currentToken = this.context.getSharedPreferences(
				"com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");
		RestClient.postJson(this.context, Constants.BASE_URL,
				METHOD_STR, entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {
						String response = "";
						
						
						try {
							response = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// Dismissed before parsing, so the printing paths run with no progress
						// dialog on screen.
						progressDialog.dismiss();
						try {

							JSONObject jsonObject = new JSONObject(response);
							String infoLogin;

							// Flag 0 is a failed request with a fixed message.
							if (Integer
									.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 0) {

								// Erro ao fazer o pedido
								infoLogin = "Não foi possível fazer o pedido. Por favor, tente novamente.";

							} else if (Integer
									.parseInt(jsonObject
											.getString("successAddReservationOfClientToActivityGroupClasses")) == 1) {

								// Flag 1: the first element of the response array supplies the
								// name and member number for the ticket, and numberOfReservation
								// is optional, staying empty when absent. Without a printer
								// string_72 is shown and the button is not enabled again on this
								// path, whereas flags 2 and 7 enable it.
								JSONArray jsonArray = new JSONObject(response)
										.getJSONArray("addReservationOfClientToActivityGroupClasses");
								String nome = jsonArray.getJSONObject(0).getString("nome");
								String numSocio = jsonArray.getJSONObject(0).getString("numSocio");
								String numeroReserva = "";
								try {
									numeroReserva = jsonObject.getString("numberOfReservation");
								} catch (Exception e) {
								}

								if (!sharedPref.getBoolean("use_printer", false)) {
									infoLogin = context.getString(R.string.string_72);
									sharedPref.edit().putString("btReservar", "Sim").commit();
									sharedPref.edit().remove("backPressed").commit();
								} else {
									// With a printer the ticket uses reserva 0 and carries the
									// guest name; infoLogin stays null so no dialog competes with
									// the print task.
									new PrinterJobTicket(item, nome, numSocio,
											false, botao, 0, numeroReserva,
											nomeSocioConvidado).execute();
									infoLogin = null;
								}

							} else if (Integer
									.parseInt(jsonObject
											.getString("successAddReservationOfClientToActivityGroupClasses")) == 2) {

								// Flag 2 works like flag 1, but the message is string_73, the
								// ticket uses reserva 1 and no guest name is passed.
								JSONArray jsonArray = new JSONObject(response)
										.getJSONArray("addReservationOfClientToActivityGroupClasses");
								String nome = jsonArray.getJSONObject(0).getString("nome");
								String numSocio = jsonArray.getJSONObject(0).getString("numSocio");
								String numeroReserva = "";
								try {
									numeroReserva = jsonObject.getString("numberOfReservation");
								} catch (Exception e) {
								}

								if (!sharedPref.getBoolean("use_printer", false)) {
									infoLogin = context.getString(R.string.string_73);
									sharedPref.edit().putString("btReservar", "Sim").commit();
									sharedPref.edit().remove("backPressed").commit();
									botao.setEnabled(true);
								} else {
									new PrinterJobTicket(item, nome, numSocio,
											false, botao, 1, numeroReserva)
											.execute();
									infoLogin = null;
								}

							} else if (Integer
									.parseInt(jsonObject
											.getString("successAddReservationOfClientToActivityGroupClasses")) == 3) {

								// Flags 3 to 6, 8, 10 and 11 only show their own string and
								// restore the button and preference flags.
								infoLogin = context
										.getString(R.string.string_74);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);

							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 4) {

								infoLogin = context.getString(R.string.string_75);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);
							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 5) {

								infoLogin = context.getString(R.string.string_76);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);

							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 6) {

								infoLogin = context.getString(R.string.string_77);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);

							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 7) {

								// Flag 7 works like flag 2 with string_78 as the message.
								JSONArray jsonArray = new JSONObject(response)
										.getJSONArray("addReservationOfClientToActivityGroupClasses");
								String nome = jsonArray.getJSONObject(0).getString("nome");
								String numSocio = jsonArray.getJSONObject(0).getString("numSocio");
								boolean usePrinter = sharedPref.getBoolean("use_printer", false);
								String numeroReserva = "";
								try {
									numeroReserva = jsonObject.getString("numberOfReservation");
								} catch (Exception e) {
								}

								if (!usePrinter) {
									infoLogin = context.getString(R.string.string_78);
									sharedPref.edit().putString("btReservar", "Sim").commit();
									sharedPref.edit().remove("backPressed").commit();
									botao.setEnabled(true);
								} else {
									new PrinterJobTicket(item, nome, numSocio,
											false, botao, 1, numeroReserva)
											.execute();
									infoLogin = null;
								}

							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 8) {

								infoLogin = context.getString(R.string.string_79);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);
							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 9) {

								// Flag 9 reports the pre-reservation end offset as a positive
								// count, e.g. preResEnd -60 shows 60.
								int EndOfPreReservation = Integer
										.parseInt(sharedPref.getString(
												"preResEnd", "0"));
								if (EndOfPreReservation < 0)
									EndOfPreReservation *= -1;

								infoLogin = String
										.format(context
												.getString(R.string.string_80),
												EndOfPreReservation);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);
							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 10) {

								infoLogin = context.getString(R.string.string_81);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);

							} else if (Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClasses")) == 11) {

								infoLogin = context.getString(R.string.string_82);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);

							} else {

								// Any other flag shows the server's message field when present,
								// else string_83.
								if (jsonObject
										.has("messageAddReservationOfClientToActivityGroupClasses"))
									infoLogin = jsonObject
											.getString("messageAddReservationOfClientToActivityGroupClasses");
								else
									infoLogin = context.getString(R.string.string_83);

								sharedPref.edit().putString("btReservar", "Sim").commit();
								sharedPref.edit().remove("backPressed").commit();
								botao.setEnabled(true);
							}
							
							// A top-level message field replaces infoLogin for every flag,
							// including the printing paths where it was null, so a dialog then
							// appears alongside the print task.
							if (jsonObject.has("message"))
								infoLogin = jsonObject.getString("message");

							// Sem mensagem quando o ticket está a ser impresso
							if (infoLogin != null)
								closeDialog(infoLogin);
						} catch (Exception e) {

							// Any parse error, including a missing or non-numeric flag or an empty
							// response array, restores the button and flags and shows string_32.
							e.printStackTrace();
							progressDialog.dismiss();

							sharedPref.edit().putString("btReservar", "Sim").commit();
							sharedPref.edit().remove("backPressed").commit();
							botao.setEnabled(true);
							closeDialog(context
									.getString(R.string.string_32));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] data, Throwable error) {

						// Network or HTTP failure restores state and shows a toast instead of
						// closeDialog, so the screen stays open for another attempt.
						sharedPref.edit().putString("btReservar", "Sim").commit();
						sharedPref.edit().remove("backPressed").commit();
						botao.setEnabled(true);

						progressDialog.dismiss();
						Toast.makeText(context,
								context.getString(R.string.string_32),
								Toast.LENGTH_LONG).show();

					}
				});
	}

	/**
	 * Removes imprimirAulas before closing the hosting activity, so the class list opens next time
	 * in booking mode. Exceptions, such as a context of another type, are swallowed.
	 */
	private void finish() {
		try {

			SharedPreferences sharedPref = this.context.getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			sharedPref.edit().remove("imprimirAulas").commit();

			((OnVirtualGymClassActivity) context).finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Posts to the UI thread, since callers include HTTP callbacks and print tasks. It closes the
	 * activity's own dialog first, then shows an info dialog whose Ok button calls finish, so
	 * acknowledging any message closes the screen.
	 */
	private void closeDialog(final String msg) {
		try {
			((OnVirtualGymClassActivity) context)
					.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							((OnVirtualGymClassActivity) context)
									.closeDialog();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("Informação");
							builder.setMessage(msg);
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											finish();
										}
									});
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.create().show();

						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Loads today's reservations for a class and prints them. btReservar is disabled at the start
	 * and is enabled again only by PrinterJobTicketClients.onPostExecute, so a zero flag or a
	 * failed request leaves it disabled.
	 */
	private void getDetailsOfGroupClass(final ClassItem item, final Button btReservar) {

		progressDialog = ProgressDialog.show(this.context, "",
				"A carregar detalhes...");

		arraySenhas = new ArrayList<SenhaItem>();
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	    final String dia = format.format(date);

		btReservar.setEnabled(false);

		RequestParams params = new RequestParams();
		// Sent as query parameters on a GET, unlike the booking calls, which post JSON.
		params.put("fk_idFuncionariosAtividadesGrupo", item.idAula);
		params.put("dia", dia);

		RestClient.currentToken = this.context.getSharedPreferences(
				"com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");
		RestClient.get(
				"apiGroupClasses.php?method=getDetailsGroupClassFromEmployee",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {

						String response = "";
						
						try {
							response = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							JSONObject jsonObject = new JSONObject(response);

							// A zero flag only closes the progress dialog, without any message.
							if (Integer
									.parseInt(jsonObject
											.getString("successGetDetailsGroupClassFromEmployee")) == 0) {

								progressDialog.dismiss();
							} else {
								jsonObject = new JSONObject(response);

								JSONArray jsonArray = jsonObject
										.getJSONArray("getDetailsGroupClassFromEmployee");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject explrObject = jsonArray
											.getJSONObject(i);
									// Only entries whose typereturn is reservas become SenhaItems;
									// data_registo is kept as the reservation time for
									// convertDate.
									if (explrObject.getString("typereturn")
											.equals("reservas")) {
										SenhaItem senhaItem = new SenhaItem(
												explrObject
														.getString("numSocio"),
												explrObject
														.getString("data_registo"),
												explrObject
														.getString("nome"));
										arraySenhas.add(senhaItem);

									}
								}

								// The task receives the list itself, which the retries reuse.
								PrinterJobTicketClients printClients = new PrinterJobTicketClients(
										arraySenhas, item.nomeAula, btReservar,
										item.professor, item.horas, item.local);
								printClients.execute();

							}
						} catch (Exception e) {
							progressDialog.dismiss();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] data, Throwable error) {

						progressDialog.dismiss();
					}
				});

	}

	/**
	 * Value holder for one printed reservation: member number, registration stamp (data_registo,
	 * later reduced by convertDate) and member name.
	 */
	public class SenhaItem {
		public String numSocio;
		public String horaReserva;
		public String nomeSocio;

		public SenhaItem(String numSocio, String horaReserva, String nomeSocio) {
			this.numSocio = numSocio;
			this.horaReserva = horaReserva;
			this.nomeSocio = nomeSocio;
		}

		public String getNumSocio() {
			return this.numSocio;
		}

		public String getHoraReserva() {
			return this.horaReserva;
		}

		public String getNomeSocio() {
			return this.nomeSocio;
		}

	}

	/**
	 * Keeps only the time part of a yyyy-MM-dd HH:mm:ss stamp, e.g. one ending in 14:05:30 returns
	 * 14:05:30. On a parse failure dateTemp stays null and format throws, which inside
	 * PrinterJobTicketClients reaches its catch and marks the print as failed.
	 */
	public String convertDate(String date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTemp = null;
		try {
			dateTemp = formatter.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		formatter = new SimpleDateFormat("HH:mm:ss");
		return formatter.format(dateTemp);
	}
	
	
	/**
	 * Prints a header for the class and one block per reservation, with the same retry scheme and
	 * shared counter as PrinterJobTicket. An empty list prints the header alone.
	 */
	private class PrinterJobTicketClients extends AsyncTask<Void, Void, Void> {

		String nomeAula;
		ArrayList<SenhaItem> clientesImprimir;
		boolean printed;
		Button botaoMarcacao;
		String profAula;
		String horaAula;
		String localAula;
		
		public PrinterJobTicketClients(ArrayList<SenhaItem> clientesImprimir,
				String nomeAula, Button btReservar, String profAula, String horaAula,
				String localAula) {
			this.clientesImprimir = clientesImprimir;
			this.nomeAula = nomeAula;
			this.profAula = profAula;
			this.horaAula = horaAula;


			this.printed = true;
			this.localAula = localAula;
			this.botaoMarcacao = btReservar;

		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {

				SharedPreferences sharedPref = context.getSharedPreferences(
						"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date dataAtual = new Date();
				String dataHoje = formatter.format(dataAtual);

				StrategyPrinterContext context = ClientPrinter
						.getSingletonInstance().getContext();
				// As in PrinterJobTicket, printing continues whatever openSocket returns; only an
				// exception marks the job failed.
				printed = context.openSocket();
				
				boolean verificaGinasio = false;

				// Verificar se é o GINÁSIO
				for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++) {
					if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i]
							.equals("GinasioRM")) {
						verificaGinasio = true;
						break;
					}
				}
				
				boolean ginasioSemNumCliente = false;
				for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
					if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i]
							.equals("GinasioRM")) {
						ginasioSemNumCliente = true;
						break;
					}
				}
				// 76mm gets a four-space indent; any other width, including the default 80mm, uses
				// the unindented else branch.
				if (sharedPref.getString("tipoImpresora", "80mm").equals("76mm")) {
					// Impressão para impressora de 76mm
					// AULA
					context.printString("    " + this.nomeAula + "\n", "center", "large");

					context.printString("    " + dataHoje + " - " + this.horaAula + " | " + this.localAula + "\n", "center","bold");
					
					// NÃO É GINÁSIO, IMPRIME NOME DO PROFESSOR
					if (!verificaGinasio) {
						context.printString("    (Prof. " + this.profAula + ")\n","center", "small");
					}

					context.printString("\n    LISTA DE RESERVAS:\n\n", "left", "bold");
					
					//CLIENTES
					for (SenhaItem item : clientesImprimir) {
											
						// Gyms without member numbers print name and reservation time; the others
						// add N.: and the member number on the time line.
						if(ginasioSemNumCliente){
							
							context.printString("    " + item.getNomeSocio() + "\n", "left", "");
							
							context.printString("    "+ "Hora Reserva: " + convertDate(item.getHoraReserva())+ "\n", "left", "");
							
							// Pular linha
							context.printString("\n", "left", "");

						}else{
							
							context.printString("    " + item.getNomeSocio() + "\n", "left", "");
							
							context.printString("    "+ "N.: " + item.getNumSocio() + " - Hora Reserva: " + convertDate(item.getHoraReserva())+ "\n", "left", "");
							
							// Pular linha
							context.printString("\n", "left", "");
							
						}
						
					}

					if (sharedPref.getString("tipoImpresora", "80mm").equals("58mm")) {
						// 58mm - Imprimir 10 linhas em branco
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						// 76mm - Imprimir 1 linha em branco
						context.printString("\n", "left", "");
					}
				} else {
					// Impressão para impressora de 58mm e 80mm

					// AULA
					context.printString(this.nomeAula + "\n", "center", "large");
					context.printString(dataHoje + " - " + this.horaAula + " | " + this.localAula + "\n", "center","bold");

					// NÃO É GINÁSIO, IMPRIME NOME DO PROFESSOR
					if (!verificaGinasio) {
						context.printString("(Prof. " + this.profAula + ")\n","center", "small");
					}

					context.printString("\nLISTA DE RESERVAS:\n\n", "left", "bold");
					
					//CLIENTES
					for (SenhaItem item : clientesImprimir) {
											
						if(ginasioSemNumCliente){
							
							context.printString(item.getNomeSocio() + "\n","left", "");
							
							context.printString("Hora Reserva: " + convertDate(item.getHoraReserva())+ "\n", "left", "");
							
							// Pular linha
							context.printString("\n", "left", "");

						}else{
							
							context.printString(item.getNomeSocio() + "\n","left", "");
							
							context.printString("N.: " + item.getNumSocio() + " - Hora Reserva: " + convertDate(item.getHoraReserva())+ "\n", "left", "");
							
							// Pular linha
							context.printString("\n", "left", "");
							
						}
						
					}

					// 58mm paper gets ten blank lines before the cut at the end, 80mm one.
					if (sharedPref.getString("tipoImpresora", "80mm").equals("58mm")) {
						// 58mm - Imprimir 10 linhas em branco
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						// 80mm - Imprimir 1 linha em branco
						context.printString("\n", "left", "");
					}
					
					
				}
					
				// The cut comes once after the whole list, so all reservations come out on one
				// slip.
				context.cut();
				context.closeSocket();
			} catch (Exception e) {
				printed = false;
				// The socket opened above is closed before a reprint opens another; with no printer
				// set there is no socket to close.
				if (ClientPrinter.getSingletonInstance().getContext().getStrategy() != null)
					ClientPrinter.getSingletonInstance().getContext().closeSocket();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			// Enabled at the start for every outcome, which also undoes the disabling done in
			// getDetailsOfGroupClass.
			botaoMarcacao.setEnabled(true);
			SharedPreferences sharedPref = context.getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if (!printed) {

				// Same limit as for single tickets; the counter is shared, so failures of either
				// task use up the same attempts.
				if (sharedPref.getBoolean("use_printer", false)
						&& condicaoParagem <= 1) {
					((OnVirtualGymClassActivity) context)
							.resetDisconnectTimer();
					condicaoParagem = condicaoParagem + 1;
					final String modoConexao = sharedPref.getString("ModoConexao",
							"Bluetooth");
					// Bluetooth is cycled with the same off, 2 s, on, 5 s sequence before a new
					// job starts.
					if (modoConexao.equals("Bluetooth")) {
						// Reset BT adapter
						final BluetoothAdapter bluetoothadapter = BluetoothAdapter
								.getDefaultAdapter();
						if (bluetoothadapter.isEnabled()) {
							bluetoothadapter.disable();

							new CountDownTimer(2000, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									bluetoothadapter.enable();

									new CountDownTimer(5000, 1000) {
										public void onTick(
												long millisUntilFinished) {

										}

										public void onFinish() {
											// The retry reuses the same list and class details, so
											// the output is unchanged.
											PrinterJobTicketClients print = new PrinterJobTicketClients(
													clientesImprimir, nomeAula,
													botaoMarcacao, profAula, horaAula, localAula);
											print.execute();

											return;
										}
									}.start();

									return;
								}
							}.start();
						} else {
							// Sem Bluetooth ligado não há nova tentativa
							progressDialog.dismiss();
							closeDialog("Ocorreu um erro na impressão do ticket.");
							sharedPref.edit().putString("btReservar", "Sim").commit();
							sharedPref.edit().remove("backPressed").commit();
						}
					} else {
						PrinterJobTicketClients print = new PrinterJobTicketClients(
								clientesImprimir, nomeAula,
								botaoMarcacao, profAula, horaAula, localAula);
						print.execute();

					}

				} else {
					// Sem impressora ou tentativas esgotadas
					progressDialog.dismiss();
					
					closeDialog("Ocorreu um erro na impressão do ticket.");

					sharedPref.edit().putString("btReservar", "Sim").commit();
					sharedPref.edit().remove("backPressed").commit();
					botaoMarcacao.setEnabled(true);

				}
			} else {

				// Success: the progress dialog closes, the flags are updated and the screen
				// finishes without any dialog.
				progressDialog.dismiss();

				sharedPref.edit().putString("btReservar", "Sim").commit();
				sharedPref.edit().remove("backPressed").commit();

				finish();
			}
		}
	}

}
