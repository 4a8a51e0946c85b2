/*
 * Builds a feedback request. The constructor puts each device detail and the feedback text into
 * the inherited params under fixed keys, and ApiRequest.send later posts them to the server's
 * feedback path.
 */
package com.seltatra.hide.request.assist;

import android.content.Context;

import com.seltatra.hide.request.ApiRequest;

/**
 * Sends the user's feedback with the device's details to the server's "feedback" path.
 */
public class AssistRequest extends ApiRequest {

    public AssistRequest(Context context, String uid, String countryCode, int screenHeight, int screenWidth,
                         String email, String network, String feedback, String channel) {
        super(context, "feedback");
        params.add("uid", uid);
        params.add("country", countryCode);
        // The screen sizes go in as ints; every other field is a string passed as given.
        params.add("screen_height", screenHeight);
        params.add("screen_width", screenWidth);
        params.add("email", email);
        params.add("network", network);
        params.add("feedback", feedback);
        params.add("channel", channel);
    }
}
