// Stand-in for IconSwitch (com.polyak.iconswitch): a two-position switch view that flips on click
// and tells its listener.
package com.polyak.iconswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IconSwitch extends View {
    public enum Checked { LEFT, RIGHT }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }

    private Checked checked = Checked.LEFT;
    private CheckedChangeListener listener;

    public IconSwitch(Context context) { this(context, null); }

    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) { this.listener = listener; }

    public void setChecked(Checked newChecked) { checked = newChecked; }

    public Checked getChecked() { return checked; }

    @Override
    public boolean performClick() {
        checked = checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT;
        if (listener != null) listener.onCheckChanged(checked);
        return super.performClick();
    }
}
