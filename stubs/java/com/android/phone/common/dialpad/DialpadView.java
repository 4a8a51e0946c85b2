// Stand-in for AOSP PhoneCommon's com.android.phone.common.dialpad.DialpadView: the dial pad
// layout that holds the digits field, the delete button and the twelve DialpadKeyButtons.
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.app.hider.master.vault.dialer.R;

public class DialpadView extends LinearLayout {
    private EditText digits;
    private ImageButton delete;

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        digits = (EditText) findViewById(R.id.digits);
        delete = (ImageButton) findViewById(R.id.deleteButton);
    }

    /** As in AOSP: an editable field takes the caret and long clicks; otherwise the keys alone type. */
    public void setCanDigitsBeEdited(boolean canBeEdited) {
        delete.setVisibility(canBeEdited ? VISIBLE : INVISIBLE);
        digits.setClickable(canBeEdited);
        digits.setLongClickable(canBeEdited);
        digits.setFocusableInTouchMode(canBeEdited);
        digits.setCursorVisible(false);
    }

    public EditText getDigits() {
        return digits;
    }

    public ImageButton getDeleteButton() {
        return delete;
    }
}
