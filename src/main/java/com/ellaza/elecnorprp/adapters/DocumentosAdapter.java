/*
 * Binds document entities into reused rows and shows a signature icon whose state comes either
 * from a local signature image or from the entity's TieneFirma flag. The row and its children are
 * then enabled or disabled according to the adapter's clickable state.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

public class DocumentosAdapter extends SelectableAdapter {
    Context context;
    EntityList items;
    int layoutId;

    public DocumentosAdapter(Context context, EntityList items, int layoutId) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    private boolean hasDocument(Entity documento) {
        // Looks up the stored document with the same IdDocumento, escaped as an SQL literal, and
        // lets AppUtils.isSameWorkChiefDni decide from both entities whether the local copy
        // applies.
        String sql = "Select * from " + context.getString(R.string.TABLA_DOCUMENTOS) + " Where IdDocumento = " + DatabaseUtils.sqlEscapeString(documento.getRaw("IdDocumento").toString());
        Entity doc = DbUtils.queryFirstRow(context, sql);

        return AppUtils.isSameWorkChiefDni(documento, doc, context);
    }

    private void updateSignatureIcon(View view, Entity documento) {
        boolean signed = false;

        if (hasDocument(documento)) {
            // Here the row counts as signed only if an internal file named JT + dni + IdDocumento
            // + .jpeg exists; for example, dni 123 and IdDocumento 45 give JT12345.jpeg.
            signed = AppUtils.fileExistsInternal("JT"+ documento.getRaw("dni").toString() + documento.getRaw("IdDocumento").toString()  + ".jpeg", context);
        } else if (!AppUtils.isNullOrEmpty(documento.getRaw("TieneFirma"))) {
            // Otherwise only a TieneFirma value of "1" marks it signed, and an empty value leaves
            // it unsigned.
            signed = documento.getRaw("TieneFirma").toString().equals("1");
        }

        // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift.
        view.findViewById(R.id.ivFdo).setVisibility(signed ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rellena el layout de cada item del documento
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(row == null) {
            row = inflater.inflate(layoutId, parent, false);
        }

        Entity documento = items.get(position);

        // A binding failure, such as a missing IdDocumento or dni field, is printed and the row is
        // still returned, and the finally block applies the clickable state either way.
        try {
            AppUtils.fillViews(null, row, documento, context);
            updateSignatureIcon(row, documento);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (row != null) {
                AppUtils.setChildrenEnabled(isClickable(), row, context, null);
                row.setEnabled(isClickable());
            }
        }

        return row;
    }
}
