package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ellaza.elecnorprp.adapters.DocumentosPagerAdapter;
import com.ellaza.elecnorprp.adapters.PageIndicatorAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkSwipeRefreshLayout;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

/**
 * Pantalla principal: documentos del tipo de consulta (en curso, pendientes o histórico) en
 * páginas, con menú lateral, refresco deslizando, alta de documento y recuperación de permisos.
 */
public class Inicio extends DrawerActivity {

    private static final int DOCUMENTOS_POR_PAGINA = 20;

    Context context;
    IpkSwipeRefreshLayout swipeRefresh;
    ViewPager documentsPager;
    RecyclerView pagesView;
    EntityList documents;
    private boolean busy = false;

    // Tocar un documento lo abre
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDocumento((Entity) parent.getAdapter().getItem(position), false);
        }
    };

    // Pulsación larga: recuperar un permiso anterior
    public AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            startActivityForResult(new Intent(getApplicationContext(), RecuperacionPermisos.class), RequestCodes.RECUPERAR_PERMISO);
            return true;
        }
    };

    public boolean getBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = getProgressBar();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        swipeRefresh = (IpkSwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        documentsPager = (ViewPager) findViewById(R.id.vpDocumentos);
        pagesView = (RecyclerView) findViewById(R.id.rvPaginas);
        pagesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        resolveQueryType();
        initNavigationDrawer(toolbar);
        setupListeners();

        // Primera llegada: sincronización inicial
        if (!getIntent().getBooleanExtra("SINCRONIZACION_INICIAL_REALIZADA", false)) {
            pullPendingDocuments();
            startSyncService();
            getIntent().putExtra("SINCRONIZACION_INICIAL_REALIZADA", true);
        }

        // Login sin conexión: descarga de cambios de maestros
        if (getIntent().getBooleanExtra("PULL_CAMBIOS", false)) {
            getIntent().removeExtra("PULL_CAMBIOS");
            pullMaestrosUpdatesDefault();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void setupListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), DocumentoAlta.class), RequestCodes.ALTA_DOCUMENTO);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullPendingDocumentsFlag();
                pullPendingDocuments();
            }
        });

        documentsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                PageIndicatorAdapter indicator = (PageIndicatorAdapter) pagesView.getAdapter();
                indicator.setSelectedPosition(position);
                indicator.notifyDataSetChanged();
            }
        });
    }

    /**
     * Contadores del menú lateral y de la barra, y lista de documentos.
     */
    private void refresh() {
        updateMenuTitles((NavigationView) findViewById(R.id.nav_view));
        updateToolbarTitle(toolbar);
        loadDocuments();
    }

    /**
     * Las mismas filas que cuenta DrawerActivity.updateToolbarTitle para el tipo de consulta.
     */
    private void loadDocuments() {
        String where = AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getQueryType());
        Entity filter = getCurrentFilter();
        if (isPendientesQuery())
            where += " AND " + (hasFiltersEnabled() ? AppUtils.buildDocumentFilter(filter) : AppUtils.buildDateRangeClause(filter)) + " AND (" + AppUtils.buildStateFilter(filter) + ")";
        else if (hasFiltersEnabled() || hasPendingSyncQuery())
            where += " AND " + AppUtils.buildDocumentFilter(filter);

        documents = DbUtils.queryRowList(this, "Select * from (" + AppConstants.DOCUMENTS_QUERY + ") dd WHERE " + where + " ORDER BY dd.FechaInicio DESC");
        if (documents == null)
            documents = new EntityList();

        DocumentosPagerAdapter pagerAdapter = new DocumentosPagerAdapter(this, documents, DOCUMENTOS_POR_PAGINA);
        PageIndicatorAdapter indicator = new PageIndicatorAdapter(this, pagerAdapter.getCount());
        indicator.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentsPager.setCurrentItem(((PageIndicatorAdapter.PageHolder) v.getTag()).position);
            }
        });
        pagesView.setAdapter(indicator);
        documentsPager.setAdapter(pagerAdapter);
    }

    private void openDocumento(Entity documento, boolean alta) {
        Intent intent = new Intent(getApplicationContext(), Documento.class);
        intent.putExtra("ACCION", "UPDATE");
        intent.putExtra("ENTIDAD", documento);
        intent.putExtra("ALTA", alta);
        startActivityForResult(intent, RequestCodes.ABRIR_DOCUMENTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;

        // Documento nuevo creado en DocumentoAlta
        if (requestCode == RequestCodes.ALTA_DOCUMENTO)
            openDocumento(AppUtils.getDocumentRow(data.getStringExtra("IdDocumento"), context), true);

        // Permiso elegido en RecuperacionPermisos: se duplica y se abre la copia
        if (requestCode == RequestCodes.RECUPERAR_PERMISO)
            openDocumento(AppUtils.getDocumentRow(AppUtils.recoverDocument(context, data.getStringExtra("IdDocumento")), context), true);

        // Documento cerrado tras añadir permisos: se vuelve a abrir con sus nuevos datos
        if (requestCode == RequestCodes.ABRIR_DOCUMENTO && data.getBooleanExtra("PRPS_ACTUALIZADOS", false))
            openDocumento(AppUtils.getDocumentRow(data.getStringExtra("IdDocumento"), context), false);
    }

    @Override
    public void onResult(TaskParams result) {
        super.onResult(result);

        if (result.getAction().equals(getString(R.string.PULL_DOCUMENTOS_PENDIENTES))) {
            swipeRefresh.setRefreshing(false);
            refresh();
        }

        // Cadena de descarga de maestros (PULL_CAMBIOS)
        if (result.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_UPDATES)))
            pullTablasMaestrosDeletes(false);
        if (result.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_DELETES)))
            pullTableDeletes();
        if (result.getAction().equals(getString(R.string.PULL_DELETES)))
            pullMaestros();

        // Envío de datos desde el menú: la misma cadena que en Documento
        if (result.getAction().equals(getString(R.string.PUSH_DELETES)))
            pushDatosDefault();
        if (result.getAction().equals(getString(R.string.PUSH_DATOS)))
            pushImagenes();
        if (result.getAction().equals(getString(R.string.PUSH_IMAGENES)))
            pushDocumentos();
        if (result.getAction().equals(getString(R.string.PUSH_DOCUMENTOS)))
            pushLogRespuestasCriticas();
        if (result.getAction().equals(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS)))
            putVbsPendientes();
        if (result.getAction().equals(getString(R.string.PUT_VBS_PENDIENTES)))
            uploadAudio();

        // Vistos buenos del servidor: se guardan los estados de cada documento
        if (result.getAction().equals(getString(R.string.SINCRONIZAR_VBS)) && result.getEntities() != null) {
            for (Entity cabecera : result.getEntities()) {
                Entity documento = AppUtils.getDocumentRow(cabecera.getString("IdDocumento"), context);
                AppUtils.copyStatusFields(cabecera, documento);
                AppUtils.saveRowByKeys(context, documento, getString(R.string.TABLA_DOCUMENTOS), true);
            }
            getIntent().putExtra("VBS_ACTUALIZADOS", true);
            refresh();
        }
    }
}
