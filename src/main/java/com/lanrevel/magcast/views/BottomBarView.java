/*
 * Builds a bottom bar from the bottom_bar_view layout, with buttons for going home, the opt-in
 * page, resources, a collapsible settings panel, a support mail and the privacy policy page. The
 * settings panel shows magazine and device data from the shared MCPublisher; updateSettingsContent
 * fills it at construction and again on each PUBLISHER_DID_UPDATE local broadcast. That receiver
 * is registered in loadView and is dropped and re-registered as the view detaches from and
 * attaches to a window; receiverRegistered keeps it to one registration at a time. The host calls
 * setParentActivity, which the home, opt-in and resources buttons use and which hides the buttons
 * that do not apply.
 */
package com.lanrevel.magcast.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.ResourcesActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;

public class BottomBarView extends LinearLayout {

    private TextView deviceTokenTextView;
    private Button homeButton;
    private TextView magazineTitleTextView;
    private TextView needHelpTextView;
    private TextView privacyPolicy;
    private Button optinUrlButton;
    private Button resourcesButton;
    private Button settingsButton;
    private RelativeLayout settingsView;
    private TextView summaryTextView;
    private TextView versionTextView;
    private TextView poweredByTextView;

    /**
     * Null until setParentActivity is called; the home, opt-in and resources clicks use it.
     */
    private Activity parentActivity;
    /**
     * True while the receiver is registered, so attaching does not register it twice.
     */
    private boolean receiverRegistered;

    public BottomBarView(Context context) {
        super(context);
        loadView();
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView();
    }

    public BottomBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadView();
    }

    /**
     * Shared by all three constructors, so every way of creating the bar inflates and wires it the
     * same way.
     */
    private void loadView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views to the bar, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.bottom_bar_view, this);

        deviceTokenTextView = (TextView) findViewById(R.id.deviceTokenTextView);
        homeButton = (Button) findViewById(R.id.homeButton);
        magazineTitleTextView = (TextView) findViewById(R.id.magazineTitleTextView);
        needHelpTextView = (TextView) findViewById(R.id.needHelpTextView);
        privacyPolicy  = (TextView) findViewById(R.id.privacyPolicy);

        optinUrlButton = (Button) findViewById(R.id.optinButton);
        resourcesButton = (Button) findViewById(R.id.resourcesButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsView = (RelativeLayout) findViewById(R.id.settingsView);
        summaryTextView = (TextView) findViewById(R.id.summaryTextView);
        versionTextView = (TextView) findViewById(R.id.versionTextView);

        // The panel starts collapsed at zero height until the settings button expands it.
        if (settingsView.getLayoutParams() != null) {
            settingsView.getLayoutParams().height = 0;
        }
        // Lets a long teaser scroll inside its text view.
        summaryTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Nothing is filled yet if the magazine hasn't loaded; the update receiver fills the panel
        // later.
        updateSettingsContent();

        // add listeners and content
        needHelpTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MCPublisher publisher = MCPublisher.sharedPublisher(getContext());
                MCMagazine magazine = publisher.getMagazine();

                Intent mail = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type restricts the chooser to apps that handle mail.
                mail.setType("message/rfc822");
                // The support address comes with the magazine; before it loads the mail has no
                // recipient filled in.
                if (magazine != null) {
                    mail.putExtra(Intent.EXTRA_EMAIL, new String[]{ magazine.getSupportEmail() });
                }
                mail.putExtra(Intent.EXTRA_SUBJECT, "");
                try {
                    Context context = getContext();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String version = pInfo.versionName;
                    String deviceToken = publisher.getDeviceToken();
                    String deviceId = publisher.getDeviceId();

                    // The body has three lines with the app version, device token and device ID;
                    // if the package lookup fails, the body stays unset.
                    mail.putExtra(Intent.EXTRA_TEXT, "Version: " + version +
                            "\nDevice token: " + deviceToken +
                            "\nDevice ID: " + deviceId);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // If no app can send the mail, a toast is shown instead of failing.
                    getContext().startActivity(Intent.createChooser(mail, "Send mail..."));
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "There are no email clients installed.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        privacyPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address is the fixed privacy host path followed by
                // Constants.MAGAZINE_ID.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-host.example/privacy/" + Constants.MAGAZINE_ID));
                getContext().startActivity(browserIntent);
            }
        });

        // intercept clicks on settings area blocking them from being in the underlying viewpager
        settingsView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host returns to the activity below it; setParentActivity hides
                // this button when the host is HomeViewActivity.
                parentActivity.finish();
            }
        });

        optinUrlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MCPublisher publisher = MCPublisher.sharedPublisher(getContext());
                MCMagazine magazine = publisher.getMagazine();

                Intent webViewIntent = new Intent(parentActivity, WebViewActivity.class);
                // The magazine's opt-in page HTML is passed unchanged, without
                // HtmlHelper.prepareAppHtml.
                webViewIntent.putExtra("htmlContent", magazine.getOptinPage());
                webViewIntent.putExtra("displayTopBar", false);
                webViewIntent.putExtra("scaleToDefaultPageWidth", true);
                parentActivity.startActivity(webViewIntent);
            }
        });

        resourcesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resourcesIntent = new Intent(parentActivity, ResourcesActivity.class);
                parentActivity.startActivity(resourcesIntent);
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            // The open or closed state lives in this listener and starts false, so the first tap
            // expands the panel.
            private boolean settingsDisplayed;
            @Override
            public void onClick(View view) {
                if (!settingsDisplayed) {
                    // Expands at once to wrap its content; only collapsing is animated.
                    settingsView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                } else {
                    // Animates the height from the measured height down to zero, for example from
                    // 300 to 0 over the animation's frames, writing each value back into the
                    // panel's layout params.
                    ValueAnimator anim = ValueAnimator.ofInt(settingsView.getMeasuredHeight(), 0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = settingsView.getLayoutParams();
                            layoutParams.height = val;
                            settingsView.setLayoutParams(layoutParams);
                        }
                    });
                    anim.start();
                }
                // Flipped after either branch, so the next tap does the opposite.
                settingsDisplayed = !settingsDisplayed;
            }
        });

        MCPublisher publisher = MCPublisher.sharedPublisher(getContext());

        //calling the registerReceiver method in the constructor so that the event will be received even when the BottomBar is out of the screen
        //(onDetachedFromWindow unregisters it and onAttachedToWindow registers it again)
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(publisherUpdatedSuccessFullyReceiver, new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE));
        receiverRegistered = true;

        //passing broadcast manager to publisher to send message when publisher did Updated successfully
        publisher.setBroadCastManager(LocalBroadcastManager.getInstance(getContext()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only after a detach: the constructor's registration still holds on the first attach.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(publisherUpdatedSuccessFullyReceiver, new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropped on detach, so a bar off screen stops updating; clearing the flag lets the next
        // attach register again.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(publisherUpdatedSuccessFullyReceiver);
        receiverRegistered = false;
        super.onDetachedFromWindow();
    }

    /**
     * Receives the broadcast sent after the publisher was updated successfully and reloads
     * the settings content from the publisher data.
     */
    private BroadcastReceiver publisherUpdatedSuccessFullyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSettingsContent();
        }
    };

    /**
     * Does nothing until the publisher has a magazine; then it fills the panel and hides the
     * opt-in and resources buttons when they have nothing to show.
     */
    private void updateSettingsContent() {
        MCPublisher publisher = MCPublisher.sharedPublisher(getContext());
        MCMagazine magazine = publisher.getMagazine();

        if (magazine != null) {
            deviceTokenTextView.setText(publisher.getDeviceToken());
            magazineTitleTextView.setText(magazine.getName());
            summaryTextView.setText(magazine.getTeaser());

            try {
                Context context = getContext();
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                versionTextView.setText("v" + version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!magazine.isDoOptinPage()) {
                // Visibility is only ever lowered in this class, so once hidden a button stays
                // hidden after later updates; INVISIBLE keeps its space in the layout.
                optinUrlButton.setVisibility(INVISIBLE);
            }

            // With no resources, the resources button would have nothing to open.
            if (publisher.numberOfResources() == 0) {
                resourcesButton.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Called by the host after creation; on HomeViewActivity the home button is hidden, and
     * elsewhere the opt-in and resources buttons are.
     */
    public void setParentActivity(Activity activity) {
        this.parentActivity = activity;

        if (this.parentActivity instanceof HomeViewActivity) {
            homeButton.setVisibility(INVISIBLE);
        } else {
            optinUrlButton.setVisibility(INVISIBLE);
            resourcesButton.setVisibility(INVISIBLE);
        }
    }
}
