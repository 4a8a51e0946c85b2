/*
 * Collects free-text feedback and posts it, together with device details, through an assist
 * request. The submit button starts disabled and is enabled by the first edit. A click disables it
 * while a send is in flight. Both failure paths restore its label and enable it again so the user
 * can retry, while a reply of 200 shows a toast and closes the screen. Resume and pause are
 * reported to the activity tracker, and resume is also reported to the vault manager.
 */
package com.seltatra.hide.ui.acitivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.tracker.ActivityTracker;
import com.seltatra.hide.request.ApiRequest;
import com.seltatra.hide.request.assist.AssistRequest;
import com.seltatra.hide.util.DeviceUtils;
import com.seltatra.hide.util.Logger;
import com.seltatra.hider.vault.VaultManager;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Only onActivityResult logs with this tag.
     */
    private static final String TAG = Logger.buildTagForClass(FeedbackActivity.class);
    private EditText feedbackContent;
    private Resources resources;
    private Button submitButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings, and blanks its
        // thumbnail in the recent-apps list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_feedback);
        resources = getResources();
        // This must follow setContentView, because initViews looks up views from that layout.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to both the vault manager and the tracker. onPause reports only
        // to the tracker.
        VaultManager.getInstance().onActivityResume(this);
        ActivityTracker.getInstance(this).onActivityResumed(this);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.feedback_tool_bar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        // The up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        feedbackContent = (EditText) findViewById(R.id.text_feedback_content);
        feedbackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit enables submit, including one that deletes all the text. submitButton
                // is assigned later in initViews, but the watcher only runs on later user edits,
                // by which time the field is set.
                submitButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButton = (Button) findViewById(R.id.btn_feedback_submit);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is relabelled and disabled before sending so repeated taps cannot
                // queue more requests. showSendError and showNoNetworkError undo both changes.
                submitButton.setText(getResources().getString(R.string.text_submitting));
                submitButton.setEnabled(false);
                // The email argument is always an empty string from this screen.
                sendFeedback(FeedbackActivity.this, "", feedbackContent.getText().toString());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, so no menu selection reaches the superclass.
        return true;
    }

    /**
     * The network check comes first. The request carries the country code, screen height and
     * width, the email, a "wifi"/"mobile" label, the feedback text, and the channel string
     * concatenated with the app version name. Any exception while building or sending is caught
     * and handled like a failed reply.
     */
    public void sendFeedback(Context context, String email, String feedback) {
        if (DeviceUtils.isNetworkAvailable(context)) {
            try {
                // Only a wifi network is reported as "wifi"; every other type is reported as
                // "mobile".
                String network = (ConnectivityManager.TYPE_WIFI == DeviceUtils.getNetworkType(context))
                    ? "wifi" : "mobile";
                AssistRequest assistRequest = new AssistRequest(context, "", DeviceUtils.getCountryCode(context),
                    DeviceUtils.getScreenHeight(context), DeviceUtils.getScreenWidth(context), email, network, feedback,
                    getResources().getString(R.string.chanel) + DeviceUtils.getAppVersionName(this));
                assistRequest.send(new ApiRequest.Callback() {
                    @Override
                    public void onResult(int errorCode, Object data) {
                        // Only errorCode 200 counts as success. Every other code keeps the screen
                        // open with the button re-enabled.
                        if (errorCode == 200) {
                            showSendSuccess();
                            // The success path does not reset the button, because the activity is
                            // closing.
                            finish();
                        } else {
                            showSendError();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                showSendError();
            }
        } else {
            showNoNetworkError();
        }
    }

    private void showNoNetworkError() {
        submitButton.setText(getResources().getString(R.string.text_submit));
        submitButton.setEnabled(true);
        Toast.makeText(this, "send feedback failed,no network", Toast.LENGTH_SHORT)
            .show();
    }

    private void showSendError() {
        submitButton.setText(getResources().getString(R.string.text_submit));
        submitButton.setEnabled(true);
        Toast.makeText(this, "send feedback failed", Toast.LENGTH_SHORT)
            .show();
    }

    private void showSendSuccess() {
        Toast.makeText(this, "feedback sent", Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only logged. This screen acts on no returned result.
        Logger.verbose(TAG, requestCode + " " + resultCode + " " + data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.getInstance(this).onActivityPaused(this);
    }
}
