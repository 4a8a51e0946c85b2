package com.seltatra.gaia.helper.compat.bit32bit64;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.client.invocation.ClientEnvironment;

/**
 * Work sent as a parcel to the 32/64-bit provider of the side that owns the files; the provider
 * passes the call to handle, which runs onMirrorRun there and sends the result code and bundle
 * back.
 */
public abstract class MirrorRunnable implements Parcelable {

    /** The provider method that runs a MirrorRunnable. */
    public static final String METHOD = "md_mirrorRun";
    private static final String KEY_RUNNABLE = ".runnable";
    private static final String KEY_RESULT = ".result";
    private static final String KEY_RESULT_BUNDLE = ".result_bundle";

    private int resultCode;
    private Bundle resultBundle = new Bundle();

    protected MirrorRunnable() {
    }

    protected MirrorRunnable(Parcel in) {
        resultCode = in.readInt();
        resultBundle = in.readBundle(getClass().getClassLoader());
    }

    protected abstract void onMirrorRun();

    /** Runs this on the side the uri names; the result code, negative on failure. */
    public int start(Uri providerUri) {
        Bundle extras = new Bundle();
        extras.putParcelable(KEY_RUNNABLE, this);
        Bundle result = ClientEnvironment.get().getContext().getContentResolver()
                .call(providerUri, METHOD, null, extras);
        if (result == null) {
            resultCode = -1;
            resultBundle.putString("result_message", "no answer from " + providerUri);
        } else {
            resultCode = result.getInt(KEY_RESULT);
            resultBundle = result.getBundle(KEY_RESULT_BUNDLE);
        }
        return resultCode;
    }

    /** The provider side of METHOD. */
    public static void handle(Bundle extras, Bundle result) {
        extras.setClassLoader(MirrorRunnable.class.getClassLoader());
        MirrorRunnable runnable = extras.getParcelable(KEY_RUNNABLE);
        runnable.onMirrorRun();
        result.putInt(KEY_RESULT, runnable.resultCode);
        result.putBundle(KEY_RESULT_BUNDLE, runnable.resultBundle);
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeBundle(resultBundle);
    }
}
