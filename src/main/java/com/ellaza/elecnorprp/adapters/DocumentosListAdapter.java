/*
 * Renders a page of document header entities as rows and, when the adapter is highlighted, keeps
 * each entity's SELEC field in step with a checkbox. Each row is filled through AppUtils, titled
 * with risk descriptions, styled, and flagged when the document's country differs from the
 * preferred one. As a ResultListener it also takes a header refresh result, copies the returned
 * status onto the entity, saves it to the documents table and rebinds the view that came with the
 * request.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;

public class DocumentosListAdapter extends SelectableAdapter implements ResultListener {
    private Context context;
    private EntityList items;

    public DocumentosListAdapter(Context context, EntityList items) {
        super(context, R.layout.lista_documentos, items);
        this.context = context;
        this.items = items;
    }

    private void bindCheckBox(Entity cabecera, View view, final int posicion) {
        final CheckBox chkSelec = (CheckBox) view.findViewById(R.id.chkSELEC);

        // Selection UI appears only when the entity has a SELEC field and the adapter is
        // highlighted; all other rows hide the checkbox and are styled as unselected.
        if(cabecera.hasField("SELEC") && isHighlighted()){
            if (chkSelec != null) {
                chkSelec.setVisibility(View.VISIBLE);
                // Position and row view are stored as tags because the listener below reads them
                // when the event fires.
                chkSelec.setTag(R.id.ID_TAG_POSICION, posicion);
                chkSelec.setTag(R.id.ID_TAG_ROW_VIEW, view);

                applyStyle(view, cabecera.getRaw("SELEC").toString().equals("1"), cabecera, context);

                // The stored state is restored before the new change listener is attached, so this
                // restore does not fire it; an empty SELEC leaves the checkbox as the layout has
                // it.
                if (!AppUtils.isNullOrEmpty(cabecera.getRaw("SELEC")))
                    chkSelec.setChecked(cabecera.getRaw("SELEC").toString().equals("1"));

                chkSelec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes 1 or 0 back into the entity at the tagged position so the
                        // selection survives rebinding, restyles only entities without a Fondo
                        // field, then forwards the change.
                        Entity cabecera = items.get((int) buttonView.getTag(R.id.ID_TAG_POSICION));
                        cabecera.put("SELEC", isChecked ? 1 : 0);

                        if (!cabecera.hasField("Fondo"))
                            applyStyle((View) buttonView.getTag(R.id.ID_TAG_ROW_VIEW), isChecked, cabecera, context);

                        if (getCheckedChangeListener() != null)
                            getCheckedChangeListener().onCheckedChanged(buttonView, isChecked);
                    }
                });

                if (isHighlighted()) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // This is checked again at click time, so a row does nothing once
                            // highlighting is off; toggling the checkbox runs the change listener
                            // above.
                            if (isHighlighted()) {
                                CheckBox chkDocumento = (CheckBox) clickedView.findViewById(R.id.chkSELEC);

                                if (chkDocumento != null && chkDocumento.isEnabled()) {
                                    chkDocumento.setChecked(!chkDocumento.isChecked());
                                }
                            }
                        }
                    });
                }
            }
        } else {
            if (chkSelec != null) {
                chkSelec.setVisibility(View.GONE);
            }

            applyStyle(view, false, cabecera, context);
        }
    }

    /**
     * Pinta la bandera del país del documento, si es distinto al país de la sesión actual
     */
    private void bindCountryFlag(String idDocumento, View row) {
        // Both codes are lowercased, so case differences never show a flag; when they differ, a
        // drawable id of 0 or less leaves the image view untouched.
        String codPaisSesion = AppUtils.getDocumentCodPais(idDocumento, context).toLowerCase();
        String codPaisPref = AppUtils.getCodPaisPref(context).toLowerCase();

        ImageView ivPais = (ImageView) row.findViewById(R.id.ivPais);

        if (codPaisPref.equals(codPaisSesion)) {
            if (ivPais != null) {
                ivPais.setVisibility(View.GONE);
            }
        } else {
            if (ivPais != null) {
                int flagId = AppUtils.getDrawableId(context, AppUtils.getDocumentCodPais(idDocumento, context).toLowerCase());
                if (flagId > 0) {
                    ivPais.setImageDrawable(ContextCompat.getDrawable(context, flagId));
                    ivPais.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void bindRow(View row, final int position) {
        Entity cabecera = items.get(position);

        try {
            // An exception is printed and skips the remaining steps, so a failure in the title
            // lookup leaves the checkbox and flag unbound.
            AppUtils.fillViews(null, row, cabecera, context);

            TextView tvTitulo = (TextView) row.findViewById(R.id.tvTitulo);
            tvTitulo.setText(AppUtils.getRiskDescriptions(cabecera.getString("IdDocumento"), context));

            AppUtils.styleTitle(cabecera, row, context);
            AppUtils.updateVbStatusView(cabecera, row, context);
            bindCheckBox(cabecera, row, position);

            bindCountryFlag(cabecera.getString("IdDocumento"), row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implementación del método <code>onResultLister</code> para recibir la
     * respuesta de la ejecución de las tareas asincronas
     *
     * @see ResultListener#onResult(TaskParams)
     */
    @Override
    public void onResult(TaskParams result) {
        // Only this action is handled, and only the first returned entity is used; a null or empty
        // result list changes nothing.
        if (result.getAction().equals(context.getString(R.string.GET_CABECERAS_DOCUMENTOS))) {
            Entity cabecera = null;
            if (result.getEntities() != null && result.getEntities().size() > 0) {
                cabecera = result.getEntities().get(0);
            }

            if (cabecera != null) {
                AppUtils.copyStatusFields((Entity) cabecera, result.getEntity());
                AppUtils.saveRowByKeys(context, result.getEntity(), context.getString(R.string.TABLA_DOCUMENTOS), true);
                // The endpoint is wrapped in single quotes for both calls, which mark the header
                // updated and clear its updating flag.
                AppUtils.markHeaderUpdated("'" + result.getEndpoint() + "'", context);
                AppUtils.setHeaderUpdating("'" + result.getEndpoint() + "'", false, context);

                // The request's entity must be found by indexOf in this page's list for the right
                // row to be rebound.
                bindRow(result.getView(), items.indexOf(result.getEntity()));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.lista_documentos, parent, false);

        bindRow(rowView, position);

        return rowView;
    }
}
