/*
 * Builds the settings screen. onCreateView wires each button and spinner to a handler that writes
 * one key of appState.prefs and, when the value really changed, broadcasts a local
 * "SettingsChanged" intent. The fragment's own receiver is live from onStart to onStop and answers
 * that intent with updateUI, which reads the same keys back into button labels and spinner
 * selections; the changed-value checks in the handlers keep this write-and-read loop from
 * repeating. Sign-in, Facebook sign-in and registration post JSON to the server through
 * appState.requestQueue, store the returned token and user data, and end with the same broadcast.
 * appState is fetched in onCreate and must exist before the views, receiver or handlers use it.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallalix.gpstrkmini_android.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the views found in onCreateView as fields so updateUI, which runs later from onStart and
 * from the receiver, can set them without searching the layout again.
 */
public class SettingsFragment extends android.support.v4.app.Fragment {
    Button gpstrknetBtn;
    Button signInOutBtn;
    /**
     * Set only by updateUI, from whether a non-empty ServerAccessToken is stored; the sign-in
     * button reads it to choose between the sign-out dialog and the sign-in choices, so it
     * reflects the stored token as of the last updateUI.
     */
    boolean signedIn;
    TextView usernameTxt;
    TextView expiresAtTxt;
    Button gotoGpstrknetBtn;
    Button timeIntervalBtn;
    Spinner reportSpinner;
    Spinner formatSpinner;
    Spinner mapCacheSizeSpinner;
    Button clearMapCacheBtn;
    Spinner horizLengthSpinner;
    Spinner altitudeSpinner;
    Spinner speedSpinner;
    Spinner coordinateSpinner;
    Button helpBtn;
    Button aboutBtn;

    /**
     * Shared state from TrackManager.initInstance, assigned in onCreate; the handlers here read
     * prefs, localBroadcastManager, requestQueue, exporter or measuringState from it.
     */
    TrackManager appState;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop; it calls updateUI on
     * each "SettingsChanged" broadcast, including the ones this fragment sends itself.
     */
    BroadcastReceiver settingsChangedReceiver;

    /**
     * Recolors the lines around a NumberPicker's selected value by reaching the picker's private
     * mSelectionDivider field through reflection and replacing its drawable with a solid
     * ColorDrawable. Fields are looked up by name on NumberPicker itself; if no field has that
     * name the loop ends and the picker keeps its usual look. Reflection errors are printed and
     * ignored, so the dialog still opens either way.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Only one field can have this name, so the search stops after the first match
                // whether or not setting it succeeded.
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.discardMessage("SettingsFragment.onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackUtils.discardMessage("SettingsFragment.onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        gpstrknetBtn = (Button) view.findViewById(R.id.gpstrknetBtn);
        signInOutBtn = (Button) view.findViewById(R.id.signInOutBtn);
        usernameTxt = (TextView) view.findViewById(R.id.usernameTxt);
        expiresAtTxt = (TextView) view.findViewById(R.id.expiresAtTxt);
        gotoGpstrknetBtn = (Button) view.findViewById(R.id.gotoGpstrknetBtn);
        timeIntervalBtn = (Button) view.findViewById(R.id.timeIntervalBtn);
        final View reportTypeView = view.findViewById(R.id.reportType);
        reportSpinner = (Spinner) reportTypeView.findViewById(R.id.reportSpn);
        final View formatTypeView = view.findViewById(R.id.formatType);
        formatSpinner = (Spinner) view.findViewById(R.id.formatSpn);
        final View mapCacheView = view.findViewById(R.id.mapCache);
        mapCacheSizeSpinner = (Spinner) view.findViewById(R.id.mapCacheSizeSpn);
        clearMapCacheBtn = (Button) view.findViewById(R.id.clearMapCacheBtn);
        horizLengthSpinner = (Spinner) view.findViewById(R.id.horizLengthSpn);
        altitudeSpinner = (Spinner) view.findViewById(R.id.altitudeSpn);
        speedSpinner = (Spinner) view.findViewById(R.id.speedSpn);
        final TextView coordinateTxt = (TextView) view.findViewById(R.id.coordinateTxt);
        coordinateSpinner = (Spinner) view.findViewById(R.id.coordinateSpn);
        helpBtn = (Button) view.findViewById(R.id.helpBtn);
        aboutBtn = (Button) view.findViewById(R.id.aboutBtn);

        // Both sides are the same literal, so this block always runs and the report, format, map
        // cache and coordinate rows are hidden; the listeners set on those spinners below are
        // still attached.
        if ("gpstrkmini".equals("gpstrkmini")) {
            reportTypeView.setVisibility(View.GONE);
            formatTypeView.setVisibility(View.GONE);
            mapCacheView.setVisibility(View.GONE);
            coordinateTxt.setVisibility(View.GONE);
            coordinateSpinner.setVisibility(View.GONE);
        }

        gpstrknetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showService();
            }
        });

        // Signing in or out is refused while measuring, so the account cannot change in the middle
        // of a recording.
        signInOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-zero measuringState counts as measuring; the toast replaces the action
                // and nothing is stored.
                if (appState.measuringState != 0) {
                    TrackUtils.showToast(getString(R.string.CannotChangeSettingWhileMeasuring));
                    return;
                }

                // signedIn comes from the last updateUI, which onStart runs before the user can
                // tap, so the choice matches the stored token at that time.
                if (signedIn) showSignOutDialog();
                else showSignInChoiceDialog();
            }
        });

        // Tint the button background through the support library's tintable button.
        final int txtColor = getResources().getColor(R.color.accentColor5);

        // A state list whose only state set is empty matches every state, so the accent color
        // applies whether the button is pressed, focused or idle. The cast requires the layout to
        // yield an AppCompatButton for this id.
        final ColorStateList backgroundTintList =
                new ColorStateList(new int[][]{new int[]{}}, new int[]{txtColor});
        ((android.support.v7.widget.AppCompatButton) gotoGpstrknetBtn).setSupportBackgroundTintList(backgroundTintList);

        gotoGpstrknetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebsite();
            }
        });

        timeIntervalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appState.measuringState != 0) {
                    TrackUtils.showToast(getString(R.string.CannotChangeSettingWhileMeasuring));
                    return;
                }

                showTimeIntervalDialog();
            }
        });

        // Blocking happens at touch time rather than in onItemSelected, so the stored report type
        // is never changed and then reverted.
        reportSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (appState.measuringState != 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        TrackUtils.showToast(getString(R.string.CannotChangeSettingWhileMeasuring));
                    }
                    // Returning true consumes every event of the gesture, so the spinner never
                    // opens its list; the toast is limited to ACTION_DOWN so one tap shows it
                    // once, not again for each move or up event.
                    return true;
                }
                return false;
            }
        });

        reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without a row view the selection is ignored and nothing is written.
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment reportSpn.onItemSelected view is null.");
                    return;
                }

                // Positions map to stored strings in the same order updateUI's switch on
                // ReportType maps them back: 0 none, 1 gpstrknet, 2 dropbox.
                String reportType = null;
                switch (position) {
                    case 0: reportType = "none"; break;
                    case 1: reportType = "gpstrknet"; break;
                    case 2: reportType = "dropbox"; break;
                }

                // Writing and broadcasting only on a real change matters because updateUI's
                // setSelection can fire this listener again; with equal values that echo stops
                // here instead of sending another broadcast. An absent key reads as the empty
                // string, so the first selection always writes.
                String curValue = appState.prefs.getString("ReportType", "");
                if (!reportType.equals(curValue)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("ReportType", reportType);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Unlike the other spinners, the format spinner gets its rows from FormatSpinnerAdapter in
        // code; the order of those rows must match the five positions below.
        formatSpinner.setAdapter(new FormatSpinnerAdapter(getActivity()));
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment formatSpn.onItemSelected view is null.");
                    return;
                }

                // Positions 0 to 4 give kml, kmz, ekml, ekmz and gpx, the same order as updateUI's
                // FormatType cases; updateUI's default of ekmz selects position 3.
                String formatType = null;
                switch (position) {
                    case 0: formatType = "kml"; break;
                    case 1: formatType = "kmz"; break;
                    case 2: formatType = "ekml"; break;
                    case 3: formatType = "ekmz"; break;
                    case 4: formatType = "gpx"; break;
                }

                // Same changed-value check as the report spinner, so the echo from updateUI's
                // setSelection writes nothing.
                String curValue = appState.prefs.getString("FormatType", "");
                if (!formatType.equals(curValue)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("FormatType", formatType);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mapCacheSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("mapCacheSizeSpn.onItemSelected view is null.");
                    return;
                }

                // Rows map to tile counts 100, 1000 and 10000; any position beyond 2 stores -1,
                // which updateUI's switch does not match, so that value leaves the spinner where
                // it was.
                int cacheSize;
                switch (position) {
                    case 0: cacheSize = 100; break;
                    case 1: cacheSize = 1000; break;
                    case 2: cacheSize = 10000; break;
                    default: cacheSize = -1;
                }
                // The absent-key default here is -1, not updateUI's 1000, so on a first run
                // picking the 1000 row still counts as a change. Example: nothing stored and
                // position 1 selected gives 1000 != -1, so MapCacheSize becomes 1000 and
                // SettingsChanged goes out.
                int cacheSize0 = appState.prefs.getInt("MapCacheSize", -1);

                if (cacheSize != cacheSize0) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putInt("MapCacheSize", cacheSize);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        clearMapCacheBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearMapCacheDialog();
            }
        });

        // The unit spinners store the text of the chosen row rather than a position.
        horizLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment horizLengthSpn.onItemSelected view is null.");
                    return;
                }

                // Because the displayed text is stored, updateUI's cases "m", "ft" and "nm" must
                // equal the spinner's labels, or the selection is not restored on the next
                // updateUI.
                String lengthUnit = ((TextView) view).getText().toString();
                String lengthUnit0 = appState.prefs.getString("LengthUnit", "");

                // An absent key reads as "", which no label equals, so the first selection is
                // always saved.
                if (!lengthUnit.equals(lengthUnit0)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("LengthUnit", lengthUnit);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        altitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment altitudeSpn.onItemSelected view is null.");
                    return;
                }

                // Stored as displayed text; updateUI restores only "m" and "ft".
                String altitudeUnit = ((TextView) view).getText().toString();
                String altitudeUnit0 = appState.prefs.getString("AltitudeUnit", "");

                if (!altitudeUnit.equals(altitudeUnit0)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("AltitudeUnit", altitudeUnit);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment speedSpn.onItemSelected view is null.");
                    return;
                }

                // Stored as displayed text; updateUI restores "km/h", "mph", "kts", "min/km" and
                // "min/mi" in that row order.
                String speedUnit = ((TextView) view).getText().toString();
                String speedUnit0 = appState.prefs.getString("SpeedUnit", "");

                if (!speedUnit.equals(speedUnit0)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("SpeedUnit", speedUnit);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        coordinateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    TrackUtils.discardMessage("SettingsFragment coordinateSpn.onItemSelected view is null.");
                    return;
                }

                // Stored as displayed text; updateUI restores "D", "DM" and "DMS" as rows 0 to 2.
                String coordinateUnit = ((TextView) view).getText().toString();
                String coordinateUnit0 = appState.prefs.getString("CoordinateUnit", "");

                if (!coordinateUnit.equals(coordinateUnit0)) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("CoordinateUnit", coordinateUnit);
                    editor.commit();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Help, about and the service button each hand off to a method that picks a dialog or an
        // activity by screen width.
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView and onStart, so appState and the receiver exist before
        // any listener, updateUI or registration uses them.
        super.onCreate(savedInstanceState);

        TrackUtils.discardMessage("SettingsFragment.onCreate");
        // The application context, not the activity, is handed to the shared TrackManager.
        appState = TrackManager.initInstance(getActivity().getApplicationContext());

        // Only builds the receiver; registering it waits for onStart.
        settingsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackUtils.discardMessage("SettingsFragment.settingsChangedReceiver.onReceive");
                updateUI();
            }
        };

        // Registers with the shared LoginManager through appState.callbackManager. A successful
        // login passes the Facebook token string to signInWithFacebookToken, which trades it for a
        // server session; a cancel only logs, and an error logs and shows a toast, so neither
        // changes stored settings.
        com.facebook.login.LoginManager.getInstance().registerCallback(appState.callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                String strAccessToken = loginResult.getAccessToken().getToken();
                TrackUtils.discardMessage("FB LoginMgr onSuccess");

                signInWithFacebookToken(strAccessToken);
            }

            @Override
            public void onCancel() {
                TrackUtils.discardMessage("FB LoginMgr onCancel");
            }

            @Override
            public void onError(com.facebook.FacebookException exception) {
                TrackUtils.logError(String.format("FB LoginMgr onError %s", exception));

                TrackUtils.showToast(SettingsFragment.this.getString(R.string.FailedToSignInWithFacebook));
            }
        });
    }

    /**
     * Signs in with email and password in two requests. POST /session with a password grant
     * returns access_token, which is stored; then GET /session/user, sent with that token as a
     * Bearer header, returns user name, email and expiry, which are stored before SettingsChanged
     * is broadcast. The screen therefore switches to signed-in only after the second reply; if
     * that request fails, the token stays stored and only a toast is shown.
     */
    void signIn(CharSequence username, CharSequence password) {
        SharedPreferences.Editor editor = appState.prefs.edit();
        // The typed email is saved before sending, so showSignInDialog prefills it on the next try
        // even when sign-in fails.
        editor.putString("ServerUserEmail", username.toString());
        editor.commit();

        String url = TrackUtils.baseUrl()+"/session";

        // If building the body fails, a toast is shown and neither the progress dialog nor a
        // request is created.
        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "password");
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            TrackUtils.showToast(getString(R.string.FailedToSignIn));
            return;
        }

        // The first request's success and error listeners both dismiss this dialog; the second
        // request runs without one.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, body,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        // optString gives "" when access_token is absent; that empty string is
                        // stored, and updateUI's length check then treats it as signed out.
                        final String accessToken = response.optString("access_token");

                        // Save the access token. The user is logged in.
                        SharedPreferences.Editor editor = appState.prefs.edit();
                        editor.putString("ServerAccessToken", accessToken);
                        editor.apply();

                        // Get the user name and expiration time.
                        String url = TrackUtils.baseUrl()+"/session/user";
                        // Built inside the first reply because it needs accessToken, which is
                        // final so getHeaders can capture it.
                        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // optDouble gives NaN when expiresAt is missing; that NaN
                                        // is stored and later passed to TrackUtils.formatDate
                                        // together with its "N/A" fallback.
                                        double expiresAt = response.optDouble("expiresAt");
                                        String username = response.optString("username");
                                        String email = response.optString("email");

                                        TrackUtils.discardMessage(String.format("GET /session/user %s", response));

                                        // Save the user information.
                                        SharedPreferences.Editor editor = appState.prefs.edit();
                                        editor.putString("ServerUserName", username);
                                        editor.putString("ServerUserEmail", email);
                                        // Narrowed to float because ServerExpiresAt is written
                                        // with putFloat and read back with getFloat in updateUI.
                                        editor.putFloat("ServerExpiresAt", (float) expiresAt);
                                        editor.commit();

                                        // This broadcast makes updateUI show the Sign Out label,
                                        // the user name and the expiry line.
                                        appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(com.android.volley.VolleyError error) {
                                        TrackUtils.showToast(SettingsFragment.this.getString(R.string.FailedToSignIn));
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", "Bearer " + accessToken);
                                return headers;
                            }
                        };
                        appState.requestQueue.add(request);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        progressDialog.dismiss();

                        // errorMsg stays empty when the body cannot be decoded or parsed, so the
                        // alert then shows only the generic failure text.
                        String errorMsg = "";
                        try {
                            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                                String strResponse = new String(error.networkResponse.data, "UTF-8");
                                JSONObject jsonResponse = new JSONObject(strResponse);
                                TrackUtils.discardMessage(jsonResponse.toString());

                                // The error codes invalid_request and invalid_grant become the
                                // wrong email or password message; any other code shows the whole
                                // JSON body. getString throws when the body has no error field,
                                // which lands in the JSONException catch with errorMsg still
                                // empty.
                                if (jsonResponse.getString("error").equals("invalid_request") ||
                                    jsonResponse.getString("error").equals("invalid_grant"))
                                    errorMsg = SettingsFragment.this.getString(R.string.WrongEmailPassword);
                                else
                                    errorMsg = jsonResponse.toString();
                            } else {
                                errorMsg = error.toString();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every error path reaches this alert; stored prefs are not touched, so an
                        // earlier session token stays as it was.
                        TrackUtils.showAlert(SettingsFragment.this.getActivity(), "GPS-Trk Net",
                                SettingsFragment.this.getString(R.string.FailedToSignIn) + "\n" + errorMsg);
                    }
                });
        appState.requestQueue.add(request);
    }

    /**
     * Registers an account with POST /users?action=registerUser. Email and user name are saved
     * first so showRegisterUserDialog and showSignInDialog can prefill them later; no token is
     * stored, so the user stays signed out until a separate sign-in. Success shows an alert built
     * from the reply's email, failure an alert with the server's message.
     */
    void registerUser(CharSequence email, CharSequence password, CharSequence username) {
        SharedPreferences.Editor editor = appState.prefs.edit();
        editor.putString("ServerUserEmail", email.toString());
        editor.putString("ServerUserName", username.toString());
        editor.commit();

        String url = TrackUtils.baseUrl()+"/users?action=registerUser";

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            body.put("username", username);
        } catch (JSONException e) {
            TrackUtils.showAlert(getActivity(), "GPS-Trk Net", getString(R.string.RegisterUserFailed) +
                "\n" + e.toString());
            return;
        }

        // Both listeners dismiss this dialog before showing their alert.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, body,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        // optString gives "" when the reply has no email; the value is passed as
                        // the format argument of the UserRegistrationEmailWasSent text.
                        String email = response.optString("email");
                        String messageFormat = SettingsFragment.this.getString(R.string.UserRegistrationEmailWasSent);
                        String message = String.format(messageFormat, email);
                        TrackUtils.showAlert(SettingsFragment.this.getActivity(), "GPS-Trk Net", message);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        progressDialog.dismiss();

                        String message = "";
                        try {
                            // With no network response an empty byte array is decoded, and new
                            // JSONObject("") throws, so message stays "", as it also does for a
                            // body without a message field.
                            String response = new String(error.networkResponse != null ? error.networkResponse.data : new byte[0], "UTF-8");
                            JSONObject jsonObj = new JSONObject(response);
                            message = jsonObj.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        TrackUtils.discardMessage("ERR: Register User failed. " + error.toString() +
                            " " + message);
                        TrackUtils.showAlert(SettingsFragment.this.getActivity(), "GPS-Trk Net",
                                SettingsFragment.this.getString(R.string.RegisterUserFailed) + "\n" + message);
                    }
                }) {
            // Accept-Language carries the default Locale's language code, such as "en", as the
            // caller's preferred language for the server's reply.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };
        appState.requestQueue.add(request);
    }

    /**
     * Offers the three sign-in routes in one dialog; each button dismisses this dialog before
     * opening its own flow, so only one dialog is on screen at a time.
     */
    void showSignInChoiceDialog() {
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle("GPS-Trk Net").create();

        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getView() lends layout parameters only; with attachToRoot false the choice view stays
        // outside the fragment's hierarchy until setView puts it in the dialog.
        View choiceView =
                inflater.inflate(R.layout.dialog_select_signin, (ViewGroup) getView(), false);
        Button signInBtn = (Button) choiceView.findViewById(R.id.signInBtn);
        Button registerUserBtn = (Button) choiceView.findViewById(R.id.registerUserBtn);
        Button signInWithFacebookBtn = (Button) choiceView.findViewById(R.id.signInWithFacebookBtn);
        
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showSignInDialog();
            }
        });
        registerUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showRegisterUserDialog();
            }
        });
        signInWithFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                signInWithFacebook();
            }
        });

        alertDialog.setView(choiceView);
        alertDialog.show();
    }

    /**
     * The layout is set on the dialog after create, so the Sign In handler finds the email and
     * password fields through the dialog it is given rather than keeping references.
     * setCancelable(false) means back and outside taps do not close it; only Sign In or Cancel do.
     */
    void showSignInDialog() {
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog)
            .setTitle("GPS-Trk Net")
            .setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Dialog d = (Dialog) dialog;
                    EditText emailEdit = (EditText) d.findViewById(R.id.emailEdit);
                    EditText passwordEdit = (EditText) d.findViewById(R.id.passwordEdit);

                    TrackUtils.discardMessage(String.format("%s",
                        emailEdit.getText()));
                    // Passes the fields' Editables; signIn turns the email into a String for prefs
                    // and puts both values into the JSON body.
                    signIn(emailEdit.getText(), passwordEdit.getText());
                }
            })
            .setNegativeButton(getString(R.string.Cancel), null)
            .setCancelable(false)
            .create();

        LayoutInflater inflater = (LayoutInflater)
            getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View signinView =
            inflater.inflate(R.layout.dialog_signin, (ViewGroup) getView(), false);
        EditText emailEdit = (EditText) signinView.findViewById(R.id.emailEdit);
        alertDialog.setView(signinView);

        alertDialog.show();

        // Prefills the last stored email; a null preference leaves the field empty.
        emailEdit.setText(appState.prefs.getString("ServerUserEmail", null));
    }

    /**
     * Works like showSignInDialog with a third field; the Register button hands the three values
     * to registerUser, and only the buttons close the dialog.
     */
    void showRegisterUserDialog() {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog)
            .setTitle("GPS-Trk Net")
            .setPositiveButton(R.string.RegisterUser, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Dialog d = (Dialog) dialog;
                    EditText emailEdit = (EditText) d.findViewById(R.id.emailEdit);
                    EditText passwordEdit = (EditText) d.findViewById(R.id.passwordEdit);
                    EditText usernameEdit = (EditText) d.findViewById(R.id.usernameEdit);

                    TrackUtils.discardMessage(String.format("%s %s",
                        emailEdit.getText(), usernameEdit.getText()));
                    registerUser(emailEdit.getText(), passwordEdit.getText(), usernameEdit.getText());
                }
            })
            .setNegativeButton(getString(R.string.Cancel), null)
            .setCancelable(false)
            .create();

        LayoutInflater inflater = (LayoutInflater)
            getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View registerUserView =
            inflater.inflate(R.layout.dialog_register_user, (ViewGroup) getView(), false);
        EditText emailEdit = (EditText) registerUserView.findViewById(R.id.emailEdit);
        EditText usernameEdit = (EditText) registerUserView.findViewById(R.id.usernameEdit);
        alertDialog.setView(registerUserView);

        alertDialog.show();

        // Both fields come from values saved by earlier sign-in or registration attempts, so a
        // failed registration can be retried without retyping them.
        emailEdit.setText(appState.prefs.getString("ServerUserEmail", null));
        usernameEdit.setText(appState.prefs.getString("ServerUserName", null));
    }

    void signInWithFacebook() {
        // Only starts the Facebook login, asking for public_profile; the outcome arrives in the
        // callback registered in onCreate.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));
    }

    /**
     * Opens the service website in Chrome when that package can handle it; otherwise startActivity
     * throws ActivityNotFoundException, the package restriction is dropped and the system picks
     * any app that handles the link.
     */
    void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example"));

        try {
            intent.setPackage("com.android.chrome");
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Lets the user pick the recording interval as minutes plus five-second steps and saves it in
     * seconds when the dialog closes. There are no buttons: the dismiss listener saves on any
     * dismissal, such as back or a tap outside. The two pickers' listeners keep the pair between 5
     * seconds and 60 minutes: 0 minutes forces at least 05 seconds, 60 minutes forces 00, and 00
     * seconds with 0 minutes raises minutes to 1.
     */
    void showTimeIntervalDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog).create();

        LayoutInflater inflater = (LayoutInflater)
            getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog becomes its container through setView.
        View minSecDlgView = inflater.inflate(R.layout.dialog_minsec, null, false);  // without parent
        final NumberPicker minPicker = (NumberPicker) minSecDlgView.findViewById(R.id.minPicker);
        final NumberPicker secPicker = (NumberPicker) minSecDlgView.findViewById(R.id.secPicker);

        // Both pickers get the accent color on their selection lines through the reflection
        // helper.
        setDividerColor(minPicker, getResources().getColor(R.color.accentColor));
        setDividerColor(secPicker, getResources().getColor(R.color.accentColor));

        dialog.setView(minSecDlgView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                TrackUtils.discardMessage("dismiss");
                // Looks the pickers up again on the dialog; they are the same views set up below.
                final NumberPicker minPicker = (NumberPicker) dialog.findViewById(R.id.minPicker);
                final NumberPicker secPicker = (NumberPicker) dialog.findViewById(R.id.secPicker);

                int minutes = minPicker.getValue();
                // secPicker's value is a label index, so it is multiplied by 5. Example: minutes 2
                // and index 3 (label 15) give 2*60 + 15 = 135 seconds.
                int seconds = secPicker.getValue() * 5;
                float timeInterval = minutes*60 + seconds;
                TrackUtils.discardMessage(String.format("TimeIntervalDialog.onClick %d %d",
                    minutes, seconds));

                // Totals under 5 seconds, such as 0 minutes with index 0, are neither saved nor
                // broadcast; the picker listeners below normally keep that pair from occurring.
                if (5.0F <= timeInterval) {
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putFloat("TimeInterval", timeInterval);
                    editor.apply();

                    appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }
        });

        // Set min picker
        final double timeInterval = appState.prefs.getFloat("TimeInterval", 10.0F);
        minPicker.setMinValue(0);
        minPicker.setMaxValue(60);
        // If hoursOf reports one or more hours the picker is set to 60, its maximum; otherwise it
        // shows minutesOf the stored value. The stored float is truncated to int before both
        // calls.
        int minutes = TrackUtils.hoursOf((int) timeInterval);
        minutes = (0 < minutes) ? 60 : TrackUtils.minutesOf((int)timeInterval);
        minPicker.setValue(minutes);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                TrackUtils.discardMessage(String.format("minPicker.onValueChange %d", newVal));
                // Keeps the pair valid when minutes change: 0 minutes with 00 seconds becomes
                // 0:05, and 60 minutes drops the seconds to 00 so the total stays at one hour.
                if (newVal == 0) {
                    if (secPicker.getValue() == 0) secPicker.setValue(1);
                }
                else if (newVal == 60) {
                    secPicker.setValue(0);
                }
            }
        });
        // Blocking focus for the picker's children keeps its text field from taking focus and
        // raising the keyboard, so the value changes only by scrolling.
        minPicker.setFocusableInTouchMode(false);
        minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Set sec picker
        String[] secLabels = new String[12];
        // Labels run 00, 05 up to 55; index i stands for i*5 seconds, so twelve entries cover one
        // minute.
        for (int i = 0; i < secLabels.length; ++i) secLabels[i] = String.format("%02d", i*5);
        secPicker.setDisplayedValues(secLabels);
        secPicker.setMinValue(0);
        secPicker.setMaxValue(secLabels.length-1);
        // Integer division drops the remainder, so a seconds part of 17 shows index 3, label 15.
        secPicker.setValue(TrackUtils.secondsOf((int)timeInterval) / 5);
        secPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                TrackUtils.discardMessage(String.format("secPicker.onValueChange %d", newVal));
                // Index 0 is the 00 label; since 0:00 is not allowed, 0 minutes are raised to 1.
                if (newVal == 0) {      // 00
                    if (minPicker.getValue() == 0) minPicker.setValue(1);
                }
                else {
                    // Non-zero seconds with 60 minutes would pass one hour, so minutes drop to 59.
                    // Example: 60 minutes and index 2 become 59 minutes 10 seconds.
                    if (minPicker.getValue() == 60) minPicker.setValue(59);
                }
            }
        });
        secPicker.setFocusableInTouchMode(false);
        secPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dialog.show();
    }

    /**
     * Asks for confirmation before clearing tiles; setCancelable(false) leaves only Clear or
     * Cancel to close the dialog.
     */
    void showClearMapCacheDialog() {
        new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog)
            .setMessage(R.string.ClearMapCache)
            .setPositiveButton(R.string.Clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The progress indicator is shown before the clearing is posted, and hidden in
                    // the same posted task once TileCache.clearCache returns.
                    appState.showProgress(getActivity());
                    // Posting to appState.mainHandler runs the clearing as a separate message
                    // instead of inside the click callback.
                    appState.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TileCache.clearCache();

                            appState.hideProgress();
                            // The broadcast lets updateUI refresh after the clearing.
                            appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                        }
                    });
                }
            })
            .setNegativeButton(R.string.Cancel, null)
            .setCancelable(false)
            .show();
    }

    /**
     * Screens at least 600dp wide at their narrowest show the help as a dialog fragment over this
     * screen; smaller ones open HelpActivity. Example: a 360dp phone launches the activity, an
     * 800dp tablet shows the dialog.
     */
    void showHelp() {
        Configuration conf = getResources().getConfiguration();

        if (600 <= conf.smallestScreenWidthDp) {
            new HelpFragment().show(getActivity().getSupportFragmentManager(), "help");
        }
        else {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Same width rule as showHelp: 600dp or more shows AboutFragment as a dialog, anything
     * narrower starts AboutActivity.
     */
    void showAbout() {
        Configuration conf = getResources().getConfiguration();

        if (600 <= conf.smallestScreenWidthDp) {
            new AboutFragment().show(getActivity().getSupportFragmentManager(), "about");
        }
        else {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reads every setting from prefs and pushes it into the views: account label and lines, time
     * interval text, and each spinner's row. Defaults are used only when a key is absent, and a
     * stored value that matches no case leaves that spinner's current selection in place.
     */
    void updateUI() {
        // getString and the views need the fragment attached to its activity; when it is not,
        // nothing is updated.
        if (!isAdded()) {
            TrackUtils.discardMessage("SettingsFragment.updateUI view is not added.");
            return;
        }

        // Plan Settings
        String accessToken = appState.prefs.getString("ServerAccessToken", null);
        // Both a missing token and an empty one count as signed out; signOut removes the key and a
        // reply without access_token stores "".
        signedIn = accessToken != null && accessToken.length() > 0;
        if (signedIn) {
            signInOutBtn.setText(getString(R.string.SignOut));
            usernameTxt.setVisibility(View.VISIBLE);
            usernameTxt.setText(appState.prefs.getString("ServerUserName", ""));
            expiresAtTxt.setVisibility(View.VISIBLE);
            // NaN stands for an unknown expiry when none was stored; formatDate is given "N/A" as
            // its fallback text.
            double expiresAt = appState.prefs.getFloat("ServerExpiresAt", Float.NaN);
            expiresAtTxt.setText("Valid thru " + TrackUtils.formatDate(expiresAt, "N/A"));
        }
        else {
            signInOutBtn.setText(getString(R.string.SignIn));
            usernameTxt.setVisibility(View.GONE);
            expiresAtTxt.setVisibility(View.GONE);
        }

        // The interval is stored in seconds as a float; when the key is absent NaN is passed, with
        // "--" as the fallback text.
        double timeInterval = appState.prefs.getFloat("TimeInterval", Float.NaN);

        timeIntervalBtn.setText(TrackUtils.formatDurationVerbose(timeInterval, "--"));

        // Each switch maps a stored string back to the row position the listener used when writing
        // it; setSelection may fire that listener again, which then finds the value unchanged.
        String reportType = appState.prefs.getString("ReportType", "none");
        switch (reportType) {
            case "none": reportSpinner.setSelection(0); break;
            case "gpstrknet": reportSpinner.setSelection(1); break;
            case "dropbox": reportSpinner.setSelection(2); break;
        }

        String formatType = appState.prefs.getString("FormatType", "ekmz");
        switch (formatType) {
            case "kml": formatSpinner.setSelection(0); break;
            case "kmz": formatSpinner.setSelection(1); break;
            case "ekml": formatSpinner.setSelection(2); break;
            case "ekmz": formatSpinner.setSelection(3); break;
            case "gpx": formatSpinner.setSelection(4); break;
        }

        // The default of 1000 selects row 1 when nothing is stored; the -1 the listener writes for
        // unknown rows matches no case.
        int cacheSize = appState.prefs.getInt("MapCacheSize", 1000);
        switch (cacheSize) {
            case 100: mapCacheSizeSpinner.setSelection(0); break;
            case 1000: mapCacheSizeSpinner.setSelection(1); break;
            case 10000: mapCacheSizeSpinner.setSelection(2); break;
        }

        // Display Settings
        String lengthUnit = appState.prefs.getString("LengthUnit", "m");
        // Only "m", "ft" and "nm" are restored; these must equal the spinner's labels because the
        // listener stores label text.
        switch (lengthUnit) {
            case "m": horizLengthSpinner.setSelection(0); break;
            case "ft": horizLengthSpinner.setSelection(1); break;
            case "nm": horizLengthSpinner.setSelection(2); break;
        }

        String altitudeUnit = appState.prefs.getString("AltitudeUnit", "m");
        switch (altitudeUnit) {
            case "m": altitudeSpinner.setSelection(0); break;
            case "ft": altitudeSpinner.setSelection(1); break;
        }

        String speedUnit = appState.prefs.getString("SpeedUnit", "km/h");
        switch (speedUnit) {
            case "km/h": speedSpinner.setSelection(0); break;
            case "mph": speedSpinner.setSelection(1); break;
            case "kts": speedSpinner.setSelection(2); break;
            case "min/km": speedSpinner.setSelection(3); break;
            case "min/mi": speedSpinner.setSelection(4); break;
        }

        String coordinateUnit = appState.prefs.getString("CoordinateUnit", "D");
        switch (coordinateUnit) {
            case "D": coordinateSpinner.setSelection(0); break;
            case "DM": coordinateSpinner.setSelection(1); break;
            case "DMS": coordinateSpinner.setSelection(2); break;
        }
    }

    /**
     * Exchanges a Facebook access token for a server session using the same two requests as
     * signIn: POST /session with provider facebook, then GET /session/user with the returned token
     * as a Bearer header. Unlike signIn it stores only user name and expiry, not email, and saves
     * them with apply instead of commit.
     */
    void signInWithFacebookToken(String fbAccessToken) {
        String url = TrackUtils.baseUrl()+"/session";

        JSONObject body = new JSONObject();
        try {
            body.put("provider", "facebook");
            body.put("accessToken", fbAccessToken);
        } catch (JSONException e) {
            TrackUtils.showToast(getString(R.string.FailedToSignInWithFacebook));
            return;
        }

        // Dismissed in both listeners of the first request; the second request runs without it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, body,
            new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();

                    // As in signIn, a reply without access_token stores "", which updateUI treats
                    // as signed out.
                    final String accessToken = response.optString("access_token");

                    // Save the access token. The user is logged in.
                    SharedPreferences.Editor editor = appState.prefs.edit();
                    editor.putString("ServerAccessToken", accessToken);
                    editor.apply();

                    // Get the user name and expiration time.
                    String url = TrackUtils.baseUrl()+"/session/user";
                    com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A missing expiresAt gives NaN, shown through formatDate's "N/A"
                                // fallback.
                                double expiresAt = response.optDouble("expiresAt");
                                String username = response.optString("username");
                                TrackUtils.discardMessage(String.format("GET /session/user %s", response.toString()));

                                // Save the user information.
                                SharedPreferences.Editor editor = appState.prefs.edit();
                                editor.putString("ServerUserName", username);
                                editor.putFloat("ServerExpiresAt", (float) expiresAt);
                                editor.apply();

                                // Only after this broadcast does updateUI show the signed-in
                                // state; a failure of this request leaves the token stored and
                                // shows a toast.
                                appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                TrackUtils.showToast(SettingsFragment.this.getString(R.string.FailedToSignInWithFacebook));
                            }
                        }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + accessToken);
                            return headers;
                        }
                    };
                    appState.requestQueue.add(request);
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // The alert shows the Volley error's text directly, without reading the
                    // response body as signIn does.
                    progressDialog.dismiss();
                    TrackUtils.showAlert(SettingsFragment.this.getActivity(), "GPS-Trk Net",
                            SettingsFragment.this.getString(R.string.FailedToSignInWithFacebook) +
                            "\n" + error.toString());
                }
            });
        appState.requestQueue.add(request);
    }

    /**
     * Same width rule as showHelp: 600dp or more shows ServiceFragment as a dialog, anything
     * narrower starts ServiceActivity.
     */
    void showService() {
        Configuration conf = getResources().getConfiguration();

        if (600 <= conf.smallestScreenWidthDp) {
            new ServiceFragment().show(getActivity().getSupportFragmentManager(), "service");
        }
        else {
            Intent intent = new Intent(getActivity(), ServiceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Confirms before signing out; only Sign Out or Cancel close this dialog.
     */
    void showSignOutDialog() {
        new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog)
            .setTitle("GPS-Trk Net")
            .setMessage(R.string.SignOutQuestion)
            .setPositiveButton(R.string.SignOut, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    signOut();
                }
            })
            .setNegativeButton(R.string.Cancel, null)
            .setCancelable(false)
            .show();
    }

    /**
     * Putting null for a SharedPreferences key removes it, so updateUI then reads a null token and
     * shows signed out. User name and email stay stored for prefilling later dialogs. The current
     * track and segment ids are removed and the exporter's progress is cleared before the
     * broadcast that refreshes the screen.
     */
    void signOut() {
        // Clear the access token and track information.
        SharedPreferences.Editor editor = appState.prefs.edit();
        editor.putString("ServerAccessToken", null);
        editor.putString("CurrentTrackId", null);
        editor.putString("CurrentSegmentId", null);
        editor.commit();

        appState.exporter.clearProgress();
        appState.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
    }

    @Override
    public void onStart() {
        super.onStart();

        TrackUtils.discardMessage("SettingsFragment.onStart");

        // The receiver is registered here and removed in onStop(), so updates are heard only between
        // these two; updateUI runs right away because changes made while unregistered were missed.
        appState.localBroadcastManager.registerReceiver(settingsChangedReceiver,
                new IntentFilter("SettingsChanged"));
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        TrackUtils.discardMessage("SettingsFragment.onStop");

        appState.localBroadcastManager.unregisterReceiver(settingsChangedReceiver);
    }
}
