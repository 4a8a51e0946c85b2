package com.seltatra.hider.vault.commons.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.seltatra.hider.vault.commons.GlobalVault;
import com.seltatra.hider.vault.commons.PinManager;
import com.seltatra.hider.vault.commons.R;

/**
 * PIN screen. The user types a PIN of 4 digits (the dialer unlocks on exactly 4), then again to
 * confirm. A match is saved and grants the pass, so the screen that asked opens without the lock.
 * The boolean extra "extra_key_reset" titles it as a reset of the current PIN.
 */
public class SetPinActivity extends AppCompatActivity {
    private static final int PIN_LENGTH = 4;
    private TextView prompt;
    private EditText input;
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_set_pin);
        setTitle(getIntent().getBooleanExtra("extra_key_reset", false) ? R.string.set_pin_title_reset : R.string.set_pin_title);
        prompt = (TextView) findViewById(R.id.pin_prompt);
        input = (EditText) findViewById(R.id.pin_input);
        findViewById(R.id.pin_next).setOnClickListener(view -> onNext());
    }

    private void onNext() {
        String pin = input.getText().toString();
        input.setText("");
        if (pin.length() != PIN_LENGTH || !TextUtils.isDigitsOnly(pin)) {
            prompt.setText(R.string.set_pin_prompt_length);
        } else if (firstPin == null) {
            firstPin = pin;
            prompt.setText(R.string.set_pin_prompt_confirm);
        } else if (!firstPin.equals(pin)) {
            firstPin = null;
            prompt.setText(R.string.set_pin_prompt_mismatch);
        } else {
            PinManager.getInstance(this).savePin(this, pin);
            if (GlobalVault.listener != null) {
                GlobalVault.listener.onCertified(this);
            }
            finish();
        }
    }
}
