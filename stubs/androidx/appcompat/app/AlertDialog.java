// Stand-in for androidx.appcompat.app.AlertDialog and its Builder: a platform AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike AndroidX, where AlertDialog extends AppCompatDialog, this extends the platform
 * AlertDialog, so callers can cast it to android.app.AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * This Builder offers only these setters; the AndroidX one has many more, such as
     * setCancelable and setView.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title, message;
        private int icon;
        private final CharSequence[] buttons = new CharSequence[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
        private DialogInterface.OnCancelListener onCancel;
        private DialogInterface.OnDismissListener onDismiss;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int id) { title = context.getText(id); return this; }
        public Builder setTitle(CharSequence text) { title = text; return this; }
        public Builder setMessage(int id) { message = context.getText(id); return this; }
        public Builder setMessage(CharSequence text) { message = text; return this; }
        public Builder setIcon(int id) { icon = id; return this; }
        public Builder setPositiveButton(int id, DialogInterface.OnClickListener l) { return button(0, id, l); }
        public Builder setNegativeButton(int id, DialogInterface.OnClickListener l) { return button(1, id, l); }
        public Builder setNeutralButton(int id, DialogInterface.OnClickListener l) { return button(2, id, l); }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) { onCancel = l; return this; }
        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) { onDismiss = l; return this; }

        private Builder button(int which, int id, DialogInterface.OnClickListener l) {
            buttons[which] = context.getText(id);
            listeners[which] = l;
            return this;
        }

        public AlertDialog create() {
            AlertDialog d = new AlertDialog(context);
            d.setTitle(title);
            d.setMessage(message);
            if (icon != 0) d.setIcon(icon);
            int[] kinds = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++)
                if (buttons[i] != null) d.setButton(kinds[i], buttons[i], listeners[i]);
            d.setOnCancelListener(onCancel);
            d.setOnDismissListener(onDismiss);
            return d;
        }

        public AlertDialog show() {
            AlertDialog d = create();
            d.show();
            return d;
        }
    }
}
