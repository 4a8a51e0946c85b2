// Stand-in for the maker's common library: a settings row showing a title (android:title) and a
// description (android:summary) under it.
package com.seltatra.commons.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a horizontal row whose weighted column stacks the title and summary from the layout's
 * attributes; only the description changes afterwards.
 */
public class SettingEntryLayout extends LinearLayout {
    private final TextView description;

    public SettingEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title, android.R.attr.summary});
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setText(a.getText(0));
        description = new TextView(context);
        description.setText(a.getText(1));
        a.recycle();
        texts.addView(title);
        texts.addView(description);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setDescription(String text) {
        description.setText(text);
    }
}
