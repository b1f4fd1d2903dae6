/*
 * Lets the user sign in with email and password or ask for a password reset. Each button shows a
 * progress spinner and passes the fields' text to a new UserHelper. The answer comes back later as
 * a local broadcast. The receiver, registered in onCreate and unregistered in onDestroy, turns
 * that broadcast into closing the screen, a reset notice or an error dialog. Subclasses reuse the
 * flow by overriding getLayoutId and prepareFormButtons, which onCreate calls after the shared
 * views are found.
 */
package com.lanrevel.magcast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.UserHelper;

/**
 * Sign-in form for the magazine's user account, with a password reset; closes once signed in.
 */
public class SignInActivity extends BaseActivity {

    /**
     * Made visible when a request starts and hidden again by whichever of the four broadcasts
     * arrives first.
     */
    protected ProgressBar activityView;
    protected EditText emailEditText;
    protected EditText passwordEditText;

    /**
     * Handles the four UserHelper actions that onCreate registers. Any action other than signed-in
     * or password-reset counts as a failure, and its NOTIFICATION_MESSAGE extra is shown.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityView.setVisibility(View.INVISIBLE);
            String action = intent.getAction();
            if (UserHelper.SIGNED_IN.equals(action)) {
                finish();
            } else if (UserHelper.RESETED_PASSWORD.equals(action)) {
                MCAlertDialog.showAlert(getString(R.string.reset_password), getString(R.string.password_reset_sent), SignInActivity.this);
            } else {
                // Covers both FAILED_TO_SIGN_IN and FAILED_TO_RESET_PASSWORD, since the filter
                // admits nothing else.
                MCAlertDialog.showErrorWithText(intent.getStringExtra(UserHelper.NOTIFICATION_MESSAGE), SignInActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read through an overridable method so a subclass can supply its own layout. That layout
        // must still hold the ids looked up below, or findViewById returns null and the later
        // calls throw.
        setContentView(getLayoutId());

        activityView = (ProgressBar) findViewById(R.id.activityView);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after the fields above are set, because the click handlers read activityView and
        // the edit texts.
        prepareFormButtons();

        IntentFilter filter = new IntentFilter(UserHelper.SIGNED_IN);
        filter.addAction(UserHelper.FAILED_TO_SIGN_IN);
        filter.addAction(UserHelper.RESETED_PASSWORD);
        filter.addAction(UserHelper.FAILED_TO_RESET_PASSWORD);
        // Registered for the activity's whole life, so answers arrive even while it is paused.
        // onDestroy unregisters it, so a destroyed screen is not called back.
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
    }

    protected int getLayoutId() {
        return R.layout.sign_in_view_activity;
    }

    protected void prepareFormButtons() {
        Button signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityView.setVisibility(View.VISIBLE);
                // A fresh UserHelper on each click, with the fields read at click time. The
                // activity is passed as both the context and the last argument.
                new UserHelper(SignInActivity.this).signIn(emailEditText.getText().toString(),
                        passwordEditText.getText().toString(), SignInActivity.this);
            }
        });

        Button resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityView.setVisibility(View.VISIBLE);
                new UserHelper(SignInActivity.this).resetPassword(emailEditText.getText().toString(), SignInActivity.this);
            }
        });
    }
}
