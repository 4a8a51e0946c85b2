/*
 * Drives FeedbackActivity against a FeedbackServer created in setUp, whose address is handed to
 * the request code through the ApiRequest.SERVER_PROPERTY system property before the activity is
 * built. Each test types text, clicks submit and pumps the main looper until a toast appears. It
 * then checks the toast text, whether the activity finishes, the submit button's state and what
 * the server recorded. tearDown stops the server and clears the property, so no test sees another
 * test's address.
 */
package com.seltatra.hide.ui.acitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.request.ApiRequest;
import com.seltatra.hide.request.FeedbackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Feedback goes from the screen through AssistRequest and hide.http (RequestManager, loopj) to the
 *  stand-in server on loopback, which keeps only what decrypts with KeyProvider's key; "sent" shows
 *  only when its encrypted answer decrypts to code 200 (hide.http's encrypted round trip). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private FeedbackServer server;
    private FeedbackActivity activity;
    private Button submit;

    @Before
    public void setUp() throws Exception {
        server = new FeedbackServer(0);
        // Set before buildActivity, so the screen's requests go to this test's server from the
        // start; setup() takes the activity through create, start and resume.
        System.setProperty(ApiRequest.SERVER_PROPERTY, server.getAddress());
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        submit = activity.findViewById(R.id.btn_feedback_submit);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiRequest.SERVER_PROPERTY);
    }

    /**
     * Precondition: the button starts disabled and turns on only once the content field has text.
     * The loop idles the main looper every 20 ms until a toast shows or 15 s pass. It returns
     * quietly on timeout, leaving the caller's toast assert to fail on null.
     */
    private void submit(String text) throws InterruptedException {
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.text_feedback_content)).setText(text);
        assertTrue(submit.isEnabled());
        submit.performClick();
        long end = System.currentTimeMillis() + 15000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void sendsTextAndDeviceDetailsEncryptedAndSaysSent() throws Exception {
        // An active, connected Wi-Fi network, which the sent JSON must report as "wifi".
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        submit("the dialer hides my apps");

        assertEquals("feedback sent", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // One record means exactly one submission arrived; it is parsed as JSON so each device
        // field can be compared with the running configuration.
        assertEquals(1, server.getFeedback().size());
        JSONObject sent = new JSONObject(server.getFeedback().get(0));
        assertEquals("the dialer hides my apps", sent.getString("feedback"));
        assertEquals("wifi", sent.getString("network"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, sent.getInt("screen_width"));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, sent.getInt("screen_height"));
        assertEquals("US", sent.getString("country"));
        assertEquals("release-1.10.5", sent.getString("channel"));
    }

    @Test
    public void noNetworkSaysSoAndSubmitWorksAgain() throws Exception {
        // A null active network is the no-network case: nothing reaches the server, and the button
        // comes back enabled with its original label.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        submit("hello");

        assertEquals("send feedback failed,no network", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertEquals(activity.getString(R.string.text_submit), submit.getText().toString());
        assertTrue(server.getFeedback().isEmpty());
    }

    @Test
    public void failingServerSaysFailedAndSubmitWorksAgain() throws Exception {
        // The property is overwritten after setUp built the activity, so this points the request
        // at a path under the server that is expected to fail; it only takes effect because the
        // address is read after the screen was created.
        System.setProperty(ApiRequest.SERVER_PROPERTY, server.getAddress() + "missing/");
        submit("hello");

        assertEquals("send feedback failed", ShadowToast.getTextOfLatestToast());
        // Unlike success, failure keeps the screen open for a retry.
        assertFalse(activity.isFinishing());
        assertTrue(submit.isEnabled());
        assertEquals(activity.getString(R.string.text_submit), submit.getText().toString());
    }
}
