/*
 * Reuses the sign-in screen's spinner, broadcast receiver and close button, but swaps in the
 * sign-up layout and one sign-up button that sends name, email and password to UserHelper.
 */
package com.lanrevel.magcast.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.helpers.UserHelper;

/**
 * Sign-up form for a new user account; answers come back as SignInActivity's do.
 */
public class SignUpActivity extends SignInActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.sign_up_view_activity;
    }

    @Override
    protected void prepareFormButtons() {
        // Replaces the parent's buttons rather than adding to them, so no sign-in or reset handler
        // is attached here. It is final so the click handler can read it.
        final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        Button signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityView.setVisibility(View.VISIBLE);
                new UserHelper(SignUpActivity.this).signUp(nameEditText.getText().toString(),
                        emailEditText.getText().toString(), passwordEditText.getText().toString(), SignUpActivity.this);
            }
        });
    }
}
