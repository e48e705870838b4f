package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import java.util.ArrayList;

public class Documento extends DrawerActivity implements OnMapReadyCallback {

    private Context context;

    // EPIS
    private IpkImageView epiPhotoView, imageView;
    private GridView epiGrid;
    private SelectableListAdapter anomalyAdapter;
    private EntityList epiList, formatList, documentList, documentoOriginal, anomalias;
    private ProgressBar progressBar2;
    private DocumentosAdapter dbHelper;
    LinearLayout checkLayout;
    CheckBox checkBox;
    TextView excluirTextView;
    private IpkImageButton botonEstadoDiez;
    private final int fixedSetting;
    private final int fixedOption;

    private void loadEpis() {
        Entity doc = getDocumento();


        if (doc == null) {
            return;
        }

        // Codigo and Tipo come from the type table matched on priority in the outer join, not from
        // the EPI rows. Codigo is blanked only for manual rows (Manual neither 0 nor ''). The
        // first UNION branch covers EPIs with no client, typed through the document's PRP. The
        // second covers client EPIs, typed through ClientesEPIsEPCs. A missing type falls back to
        // 4, and min(Prioridad) keeps the highest-priority type when an EPI has several.
        String query =
                " SELECT IdDocumento, IdEpiEpc, Presente, Descripcion, "
                        +
                        " CASE Manual" +
                        " WHEN 0 THEN Codigo" +
                        " WHEN '' THEN Codigo " +
                        " ELSE '' END as Codigo, " +
                        " Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente,"
                        + " CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente, ee.FechaUpdate, ee.LocationUpdate" +

                        " FROM " +
                        " (  SELECT de.IdDocumento, de.IdEpiEpc, CASE IfNull(ei.Descripcion,'') WHEN '' THEN ee.Descripcion ELSE ei.Descripcion END As Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente, de.FechaUpdate, de.LocationUpdate " +
                        " FROM DocumentosPRPsEPIsEPCs de " +
                        " INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento " +
                        " INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
                        " LEFT JOIN EpisEPCs_Idiomas ei ON ee.IdEpiEpc = ei.IdEpiEpc and ei.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " " +
                        " LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP) " +
                        " LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4) " +
                        " WHERE  IfNull(ee.Activo,0) = 1" +
                        "        and IfNull(de.IdCliente,'')=''" +
                        "        and de.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                        " GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
                        " UNION " +
                        " SELECT  de.IdDocumento, de.IdEpiEpc,CASE IfNull(ei.Descripcion,'') WHEN '' THEN ee.Descripcion ELSE ei.Descripcion END As Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente, de.FechaUpdate, de.LocationUpdate" +
                        "                  FROM DocumentosPRPsEPIsEPCs de" +
                        "                      INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc" +
                        "                     LEFT JOIN EpisEPCs_Idiomas ei ON ee.IdEpiEpc = ei.IdEpiEpc and ei.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) +
                        "                     INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente" +
                        "                     LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4)" +
                        "                       WHERE  IfNull(ee.Activo,0) = 1" +
                        "                                  and de.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) +
                        "                        GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
                        " ) ee " +
                        " INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1) " +
                        "  ORDER BY ee.Prioridad ASC ";

        try {


            // The same list instance is refilled in place because the adapter built below holds
            // this reference. Assigning a new list would leave the grid showing stale rows.
            if (epiList == null) {
                epiList = new EntityList();
            }
            AppUtils.replaceContents(epiList, DbUtils.queryRowList(DbUtils.getDatabase(context, this.getString(R.string.BDName)), query));

            // The adapter and its listener are built only once. isActive() is therefore read only
            // on the first load, and later reloads do not change clickability.
            if (anomalyAdapter == null) {
                anomalyAdapter = new SelectableListAdapter(context, epiList, R.layout.picker_epis);
                anomalyAdapter.setClickable(isActive());
                anomalyAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The row position tag indexes epiList directly. It stays valid only while
                        // the list order matches the adapter rows.
                        int rid = (int) buttonView.getTag(R.id.ID_TAG_POSICION);
                        final Entity epi = epiList.get(rid);

                        // The document location is refreshed on every check change, before
                        // anything is saved.
                        AppUtils.updateLocationAsync(getDocumento().getString("IdDocumento"),context);
                        if (!isChecked) {

                            // A Codigo of "O" marks a mandatory item. The dialog does not block.
                            // For non-manual rows Presente=0 is still saved below before the user
                            // answers. Cancelling or dismissing writes Presente=1 back and
                            // reloads. Confirming asks for a reason via TextPicker under
                            // k_btnEstado10.
                            if (epi.getString("Codigo").equals("O")) {
                                View layout = (View) buttonView.getTag(R.id.ID_TAG_ROW_VIEW);
                                TextView error = (TextView) layout.findViewById(R.id.tvError);
                                error.setVisibility(View.VISIBLE);
                                error.setText(R.string.equipo_obligatorio);

                                // Actualizar
                                epi.put("Error", Documento.this.getString(R.string.equipo_obligatorio));

                                String message = String.format(Documento.this.getString(R.string.msg_equipo_obligatorio), epi.getString("Descripcion").toUpperCase());
                                // Message
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.equipo_obligatorio)
                                        .setMessage(Html.fromHtml(message, new Html.ImageGetter() {
                                            @Override
                                            public Drawable getDrawable(String source) {
                                                // The HTML may carry data-URI images. The prefix up
                                                // to "base64," is stripped before decoding.
                                                Bitmap decodedByte = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                                                Drawable d = new BitmapDrawable(context.getResources(), decodedByte);

                                                Display displaySize = ((WindowManager) context
                                                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                                                DisplayMetrics displayMetrics = new DisplayMetrics();

                                                displaySize.getMetrics(displayMetrics);

                                                // The width cap is a third of the screen, and the
                                                // integer division makes the round a no-op. On a
                                                // 1080 px screen the cap is 360, so an 800x600 image
                                                // becomes 360x270. Images narrower than the cap keep
                                                // their own size.
                                                int width = Math.round(displayMetrics.widthPixels / 3);

                                                width = d.getIntrinsicWidth() > width ? width : d.getIntrinsicWidth();
                                                int height = Math.round(((width * d.getIntrinsicHeight()) / d.getIntrinsicWidth()));

                                                d.setBounds(0, 0, width, height);
                                                return d;
                                            }
                                        }, null))
                                        .setIcon(R.drawable.ic_warning)
                                        .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener(){

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent1 = new Intent(context, TextPicker.class);
                                                intent1.putExtra("HINT", getString(R.string.motivo));
                                                intent1.putExtra("TITULO", getString(R.string.motivo_respuesta));
                                                intent1.putExtra("ID_EPI", epi.getString("IdEpiEpc"));
                                                startActivityForResult(intent1, RequestCodes.k_btnEstado10);

                                            }


                                        })
                                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // UPDATE EPI
                                                // Actualizar
                                                epi.put("Presente", 1);
                                                epi.put("Error", "");

                                                int result = AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);
                                                if (result == 0) {
                                                    AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                                                }

                                                // Refrescamos...
                                                loadEpis();

                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {



                                                // UPDATE EPI
                                                // Actualizar
                                                epi.put("Presente", 1);
                                                epi.put("Error", "");
                                                int result =  AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);
                                                if(result == 0){
                                                    AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                                                }

                                                // Refrescamos...
                                                loadEpis();

                                            }
                                        })
                                        .show();




                            }
                        } else {
                            View layout = (View) buttonView.getTag(R.id.ID_TAG_ROW_VIEW);
                            TextView error = (TextView) layout.findViewById(R.id.tvError);
                            error.setVisibility(View.GONE);
                            // Actualizar
                            epi.put("Error", "");
                        }

                        // Non-manual rows only flip Presente. Manual rows are deleted on uncheck,
                        // and the deleted keys are saved to the delete table. Checking a manual
                        // row writes nothing and just reloads.
                        if (AppUtils.isNullOrEmpty(epi.getRaw("Manual")) || !epi.getString("Manual").equals("1")) {
                            epi.put("Presente", isChecked ? 1 : 0);
                            int r = AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);

                            if (r == 0) {
                                AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                            }
                        } else {
                            // Manual EPIs are deleted when unchecked instead of being updated
                            if (!isChecked) {
                                int deleted = DbUtils.deleteRows(Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), "IdEpiEpc = " + sqlLiteral(epi.getString("IdEpiEpc")) + " and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")), DbUtils.getDatabase(context, Documento.this.getString(R.string.BDName)));
                                if (deleted > 0) {
                                    // Record the deleted row in the delete table
                                    AppUtils.saveRowByKeys(context, epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS_DELETE), false);
                                }
                            }
                            // The manual branch returns here. updateEpiCount is not called
                            // directly, but loadEpis refreshes the count.
                            loadEpis();
                            return;
                        }

                        // Actualizar el resumen
                        updateEpiCount();


                    }
                });
            }
            // The adapter is attached only once. Later loads just notify it of the refilled list.
            if (epiGrid != null && epiGrid.getAdapter() == null) {
                epiGrid.setAdapter(anomalyAdapter);
            }
            anomalyAdapter.notifyDataSetChanged();

            updateEpiCount();

            // The EPI photo file is named after the document id.
            if (epiPhotoView != null) {
                epiPhotoView.loadImageWithBar(getDocumento().getString("IdDocumento") + ".jpeg", getDocumento().getString("IdDocumento"), context, 50, "FotoEpis", getString(R.string.TABLA_DOCUMENTOS), progressBar2);
            }
        } catch (Exception ex) {
            // Any failure is reported to the user. epiList may already hold the new rows while the
            // count and photo were not refreshed.
            AppUtils.logAndToastError(ex, context);
        }
    }

    /**
     * Numbers are zero-padded to two digits, so 1 becomes "01" and 10 stays "10". A separator does
     * not advance the counter, so it shares the number of the item after it. For A, separator, B
     * the result is 01, 02, 02.
     */
    private void renumberPositions() {
        int pos = 1;
        for (Entity formato : formatList) {

            formato.put("PosicionFormato", AppUtils.repeat("0", 2 - (pos + "").length()) + pos);

            // Separators do not take a position number
            if (!formato.isTrue("esSeparador")) {
                pos++;
            }
        }
    }

    /**
     * Escapes and quotes the value as a SQL string literal. A null argument becomes the text
     * 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public void setSignatureView(IpkImageView signatureView) {
        imageView = signatureView;
    }

    /**
     * Questions are reloaded before the base refresh runs.
     */
    @Override
    public void onDataRefreshed() {
        loadQuestions();
        super.onDataRefreshed();
    }



    /**
     * Shows the exclude-minimum-operators option only when one of the document's PRPs has
     * HabilitarExcluirMinOperarios = 1.
     */
    public void loadExcluirMinOperarios() {
        ArrayList<Entity> docPRPs = DbUtils.queryList(Documento.this.context,
                "SELECT "
                        + " CASE IFNULL(prpi.TextoExcluirMinOperarios,'') WHEN '' THEN prp.TextoExcluirMinOperarios "
                        + " ELSE prpi.TextoExcluirMinOperarios END as TextoExcluirMinOperarios, "


                        + " CASE IfNull(dp.ExcluirMInOperarios,'') WHEN '' THEN 0" +
                        " ELSE dp.ExcluirMInOperarios END as ExcluirMinOperarios " +

                        " FROM " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp "
                        + "   INNER JOIN " + getString(R.string.TABLA_PRPS) + " prp ON prp.IdPrp = dp.IdPrp "
                        + " LEFT JOIN PRPs_Idiomas prpi on prpi.IdPrp = prp.IdPRp and prpi.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " "
                        + " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IDDocumento")) + " "
                        + " AND IfNull(prp.HabilitarExcluirMinOperarios,0) = 1");

        boolean visible = docPRPs != null && docPRPs.size() > 0;
        checkLayout = (LinearLayout) findViewById(R.id.lyOpcionExcluirMinOperarios);
        if (visible) {
            checkLayout.setVisibility(View.VISIBLE);

            if (checkLayout != null) {
                checkBox = (CheckBox) findViewById(R.id.chkExcluirNumMinOperarios);


                excluirTextView = (TextView) findViewById(R.id.tvTextoExcluirMinOperarios);

                if (excluirTextView != null) {
                    boolean first = true;
                    for (Entity docPRP : docPRPs) {
                        // Texts from several PRPs are joined with "/", for example "A/B".
                        excluirTextView.setText((first ? "" : excluirTextView.getText() + "/") + docPRP.getString("TextoExcluirMinOperarios"));

                        // The box is checked as soon as any PRP has the flag set. No branch here
                        // unchecks it.
                        if (checkBox != null && docPRP.isTrue("ExcluirMinOperarios")) {
                            // This runs before the change listener is attached below, so showing
                            // the stored state does not write it back.
                            checkBox.setChecked(true);
                            Documento.this.getIntent().putExtra("EXCLUIR_MIN_OPERARIO", true);
                        }
                        first = false;
                    }
                }

                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            DbUtils.executeScript(Documento.this.context,
                                    "UPDATE " + Documento.this.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " "
                                            + " SET ExcluirMinOperarios = " + (isChecked ? "1" : "0")
                                            + " WHERE IdDocumento = " + sqlLiteral(Documento.this.getDocumento().getString("IdDocumento")) + " ");

                            // The intent extra mirrors the stored flag so it can be read wherever
                            // this intent is used.
                            Documento.this.getIntent().putExtra("EXCLUIR_MIN_OPERARIO", isChecked);
                        }
                    });

                    if (excluirTextView != null) {
                        excluirTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the label toggles the box, which fires the listener
                                // above and persists the change.
                                checkBox.setChecked(!checkBox.isChecked());

                            }
                        });
                    }
                }
            }
        } else {
            checkLayout.setVisibility(View.GONE);

        }
    }

}
