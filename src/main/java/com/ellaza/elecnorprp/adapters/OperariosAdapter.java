package com.ellaza.elecnorprp.adapters;

import android.content.Context;

import com.ellaza.elecnorprp.model.EntityList;

/**
 * The document's operarios (Documento.loadOperarios). Each row is drawn by DocumentAdapter: the
 * operario columns, the RP and subcontractor labels, the certification link and the signature
 * icon.
 */
public class OperariosAdapter extends DocumentAdapter {

    public OperariosAdapter(Context context, EntityList items, int layoutId) {
        super(context, items, layoutId);
    }
}
