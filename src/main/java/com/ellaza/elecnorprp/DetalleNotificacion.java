/*
 * Shows one notification message and lets the user record it as read. onCreate takes the subject,
 * HTML file name, ids and read flag from Intent extras and keeps them in fields that markAsRead
 * and hasOtherActiveNotifications use later. The message HTML is read from a file and rendered
 * with inline base64 images and tappable links. Leaving an unread message opens a choice. Marking
 * it updates or inserts a row in the read-notices table, cancels system notifications and calls
 * setAvisosLeidos; onResult closes the screen with RESULT_OK when that action reports back.
 */
package com.ellaza.elecnorprp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.UserSession;

public class DetalleNotificacion extends DrawerActivity {

    TextView messageView;
    TextView subjectView;

    FloatingActionButton backButton = null;

    Context context = null;

    String avisoId = "";
    String groupIds = "";
    String messageFile = "";
    String subject = "";
    String updateDate = "";
    boolean isRead = false;

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // Returns true when no other notification of the group is still being shown
    private boolean hasOtherActiveNotifications() {

        // An empty or null group list gives false, so notification 999 is not cancelled.
        if (AppUtils.isNullOrEmpty(groupIds)) return false;

        int count = 0;
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Below Android M active notifications are not listed here, so count stays 0 and the
        // method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();

            for (StatusBarNotification notification : notifications){

                // With groupIds "10,11,12" and avisoId "11", active notifications with id 10 or 12
                // are counted.
                for (String id : groupIds.split(",")) {

                    if (!id.equals(avisoId)  && notification.getId() == Integer.parseInt(id)) {
                        count++;
                    }
                }
            }
        }

        return count == 0;

    }

    // Doubles single quotes so the value can be used inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * An existing row only gets a new FechaLeido; otherwise a full row is inserted with the user's
     * dni, the message file name, subject and update date.
     */
    private void markAsRead(){

        if (DbUtils.hasRecords(getString(R.string.TABLA_AVISOS_LEIDOS), " IdAviso = '" + escapeSql(avisoId) + "'", context)) {
            DbUtils.executeScript(context, "UPDATE " + getString(R.string.TABLA_AVISOS_LEIDOS) + " set FechaLeido = '" + AppUtils.getCurrentTimestamp() + "'  Where IdAviso = '" + escapeSql(avisoId) + "'");
        } else {
            DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_AVISOS_LEIDOS) + " (IdAviso, dni, Aviso, Asunto, FechaUpdate, FechaLeido)  values ('" + escapeSql(avisoId) + "', '" + UserSession.getDni(context) + "', '" + escapeSql(messageFile) + "', '" + escapeSql(subject) + "', '" + escapeSql(updateDate) + "', '" + AppUtils.getCurrentTimestamp() + "')");
        }

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice id is also used as the system notification id, so it must parse as an
        // integer.
        mNotificationManager.cancel(Integer.parseInt(avisoId));

        // Also remove the group summary notification once the group is empty
        if (hasOtherActiveNotifications()) {
            mNotificationManager.cancel(Integer.parseInt("999"));
        }

        setAvisosLeidos();
    }

    @Override
    public void onResult(TaskParams taskParams) {

        super.onResult(taskParams);

        // Only the SET_AVISOS_LEIDOS action ends the screen; other task results are left to the
        // base class.
        if (taskParams.getAction().equals(getString(R.string.SET_AVISOS_LEIDOS))) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // Already read messages close normally. Otherwise the positive choice runs markAsRead, the
        // negative closes without marking, and the neutral one only dismisses the dialog.
        if (isRead) {
            super.onBackPressed();
        } else {

            new AlertDialog.Builder(context)
                    .setTitle(R.string.seleccione_una_accion)
                    .setPositiveButton(R.string.marcar_como_no_leida, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markAsRead();
                        }
                    })
                    .setNegativeButton(R.string.mantener_sin_leer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.cancelar, null)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_notificacion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        toolbar.setLogo(R.mipmap.ic_launcher);

        backButton = findViewById(R.id.fab);
        messageView = findViewById(R.id.tvMensaje);
        subjectView = findViewById(R.id.tvAsunto);

        // Everything shown and stored later comes from these extras; isRead defaults to false.
        messageFile = getIntent().getStringExtra("FicheroMensaje");
        avisoId = getIntent().getStringExtra("IdAviso");
        groupIds = getIntent().getStringExtra("IdsAvisosGrupo");
        subject = getIntent().getStringExtra("Asunto");
        updateDate = getIntent().getStringExtra("FechaUpdate");
        isRead = getIntent().getBooleanExtra("EsLeido", false);

        subjectView.setText(subject);

        String html = "";
        // With no file name the body stays empty.
        if (!AppUtils.isNullOrEmpty(messageFile)){
            html = AppUtils.readFile(context, messageFile);
        }

        // Inline images come as base64 data URIs and are scaled down to the screen width
        Spanned spanned = Html.fromHtml(html, new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {

                // The greedy pattern strips everything up to the last "base64," so only the
                // encoded data reaches the decoder.
                Bitmap bitmap = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                Drawable d = new BitmapDrawable(getResources(), bitmap);

                Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                int width = outMetrics.widthPixels;
                // Images wider than the screen are scaled to its width, keeping the aspect ratio.
                // A 2160x1000 image on a 1080-pixel screen gets bounds 1080x500, while a 500x300
                // image keeps its size. The height is computed in integer arithmetic, so it is
                // rounded down.
                width = d.getIntrinsicWidth() > width ? width : d.getIntrinsicWidth();
                d.setBounds(0, 0, width, Math.round(d.getIntrinsicHeight() * width / d.getIntrinsicWidth()));

                return d;
            }

        }, null);

        messageView.setText(spanned);

        // Makes links in the rendered HTML respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        setupBackButton();
    }
}
