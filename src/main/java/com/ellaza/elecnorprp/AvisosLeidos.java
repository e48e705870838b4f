package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.ellaza.elecnorprp.adapters.AvisosAdapter;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.date_picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists notices. Unread ones are filtered only by subject. Read ones are also limited to this
 * user's dni and the chosen date range.
 */
public class AvisosLeidos extends DrawerActivity {
    AvisosAdapter avisosAdapter;
    String fechaDesde;
    String fechaHasta;
    String asunto;
    Context context;
    FloatingActionButton fabClose;
    GridView avisosGrid;
    EntityList avisos = new EntityList();
    IpkImageButton fechaDesdeButton;
    IpkImageButton fechaHastaButton;
    TextInputEditText fechaDesdeInput;
    TextInputEditText fechaHastaInput;
    TextInputEditText asuntoInput;

    private Timer searchTimer = null;
    private TimerTask searchTask = new TimerTask() {
        @Override // java.util.TimerTask, java.lang.Runnable
        public void run() {
            AvisosLeidos.this.queryAvisos();
        }
    };

    private void initFilters() {
        String str;
        this.fechaDesde = getIntent().getStringExtra("FechaDesde");
        String stringExtra = getIntent().getStringExtra("FechaHasta");
        this.fechaHasta = stringExtra;
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("Asunto"))) {
            str = getIntent().getStringExtra("Asunto");
        } else {
            str = "";
        }
        this.asunto = str;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar instance = Calendar.getInstance();
        Calendar instance2 = Calendar.getInstance();
        Calendar instance3 = Calendar.getInstance();
        // Calendar field 1 is YEAR and 2 is MONTH. Day 1 makes instance2 the first day of the
        // current month.
        instance2.set(instance.get(1), instance.get(2), 1);
        instance3.setTime(instance2.getTime());
        // Adding one MONTH (field 2), then minus one DAY_OF_YEAR (field 6), gives the month's last
        // day, whether the month has 28, 30 or 31 days.
        instance3.add(2, 1);
        instance3.add(6, -1);
        if (AppUtils.isNullOrEmpty(this.fechaDesde)) {
            this.fechaDesde = simpleDateFormat.format(instance2.getTime());
        }
        if (AppUtils.isNullOrEmpty(this.fechaHasta)) {
            this.fechaHasta = simpleDateFormat.format(instance3.getTime());
        }
        // Writes the resolved range back so later getIntent() reads in this activity see it.
        getIntent().putExtra("FechaDesde", this.fechaDesde);
        getIntent().putExtra("FechaHasta", this.fechaHasta);
        this.fechaDesdeInput.setText(this.fechaDesde);
        this.fechaHastaInput.setText(this.fechaHasta);
        this.asuntoInput.setText(this.asunto);
    }

    private void bindListeners() {
        GridView gridView = this.avisosGrid;
        if (gridView != null) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override // android.widget.AdapterView.OnItemClickListener
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // position indexes avisos, the same list object the adapter shows. onResult
                    // refills it in place to keep them aligned.
                    Entity entity = AvisosLeidos.this.avisos.get(position);
                    Intent intent = new Intent(AvisosLeidos.this.context.getApplicationContext(), DetalleNotificacion.class);
                    intent.putExtra("IdAviso", entity.getString("IdAviso"));
                    intent.putExtra("FicheroMensaje", entity.getString("Aviso"));
                    intent.putExtra("IdsAvisosGrupo", "");
                    intent.putExtra("Asunto", entity.getString("Asunto"));
                    intent.putExtra("FechaUpdate", entity.getString("FechaUpdate"));
                    // Read means a non-empty FechaLeido, the same test the query uses.
                    intent.putExtra("EsLeido", !AppUtils.isNullOrEmpty(entity.getString("FechaLeido")));
                    AvisosLeidos.this.startActivityForResult(intent, RequestCodes.DETALLE_AVISO);
                }
            });
        }
        IpkImageButton ipkImageButton = this.fechaDesdeButton;
        if (ipkImageButton != null) {
            ipkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    Intent intent = new Intent(AvisosLeidos.this.getApplicationContext(), date_picker.class);
                    AppCompatEditText editText = AvisosLeidos.this.fechaDesdeInput;
                    intent.putExtra("FECHA", editText != null ? editText.getText().toString() : "");
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    AvisosLeidos.this.startActivityForResult(intent, RequestCodes.FECHA_DESDE);
                }
            });
        }
        IpkImageButton ipkImageButton2 = this.fechaHastaButton;
        if (ipkImageButton2 != null) {
            ipkImageButton2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    Intent intent = new Intent(AvisosLeidos.this.getApplicationContext(), date_picker.class);
                    AppCompatEditText editText = AvisosLeidos.this.fechaHastaInput;
                    intent.putExtra("FECHA", editText != null ? editText.getText().toString() : "");
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    AvisosLeidos.this.startActivityForResult(intent, RequestCodes.FECHA_HASTA);
                }
            });
        }
        TextInputEditText textInputEditText = this.asuntoInput;
        if (textInputEditText != null) {
            textInputEditText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    AvisosLeidos.this.asunto = editable.toString().trim();
                    // Debounce: every keystroke cancels the pending search, so only the last edit
                    // within 1000 ms runs a query. A cancelled Timer cannot be scheduled again, so
                    // a new one is made each time. The query is then built on the Timer's thread.
                    Timer timer = AvisosLeidos.this.searchTimer;
                    if (timer != null) {
                        timer.cancel();
                    }
                    TimerTask timerTask = AvisosLeidos.this.searchTask;
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    // Wait a second after the last keystroke before querying again
                    try {
                        AvisosLeidos.this.searchTimer = new Timer();
                        AvisosLeidos.this.searchTask = new TimerTask() {
                            @Override // java.util.TimerTask, java.lang.Runnable
                            public void run() {
                                AvisosLeidos.this.queryAvisos();
                            }
                        };
                        AvisosLeidos.this.searchTimer.schedule(AvisosLeidos.this.searchTask, 1000);
                    } catch (Exception e) {
                        AppUtils.logAndToastError(e, AvisosLeidos.this.context);
                    }
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
        }
        ImageButton imageButton = this.fabClose;
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // -1 is RESULT_OK.
                    AvisosLeidos.this.setResult(RESULT_OK);
                    AvisosLeidos.this.finish();
                }
            });
        }
    }

    private void queryAvisos() {
        StringBuilder sb = new StringBuilder();
        // First branch: unread notices for any user and any date. Second branch: read notices for
        // this dni inside the date range. Both branches are filtered by subject.
        sb.append("SELECT * FROM (SELECT * from AvisosLeidos WHERE IfNull(FechaLeido,'') = '' ");
        // "*" acts as a wildcard and becomes "%". Quotes are doubled to stay inside the literal.
        // For example, "a*b" becomes '%A%B%'.
        sb.append(" and UPPER(Asunto) Like '%" + this.asunto.toUpperCase().replace("*", "%").replace("'", "''") + "%' ");
        sb.append("UNION ");
        sb.append("SELECT * FROM AvisosLeidos WHERE IfNull(FechaLeido,'') <> ''");
        sb.append(" and dni = '" + sqlLiteral(UserSession.getDni(this.context)) + "' ");
        // Both sides are fixed-width "yyyy-MM-dd HH:mm" text, so string comparison orders them by
        // time. The upper bound adds " 23:59", so the whole last day is included.
        sb.append(" and strftime('%Y-%m-%d %H:%M',strftime('%Y-%m-%d %H:%M',FechaUpdate)) >= '" + sqlLiteral(this.fechaDesde) + " 00:00' ");
        sb.append(" and strftime('%Y-%m-%d %H:%M',strftime('%Y-%m-%d %H:%M',FechaUpdate)) <= '" + sqlLiteral(this.fechaHasta) + " 23:59' ");
        sb.append(" and UPPER(Asunto) Like '%" + this.asunto.toUpperCase().replace("*", "%").replace("'", "''") + "%' ");
        sb.append(") ");
        // SQLite sorts NULL and empty text before dates, so unread rows come first.
        sb.append(" ORDER BY FechaLeido ASC ");
        String sb2 = sb.toString();
        TaskParams taskParams = new TaskParams();
        // The SQL text itself travels as the request id.
        taskParams.setRequestId(sb2);
        taskParams.setAction(getString(R.string.CARGAR_AVISOS));
        taskParams.setProgressBar(getProgressBar());
        taskParams.setListener(this);
        taskParams.setContext(getApplicationContext());
        AppUtils.runInBackground(taskParams);
    }

    private static String sqlLiteral(String value) {
        // A null value becomes the text "null" instead of failing.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onResult(TaskParams taskParams) {
        if (taskParams.getAction().equals(getString(R.string.CARGAR_AVISOS))) {
            // Refilled in place rather than replaced, so the adapter and the click handler keep
            // sharing one list.
            AppUtils.replaceContents(this.avisos, taskParams.getEntities());
            if (this.avisosAdapter == null) {
                this.avisosAdapter = new AvisosAdapter(this.context, this.avisos);
            }
            // The adapter is attached only once. Later results only notify it of the change.
            if (this.avisosGrid.getAdapter() == null) {
                this.avisosGrid.setAdapter(this.avisosAdapter);
            }
            this.avisosAdapter.notifyDataSetChanged();
            hideKeyboard();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Anything but RESULT_OK leaves the filters unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCodes.FECHA_DESDE) {
                this.fechaDesde = "" + intent.getStringExtra("FECHA");
                this.fechaDesdeInput.setText(this.fechaDesde);
                getIntent().putExtra("FechaDesde", this.fechaDesde);
                queryAvisos();
            }
            if (requestCode == RequestCodes.FECHA_HASTA) {
                this.fechaHasta = "" + intent.getStringExtra("FECHA");
                this.fechaHastaInput.setText(this.fechaHasta);
                getIntent().putExtra("FechaHasta", this.fechaHasta);
                queryAvisos();
            }
            if (requestCode == RequestCodes.DETALLE_AVISO) {
                queryAvisos();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_avisos_leidos);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.progressBar = (ProgressBar) findViewById(R.id.pbProgreso);
        this.context = this;
        this.fabClose = (FloatingActionButton) findViewById(R.id.fab);
        this.avisosGrid = (GridView) findViewById(R.id.gvAvisos);
        this.fechaDesdeButton = (IpkImageButton) findViewById(R.id.btnFechaDesde);
        this.fechaHastaButton = (IpkImageButton) findViewById(R.id.btnFechaHasta);
        this.fechaDesdeInput = (TextInputEditText) findViewById(R.id.txtFechaDesde);
        this.fechaHastaInput = (TextInputEditText) findViewById(R.id.txtFechaHasta);
        this.asuntoInput = (TextInputEditText) findViewById(R.id.txtAsunto);
        // initFilters needs the views found above, and the query needs the filters it sets.
        // Listeners are bound last so the initial setText on the subject field does not schedule a
        // second search.
        initFilters();
        queryAvisos();
        bindListeners();
    }
}
