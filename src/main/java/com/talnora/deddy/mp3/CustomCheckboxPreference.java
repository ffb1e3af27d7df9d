/*
 * A checkbox preference whose title text can wrap across several lines instead of being cut to
 * one.
 */
package com.talnora.deddy.mp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looks up the standard title view and turns off single-line mode so long titles wrap. A
        // layout without that view is left as the superclass bound it, and the method is final, so
        // subclasses cannot drop the wrapping.
        TextView summary = (TextView) holder.findViewById(android.R.id.title);
        if (summary != null)
            summary.setSingleLine(false);
    }
}
