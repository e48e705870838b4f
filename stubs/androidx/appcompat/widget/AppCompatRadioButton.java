// Stand-in for androidx.appcompat.widget.AppCompatRadioButton: the platform android.widget.RadioButton.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike AndroidX, this adds no button or background tint and lacks the constructor that takes a
 * default style attribute.
 */
public class AppCompatRadioButton extends android.widget.RadioButton {
    public AppCompatRadioButton(Context context) {
        super(context);
    }

    public AppCompatRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
