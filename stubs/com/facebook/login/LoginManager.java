/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be reached here): sign-in
 * goes out as an activity request for result; when no app on the device takes it, the registered
 * callback gets onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    static LoginManager instance;
    CallbackManager.LoginResults results;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        results = (CallbackManager.LoginResults) callbackManager;
        results.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        // This stub sends sign-in out as an implicit intent and calls onError when no activity
        // takes it, whereas the Facebook SDK opens its own sign-in screen.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, CallbackManager.LoginResults.REQUEST_CODE);
        } else if (results != null && results.callback != null) {
            results.callback.onError(new FacebookException("No app can sign in to Facebook"));
        }
    }
}
