package com.ellaza.elecnorprp;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.framework.date_picker;
import com.ellaza.elecnorprp.framework.time_picker;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.Constants;
import com.polyak.iconswitch.IconSwitch;

import java.io.File;
import java.util.Date;

/**
 * Screen for a single document. It implements OnMapReadyCallback because the map arrives later
 * through a callback, which is why every map handler checks map for null first.
 */
public class Documento extends DrawerActivity implements OnMapReadyCallback {
    private Switch switchAgenteDescarga;
    private Switch jefeDescargoSwitch;
    private IpkImageButton btnFechaInicio;
    private Switch swNAJTOperadorLocal;
    private Switch swNAJefeTETBT;
    private IpkImageButton botonEstadoUno;
    private Switch coordMmCargasSwitch;
    private IpkImageButton botonEstadoDos;
    private Switch swNASupervisorLineasVida;
    private IpkImageButton botonEstadoTres;
    private Switch swNASupervisorAndamios;
    private IpkImageButton botonEstadoCuatro;
    private IpkImageButton botonEstadoCinco;
    private IpkImageButton btnBuscarPosicion;
    private TabLayout tabLayout;
    private IpkImageButton btnHoraEntradaRP;
    private IpkImageButton btnHoraInicio;
    private IpkImageButton btnHoraFin;
    private double longitud;
    private IpkImageButton botonEstadoSeis;
    private double latitud;
    private IpkImageButton agenteDescargaButton;
    private GoogleMap map;
    private IpkImageButton botonEstadoOcho;
    private IpkImageButton btnJefeTETBT;
    private FloatingActionButton fabAdd;
    private RelativeLayout documentacionLayout;
    private IpkImageButton botonEstadoNueve;
    private FloatingActionButton fab2;
    private RelativeLayout alertasLayout;
    private IpkImageButton botonEstadoDiez;
    private RelativeLayout procedimientosLayout;
    private IpkImageButton botonEstadoOnce;
    private IpkImageButton botonEstadoDoce;
    private RelativeLayout layout;
    private IpkImageButton botonEstadoTrece;
    IpkRelativeLayout rootLayout;
    private IpkImageButton btnSupervisorAndamios;
    ImageView imageView2;
    private IpkImageButton botonFiltroUno;
    LinearLayout collapsibleContent;
    private IpkImageButton btnSupervisorLineasVida;
    private IpkImageButton photoButton;
    private IpkImageView epiPhotoView;
    private IpkImageButton btnActualizarUltimaUbicacion;
    private ProgressBar progressBar2;
    GridView gridView;
    private IpkImageButton addButton;
    private IpkTextView textContador;
    private IpkImageButton agenteDescargaAddButton;
    private IpkTextView coordMmLabel;
    double longitudActual;
    private IpkLinearLayout centrarLayout;
    private IpkImageButton botonFiltroSeis;
    private IpkTextView jtLabel;
    double latitudActual;
    private IpkLinearLayout centrarLatLngLayout;
    private IpkImageButton botonFiltroSiete;
    private LinearLayout sectionLayout;
    private IpkImageButton botonFiltroOcho;
    private LinearLayout panelLayout;
    private GridView gridActualizaciones;
    private IpkImageButton botonFiltroNueve;
    private LinearLayout containerLayout;
    private GridView epiGrid;
    private IpkImageButton botonFiltroDiez;
    private IpkButton btnAccion;
    private IpkImageButton botonFiltroOnce;
    private GridView gridAnomalias;
    private IpkImageButton botonFiltroDoce;
    private ListView listView;
    private IpkImageButton botonFiltroTrece;
    private ViewPager viewPager;
    CheckBox checkBox;
    private ListView listEmpresas;
    private IpkImageButton botonFiltroCatorce;
    TextView excluirTextView;
    private IpkImageButton avisosButton;
    private ListView listViewAux;
    private IpkImageButton btnDireccion;
    private IpkLinearLayout grabadoraLayout;
    private IpkImageButton btnCP;
    private IpkImageButton btnDelegacion;
    private IconSwitch iconSwitch;
    private FloatingActionButton fabRefresh;
    private IpkImageButton btnNumObra;
    private FloatingActionButton fabAddOperario;
    private IpkImageButton btnCliente;
    private FloatingActionButton fabAddCoordinacion;
    private IpkImageButton btnTipoTrabajo;
    private FloatingActionButton actionButton;
    private IpkImageButton btnTfnoContacto;
    private FloatingActionButton addAnomaliaButton;
    private EditText editFecha;
    private FloatingActionButton addFotoButton;
    private EditText editHoraInicio;
    private DocumentosAdapter documentosAdapter;
    private SelectableListAdapter selectableAdapter;
    private EditText editHoraFin;
    private EditText direccionEditText;
    private EditText editHoraEntradaRP;
    private Switch switchSinEncargado;
    private final int TAB_INDEX_3;
    private final int TAB_INDEX_4;
    private final int TAB_INDEX_5;
    private final int TAB_INDEX_6;
    private final int TAB_INDEX_7;
    EntityList fotos;
    private EntityList documentList;
    private EntityList listaOperariosDatos;
    private EntityList empresas;
    private EntityList anomalias;
    private EntityList documentoOriginal;
    private Context context;
    private IpkImageView imageView;

    /**
     * Views are null-checked before listeners are attached, so each one may be missing from the
     * layout. The exception is fabAdd, which is used directly and must be bound before this runs.
     */
    private void setupListeners() {
        if (findViewById(R.id.btnAccesoAlertasAemet) != null) {
            findViewById(R.id.btnAccesoAlertasAemet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws ActivityNotFoundException if no app on the device can
                    // open web links.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aemet.es/es/eltiempo/prediccion/avisos")));
                }
            });
        }
        if (avisosButton != null) {
            avisosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEditDocumento();
                }
            });
        }
        if (centrarLatLngLayout != null) {
            centrarLatLngLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (map != null) {
                        // Recentres the map on the document's stored coordinates.
                        map.c(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), map.getCameraPosition().c));
                    }
                }
            });
        }
        if (centrarLayout != null) {
            centrarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (map != null) {
                        // Recentres on the device's current coordinates rather than the
                        // document's.
                        map.c(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), map.getCameraPosition().c));
                    }
                }
            });
        }

        if (btnActualizarUltimaUbicacion != null) {
            btnActualizarUltimaUbicacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last location changes only on editable documents and only after the user
                    // confirms. Cancel does nothing.
                    if (isEditable()) {
                        (new AlertDialog.Builder(context))
                                .q(R.string.ultima_ubicacion)
                                .g(R.string.preg_actualizar_ultima_ubicacion)
                                .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.updateLocationAsync(getDocumento().getString("IdDocumento"), context);
                                        reloadLastLocation();
                                    }
                                })
                                .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .s();
                    }
                }
            });
        }
        if (rootLayout != null) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapsibleContent.setVisibility(collapsibleContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The icon reads the visibility after it has changed, so it always matches the
                    // new state.
                    imageView2.setBackgroundResource(collapsibleContent.getVisibility() == View.VISIBLE ? R.drawable.ic_contraer : R.drawable.ic_expandir);
                }
            });
        }
        if (iconSwitch != null) {

            iconSwitch.setCheckedChangeListener(new IconSwitch.CheckedChangeListener() {
                @Override
                public void onCheckChanged(IconSwitch.Checked current) {
                    // The RIGHT position means silent (offline) mode. The choice is also written
                    // into the intent's OFFLINE extra, so later reads of the intent see the same
                    // mode.
                    setSilent(current.equals(IconSwitch.Checked.RIGHT));
                    getIntent().putExtra("OFFLINE", current.equals(IconSwitch.Checked.RIGHT));
                    // The message wraps the mode word in bold markup tags.
                    AppUtils.showErrorSnackbar(iconSwitch, getString(R.string.modo) + " <b>" + (isSilent() ? getString(R.string.desconectado) : getString(R.string.conectado)) + "</b> " + getString(R.string.activo));
                }
            });
        }
        if (grabadoraLayout != null) {
            grabadoraLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDocumento() != null) {
                        Intent intent = new Intent(getApplicationContext(), GrabadoraSonidos.class);
                        intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                        // The recorder is told whether it may record, based on whether the
                        // document is editable.
                        intent.putExtra("PUEDE_GRABAR", isEditable());
                        startActivityForResult(intent, Constants.REQUEST_GRABADORA);
                    }
                }
            });
        }
        if (switchSinEncargado != null) {
            switchSinEncargado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Without a loaded document the switch still flips on screen, but nothing is
                    // stored and the visibility is not updated.
                    if (getDocumento() == null) return;
                    // The stored flag is inverted: a checked switch stores SinEncargado = 0 and an
                    // unchecked one stores 1.
                    getDocumento().put("SinEncargado", !b ? 1 : 0);
                    updateEncargadoVisibility();
                }
            });
        }
        // Switching a role to "not applicable" removes its operator from the document unless it is the work manager
        if (swNAJefeTETBT != null) {
            swNAJefeTETBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    // The stored flag is the inverse of the switch: checked stores 0 and unchecked
                    // stores 1.
                    getDocumento().put("NAJefeTETBT", !b ? 1 : 0);
                    // This looks up this document's operator row for the role's DNI, and only the
                    // first match is used. The lookup and the removal run on every toggle, in
                    // either direction.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdJefeTETBT")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    // A person who is also the work manager (IdJefeTrabajo) keeps their operator
                    // row, because that row also backs the work-manager role.
                    if (operario != null && !getDocumento().getString("IdJefeTETBT").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateJefeTetBtVisibility();
                }
            });
        }
        if (swNAJTOperadorLocal != null) {
            swNAJTOperadorLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAJTOperadorLocal", !b ? 1 : 0);
                    // Same rule as the TETBT chief, applied to IdOperarioLocal.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdOperarioLocal")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdOperarioLocal").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateOperadorLocalVisibility();
                }
            });
        }
        if (coordMmCargasSwitch != null) {

            coordMmCargasSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NACoorMMCargas", !b ? 1 : 0);
                    // Same rule, applied to IdCoorMMCargas.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdCoorMMCargas")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdCoorMMCargas").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateCoordMmViews();
                }
            });
        }
        if (swNASupervisorAndamios != null) {
            swNASupervisorAndamios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NASupervisorAndamios", !b ? 1 : 0);
                    // Same rule, applied to IdSupervisorAndamios.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdSupervisorAndamios")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdSupervisorAndamios").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateSupervisorAndamiosVisibility();
                }
            });
        }
        if (swNASupervisorLineasVida != null) {
            swNASupervisorLineasVida.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NASupervisorLineasVida", !b ? 1 : 0);
                    // Same rule, applied to IdSupervisorLineasVida.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdSupervisorLineasVida")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdSupervisorLineasVida").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateSupervisorLineasVidaVisibility();
                }
            });
        }
        if (jefeDescargoSwitch != null) {

            jefeDescargoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAJTDescarga", !b ? 1 : 0);
                    // Same rule, applied to IdJefeTrabajoDescargo.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdJefeTrabajoDescargo")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdJefeTrabajoDescargo").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateJtDescargaViews();
                }
            });
        }
        if (switchAgenteDescarga != null) {

            switchAgenteDescarga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAAgenteDescarga", !b ? 1 : 0);
                    // Same rule, applied to IdAgenteDescarga.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlText(getDocumento().getString("IdAgenteDescarga")) + "  and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdAgenteDescarga").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateAgenteDescargaViews();
                }
            });
        }
        // Toggles between map types 1 and 4
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    // A missing extra reads as 1. Any value other than 4, including that default,
                    // switches to 4, and only 4 switches back to 1.
                    int type = getIntent().getIntExtra("TipoMapa", 1);
                    map.setMapType(type == 4 ? 1 : 4);
                    // The type the map actually reports is written back into the intent, so the
                    // next tap toggles from the real current state.
                    getIntent().putExtra("TipoMapa", map.getMapType());
                    refreshMap();
                }
            }
        });
        if (btnHoraEntradaRP != null) {
            btnHoraEntradaRP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDocumento() == null) return;
                    // The entry-time picker opens only when a substitute preventive resource is
                    // assigned and no substitute entry time has been recorded yet.
                    if (!AppUtils.isNullOrEmpty(getDocumento().getString("FechaEntradaRPSuplente")))
                        return;
                    if (AppUtils.isNullOrEmpty(getDocumento().getString("IdRecursoPreventivoSuplente")))
                        return;

                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    String hora = editHoraEntradaRP.getText().toString();
                    if (!TextUtils.isEmpty(hora)) {
                        // A stored full timestamp is reduced to hour and minute, so a value ending
                        // in 14:30:00 is passed as 14:30. Text that does not parse is passed
                        // unchanged.
                        Date d = AppUtils.parseDateWithFormat(hora, "yyyy-MM-dd HH:mm:ss");
                        if (d != null)
                            hora = AppUtils.formatDate(d, "HH:mm");
                    }
                    intent.putExtra("HORA", hora);
                    startActivityForResult(intent, Constants.REQUEST_HORA_ENTRADA_RP);
                }
            });
        }
        if (btnBuscarPosicion != null) {
            btnBuscarPosicion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), Picker.class);
                    // The candidate addresses come from geocoding whatever text is in the address
                    // field at the moment of the tap.
                    EntityList direcciones = AppUtils.geocodeAddress(direccionEditText.getText().toString(), context);

                    Entity selected = new Entity();
                    // The selection entity is seeded from a one-row SELECT of literals, so it
                    // starts with the DireccionPostal, Provincia, Localidad, Longitud and Latitud
                    // columns set to empty text and zero.
                    selected.loadFromDatabase(context, "Select '' DireccionPostal, '' Provincia, '' Localidad,0 Longitud, 0 Latitud");

                    intent.putExtra("LISTA", EntityList.wrap(direcciones));
                    intent.putExtra("ENTIDAD", selected);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_direcciones);
                    startActivityForResult(intent, Constants.DIRECCION_REQUEST_CODE);
                }
            });
        }

        if (gridActualizaciones != null) {
            gridActualizaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected tasks are saved on every tap, and a message is shown when
                    // saving reports false.
                    if (!saveSelectedTasks())
                        AppUtils.logAndToast(getString(R.string.no_actualizaciones), context);
                }
            });
        }
        if (epiGrid != null) {
            epiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    TextView tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);
                    tvDescripcion.setError(getString(R.string.error));
                }
            });
        }
        // The add buttons only act while their own tab is selected
        if (fabAddCoordinacion != null) {
            fabAddCoordinacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no tab selected, getSelectedTabPosition returns -1 and getTabAt returns
                    // null, so the nested checks make a tap do nothing.
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i() != null) {
                            // The coordination form opens only on the tab whose view is
                            // alertasLayout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i().equals(alertasLayout)) {
                                Intent intent = new Intent(getApplicationContext(), CoordinacionAlta.class);
                                intent.putExtra("DE", getDocumento().getString("idDEL"));
                                intent.putExtra("DG", getDocumento().getString("idDN"));
                                intent.putExtra("CT", getDocumento().getString("idCP"));
                                intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                                intent.putExtra("Telefono", getDocumento().getString("TelefonoContacto"));
                                startActivityForResult(intent, Constants.COORDINACION_ALTA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (fabAddOperario != null) {
            fabAddOperario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i() != null) {
                            // The operator form opens only on the tab whose view is
                            // documentacionLayout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i().equals(documentacionLayout)) {
                                Intent intent = new Intent(getApplicationContext(), OperarioAlta.class);
                                intent.putExtra("DE", getDocumento().getString("idDEL"));
                                intent.putExtra("DG", getDocumento().getString("idDN"));
                                intent.putExtra("CT", getDocumento().getString("idCP"));
                                intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                                startActivityForResult(intent, Constants.OPERARIO_ALTA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i() != null) {
                            // The procedure picker opens only on the tab whose view is
                            // procedimientosLayout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i().equals(procedimientosLayout)) {
                                Intent intent = new Intent(getApplicationContext(), Procedimiento_Picker.class);
                                // These three codes go through getRaw().toString() rather than
                                // getString(), so if getRaw returns null for any of them the call
                                // throws before the picker opens.
                                intent.putExtra("DE", getDocumento().getRaw("idDEL").toString());
                                intent.putExtra("DG", getDocumento().getRaw("idDN").toString());
                                intent.putExtra("CT", getDocumento().getRaw("idCP").toString());
                                intent.putExtra("CodPais", AppUtils.getCodPaisFromRow(getDocumento(), context));
                                startActivityForResult(intent, Constants.PROCEDIMIENTO_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (addAnomaliaButton != null) {
            addAnomaliaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i() != null) {
                            // The anomaly form opens only on the tab whose view is layout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).i().equals(layout)) {
                                Intent intent = new Intent(getApplicationContext(), Anomalia.class);
                                // A new anomaly starts from an entity that holds only IdDocumento.
                                Entity documentoAnomalia = new Entity();
                                documentoAnomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
                                intent.putExtra("ENTIDAD", documentoAnomalia);
                                startActivityForResult(intent, Constants.ANOMALIA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (epiPhotoView != null) {
            epiPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only when no image is loaded and the document is editable.
                    // In every other case, including an empty photo on a read-only document, the
                    // preview opens.
                    if (!epiPhotoView.isImageLoaded() && isEditable())
                        launchEpiImagePicker(true);
                    else openPhotoPreview();
                }
            });
            epiPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (isEditable() && epiPhotoView.isImageLoaded()) {
                        (new AlertDialog.Builder(context))
                                .q(R.string.foto)
                                .g(R.string.preg_eliminar_imagen_seleccionada)
                                .o(R.string.cancelar, null)
                                .i(R.string.eliminar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The view is cleared first. If deleting a file or
                                        // updating the document throws, the error is logged and
                                        // shown, and FotoEpis keeps its old name.
                                        epiPhotoView.setImageBitmap(null);
                                        try {
                                            context.deleteFile(getDocumento().getString("FotoEpis"));
                                            context.deleteFile("tmb_" + getDocumento().getString("FotoEpis"));
                                            Entity updatedDocumento = getDocumento();
                                            updatedDocumento.put("FotoEpis", "");
                                            // FechaUpdateFotoEpis is stamped along with the
                                            // blanked file name, so the removal carries its own
                                            // change time.
                                            updatedDocumento.put("FechaUpdateFotoEpis", AppUtils.getCurrentTimestamp());
                                            setDocumento(updatedDocumento);

                                            refreshDocument(false);
                                        } catch (Exception e) {
                                            AppUtils.logAndToastError(e, context);
                                        }
                                    }
                                }).s();
                    }
                    // Returning false leaves the long press unconsumed, so Android also delivers
                    // the click when the finger lifts. The click handler above therefore runs
                    // after every long press as well.
                    return false;
                }
            });
        }
        if (addFotoButton != null) {
            addFotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    (new AlertDialog.Builder(context))
                            .q(R.string.literal_añadir_imagen)
                            .g(R.string.literal_seleccione_imagen)
                            .o(R.string.literal_dispositivo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The flag follows the dialog button: false for the device
                                    // option and true for the new-capture option.
                                    launchImagePicker(false);
                                }
                            })
                            .i(R.string.literal_nueva_captura, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    launchImagePicker(true);
                                }
                            })
                            .j(R.string.cancelar, null)
                            .s();
                }
            });
        }
        if (fab2 != null) {
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEpisPicker();
                }
            });
        }
        if (btnFechaInicio != null) {
            btnFechaInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), date_picker.class);
                    intent.putExtra("FECHA", editFecha != null ? editFecha.getText().toString() : "");
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    // The upper limit is today's date written with slashes, while the chosen value
                    // uses the dash format given in FORMATO.
                    intent.putExtra("FECHA_MAXIMA", AppUtils.formatCurrentDate("yyyy/MM/dd"));
                    startActivityForResult(intent, Constants.FECHA_REQUEST_CODE);
                }
            });
        }
        if (btnHoraFin != null) {
            btnHoraFin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    intent.putExtra("HORA", editHoraFin != null ? editHoraFin.getText().toString() : "");
                    startActivityForResult(intent, Constants.HORA_FIN_REQUEST_CODE);
                }
            });
        }
        if (btnHoraInicio != null) {
            btnHoraInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    intent.putExtra("HORA", editHoraInicio != null ? editHoraInicio.getText().toString() : "");
                    // The start time may not be later than the current date and time.
                    intent.putExtra("FECHA_HORA_MAX", AppUtils.formatCurrentDate("yyyy/MM/dd HH:mm"));
                    if (editFecha != null) {
                        // The reference date is the first ten characters of editFecha, such as the
                        // "yyyy-MM-dd" part of a "yyyy-MM-dd HH:mm" value. The field must hold at
                        // least ten characters here, otherwise substring throws.
                        intent.putExtra("FECHA_REFERENCIA", editFecha.getText().toString().substring(0, 10));
                    }
                    startActivityForResult(intent, Constants.HORA_INICIO_REQUEST_CODE);
                }
            });
        }
        // All these buttons share clearResponsable, which receives the tapped button itself.
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (agenteDescargaAddButton != null) {
            agenteDescargaAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroSiete != null) {
            botonFiltroSiete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroSeis != null) {
            botonFiltroSeis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroOcho != null) {
            botonFiltroOcho.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroNueve != null) {
            botonFiltroNueve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroDiez != null) {
            botonFiltroDiez.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoTrece != null) {
            botonEstadoTrece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroUno != null) {
            botonFiltroUno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (photoButton != null) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroOnce != null) {
            botonFiltroOnce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroDoce != null) {
            botonFiltroDoce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroTrece != null) {
            botonFiltroTrece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroCatorce != null) {
            botonFiltroCatorce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        // All these buttons share launchEmpleadoPicker, which receives the tapped button itself.
        if (botonEstadoDos != null) {
            botonEstadoDos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoUno != null) {
            botonEstadoUno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoTres != null) {
            botonEstadoTres.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoCuatro != null) {
            botonEstadoCuatro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoCinco != null) {
            botonEstadoCinco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (agenteDescargaButton != null) {
            agenteDescargaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoOcho != null) {
            botonEstadoOcho.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnJefeTETBT != null) {
            btnJefeTETBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoNueve != null) {
            botonEstadoNueve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoSeis != null) {
            botonEstadoSeis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoOnce != null) {
            botonEstadoOnce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoDoce != null) {
            botonEstadoDoce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnSupervisorAndamios != null) {
            btnSupervisorAndamios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnSupervisorLineasVida != null) {
            btnSupervisorLineasVida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoDiez != null) {
            botonEstadoDiez.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnNumObra != null) {
            btnNumObra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDocumento() == null) return;

                    Intent intent = new Intent(getApplicationContext(), Obra_Picker.class);
                    intent.putExtra("DE", getDocumento().getString("idDEL"));
                    intent.putExtra("DG", getDocumento().getString("idDN"));
                    intent.putExtra("CT", getDocumento().getString("idCP"));
                    intent.putExtra("CodPais", AppUtils.getCodPaisFromRow(getDocumento(), context));
                    startActivityForResult(intent, Constants.OBRA_REQUEST_CODE);
                }
            });
        }
        if (btnTfnoContacto != null) {
            btnTfnoContacto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText editText = (EditText) findViewById(R.id.txtTelefonoContacto);
                    // Dialling happens only when the phone field has text. The number is trimmed,
                    // and ACTION_DIAL only opens the dialer without placing the call.
                    if (editText != null && !AppUtils.isNullOrEmpty(editText.getText().toString())) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + editText.getText().toString().trim()));
                        startActivity(intent);
                    }
                }
            });
        }
        if (btnCliente != null) {
            btnCliente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    intent.putExtra("SELECT", "Select IdCliente , Cliente FROM Clientes");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_clientes);
                    startActivityForResult(intent, Constants.CLIENTE_PICKER_REQUEST_CODE);
                }
            });
        }
        if (btnTipoTrabajo != null) {
            btnTipoTrabajo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // The description comes from the translation for the device country code when
                    // it exists and is non-empty, and falls back to the base description
                    // otherwise. Rows with a NULL or empty CodPais count as 'ES', so they appear
                    // only for Spanish documents.
                    intent.putExtra("SELECT", "Select ta.IdTipo ,  CASE IFNULL(tai.Descripcion,'') WHEN '' THEN ta.Descripcion ELSE tai.Descripcion END as Descripcion  FROM TiposActividad ta  LEFT JOIN TiposActividad_Idiomas tai on tai.IdTipo = ta.IdTipo and tai.IdIdioma = " + sqlText(AppUtils.getCountryCode()) + "  WHERE CASE IfNull(ta.CodPais,'') WHEN '' THEN 'ES' ELSE ta.CodPais END  = " + sqlText(AppUtils.getCodPaisFromRow(getDocumento(), context)));
                    intent.putExtra("LAYOUT_ID", R.layout.lista_tipos_actividad);
                    startActivityForResult(intent, Constants.REQUEST_TIPO_TRABAJO);
                }
            });
        }
        if (btnDireccion != null) {
            btnDireccion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // substr('000'||IdDN, -3, 3) left-pads the code to three digits. For example,
                    // 7 becomes "0007" and then "007", and 42 becomes "042". Longer codes keep
                    // only their last three digits, so 1234 becomes "234".
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdDN, -3, 3) IdDNFormato, IdDN, DireccionNegocio as Direccion  FROM DireccionesDelegacionesCentros  WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlText(AppUtils.getCodPaisFromRow(getDocumento(), context)) + " ");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_dn);
                    startActivityForResult(intent, Constants.REQUEST_DN);
                }
            });
        }
        if (btnCP != null) {
            btnCP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // When the document has no IdDN or IdDEL, the bare column name is spliced in
                    // instead, so the condition reads "IdDN = IdDN" and matches every row whose
                    // IdDN is not NULL. That drops the filter rather than requiring an empty
                    // value. Emptiness is tested on getRaw, but the quoted value comes from
                    // getString.
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdCP, -3, 3) IdCPFormato, IdCP, CentroProduccion as CP  FROM DireccionesDelegacionesCentros ddc  WHERE IdDN = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDN")) ? sqlText(getDocumento().getString("IdDN")) : "IdDN") + " and IdDEL = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDEL")) ? sqlText(getDocumento().getString("IdDEL")) : "IdDEL") + "  AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlText(AppUtils.getCodPaisFromRow(getDocumento(), context)) + " ");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_cp);
                    startActivityForResult(intent, Constants.REQUEST_CP);
                }
            });
        }
        if (btnDelegacion != null) {
            btnDelegacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // Same rule as the production-centre picker: with no IdDN on the document the
                    // condition compares the column with itself and lists the delegations of every
                    // business direction in the country.
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdDEL, -3, 3) IdDELFormato, IdDEL, Delegacion  FROM DireccionesDelegacionesCentros ddc  WHERE IdDN = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDN")) ? sqlText(getDocumento().getString("IdDN")) : "IdDN") + "  AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlText(AppUtils.getCodPaisFromRow(getDocumento(), context)));
                    intent.putExtra("LAYOUT_ID", R.layout.lista_del);
                    startActivityForResult(intent, Constants.REQUEST_DELEGACION);
                }
            });
        }
        if (fabRefresh != null) {
            fabRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A refresh is refused while the progress bar is visible, so two refreshes
                    // never overlap from this button.
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        AppUtils.logAndToast(getString(R.string.operacion_en_proceso), context);
                    } else {
                        refreshDocument(true);
                    }
                }
            });
        }
        if (gridAnomalias != null) {
            gridAnomalias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Entity anomalia = anomalias.get(i);
                    // The current IdAnomalia is copied to IdAnomaliaAnterior before the edit form
                    // opens, so the form receives both the old and the possibly changed
                    // identifier.
                    anomalia.put("IdAnomaliaAnterior", anomalia.getRaw("IdAnomalia"));

                    Intent intent = new Intent(getApplicationContext(), Anomalia.class);
                    intent.putExtra("ENTIDAD", anomalia);
                    // Read-only documents still open the anomaly, with editing disabled, while
                    // companies and operators ignore taps in that case.
                    intent.putExtra("ENABLED", isEditable());
                    startActivityForResult(intent, Constants.ANOMALIA_EDIT_REQUEST_CODE);

                }
            });
            gridAnomalias.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Returning true even for read-only documents consumes the long press, so no
                    // item click follows it.
                    if (!isEditable()) return true;

                    (new AlertDialog.Builder(context))
                            .q(R.string.eliminar)
                            .g(R.string.preg_eliminar_anomalia)
                            .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // TieneAnomalias is recomputed from the database after the
                                    // delete instead of being left as it was, so removing the last
                                    // anomaly clears the flag.
                                    deleteAnomalia(i);
                                    // The changed document is stored through setDocumento before
                                    // the refresh, so the refresh sees the new flag.
                                    Entity updatedDoc = getDocumento();
                                    if (AppUtils.hasAnomalies(updatedDoc.getString("IdDocumento"), context))
                                        updatedDoc.put("TieneAnomalias", 1);
                                    else updatedDoc.put("TieneAnomalias", 0);
                                    setDocumento(updatedDoc);
                                    refreshDocument(false);
                                }
                            })
                            .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .s();
                    return true;
                }
            });
        }
        if (listEmpresas != null) {
            listEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // On a read-only document, tapping a company does nothing at all.
                    if (!isEditable())
                        return;
                    Entity coordinacion = empresas.get(i);
                    Intent intent = new Intent(getApplicationContext(), CoordinacionAlta.class);
                    if (getDocumento() != null) {
                        intent.putExtra("DE", getDocumento().getString("idDEL"));
                        intent.putExtra("DG", getDocumento().getString("idDN"));
                        intent.putExtra("CT", getDocumento().getString("idCP"));
                        intent.putExtra("COORDINACION", coordinacion);
                        startActivityForResult(intent, Constants.COORDINACION_EDIT_REQUEST_CODE);
                    }
                }
            });
            listEmpresas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isEditable()) return true;

                    (new AlertDialog.Builder(context))
                            .q(R.string.eliminar)
                            .g(R.string.preg_eliminar_empresa)
                            .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // The company is deleted by its position at the time of the
                                    // long press.
                                    deleteCoordinacion(empresas.get(i));
                                    refreshDocument(false);
                                }
                            })
                            .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .s();
                    return true;
                }
            });
        }
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // On a read-only document, tapping an operator does nothing at all.
                    if (!isEditable())
                        return;
                    Entity operario = listaOperariosDatos.get(i);
                    if (getDocumento() == null)
                        return;
                    Intent intent = new Intent(getApplicationContext(), OperarioAlta.class);
                    intent.putExtra("DE", getDocumento().getString("idDEL"));
                    intent.putExtra("DG", getDocumento().getString("idDN"));
                    intent.putExtra("CT", getDocumento().getString("idCP"));
                    intent.putExtra("OPERARIO", operario);
                    startActivityForResult(intent, Constants.OPERARIO_EDIT_REQUEST_CODE);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isEditable()) return true;

                    (new AlertDialog.Builder(context))
                            .q(R.string.eliminar)
                            .g(R.string.preg_eliminar_operario)
                            .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // The operator is deleted by its position at the time of the
                                    // long press.
                                    deleteOperario(listaOperariosDatos.get(i));
                                    refreshDocument(false);
                                }
                            })
                            .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .s();
                    return true;
                }
            });
        }
        if (gridView != null) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isEditable()) return true;

                    (new AlertDialog.Builder(context))
                            .r(getTitle())
                            .g(R.string.preg_eliminar_imagen_seleccionada)
                            .e(R.drawable.ic_delete_accent)
                            .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    Entity f = fotos.get(i);

                                    // Each stored photo has a companion file with the "tmb_"
                                    // prefix, and both are removed by name from app-private
                                    // storage.
                                    context.deleteFile(f.getString("Foto"));
                                    context.deleteFile("tmb_" + f.getString("Foto"));

                                    DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS_DELETE) + " (IdDocumento, IdFoto) VALUES (" + sqlText(f.getString("IdDocumento")) + ", " + sqlText(f.getString("IdFoto")) + ")");
                                    // The delete-log row is written before the DELETE. The DELETE
                                    // only matches photos whose IdAnomalia is NULL or empty, so
                                    // photos linked to an anomaly keep their table row here.
                                    DbUtils.executeScript(context, "DELETE FROM " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + "  WHERE IdFoto = " + sqlText(f.getString("IdFoto")) + "  AND IdDocumento = " + sqlText(f.getString("IdDocumento")) + "  AND iFnULL(IdAnomalia,'') = ''");
                                    // The photo list is reloaded from the database so the grid
                                    // stops showing the deleted entry.
                                    loadPhotos();
                                }
                            })
                            .i(R.string.cancelar, null)
                            .s();
                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Entity foto = fotos.get(i);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The photo is copied to a fixed file name in the app's external Downloads
                    // folder so that a viewer app can read it. A null result means the copy did
                    // not happen and nothing opens.
                    File output = AppUtils.copyStoredFile(foto.getString("Foto"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);
                    if (output == null) return;

                    // From Lollipop on, the file is shared through FileProvider with a temporary
                    // read grant. The authority, package name plus ".provider", must match the
                    // provider declared in the manifest.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", output), "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Older releases get a plain file URI, which needs no grant.
                        intent.setDataAndType(Uri.fromFile(output), "image/*");
                    }
                    context.startActivity(intent);
                    // The slide animation is applied right after the viewer is launched.
                    overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
                }
            });
        }
    }

    /**
     * Quotes the value as an SQL string literal and doubles any embedded single quote, so O'Brien
     * becomes 'O''Brien'. The value goes through String.valueOf first, so a null argument becomes
     * the quoted text 'null', not SQL NULL.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
