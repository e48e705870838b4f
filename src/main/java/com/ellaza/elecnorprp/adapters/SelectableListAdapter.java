/*
 * Binds entities to list rows, with optional checkbox selection stored in each entity's SELEC
 * field. getView first wires the chkSELEC checkbox: lock state, enablement, checked state and a
 * listener that writes SELEC back into the item and forwards the change. It then copies fields
 * into views with AppUtils.bindRowToViews and runs a chain of bind helpers that set visibility,
 * backgrounds and rich text. Those helpers must run after bindRowToViews, since several of them
 * read the text it fills. Drawables passed to the six-argument constructor feed the background
 * choices in getView and bindBackground.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RichTextUtils;

import java.util.ArrayList;

public class SelectableListAdapter extends SelectableAdapter {
    int layoutId = 0;
    Context context;
    ArrayList<Integer> selectedIds = new ArrayList<>();

    EntityList items;
    /**
     * True only while getView sets the checkbox, so changes made by code are not reported to the
     * outside checked-change listener.
     */
    boolean bindingSelection = false;
    /**
     * Set to true once any row with a SELEC field is bound; it is never cleared in this class.
     */
    boolean hasSelectable = false;

    /**
     * When false, links in the picker_epis description respond to taps.
     */
    public boolean readOnly = false;

    public SelectableListAdapter(Context context, EntityList items, int layoutId) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }


    /**
     * Case-insensitive match: O and O/T get fondo_o, R and R/T get fondo_r, and any other
     * non-empty code hides the view.
     */
    private void bindCode(Entity e, View v) {

        TextView tvCodigo = (TextView) v.findViewById(R.id.tvCodigo);

        if (tvCodigo == null) return;

        if (e.getKeys().contains("Codigo")) {
            if (e.getRaw("Codigo") != null) {
                if (!TextUtils.isEmpty(e.getRaw("Codigo").toString())) {
                    String codigo = e.getRaw("Codigo").toString();
                    int drawable = -1;

                    if (codigo.equalsIgnoreCase("O"))
                        drawable = R.drawable.fondo_o;
                    if (codigo.equalsIgnoreCase("O/T"))
                        drawable = R.drawable.fondo_o;
                    if (codigo.equalsIgnoreCase("R"))
                        drawable = R.drawable.fondo_r;
                    if (codigo.equalsIgnoreCase("R/T"))
                        drawable = R.drawable.fondo_r;



                    if (drawable != -1) {
                        tvCodigo.setVisibility(View.VISIBLE);
                        tvCodigo.setBackgroundResource(drawable);
                    } else {
                        tvCodigo.setVisibility(View.GONE);
                    }
                } else {
                    tvCodigo.setVisibility(View.GONE);
                }
            }
        } else {
            tvCodigo.setVisibility(View.GONE);
        }
    }

    private void bindDescription(Entity e, View v) {
        // Applies only to the picker_epis layout, where tvDescripcion text filled by
        // bindRowToViews is parsed as HTML.
        if (layoutId == R.layout.picker_epis) {

            TextView tv = v.findViewById(R.id.tvDescripcion);


            if (tv != null) {
                // Las imágenes embebidas en base64 se escalan a un tercio del ancho de pantalla como máximo
                Spanned spanned = Html.fromHtml(tv.getText().toString(), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // The greedy pattern strips everything up to the last base64, marker,
                        // leaving only the encoded payload to decode into a bitmap.
                        String texto  = source.replaceAll("data:image.*base64,", "");
                        Bitmap bitmap = ImageUtils.decodeBase64Bitmap(texto);
                        Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        // The width is capped at a third of the screen and the height scales to
                        // match, using integer division. For example, a 1080 px screen gives 360,
                        // so an 800x400 image becomes 360x180, while a 200x100 image keeps its own
                        // size.
                        int width = Math.round(metrics.widthPixels/3);
                        if (d.getIntrinsicWidth() <= width) {
                            width = d.getIntrinsicWidth();
                        }
                        int height = Math.round(d.getIntrinsicHeight() * width / d.getIntrinsicWidth());

                        d.setBounds(0, 0, width, height);
                        return d;
                    }
                }, null);

                tv.setText(spanned);

                if (!readOnly) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    private void bindTask(Entity e, View v) {
        TextView tvTarea = (TextView) v.findViewById(R.id.tvTarea);

        // Tarea is left out of bindRowToViews and rendered here through RichTextUtils instead.
        if (tvTarea == null) return;

        RichTextUtils.AuxiliaryHelper ah = new RichTextUtils.AuxiliaryHelper();
        ah.setText(e.getString("Tarea"));
        RichTextUtils.applyRichText(ah, tvTarea, null, context);
    }

    private void bindError(Entity e, View v) {
        TextView tvError = (TextView) v.findViewById(R.id.tvError);

        // Shown only when the Error key exists with a non-null value whose text is not empty.
        if (tvError == null) return;

        if (e.getKeys().contains("Error")) {
            if (e.getRaw("Error") != null) {
                if (!TextUtils.isEmpty(e.getRaw("Error").toString())) {
                    tvError.setVisibility(View.VISIBLE);
                } else {
                    tvError.setVisibility(View.GONE);
                }
            } else {
                tvError.setVisibility(View.GONE);
            }
        } else {
            tvError.setVisibility(View.GONE);
        }
    }

    private void bindStatus(Entity e, View v) {
        TextView tvEstado = (TextView) v.findViewById(R.id.tvEstado);

        if (tvEstado != null) {
            // Reads the text bindRowToViews just filled in; INVISIBLE keeps the column's space
            // when the text is empty.
            tvEstado.setVisibility(tvEstado.getText().toString().length() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void bindBackground(Entity e, View v) {
        // A non-empty Fondo holds a drawable resource id and is cast straight to Integer. An empty
        // Fondo falls back to borderDrawable when one was given. Entities without the field keep
        // whatever background getView chose.
        if (e.hasField("Fondo")) {
            if (!AppUtils.isNullOrEmpty(e.getRaw("Fondo"))) {
                v.setBackgroundResource(((Integer) e.getRaw("Fondo")));
            } else {
                if (borderDrawable != 0) {
                    v.setBackgroundResource(borderDrawable);
                }
            }
        }
    }

    private void bindImage(Entity e, View v) {
        IpkImageView ivImagen = (IpkImageView) v.findViewById(R.id.ivImagen);

        if (ivImagen == null) return;

        if (e.getKeys().contains("Imagen")) {
            if (e.getRaw("Imagen") != null) {
                ivImagen.setVisibility(View.VISIBLE);
                ImageUtils.loadImageFromBase64(ivImagen, e.getRaw("Imagen").toString());
            }
        } else {
            ivImagen.setVisibility(View.GONE);
        }
    }

    private void bindStateIcon(Entity e, View v) {
        ImageView ivEstado = (ImageView) v.findViewById(R.id.ivEstado);

        if (ivEstado != null) {
            ivEstado.setVisibility(e.getString("Estado").length() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void bindPhotoCount(Entity e, View v) {
        TextView tvNumFotos = (TextView) v.findViewById(R.id.tvNumFotos);

        if (tvNumFotos == null) return;

        // Any count other than the string 0 shows the view; entities without NumFotos leave it
        // unchanged.
        if (e.getKeys().contains("NumFotos")) {
            if (!e.getString("NumFotos").equals("0")) {
                tvNumFotos.setVisibility(View.VISIBLE);
            } else {
                tvNumFotos.setVisibility(View.GONE);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(layoutId, parent, false);
        }

        Entity e = null;

        if (items.size() >= position)
            e = items.get(position);


        if (e != null) {
            if (e.hasField("SELEC")) {
                hasSelectable = true;
                // Mientras se enlaza la fila no se notifica el cambio de selección
                bindingSelection = true;
                // Position, row and entity are put on the checkbox as tags before setChecked. Any
                // listener left from an earlier bind of this recycled row therefore acts on the
                // current item.
                CheckBox c = (CheckBox) row.findViewById(R.id.chkSELEC);
                if (c != null) {
                    c.setTag(R.id.ID_TAG_POSICION, position);
                    c.setTag(R.id.ID_TAG_ROW_VIEW, row);
                    c.setTag(R.id.ID_TAG_ENTIDAD, e);

                    applyStyle(row, e.getRaw("SELEC") != null && e.getRaw("SELEC").toString().equals("1"), e, context);

                    if (e.hasField("SELEC"))
                        if (!AppUtils.isNullOrEmpty(e.getRaw("SELEC")))
                            c.setChecked(e.getRaw("SELEC").toString().equals("1"));

                    boolean estaBloqueado = false;
                    // A LOCK value of 1 disables both the checkbox and the row, so the row click
                    // below cannot toggle it.
                    if (e.hasField("LOCK"))
                        if (!AppUtils.isNullOrEmpty(e.getRaw("LOCK")))
                            estaBloqueado = e.getRaw("LOCK").toString().equals("1");

                    c.setEnabled(!estaBloqueado);
                    row.setEnabled(!estaBloqueado);
                    // Non-clickable lists without a Fondo field get extraDrawable, or
                    // borde_disabled when it is 0.
                    if (!isClickable()) {
                        if (!e.hasField("Fondo")) {
                            if (extraDrawable != 0) {
                                row.setBackgroundResource(extraDrawable);
                            } else {
                                row.setBackgroundResource(R.drawable.borde_disabled);
                            }
                        }
                    }

                    // A locked row shows SELEC_WHEN_LOCK as its checked state when that field has
                    // a value, overriding SELEC.
                    if (estaBloqueado){
                        if(e.hasField("SELEC_WHEN_LOCK")){
                            if (!AppUtils.isNullOrEmpty(e.getRaw("SELEC_WHEN_LOCK"))) {
                                c.setChecked(e.getRaw("SELEC_WHEN_LOCK").toString().equals("1"));
                            }
                        }
                    }

                    if (!isClickable()) {
                        c.setEnabled(false);
                    } else {
                        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
                                try {
                                    // The item is found from the position tag rather than a
                                    // captured variable, so a reused checkbox updates the item it
                                    // shows now. SELEC is stored as 1 or 0, and styling is skipped
                                    // for entities with their own Fondo.
                                    int i = (int) chk.getTag(R.id.ID_TAG_POSICION);
                                    Entity x = items.get(i);
                                    x.put("SELEC", isChecked ? 1 : 0);

                                    if (!x.hasField("Fondo"))
                                        applyStyle((View) chk.getTag(R.id.ID_TAG_ROW_VIEW), isChecked, x, context);

                                    if (getCheckedChangeListener() != null && !bindingSelection)
                                        getCheckedChangeListener().onCheckedChanged(chk, isChecked);
                                } catch (IndexOutOfBoundsException ex) {
                                    AppUtils.logException(ex, context);

                                }
                            }
                        });

                        // A tap anywhere on the row flips the checkbox only while it is enabled,
                        // which fires the listener above.
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox c = (CheckBox) v.findViewById(R.id.chkSELEC);
                                if (c != null && c.isEnabled()) {
                                    c.setChecked(!c.isChecked());
                                }
                            }
                        });

                    }
                }
                bindingSelection = false;
            }
        }

        try {
            ArrayList<String> skipFields = new ArrayList<>();
            skipFields.add("Tarea");
            // Runs whether or not e was found; a failure here or in any helper below is printed
            // and the row is still returned.
            AppUtils.bindRowToViews(null, row, e, context, skipFields); //Con Skip field.

            bindPhotoCount(e, row);
            bindCode(e, row);
            bindImage(e, row);
            bindError(e, row);
            bindBackground(e, row);
            bindStatus(e, row);
            bindStateIcon(e, row);
            bindTask(e, row);
            bindDescription(e, row);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }

    /**
     * Also stores the border, selected and extra drawables used for row backgrounds;
     * secondaryDrawable is kept as selectedDrawable.
     */
    public SelectableListAdapter(Context context, EntityList items, int layoutId, int borderDrawable, int secondaryDrawable, int extraDrawable) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.borderDrawable = borderDrawable;
        this.selectedDrawable = secondaryDrawable;
        this.extraDrawable = extraDrawable;
    }
}
