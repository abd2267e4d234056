/*
 * Provides two UI helpers: a survey dialog backed by a WebView, and a clock shown in a TextView.
 * showNPSInquiry builds the survey URL from stored preferences and shows a full-screen dimmed
 * dialog that loads the page. The page talks back through console messages, and the Ignore button
 * posts the survey id to the server. setClock starts a background thread that posts the time to
 * the caller's thread once a second. A volatile flag and thread reference, shared with stopClock,
 * let the clock be stopped or replaced.
 */
package com.peltelin.GinasioRM.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GinasioRM.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutUtilities {

    /**
     * This flag is written by setClock and stopClock and read by the clock thread and its posted
     * updates. It is volatile so those threads see the change.
     */
    private static volatile boolean clockAtive;
    /**
     * This holds the most recently started clock thread. Older threads compare themselves with it
     * and end when they differ.
     */
    private static volatile Thread clockThread;


    /**
     * This method must run on the UI thread, because it creates a Handler and a dialog. It reads
     * the member number and token from the "com.onvirtualgym.tablet" preferences.
     */
    public static void showNPSInquiry(final Activity activity, final int idQuestionariosNPS,
                                      final int idTipoQuestionariosNPS) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final StringBuilder url = new StringBuilder(ConstantsNew.URL_INQUIRY);

        // For member "123", type 2 and survey 45, the URL becomes URL_INQUIRY + "123/c/2/45/6/1/"
        // followed by the token.
        url.append(sharedPreferences.getString("numSocio", "")).append("/");
        url.append("c").append("/");
        url.append(idTipoQuestionariosNPS).append("/");
        url.append(idQuestionariosNPS).append("/");
        url.append(6).append("/");
        url.append(1).append("/");
        // O token não é escrito no log
        final String urlWithoutToken = url.toString();
        url.append(sharedPreferences.getString("accessToken", "")); // accessToken

        Log.d("RESTCLIENT", "url -> " + urlWithoutToken);


        // The screen size becomes the minimum size of the content, so the dialog covers the whole
        // display.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View customView = LayoutInflater.from(activity).inflate(R.layout.nps_inquiry, null);
        customView.setFocusable(true);
        alertDialogBuilder.setView(customView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // before any view is added

        alertDialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        alertDialog.show();


        final Window window = alertDialog.getWindow();
        if (window != null) {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The dim flag and amount are applied to the dialog's window after show. A value of
            // 0.9 darkens the screen behind almost fully.
            window.setDimAmount(0.9f);
        }


        LinearLayout content = (LinearLayout) customView.findViewById(R.id.linearLayoutFirst);
        content.setMinimumHeight(height);
        content.setMinimumWidth(width);


        final WebView webView = (WebView) customView.findViewById(R.id.webView);
        final EditText editText = (EditText) customView.findViewById(R.id.editText);
        // The EditText stays hidden. It only receives focus so the soft keyboard has a target when
        // the page asks for it.
        editText.setVisibility(View.GONE);

        // The WebView stays hidden until onPageFinished, so the page is not shown while it loads.
        // JavaScript is on and caching is off, so each load fetches the current survey.
        webView.setVisibility(View.GONE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation loads inside the same WebView instead of leaving for an external
                // browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String urlInquiry) {
                webView.setVisibility(View.VISIBLE);
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // The page signals through console messages. "openKeyboardAndroid" opens the
                // keyboard, and any other message, including errors, is treated as the end of the
                // survey: the stored survey keys are removed and the dialog closes. Returning true
                // suppresses the default console logging.
                if (cm.message().toString().equals("openKeyboardAndroid")) {

                    try {
                        editText.requestFocus();
                        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    } catch (Exception e) {
                    }

                } else {
                    sharedPreferences.edit().remove("idQuestionariosNPS").apply();
                    sharedPreferences.edit().remove("idTipoQuestionarioNPS").apply();
                    alertDialog.dismiss();
                }
                return true;
            }
        });


        Log.d("RESTCLIENT", urlWithoutToken);

        // The Handler is bound to the calling thread's looper. Posting defers the load until the
        // current task, including the dialog setup, has finished.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                webView.loadUrl(url.toString());
            }
        });


        final TextView buttonBack = (TextView) customView.findViewById(R.id.textViewBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        final TextView buttonIgnore = (TextView) customView.findViewById(R.id.textViewIgnore);
        buttonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //O idQuestionarios do NPS a ser ignorado poe ser logo removida
                sharedPreferences.edit().remove("idQuestionariosNPS").apply();

                final JSONObject data = new JSONObject();

                try {
                    data.put("fk_idQuestionarios", idQuestionariosNPS);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = new StringEntity(data.toString(), "UTF-8");
                // If no token is stored, the literal "accessToken" is used as the token.
                RestClient.currentToken = activity.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                        .getString("accessToken", "accessToken");

                // The post is asynchronous and its result is not used. The dialog closes right
                // away without waiting. Unlike the console path, only idQuestionariosNPS is
                // removed here.
                RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, ConstantsNew.IGNORE_IQUIRY, entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        try {
                            String str = new String(bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    }
                });


                alertDialog.dismiss();
            }
        });

    }

    /**
     * Starts a thread that posts the current time as HH:mm:ss to textViewClock once a second. It
     * must be called from a thread with a Looper, because the Handler posts back to it. The thread
     * ends once a later call has started another, or after its tick following stopClock.
     */
    public static void setClock(final TextView textViewClock) {
        clockAtive = true;
        // SimpleDateFormat is used only by this clock thread, so it is not shared across threads.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        final Handler hander = new Handler();
        final Runnable clockTask = new Runnable() {
            @Override
            public void run() {
                boolean running = true;
                while (running) {
                    // The running check is computed before each tick, so one more tick is posted
                    // after the stop or the replacement. For example, after stopClock the thread
                    // wakes, sets running to false, posts a tick that clears the text, sleeps 1 s
                    // and exits.
                    running = clockAtive && clockThread == Thread.currentThread();
                    final Date date = new Date();
                    final String dateString = sdf.format(date);
                    // View updates are posted to the Handler's thread, because the TextView must
                    // not be touched from this background thread.
                    hander.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tick after stopClock sets empty text.
                            if (clockAtive) {
                                textViewClock.setVisibility(View.VISIBLE);
                                textViewClock.setText(dateString);
                            } else textViewClock.setText("");
                        }
                    });
                    try {
                        // An interrupt is only logged and the loop continues. Sleeping 1000 ms
                        // plus the work in each loop can drift, so the shown seconds may
                        // occasionally skip.
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        };
        // clockThread is assigned before start, so the new thread sees itself as current, while
        // any older thread sees the new value and ends.
        clockThread = new Thread(clockTask);
        clockThread.start();
    }

    /**
     * Clears the flag of the clock started with setClock, which then empties its text and ends.
     */
    public static void stopClock() {
        // The flag is shared, so this stops every running clock thread. A later setClock sets it
        // true again.
        clockAtive = false;
    }

}
