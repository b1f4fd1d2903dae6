/*
 * Lets an existing subscriber claim access by a bonus code, by an external-site login, or by
 * either, depending on the magazine's flags. Submitting shows a spinner and runs
 * SendBonusCodeTask. Its background step checks the fields and, for a non-empty bonus code, posts
 * it to the subscription server. That step returns null on success or an error message otherwise,
 * and onPostExecute turns the result into a thank-you dialog that closes the screen or into an
 * error alert. A successful code marks the magazine as subscribed and starts downloading the issue
 * the publisher picks for after subscription.
 */
package com.lanrevel.magcast.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentSubscribersActivity extends BaseActivity {

    private LinearLayout bonusCodeBlock;
    private ProgressBar activityView;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private LinearLayout externalSiteBlock;
    private TextView descriptionTextView;
    private TextView orTextView;
    private EditText bonusCodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.current_subscribers_view_activity);

        activityView = (ProgressBar) findViewById(R.id.activityView);
        bonusCodeEditText = (EditText) findViewById(R.id.bonusCodeEditText);
        bonusCodeBlock = (LinearLayout) findViewById(R.id.bonusCodeBlock);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        externalSiteBlock = (LinearLayout) findViewById(R.id.externalSiteBlock);
        orTextView = (TextView) findViewById(R.id.orTextView);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);

        MCMagazine magazine = MCPublisher.sharedPublisher(this).getMagazine();

        // Bonus plus external integration shows both blocks with the "or" between them. Bonus
        // alone hides the external block. Any other case, including no magazine at all, shows only
        // the external-site block.
        if (magazine != null && magazine.isBonus() && magazine.isDoExternalIntegration()) {
            descriptionTextView.setText(R.string.current_subscribers_description);
            bonusCodeBlock.setVisibility(View.VISIBLE);
            externalSiteBlock.setVisibility(View.VISIBLE);
            orTextView.setVisibility(View.VISIBLE);
        }
        else if (magazine != null && magazine.isBonus()) {
            descriptionTextView.setText(R.string.current_subscribers_description_bonus_only);
            bonusCodeBlock.setVisibility(View.VISIBLE);
            externalSiteBlock.setVisibility(View.GONE);
            orTextView.setVisibility(View.GONE);
        }
        else {
            descriptionTextView.setText(R.string.current_subscribers_description_extrenal_integration_only);
            bonusCodeBlock.setVisibility(View.GONE);
            externalSiteBlock.setVisibility(View.VISIBLE);
            orTextView.setVisibility(View.GONE);
        }

        bonusCodeEditText.setOnEditorActionListener(returnKeyListener);
        passwordEditText.setOnEditorActionListener(returnKeyListener);
        usernameEditText.setOnEditorActionListener(returnKeyListener);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    /**
     * The Enter key, when it arrives with a key event, hides the soft keyboard and consumes the
     * action. Editor actions that arrive with a null event return false and keep their default
     * handling.
     */
    private TextView.OnEditorActionListener returnKeyListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        }
    };

    private void submitForm() {
        activityView.setVisibility(View.VISIBLE);

        new SendBonusCodeTask().execute();

    }

    /**
     * The result is null for success and an error text otherwise; the spinner is hidden again
     * either way.
     */
    private class SendBonusCodeTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, including the network request.
            return submitFormInNewThread();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            // Pressing OK on the thank-you dialog closes the activity.
            if (str == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CurrentSubscribersActivity.this);
                builder.setTitle(getString(R.string.thank_you));
                builder.setMessage(getString(R.string.subscribed_successfully));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else
                MCAlertDialog.showErrorWithText(str, CurrentSubscribersActivity.this);

            activityView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All three fields blank gives the fill-in error. Otherwise a blank bonus code returns null
     * without any request, and a non-empty code goes to the server. For example, code "ABC" with
     * empty login fields passes the first check and is submitted.
     */
    private String submitFormInNewThread() {
        String errorMessage = null;

        String bonusCode = bonusCodeEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String username = usernameEditText.getText().toString();

        if (bonusCode.isEmpty() && password.isEmpty() && username.isEmpty())
            errorMessage = getString(R.string.current_subscribers_please_fill_required_fields);

        if (errorMessage != null || bonusCode.isEmpty())
            return errorMessage;

        errorMessage = bonusCodeSubscription(errorMessage, bonusCode);

        return errorMessage;
    }

    /**
     * Sends type=bonus_code with the code as the receipt. A "success" status sets subscription
     * status 1 and starts the download. Any other status returns the server's result text. A null
     * response or a missing key gives the cannot-save message. errorMessage always arrives as null
     * from the only caller.
     */
    private String bonusCodeSubscription(String errorMessage, String bonusCode) {
        String serverUrl = Constants.SERVER_SUBSCRIPTION_URL;

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("type", "bonus_code"));
        parameters.add(new BasicNameValuePair("receipt", bonusCode));

        JSONObject jsonObject;

        jsonObject = HttpRequestHelper.makePostRequest(serverUrl, parameters, this);

        if (jsonObject != null) {
            try {
                if (jsonObject.getString("status").equals("success")) {
                    MCPublisher publisher = MCPublisher.sharedPublisher(this);
                    publisher.getMagazine().setSubscriptionStatus(1);
                    publisher.issueToDownloadAfterSubscription().download();
                } else {
                    errorMessage = jsonObject.getString("result");
                }

            } catch (JSONException e) {
                errorMessage = getString(R.string.cannot_save_purchase);
            }
        } else {
            errorMessage = getString(R.string.cannot_save_purchase);
        }
        return errorMessage;
    }
}
