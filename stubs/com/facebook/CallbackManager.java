/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in can't be reached here): it
 * turns the result of the sign-in request that LoginManager started into the registered
 * callback's onSuccess, onCancel or onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new LoginResults();
        }
    }

    /** Delivers the sign-in result: an access token extra, a cancel, or an error. */
    final class LoginResults implements CallbackManager {
        public static final int REQUEST_CODE = 0xface;
        public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
        public FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null) return false;
            // This stub reads the token from a plain string extra, whereas the Facebook SDK reads
            // a parcelled login result that its own sign-in activity returns.
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else if (token == null || token.isEmpty()) callback.onError(new FacebookException("No access token in the sign-in result"));
            else callback.onSuccess(new LoginResult(new AccessToken(token)));
            return true;
        }
    }
}
