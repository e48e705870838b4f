package com.ellaza.elecnorprp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the Empleados that match the extras given (country, DG, DE, preventive resource, and the
 * typed name and dni as a starting search). A tapped row goes back under EMPLEADO, with
 * SELECCIONADO true.
 */
public class Empleado_Picker extends DrawerActivity {

    ListView listView;
    EntityList records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        findViewById(R.id.fab_validar_seleccion).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.lvPicker);

        // A missing CodPais is read as 'ES', as in the other pickers.
        String sql = "Select dni, nombre AS Nombre, codEmpleado, EsRecursoPreventivo, UrlCertificaciones, esElecnor From Empleados Where 1=1";
        String[][] filters = {{"CodPais", " and CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = ?"},
                {"DG", " and dg = ?"}, {"DE", " and de = ?"},
                {"NOMBRE", " and nombre LIKE '%' || ? || '%'"}, {"DNI", " and dni LIKE '%' || ? || '%'"}};
        ArrayList<String> args = new ArrayList<>();
        for (String[] filter : filters) {
            String value = getIntent().getStringExtra(filter[0]);
            if (!AppUtils.isNullOrEmpty(value)) {
                sql += filter[1];
                args.add(value);
            }
        }
        if ("1".equals(getIntent().getStringExtra("ES_RECURSO_PREVENTIVO"))) {
            sql += " and EsRecursoPreventivo = 1";
        }
        try {
            records = DbUtils.queryRowList(DbUtils.getDatabase(this, getString(R.string.BDName)), sql + " Order by nombre", args.toArray(new String[0]));
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, this);
        }
        if (records == null) {
            records = new EntityList();
        }
        setTitle(records.size() + " " + getString(R.string.registros_encontrados));

        SelectableListAdapter adapter = new SelectableListAdapter(this, records, R.layout.lista_operarios);
        adapter.readOnly = true;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getIntent().putExtra("EMPLEADO", records.get(position));
                getIntent().putExtra("SELECCIONADO", true);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
    }
}
