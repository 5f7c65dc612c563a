// Stand-in sign-in screen of the FirebaseUI Auth stand-in (no real class of that name; needs
// <activity android:name="com.firebase.ui.auth.StandInSignInActivity"/> in the app's manifest).
// Built in code: the logo, an e-mail field, a "Sign in" button and the terms/privacy links. The
// button signs that e-mail in (FirebaseAuth.signIn) and finishes with RESULT_OK; back leaves
// RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs in any e-mail whose first @ is neither its first nor its last character, with no password
 * and no server check, and finishes with RESULT_OK but no response data, where the library's
 * sign-in flow verifies the account and returns the sign-in response.
 */
public class StandInSignInActivity extends Activity {

    static final String EXTRA_LOGO = "standin_logo";
    static final String EXTRA_THEME = "standin_theme";
    static final String EXTRA_TOS_URL = "standin_tos_url";
    static final String EXTRA_PRIVACY_URL = "standin_privacy_url";
    public static final int EMAIL_ID = 0x7f5e0001;
    public static final int SIGN_IN_ID = 0x7f5e0002;

    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }
        emailView = new EditText(this);
        emailView.setId(EMAIL_ID);
        emailView.setHint("E-mail");
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailView);

        Button signIn = new Button(this);
        signIn.setId(SIGN_IN_ID);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        layout.addView(signIn);

        String tos = getIntent().getStringExtra(EXTRA_TOS_URL);
        String privacy = getIntent().getStringExtra(EXTRA_PRIVACY_URL);
        if (tos != null || privacy != null) {
            TextView links = new TextView(this);
            links.setText("Terms: " + tos + "\nPrivacy policy: " + privacy);
            layout.addView(links);
        }
        setContentView(layout);
    }

    private void signIn() {
        String email = emailView.getText().toString().trim();
        int at = email.indexOf('@');
        if (TextUtils.isEmpty(email) || at <= 0 || at == email.length() - 1) {
            emailView.setError("Enter a valid e-mail address");
            return;
        }
        FirebaseAuth.getInstance().signIn(email);
        setResult(RESULT_OK);
        finish();
    }
}
