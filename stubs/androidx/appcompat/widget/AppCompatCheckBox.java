// Stand-in for androidx.appcompat.widget.AppCompatCheckBox: the platform android.widget.CheckBox.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike AndroidX, this adds no button or background tint and lacks the constructor that takes a
 * default style attribute.
 */
public class AppCompatCheckBox extends android.widget.CheckBox {
    public AppCompatCheckBox(Context context) {
        super(context);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
