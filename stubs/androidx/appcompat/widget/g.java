// Stand-in for androidx.appcompat.widget.g (obfuscated AppCompatCheckBox): the platform android.widget.CheckBox.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class g extends android.widget.CheckBox {
    public g(Context context) {
        super(context);
    }

    public g(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
