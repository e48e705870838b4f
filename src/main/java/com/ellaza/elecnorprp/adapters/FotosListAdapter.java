/*
 * Builds one row per photo entity and hands the image load to IpkImageView together with the row's
 * progress bar.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;

public class FotosListAdapter extends SelectableAdapter {
    private Context context;
    private EntityList items;

    public FotosListAdapter(Context context, EntityList entities) {
        super(context, R.layout.lista_avisos, entities);
        this.context = context;
        this.items = entities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entity foto = items.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.lista_fotos, parent, false);

        final IpkImageView ivFoto = (IpkImageView) rowView.findViewById(R.id.ivFoto);

        final ProgressBar pbProgreso =  (ProgressBar) rowView.findViewById(R.id.pbProgresoFoto);

        if (ivFoto != null) {
            ivFoto.setTag(foto);
            ivFoto.setVisibility(View.VISIBLE);

            // An absent Foto value becomes IdDocumento-IdFoto.jpeg, such as 12-3.jpeg, and is
            // written back into the entity so later bindings reuse that name.
            String url = foto.getRaw("Foto") == null ? "" : foto.getRaw("Foto").toString();

            if (url.equalsIgnoreCase("")) {
                url = foto.getString("IdDocumento") + "-" + foto.getString("IdFoto") + ".jpeg";
                foto.put("Foto", url);
            }

            // A view that is already loading asynchronously is left alone, so a second load is not
            // started for it.
            if (!ivFoto.isLoadingAsync()) {
                ivFoto.setProgressBar(pbProgreso);
                // Removing every .jpeg and appending one leaves a single extension: 12-3.jpeg
                // stays 12-3.jpeg, and abc becomes abc.jpeg.
                String fileName = url.replace(".jpeg", "") + ".jpeg";
                ivFoto.loadImage(fileName, url, context, 50, "foto", context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS));
            }
        }

        return rowView;
    }
}
