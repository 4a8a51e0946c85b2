// Stand-in for the maker's common library: a settings row with a switch at its end; a click on the
// row toggles the switch.
package com.seltatra.commons.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SettingEntrySwitchLayout extends SettingEntryLayout {
    private final Switch toggle;

    public SettingEntrySwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggle = new Switch(context);
        addView(toggle);
        setOnClickListener(v -> toggle.toggle());
    }

    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        toggle.setOnCheckedChangeListener(listener);
    }
}
