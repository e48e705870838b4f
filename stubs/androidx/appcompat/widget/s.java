// Stand-in for androidx.appcompat.widget.s (obfuscated AppCompatRadioButton): the platform android.widget.RadioButton.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class s extends android.widget.RadioButton {
    public s(Context context) {
        super(context);
    }

    public s(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
