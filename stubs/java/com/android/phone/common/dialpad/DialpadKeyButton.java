// Stand-in for AOSP PhoneCommon's com.android.phone.common.dialpad.DialpadKeyButton: a dial pad
// key that reports each change of its pressed state to its OnPressedListener.
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DialpadKeyButton extends FrameLayout {
    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener onPressedListener;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        onPressedListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (onPressedListener != null) {
            onPressedListener.onPressed(this, pressed);
        }
    }
}
