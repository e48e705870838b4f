/*
 * Shows documents from AppUtils.queryPermitsPendingApproval in a grid and lets the user choose one
 * to recover. Tapping a document opens a confirmation dialog listing its risk descriptions.
 * Accepting it returns that IdDocumento in the result intent with RESULT_OK. The back button and
 * the toolbar home button both finish with RESULT_CANCELED.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.adapters.DocumentosListAdapter;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

public class RecuperacionPermisos extends DrawerActivity {

    FloatingActionButton fabBack;
    /**
     * This is set to the activity itself in onCreate, and it is used for dialogs and queries.
     */
    Context context;
    LinearLayout filterLayout;
    GridView documentsGrid;
    EntityList documents;
    DocumentosListAdapter adapter;

    private void setupListeners() {

        //Botón de back no seleccionando nada
        if (fabBack != null) {
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        if (documentsGrid != null) {
            documentsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The id is read from the entity that the grid's adapter holds at the tapped
                    // position.
                    String idDocumento = ((Entity) parent.getAdapter().getItem(position)).getString("IdDocumento");
                    // The descriptions are collected before the dialog is built so they can be
                    // part of its message.
                    String descripciones = AppUtils.getRiskDescriptions(idDocumento, context);

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.recuperar_permiso_anterior)
                            .setMessage(getString(R.string.se_va_a_recuperar_permiso) + ":\n\n" + descripciones)
                            .setIcon(R.drawable.ic_info_accent)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The chosen id is put into this activity's own intent, which
                                    // goes back as the result data.
                                    getIntent().putExtra("IdDocumento", idDocumento);
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                }
                            }).setNegativeButton(R.string.cancelar, null).show();
                }
            });
        }

    }

    /**
     * Creates the adapter over documents on the first call only. It returns when documents is
     * null, and it attaches the adapter to the grid only if the grid has none yet. It then calls
     * notifyDataSetChanged and notifyDataSetInvalidated so the grid redraws from the current list.
     */
    private void refreshGrid() {

        if (adapter == null)
            adapter = new DocumentosListAdapter(getApplicationContext(), documents);

        if (documents == null)
            return;

        if (adapter != null && documentsGrid != null) {

            if (documentsGrid.getAdapter() == null) {
                if (adapter == null)
                    return;
                documentsGrid.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperacion_permisos);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Ajustar icono del toolbar con el icono de retorno
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Me guardo el propio activity
        context = this;

        //Recuperar botones y layouts
        fabBack = (FloatingActionButton) findViewById(R.id.fab);
        filterLayout = (LinearLayout) findViewById(R.id.lyFiltro);
        documentsGrid = (GridView) findViewById(R.id.lvDocumentos);

        //Visibilidad
        documentsGrid.setVisibility(View.VISIBLE);
        // Only the grid is used here, so the filter panel is hidden.
        filterLayout.setVisibility(View.GONE);

        //Listeners
        setupListeners();

        //Cargar los documentos a visualizar
        loadDocuments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button cancels just like the back button. true is returned for every
        // item, including ids that are not handled.
        switch (item.getItemId()){
            case android.R.id.home:{

                setResult(RESULT_CANCELED);
                finish();

                break;
            }
        }
        return true;
    }

    private void loadDocuments() {

        // Runs once from onCreate, after the views and listeners are set up.
        documents = AppUtils.queryPermitsPendingApproval(context);

        refreshGrid();
    }

}
