/*
 * Binds each document entity in an EntityList to a list row inflated from the given layout,
 * reusing recycled rows. getView first lets AppUtils.fillViews copy entity fields into the row's
 * views, then sets visibility from the text those views now hold and from entity flags, wires the
 * certification link and shows or hides the signature icon. Where signature presence is read from
 * depends on a database lookup of the document. The row's enabled state is set from isClickable in
 * a finally block, so it is applied even when binding throws.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

public class DocumentAdapter extends SelectableAdapter {
    int layoutId;
    Context context;
    EntityList items;

    public DocumentAdapter(Context context, EntityList items, int layoutId) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    /**
     * Reads the first row of the documents table whose IdDocumento matches the entity's, doubling
     * any single quote in the id so it stays inside the SQL string literal (a'b becomes 'a''b').
     * It returns what AppUtils.isSameWorkChiefDni reports for the entity against that row, and
     * bindSignature uses that result to choose its source.
     */
    private boolean hasStoredDocument(Entity e) {

        return AppUtils.isSameWorkChiefDni(e, DbUtils.queryFirstRow(context,
                "Select * from " +
                        context.getString(R.string.TABLA_DOCUMENTOS) +
                        " Where IdDocumento = '" + e.getRaw("IdDocumento").toString().replace("'", "''") + "'"), context);
    }

    private void bindCertificationLink(View row, Entity e) {
        // Si no hay url no mostramos el icono
        IpkRelativeLayout ll = (IpkRelativeLayout) row.findViewById(R.id.lyCertificaciones);
        String url = e.getString("UrlCertificaciones");

        // The area is hidden when UrlCertificaciones is empty; otherwise a click opens the URL
        // with an ACTION_VIEW intent. The listener is set again on every bind, so a recycled row
        // opens its current entity's URL.
        if (ll != null) {
            if (AppUtils.isNullOrEmpty(url)) {
                ll.setVisibility(View.GONE);
            } else {

                ll.setVisibility(View.VISIBLE);
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.isNullOrEmpty(url)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);
                        }
                    }
                });
            }
        }
    }

    private void bindSignature(View view, Entity e) {
        boolean hasSignature = false;
        // When the lookup passes, the signature is an internal file named JT + dni + IdDocumento +
        // .jpeg, so dni 123 and id 45 give JT12345.jpeg; otherwise the entity's TieneFirma value
        // must be exactly 1.
        if (hasStoredDocument(e)) {
            String fileName = "JT" + e.getRaw("dni").toString() + e.getRaw("IdDocumento").toString() + ".jpeg";
            hasSignature = AppUtils.fileExistsInternal(fileName, context);
        } else {
            if (!AppUtils.isNullOrEmpty(e.getRaw("TieneFirma")))
                hasSignature = e.getRaw("TieneFirma").toString().equals("1");
        }
        view.findViewById(R.id.ivFdo).setVisibility(hasSignature ? View.VISIBLE : View.INVISIBLE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(layoutId, parent, false);
        }

        Entity e = items.get(position);

        try {
            // Must run first, because the visibility checks below read the text that fillViews
            // puts into the views.
            AppUtils.fillViews(null, row, e, context);

            TextView tvTextoRecursoPreventivo = (TextView) row.findViewById(R.id.tvTextoRecursoPreventivo);
            TextView tvTextoSubcontrata = (TextView) row.findViewById(R.id.tvTextoSubcontrata);
            TextView tvNombreSubcontrata = (TextView) row.findViewById(R.id.tvNombreSubcontrata);
            if (tvTextoRecursoPreventivo != null) {
                // Ocultar para documentos país
                if (AppUtils.getDocumentCodPais(e.getString("IdDocumento"), context).equals("AO") ||
                        AppUtils.getDocumentCodPais(e.getString("IdDocumento"), context).equals("IT") ||
                        AppUtils.getDocumentCodPais(e.getString("IdDocumento"), context).equals("AR") ||
                        AppUtils.getDocumentCodPais(e.getString("IdDocumento"), context).equals("UY") ||
                        AppUtils.getDocumentCodPais(e.getString("IdDocumento"), context).equals("MX")) {
                    tvTextoRecursoPreventivo.setVisibility(View.GONE);
                } else {
                    tvTextoRecursoPreventivo.setVisibility(AppUtils.isNullOrEmpty(tvTextoRecursoPreventivo.getText()) ? View.INVISIBLE : View.VISIBLE);
                    // Alpha is reset to 1 because a recycled row may still carry the faded 0.35
                    // from an earlier item.
                    tvTextoRecursoPreventivo.setAlpha(1f);
                    // When the employee is a preventive resource but this document's
                    // RecursoPreventivo is not true, a faded RP label is shown, even if fillViews
                    // left the view empty.
                    if (e.isTrue("EmpleadoEsRecursoPreventivo")) {
                        if (!e.isTrue("RecursoPreventivo")) {
                            tvTextoRecursoPreventivo.setVisibility(View.VISIBLE);
                            tvTextoRecursoPreventivo.setText("RP");
                            tvTextoRecursoPreventivo.setAlpha((float) 0.35);
                        }
                    }
                }
            }

            // The subcontractor label is hidden with INVISIBLE and keeps its space, while the name
            // below uses GONE and collapses when empty.
            if (tvTextoSubcontrata != null) {
                tvTextoSubcontrata.setVisibility(AppUtils.isNullOrEmpty(tvTextoSubcontrata.getText()) ? View.INVISIBLE : View.VISIBLE);
            }

            if (tvNombreSubcontrata != null) {
                tvNombreSubcontrata.setVisibility(AppUtils.isNullOrEmpty(tvNombreSubcontrata.getText()) ? View.GONE : View.VISIBLE);
            }


            bindCertificationLink(row, e);

            bindSignature(row, e);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            if (row != null) {
                AppUtils.setChildrenEnabled(isClickable(), row, context, null);
                row.setEnabled(isClickable());
            }
        }

        return row;
    }
}
