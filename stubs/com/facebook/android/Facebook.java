// A stand-in for Facebook's sign-in and Graph service, which no machine here reaches. It holds only
// the members that QuotesFragment calls: sign-in succeeds at once, and a status post is written to
// the log under the tag "Facebook".
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

    private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(final String appId) {
        this.appId = appId;
    }

    public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
        listener.onComplete(new Bundle());
    }

    public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
        // authorize finishes at once, so no result is left to take in.
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String request(final String graphPath, final Bundle parameters, final String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        if (!isSessionValid()) {
            throw new IOException("No valid session for " + graphPath);
        }
        final String postId = appId + "_" + UUID.randomUUID();
        Log.i("Facebook", httpMethod + " " + graphPath + " " + postId + ": " + parameters.getString("message"));
        return "{\"id\":\"" + postId + "\"}";
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(final long accessExpires) {
        this.accessExpires = accessExpires;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
