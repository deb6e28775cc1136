/*
 * Drives the settings tab of MainActivity against the test server. It covers sign-in by email or
 * Facebook, sign-out, registration, the interval picker, the unit spinners, the service, help and
 * about screens the tab opens, and the billing and licence paths. Dialogs are always found as the
 * latest one shown, so signInWith and register fill and confirm them in the order they open.
 * Results are read from prefs, the console's TextViews, toasts and alerts, usually after
 * settleUntil has waited for the server's reply.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingPurchase;
import com.inapp.billing.iab.util.SkuDetails;
import com.facebook.login.LoginManager;
import com.rallalix.gpstrkmini_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: the GPSTrkNet account, the interval and units, and the screens it opens. */
public class SettingsTest extends AppTest {
    MainActivity activity;

    /**
     * Builds the activity through resume and settles the work queued at launch; it must run before
     * click() or text().
     */
    void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Always the most recent dialog, so any step that opens another dialog changes what this
     * returns.
     */
    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, as the user reads it; "" while a progress dialog is on top. */
    String alert() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return "";
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    void signInWith(String email, String password) throws Exception {
        // The sign-in/out button first opens a chooser, and its sign-in button opens the form. The
        // fields are therefore looked up on the newest dialog each time.
        click(R.id.signInOutBtn);
        dialog().findViewById(R.id.signInBtn).performClick();
        fill(dialog(), R.id.emailEdit, email);
        fill(dialog(), R.id.passwordEdit, password);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signsInAndOut() throws Exception {
        // The account is registered straight on the server, so the app has a user to sign in as.
        call("POST", "/users?action=registerUser", "{\"email\":\"rider@example.com\",\"password\":\"secret\",\"username\":\"rider\"}", null);
        start();
        signInWith("rider@example.com", "secret");
        // The user name appears only after the server has answered.
        settleUntil(() -> "rider".equals(text(R.id.usernameTxt)));
        assertEquals("Sign out", text(R.id.signInOutBtn));
        assertTrue(text(R.id.expiresAtTxt).startsWith("Valid thru "));

        click(R.id.signInOutBtn);
        // Signing out asks for confirmation; confirming clears the stored token.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(manager().prefs.getString("ServerAccessToken", null));
        assertEquals("Sign in", text(R.id.signInOutBtn));
    }

    @Test
    public void wrongPasswordIsShown() throws Exception {
        call("POST", "/users?action=registerUser", "{\"email\":\"rider@example.com\",\"password\":\"secret\",\"username\":\"rider\"}", null);
        start();
        signInWith("rider@example.com", "guess");
        settleUntil(() -> alert().contains("Wrong email or password."));
        // A failed sign-in stores no token.
        assertEquals("", manager().prefs.getString("ServerAccessToken", ""));
    }

    void register(String email, String username) throws Exception {
        click(R.id.signInOutBtn);
        // The same chooser, this time with its register button. The password is always "pw".
        dialog().findViewById(R.id.registerUserBtn).performClick();
        fill(dialog(), R.id.emailEdit, email);
        fill(dialog(), R.id.passwordEdit, "pw");
        fill(dialog(), R.id.usernameEdit, username);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registersAUserAndRefusesAnEmptyField() throws Exception {
        start();
        register("new@example.com", "newbie");
        // The success message names the email it was sent to.
        settleUntil(() -> alert().equals("A registration email was sent to new@example.com."));

        // The server refuses an empty user name, and its reason follows the app's own first line.
        register("other@example.com", "");
        settleUntil(() -> alert().startsWith("Failed to register the user.\nThe email, the password and the user name are required."));

        // With no server there is no reply to show.
        server.stop();
        register("other@example.com", "other");
        // With no reply, the message is only the prefix and a newline.
        settleUntil(() -> alert().equals("Failed to register the user.\n"));
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        start();
        ResolveInfo login = new ResolveInfo();
        login.activityInfo = new ActivityInfo();
        login.activityInfo.packageName = "com.facebook.katana";
        login.activityInfo.name = "com.facebook.katana.Login";
        login.activityInfo.applicationInfo = new ApplicationInfo();
        // A resolvable login activity lets the Facebook login start an activity for a result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(LoginManager.ACTION_LOGIN), login);
        click(R.id.signInOutBtn);
        dialog().findViewById(R.id.signInWithFacebookBtn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply carries an access token; the app signs in with it and shows the user name the
        // server returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.LoginResults.EXTRA_ACCESS_TOKEN, "fb-token"));
        settleUntil(() -> "Facebook user 1".equals(text(R.id.usernameTxt)));
        assertEquals("Sign out", text(R.id.signInOutBtn));
    }

    @Test
    public void intervalAndUnitsShowOnTheConsole() throws Exception {
        start();
        click(R.id.timeIntervalBtn);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.minPicker)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.secPicker)).setValue(6);
        // Dismissing the picker saves the interval. Minutes 2 and seconds value 6 give 150 s, so
        // value 6 on the seconds picker stands for 30 s (150 − 2 × 60).
        picker.dismiss();
        settle();
        // Stored in seconds as a float.
        assertEquals(150f, manager().prefs.getFloat("TimeInterval", 0), 0f);
        assertEquals("2 min 30 sec", text(R.id.timeIntervalBtn));

        ((Spinner) activity.findViewById(R.id.speedSpn)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.altitudeSpn)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.horizLengthSpn)).setSelection(2);
        // The console follows the spinners at once. With no fix yet, speed and altitude show the
        // placeholder in the new units, and distance shows 0.0 nm.
        settle();
        assertEquals("-- mph", text(R.id.speedTxt));
        assertEquals("-- ft", text(R.id.altitudeTxt));
        assertEquals("0.0 nm", text(R.id.distanceTxt));
    }

    @Test
    public void serviceScreenShowsTheDescriptionAndNoProducts() throws Exception {
        start();
        click(R.id.gpstrknetBtn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Built from the intent the button started, so ServiceActivity gets the same extras.
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        settleUntil(() -> ((TextView) service.findViewById(R.id.descriptionTxt)).getText().toString().startsWith("GPS-Trk Net shares"));
        // With no products on sale the list is empty, yet billing is still reported as supported.
        assertEquals(0, ((LinearLayout) service.findViewById(R.id.itemsContainer)).getChildCount());
        assertTrue(manager().billingSupported);
    }

    @Test
    public void aProductOnSaleCannotBeBought() throws Exception {
        signIn();
        // One product is offered through the billing store.
        BillingHelper.store.addSkuDetails(new SkuDetails("gpstrknet_1month", "One month", "$1"));
        start();
        click(R.id.gpstrknetBtn);
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        LinearLayout items = service.findViewById(R.id.itemsContainer);
        assertEquals(1, items.getChildCount());
        // The purchase fails, so the pass should not change.
        items.getChildAt(0).findViewById(R.id.priceBtn).performClick();
        settleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to purchase."));
        // ServerExpiresAt in seconds divided by 86400 gives days; minus the current time in days,
        // the difference is about 0 to within a day, so the expiry was not moved.
        assertEquals(0, manager().prefs.getFloat("ServerExpiresAt", 0) / 86400 - System.currentTimeMillis() / 86400000.0, 1.0);
    }

    @Test
    public void anOwnedPurchaseIsRegisteredAndConsumed() throws Exception {
        signIn();
        // A purchase already owned at launch is registered with the server on start.
        BillingHelper.store.addPurchase(new BillingPurchase("order-1", app.getPackageName(), "gpstrknet_1year", 1, 0, "t"));
        start();
        settleUntil(() -> "The purchase has been registered.".equals(ShadowToast.getTextOfLatestToast()));
        // The same arithmetic gives about 365 days ahead for the one-year product.
        assertEquals(365, manager().prefs.getFloat("ServerExpiresAt", 0) / 86400 - System.currentTimeMillis() / 86400000.0, 1.0);
        // The purchase is consumed afterwards, so the store no longer lists it.
        assertNull(BillingHelper.store.getPurchase("gpstrknet_1year"));
    }

    @Test
    public void helpAndAboutPagesOpen() throws Exception {
        start();
        click(R.id.helpBtn);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The page is handed to the WebView through loadDataWithBaseURL, so its HTML is read from
        // the shadow's last such call.
        String page = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Help (gpstrkmini)") && page.contains("goes on with the last track"));
        click(R.id.aboutBtn);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        page = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h2>GPS Trk Mini</h2>") && page.contains("Version 1.0 (gpstrkmini)") && page.contains("chart, and shares"));
    }

    @Test
    public void licenceCheckRefusesAndLocksTheConsole() throws Exception {
        start();
        assertTrue(activity.findViewById(R.id.startBtn).isEnabled());
        // The check refuses this copy: bit 0 of SystemStatus is cleared, an alert is shown, and
        // Start is disabled.
        activity.checkLicense();
        settle();
        assertEquals(0, manager().prefs.getInt("SystemStatus", 0) & 1);
        assertEquals("This copy of the app is not licensed.", alert());
        assertFalse(activity.findViewById(R.id.startBtn).isEnabled());
    }
}
