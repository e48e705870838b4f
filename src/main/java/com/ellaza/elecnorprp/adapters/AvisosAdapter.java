/*
 * Builds one list row per notice entity, showing the update date, the subject and an HTML body
 * read from an internal file whose name is stored in the entity. Images embedded in the body as
 * base64 data URIs are decoded and scaled to fit the screen width, and rows that carry a
 * FechaLeido value are dimmed.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;

public class AvisosAdapter extends SelectableAdapter {
    private Context context;
    private EntityList items;

    public AvisosAdapter(Context context, EntityList entities) {
        super(context, R.layout.lista_avisos, entities);
        this.context = context;
        this.items = entities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entity aviso = items.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so convertView is never reused and each row starts
        // from the layout defaults, including full opacity.
        View rowView = inflater.inflate(R.layout.lista_avisos, parent, false);

        // Any non-empty FechaLeido halves the row's opacity.
        if (!AppUtils.isNullOrEmpty(aviso.getString("FechaLeido"))) {
            rowView.setAlpha(0.5f);
        }

        TextView tvFecha = (TextView) rowView.findViewById(R.id.tvFechaUpdate);
        TextView tvAsunto = (TextView) rowView.findViewById(R.id.tvAsunto);
        TextView tvAviso = (TextView) rowView.findViewById(R.id.tvAviso);

        String fecha = aviso.getString("FechaUpdate");

        // A missing update date falls back to the current timestamp before the first ten
        // characters are taken, so the chosen string must be at least ten characters long.
        if (AppUtils.isNullOrEmpty(fecha)) {
            fecha = AppUtils.getCurrentTimestamp();
        }

        tvFecha.setText(fecha.substring(0, 10));
        tvAsunto.setText(aviso.getString("Asunto"));

        String body = "";
        // The Aviso field names a file in internal storage; when that file is absent the body
        // stays empty.
        if (context.getFileStreamPath(aviso.getString("Aviso")).exists()) {
            body = AppUtils.readFile(context, aviso.getString("Aviso"));
        }
        tvAviso.setText(Html.fromHtml(body, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // Strips everything up to the last base64, marker so only the encoded payload
                // reaches the decoder; a source without that prefix passes through unchanged.
                source = source.replaceAll("data:image.*base64,", "");
                Bitmap bitmap = ImageUtils.decodeBase64Bitmap(source);
                Drawable d = new BitmapDrawable(context.getResources(), bitmap);

                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics ();
                display.getMetrics(outMetrics);

                // La imagen nunca supera el ancho de la pantalla
                int currentWidth = outMetrics.widthPixels;
                if (d.getIntrinsicWidth() <= currentWidth) {
                    currentWidth = d.getIntrinsicWidth();
                }

                // Height keeps the aspect ratio using integer arithmetic before rounding: a
                // 2000x1000 image on a 1080-pixel-wide screen gets 1080x540, while a 500x300 image
                // keeps 500x300.
                d.setBounds(0, 0, currentWidth, Math.round(d.getIntrinsicHeight() * currentWidth / d.getIntrinsicWidth()));
                return d;
            }
        }, null));

        return rowView;
    }
}
