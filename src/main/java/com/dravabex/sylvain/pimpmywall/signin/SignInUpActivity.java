/*
 * Signs a user in through FirebaseUI, then asks for a username if the account lacks one. The
 * presenter picks the outcome: displaySignInUp launches the FirebaseUI flow,
 * displayUsernameRequested reveals the username form, displayUserLoggedIn opens the tutorial and
 * closes this screen, and displayError shows a retry snackbar. The FirebaseUI result comes back
 * through onActivityResult, which re-runs the login check on success.
 */
package com.dravabex.sylvain.pimpmywall.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyLog;
import com.firebase.ui.auth.AuthUI;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.TutorialActivity;

import java.util.Arrays;
import java.util.List;

public class SignInUpActivity extends AppCompatActivity implements SignInUpContract.View
{
    private static final String TAG = SignInUpActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the FirebaseUI result.
     */
    private static final int RC_SIGN_IN = 42;

    private TextView userNameTextView;
    private FABProgressCircle progressCircle;
    private View contentView;
    private View loadingView;

    private SignInUpPresenter presenter;

    public static void startActivity(Context context)
    {
        context.startActivity(new Intent(context, SignInUpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_up);

        initView();

        // The view is attached before requestUserLogin so callbacks from that first check have a
        // view to update; onDestroy detaches it again.
        presenter = new SignInUpPresenter(this);
        presenter.attachView(this);
        presenter.requestUserLogin();

        VolleyLog.DEBUG = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        presenter.detachView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Any result other than RESULT_OK, including the user backing out, closes the screen
        // instead of looping back into sign-in.
        if (requestCode == RC_SIGN_IN)
        {
            if (resultCode == RESULT_OK)
            {
                Log.i(TAG, "Firebase sign in => RESULT_OK");
                presenter.requestUserLogin();
            }
            else
            {
                Log.i(TAG, "Firebase sign in => RESULT_KO");
                finish();
            }
        }
    }

    @Override
    public void displayUserLoggedIn()
    {
        TutorialActivity.startActivity(this, false);
        finish();
    }

    @Override
    public void displaySignInUp()
    {
        startFirebaseSignIn();
    }

    @Override
    public void displayUsernameRequested()
    {
        // Swaps the loading view shown since initView for the username form and its send button.
        contentView.setVisibility(View.VISIBLE);
        progressCircle.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void displayError(String errorMessage)
    {
        // The spinner is hidden only when the form is showing, since an error can also arrive
        // while the loading view is still up.
        if (progressCircle.getVisibility() == View.VISIBLE)
        {
            progressCircle.hide();
        }

        showSnackBarMessage(errorMessage);
    }

    private void initView()
    {
        userNameTextView = findViewById(R.id.sign_up_username_edittext);
        progressCircle = findViewById(R.id.sing_in_up_progress_circle_fab);
        contentView = findViewById(R.id.sign_in_up_content_view);
        loadingView = findViewById(R.id.sign_in_up_loading_view);

        findViewById(R.id.sign_in_up_send_fab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The spinner starts before the save request; displayError hides it again, while
                // displayUserLoggedIn leaves the screen.
                progressCircle.show();
                presenter.requestUserNameSave(userNameTextView.getText().toString());
            }
        });

        // Starts in the loading state, with the form and spinner hidden until the presenter asks
        // for a username.
        contentView.setVisibility(View.GONE);
        progressCircle.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void startFirebaseSignIn()
    {
        // Offers email and Google sign-in; the result arrives in onActivityResult under
        // RC_SIGN_IN.
        List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(), new AuthUI.IdpConfig.GoogleBuilder().build());

        // Create and launch sign-in intent
        startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                                     .setAvailableProviders(providers)
                                     .setLogo(R.drawable.app_icon_big)
                                     .setTheme(R.style.SignInTheme)
                                     .setTosAndPrivacyPolicyUrls(getString(R.string.privacy_therms_url), getString(R.string.privacy_policy_url))
                                     .build(),
                RC_SIGN_IN);
    }

    private void showSnackBarMessage(String message)
    {
        // Indefinite length keeps the message until the user taps retry, which re-runs the whole
        // login check rather than only the step that failed.
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.retry), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.requestUserLogin();
            }
        });
        snackbar.show();
    }
}
