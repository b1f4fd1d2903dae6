/*
 * Builds a subscription screen that shows the magazine teaser and stacks buttons beneath it. It
 * adds one button per subscription product, then, depending on the magazine flags and sign-in
 * state, a current-subscribers button and either a sign-out button or sign-up and sign-in buttons.
 * Every button goes through addButton, which chains it below the previously added view using the
 * shared previousElement field. Product taps hand the shared billing helper to the product's
 * purchase call. The helper gets this activity as context in onResume and is stopped in onDestroy.
 * Two local broadcast receivers close the screen: one after a successful subscription (behind a
 * thank-you dialog) and one after sign-in.
 */
package com.lanrevel.magcast.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;
import com.lanrevel.magcast.helpers.UserHelper;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

public class SubscriptionActivity extends BaseActivity{
    private RelativeLayout mainContainer;
    private TextView subscriptionTeaserTextView;
    /**
     * Last view placed in the button column. It is null until the first addButton call, which
     * starts the chain from the teaser text view.
     */
    private View previousElement = null;
    /**
     * Created at the end of onCreate and given its context in onResume. Click handlers read this
     * field at tap time, so it is already set when a purchase starts.
     */
    PlayStoreBillingHelper playStoreBillingHelper;
    /**
     * Both receivers are kept in fields so onDestroy can unregister the exact instances registered
     * in onCreate.
     */
    private BroadcastReceiver subscriptionStatusReceiver;
    private BroadcastReceiver signedInReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_view_activity);
        Button closeButton  = (Button)findViewById(R.id.closeButton);
        mainContainer = (RelativeLayout)findViewById(R.id.mainContainer);
        subscriptionTeaserTextView = (TextView)findViewById(R.id.subscriptionTeaserTextView);
        MCPublisher publisher = MCPublisher.sharedPublisher(this);
        MCMagazine magazine = publisher.getMagazine();
        subscriptionTeaserTextView.setText(magazine.getTeaser());
        // Lets a teaser longer than its view scroll inside the text view instead of being cut off.
        subscriptionTeaserTextView.setMovementMethod( new ScrollingMovementMethod());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Product buttons get ids starting at 101, so the id maps back to the product index
        int elementCounterId = 101;
        // Buttons are created in product index order, so button i gets id 101 + i.
        for(int i=0;i<publisher.numberOfSubscriptionProducts();i++){
            MCSubscriptionProduct product = publisher.subscriptionProductAtIndex(i);
            Button newButton = new Button(this);
            // A null product still gets a button and an id, with no text, so later ids stay
            // aligned with their product indexes.
            if(product != null) {
                newButton.setText(product.getName());
            }
            newButton.setId(elementCounterId);
            newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.subscribe_button));
            newButton.setTextColor(getResources().getColor(R.color.black_color));
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: the third product button has id 103, so 103 - 101 gives index 2.
                    // The product is looked up again from the shared publisher at tap time, not
                    // captured from the loop.
                    int position = view.getId()-101;
                    MCSubscriptionProduct product = MCPublisher.sharedPublisher(SubscriptionActivity.this).subscriptionProductAtIndex(position);
                    if(product != null) {
                        product.purchase(playStoreBillingHelper);
                    }
                }
            });
            addButton(newButton);
            elementCounterId ++;
        }
        // Either flag is enough to show the current-subscribers button.
        if(publisher.getMagazine().isBonus() || publisher.getMagazine().isDoExternalIntegration()) {
            Button bonusCodeButton = new Button(this);
            // Ids continue after the product ids. With two products (101, 102), this button gets
            // 103.
            bonusCodeButton.setId(elementCounterId++);
            bonusCodeButton.setText(R.string.current_subscribers);
            bonusCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bonus_code_button));
            bonusCodeButton.setTextColor(getResources().getColor(R.color.white_color));

            bonusCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SubscriptionActivity.this, CurrentSubscribersActivity.class);
                    startActivity(intent);
                }
            });
            addButton(bonusCodeButton);
        }
        if(publisher.getMagazine().isDoPrivateSubscription()){
            // Sign-in state is checked only once, while the screen is built. Signing out from here
            // does not rebuild the buttons.
            if(new UserHelper(this).isAuthenticated(this)){
                Button signOutButton = new Button(this);
                signOutButton.setId(elementCounterId++);
                signOutButton.setText(R.string.sign_out);
                signOutButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bonus_code_button));
                signOutButton.setTextColor(getResources().getColor(R.color.white_color));

                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserHelper userHelper = new UserHelper(SubscriptionActivity.this);
                        userHelper.signOut(SubscriptionActivity.this);
                    }
                });
                addButton(signOutButton);
            }else{
                Button signUpButton = new Button(this);
                signUpButton.setId(elementCounterId++);
                signUpButton.setText(R.string.sign_up);
                // The drawable is fetched once and reused as the sign-in button background below.
                Drawable buttonImg = getResources().getDrawable(R.drawable.bonus_code_button);
                signUpButton.setBackgroundDrawable(buttonImg);
                signUpButton.setTextColor(getResources().getColor(R.color.white_color));

                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent signUpIntent = new Intent(SubscriptionActivity.this,SignUpActivity.class);
                        startActivity(signUpIntent);
                    }
                });
                addButton(signUpButton);

                Button signInButton = new Button(this);
                signInButton.setId(elementCounterId++);
                signInButton.setText(R.string.sign_in);
                signInButton.setBackgroundDrawable(buttonImg);
                signInButton.setTextColor(getResources().getColor(R.color.white_color));

                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent signInIntent = new Intent(SubscriptionActivity.this,SignInActivity.class);
                        startActivity(signInIntent);
                    }
                });
                addButton(signInButton);
            }
        }
        this.playStoreBillingHelper = new PlayStoreBillingHelper();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        // The receiver is stored in the field in the same expression that registers it, keeping
        // the reference needed for unregistering.
        bManager.registerReceiver(subscriptionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MCPublisher publisher = MCPublisher.sharedPublisher(SubscriptionActivity.this);
                int status = publisher.getMagazine().getSubscriptionStatus();
                // Status 1 is the subscribed value, the same one onResume checks. The dialog is
                // built on the billing helper's context, which onResume sets to this activity;
                // with no context, nothing is shown.
                if(status == 1 && playStoreBillingHelper.getContext()!=null){
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(playStoreBillingHelper.getContext());
                    dialogBuilder.setTitle(context.getString(R.string.thank_you));
                    dialogBuilder.setMessage(context.getString(R.string.subscribed_successfully));
                    dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the dialog closes the subscription screen.
                            SubscriptionActivity.this.finish();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            }
        },new IntentFilter(MCSubscriptionProduct.SUBSCRIPTION_STATUS_UPDATED));
        bManager.registerReceiver(signedInReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any signed-in broadcast closes this screen, whichever screen performed the
                // sign-in.
                SubscriptionActivity.this.finish();
            }
        },new IntentFilter(UserHelper.SIGNED_IN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("activity","On activity request Subscription activity "+requestCode+" "+resultCode);
        // A result for request code 1001 is only logged here; nothing else acts on it.
        if (requestCode == 1001) {
            Log.d("purchase","REceived purchase result");
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d("activity","Subscription activity destroy");
        // Stops the billing helper before both receivers are unregistered.
        this.playStoreBillingHelper.stopService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedInReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // An already subscribed user leaves immediately. finish does not return early, so the rest
        // of onResume still runs.
        if(MCPublisher.sharedPublisher(this).getMagazine().getSubscriptionStatus() == 1){
            finish();
        }
        Log.d("activity","Subscription activity resume");

        // Gives the billing helper this activity as context each time the screen becomes active;
        // the status receiver builds its dialog on that context.
        playStoreBillingHelper.setContext(this);
    }
    public void addButton(Button newButton){
        // Each button is assigned an id before it gets here, because the next button's BELOW rule
        // is anchored on this view's id.
        if(previousElement == null) previousElement = subscriptionTeaserTextView;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW,previousElement.getId());
        // Margins on LayoutParams are raw pixels, so these spacings do not scale with screen
        // density.
        layoutParams.leftMargin = 18;
        layoutParams.rightMargin = 18;
        layoutParams.topMargin = 20;
        mainContainer.addView(newButton, layoutParams);
        previousElement = newButton;
    }
}
