// Stand-in for FirebaseUI Auth's AuthUI (not served here; a sign-in service): the sign-in Intent
// opens StandInSignInActivity (an e-mail field and a button) whatever providers are asked for;
// signOut and delete end the stand-in FirebaseAuth account and return completed Tasks.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public Task<Void> delete(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? Tasks.<Void>forException(new IllegalStateException("No signed-in account")) : user.delete();
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public class SignInIntentBuilder {

        private int logo;
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        /**
         * The list is ignored here and the same e-mail screen opens; the library offers only the
         * providers listed.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(StandInContext.get(), StandInSignInActivity.class)
                    .putExtra(StandInSignInActivity.EXTRA_LOGO, logo)
                    .putExtra(StandInSignInActivity.EXTRA_THEME, theme)
                    .putExtra(StandInSignInActivity.EXTRA_TOS_URL, tosUrl)
                    .putExtra(StandInSignInActivity.EXTRA_PRIVACY_URL, privacyPolicyUrl);
        }
    }
}
