// Stand-in for androidx.appcompat.widget.k (obfuscated AppCompatEditText): the platform android.widget.EditText.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class k extends android.widget.EditText {
    public k(Context context) {
        super(context);
    }

    public k(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
