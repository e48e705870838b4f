// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical LinearLayout that
// holds its EditText in an inner frame (so the EditText's parent's parent is this layout) and
// shows the hint on it.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    private final FrameLayout frame;
    private EditText editText;
    private CharSequence hint;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        frame = new FrameLayout(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
            if ("hint".equals(attrs.getAttributeName(i))) {
                int id = attrs.getAttributeResourceValue(i, 0);
                hint = id != 0 ? context.getText(id) : attrs.getAttributeValue(i);
            }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A second EditText becomes a plain child here; the library throws
        // IllegalArgumentException for it.
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            frame.addView(child, new FrameLayout.LayoutParams(params));
            setHint(hint == null || hint.length() == 0 ? editText.getHint() : hint);
        } else {
            super.addView(child, index, params);
        }
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        // The hint is set on the EditText itself; the library draws it as a floating label
        // instead.
        if (editText != null) editText.setHint(hint);
    }
}
