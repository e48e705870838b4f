/*
 * Drives an expandable checklist in which each group is a PRP entity and its children are the
 * question entities from one flat list whose IdPrp matches, so every child lookup filters that
 * list by the group's IdPrp. Binding a question row picks a layout from the question type, fills
 * it, and wires radio answers, photos, the work-chief signature, PDF and app previews, free-text
 * input, block buttons and spoken reading. Each answer change is written straight to the questions
 * table and can open follow-up dialogs for linked PRPs, critical answers and required photos.
 * Those dialogs send their results back to the hosting activity through startActivityForResult.
 * The context is cast to both Documento and DrawerActivity, which hold the document entity, the
 * pending photo request and question reloading. The editable and readOnly flags are set from
 * outside and decide whether answers can change and whether the voice button appears.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ellaza.elecnorprp.Documento;
import com.ellaza.elecnorprp.FirmaPicker;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkPdfDocumentPreview;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import com.ellaza.elecnorprp.utils.helpers.AuxiliaryHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class QuestionListAdapter extends BaseExpandableListAdapter {

    /**
     * PRP rows indexed by group position; the IdPrp each one carries selects which entries of
     * children belong to it.
     */
    com.ellaza.elecnorprp.model.EntityList groups;
    /**
     * Every question of every group in one list. Its order matters: the answer-order check in
     * setupFotoListeners walks back through it by absolute index, so the previous question may
     * belong to an earlier PRP.
     */
    com.ellaza.elecnorprp.model.EntityList children;
    Context context;
    int groupLayoutId;
    int childLayoutId;
    /**
     * These view fields hold whatever the most recent getChildView call found in its row, possibly
     * null, because every bind overwrites them whatever the question type.
     */
    IpkImageView firmaView;
    IpkImageButton deleteFirmaButton;
    IpkPdfDocumentPreview pdfPreview;
    ImageView errorValidacionIcon;

    SpeechRecognizer speechRecognizer;
    TextToSpeech textToSpeech;

    /**
     * Gates changes: radios, photo capture and editing, signature capture and deletion, the input
     * field and the block buttons all read it, some at bind time and some at click time.
     */
    boolean editable = true;
    /**
     * Only controls whether the voice button is shown and wired; answering is still governed by
     * editable.
     */
    boolean readOnly = false;

    /**
     * The lists are kept as references, so later changes to them appear on the next bind. The
     * speech engine is used directly by the voice button and must be ready by the time it is
     * tapped.
     */
    public QuestionListAdapter(com.ellaza.elecnorprp.model.EntityList groupEntities, com.ellaza.elecnorprp.model.EntityList childEntities, Context ctx, int groupViewId, int childViewId, TextToSpeech tts, SpeechRecognizer rec) {
        context = ctx;
        groups = groupEntities;
        children = childEntities;
        groupLayoutId = groupViewId;
        childLayoutId = childViewId;
        textToSpeech = tts;
        speechRecognizer = rec;
    }

    /**
     * Resolves a child by filtering children on the group's IdPrp and indexing into the filtered
     * list, so childPosition counts only that PRP's questions. For example, if children holds
     * questions of PRPs 4, 7 and 4 in that order, group PRP 4 child 1 is the third entry. A group
     * position outside the list yields null instead of an exception.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        com.ellaza.elecnorprp.model.Entity prp;
        com.ellaza.elecnorprp.model.Entity pregunta = null;
        ArrayList<com.ellaza.elecnorprp.model.Entity> preguntas;
        Object idPRP;
        try {
            prp = groups.get(groupPosition);
        }
        catch(IndexOutOfBoundsException iob) {
            return pregunta;
        }
        idPRP = prp.getRaw("IdPrp");
        preguntas = AppUtils.filterByField(children,"IdPrp",idPRP);
        if(preguntas != null) {
            pregunta = preguntas.get(childPosition);
        }
        return pregunta;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        com.ellaza.elecnorprp.model.Entity prp;
        com.ellaza.elecnorprp.model.Entity pregunta = null;
        ArrayList<com.ellaza.elecnorprp.model.Entity> preguntas;
        Object idPRP;
        if(groups.size() < groupPosition && groupPosition > 0) {
            prp = groups.get(groupPosition);
            idPRP = prp.getRaw("IdPrp");
            preguntas = AppUtils.filterByField(children, "IdPrp", idPRP);
            if (preguntas != null) {
                pregunta = preguntas.get(childPosition);
            }
            return AppUtils.isNullOrEmpty(pregunta.getRaw("Posicion"))? 0:Long.parseLong(pregunta.getRaw("Posicion").toString())-1;
        }
        else {
            return 0;
        }
    }

    /**
     * A new row is inflated on every call and convertView is never reused, because the layout
     * changes with the question type. An exception anywhere in the binding is printed. The finally
     * block still applies the enabled state and the voice button to whatever row exists.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        com.ellaza.elecnorprp.model.Entity pregunta = null;

        RadioButton rbNa = null;
        RadioButton rbNo = null;
        RadioGroup rgRespuestas = null;
        RadioButton rbSi = null;
        View rowView = convertView;
        int tipoPregunta;

        try {
            pregunta = (com.ellaza.elecnorprp.model.Entity) getChild(groupPosition, childPosition);
            tipoPregunta = Integer.parseInt(pregunta.getString("TipoPregunta"));

            // The layout depends on the question type; the signature row has its own one
            LayoutInflater linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The choices run in sequence and each later match overrides the earlier ones. A
            // signature entry (IdPRP "-2") replaces the separator, form or default layout, but
            // CODE_THREE and CODE_NONE still replace the signature layout. For example, a CODE_ONE
            // question with IdPRP "-2" ends up with firma_jt.
            int layout = tipoPregunta == AppConstants.CODE_ONE?R.layout.lista_pregunta_separador:childLayoutId;
            layout = tipoPregunta == AppConstants.CODE_TWO?R.layout.lista_pregunta_formulario_cliente:layout;
            layout = pregunta.getString("IdPRP").equals("-2")?R.layout.firma_jt:layout;
            layout = tipoPregunta == AppConstants.CODE_THREE?R.layout.lista_pregunta_app_cliente:layout;
            layout = tipoPregunta == AppConstants.CODE_NONE?R.layout.lista_pregunta_acciones_desbloqueo:layout;
            rowView = linflater.inflate(layout, parent, false);
            children.indexOf(pregunta);
            IpkImageView ivFoto = (IpkImageView) rowView.findViewById(R.id.ivFoto);
            ProgressBar pbProgresoFoto = (ProgressBar) rowView.findViewById(R.id.pbProgresoFoto);
            firmaView = rowView.findViewById(R.id.ivFirmaJT);
            deleteFirmaButton = rowView.findViewById(R.id.btnDeleteFirma);
            pdfPreview = (IpkPdfDocumentPreview)rowView.findViewById(R.id.ivPreview);
            errorValidacionIcon = (ImageView)rowView.findViewById(R.id.ivErrorValidacion);
            // The marker shows only for questions flagged with ErrorValidacion;
            // clearErrorValidacion hides it and resets the flag once the question is answered.
            if(errorValidacionIcon!=null) {
                errorValidacionIcon.setVisibility(pregunta.isTrue("ErrorValidacion")?View.VISIBLE:View.GONE);
            }

            // The signature row binds from the activity's document entity rather than from the
            // question. Its image view is handed to the activity so the FirmaPicker result can be
            // shown in it.
            if(pregunta.getString("IdPRP").equals("-2")) {
                ((Documento) context).setSignatureView(firmaView);
                AppUtils.fillViews(null, rowView, getDocumentoRow(), context);
                loadFirmaJT(firmaView);
                setupFirmaListeners(firmaView, deleteFirmaButton);
            }
            if(tipoPregunta == AppConstants.CODE_TWO) {
                setupPdfPreview(pdfPreview, pregunta);
            }
            if(tipoPregunta == AppConstants.CODE_THREE) {
                setupAppPreview(rowView, pregunta);
            }
            if(tipoPregunta == AppConstants.CODE_NONE) {
                setupBlockButtons(pregunta,rowView);
            }
            if(ivFoto != null) {
                ivFoto.setTag(pregunta);
                // The photo slot is shown when either RequiereFoto or RequiereFotoNA is set. With
                // neither set the slot is hidden, and the click handlers attached later cannot be
                // reached.
                if (!pregunta.isTrue("RequiereFoto") && !pregunta.isTrue("RequiereFotoNA")) {
                    ivFoto.setVisibility(View.GONE);
                } else {
                    ivFoto.setVisibility(View.VISIBLE);
                    if (pregunta.isTrue("TieneFoto")) {
                        String foto = pregunta.getRaw("Foto").toString();
                        // An empty Foto name is rebuilt from the document and question ids and
                        // stored back on the entity, so later taps, edits and deletes use the same
                        // name. For example, document D1 and question 12 give D1-12.jpeg.
                        if (foto.equalsIgnoreCase("")) {
                            foto = pregunta.getRaw("IdDocumento") + "-" + pregunta.getRaw("IdPregunta") + ".jpeg";
                            pregunta.put("Foto", foto);
                        }
                        // Avoids starting a second load while this view is already loading, which
                        // would attach the progress bar twice.
                        if (!ivFoto.isLoadingAsync()) {
                            ivFoto.setProgressBar(pbProgresoFoto);
                            // Removes every .jpeg occurrence and then appends one, so the name
                            // ends in exactly one .jpeg: "D1-12.jpeg" and "D1-12" both become
                            // "D1-12.jpeg".
                            String archivo = foto.replace(".jpeg", "") + ".jpeg";
                            ivFoto.loadImage(archivo, foto, context, 50, "foto", context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS));
                        }
                    }
                }
            }
            // These three fields hold HTML. They are left out of the generic binding because they
            // are rendered below, with inline images and clickable links.
            ArrayList<String> noBind = new ArrayList<>();
            noBind.add("TextInput");
            noBind.add("Pregunta");
            noBind.add("TextoSeparador");
            AppUtils.bindRowToViews(null, rowView, pregunta, context, noBind);
            TextView pregunta_texto = (TextView) rowView.findViewById(R.id.tvPregunta);
            if(tipoPregunta ==  AppConstants.CODE_ONE) {
                TextView textoSeparador = (TextView) rowView.findViewById(R.id.tvTextoSeparador);
                if(textoSeparador != null) {
                    textoSeparador.setClickable(true);
                    textoSeparador.setText(Html.fromHtml(pregunta.getString("TextoSeparador"), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            // Inline images arrive as data URIs. The prefix is dropped, the Base64
                            // payload is decoded, and the drawable is capped at a third of the
                            // screen width with its aspect ratio kept. On a screen 1080 pixels
                            // wide, a 720x480 image is drawn at 360x240 and a 200x100 image keeps
                            // its own size.
                            Bitmap b = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                            Drawable d = new BitmapDrawable(context.getResources(), b);
                            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            // widthPixels / 3 is integer division, so Math.round only receives the
                            // already truncated value; 1081 pixels still give 360.
                            int width = Math.round(metrics.widthPixels / 3);
                            if (d.getIntrinsicWidth() <= width) {
                                width = d.getIntrinsicWidth();
                            }
                            // The height scales by the same factor as the width, using integer
                            // arithmetic. A 720x481 image capped at 360 gives 360*481/720 = 240,
                            // with the fraction dropped.
                            d.setBounds(0, 0, width, Math.round((width * d.getIntrinsicHeight()) / d.getIntrinsicWidth()));
                            return d;
                        }
                    }, null));
                    textoSeparador.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            if (pregunta_texto != null) {
                pregunta_texto.setClickable(true);
                pregunta_texto.setText(Html.fromHtml(pregunta.getString("Pregunta"), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // Same data-URI decoding and one-third-width cap as the separator text
                        // above, applied to images inside the question text.
                        Bitmap b = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                        Drawable d = new BitmapDrawable(context.getResources(), b);
                        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int width = Math.round(metrics.widthPixels / 3);
                        if (d.getIntrinsicWidth() <= width) {
                            width = d.getIntrinsicWidth();
                        }
                        d.setBounds(0, 0, width, Math.round((width * d.getIntrinsicHeight()) / d.getIntrinsicWidth()));
                        return d;
                    }
                }, null));
                pregunta_texto.setMovementMethod(LinkMovementMethod.getInstance());
                // Categoria values 1, 2 and 3 select the fondo_amarillo, fondo_naranja and
                // fondo_rojo backgrounds with 50-pixel padding. Any other value keeps the layout's
                // own background.
                if (pregunta.getString("Categoria").equals("1")) {
                    pregunta_texto.setBackgroundResource(R.drawable.fondo_amarillo);
                    pregunta_texto.setPadding(50, 50, 50, 50);
                }
                if (pregunta.getString("Categoria").equals("2")) {
                    pregunta_texto.setBackgroundResource(R.drawable.fondo_naranja);
                    pregunta_texto.setPadding(50, 50, 50, 50);
                }
                if (pregunta.getString("Categoria").equals("3")) {
                    pregunta_texto.setBackgroundResource(R.drawable.fondo_rojo);
                    pregunta_texto.setPadding(50, 50, 50, 50);
                }
            }

            rgRespuestas = (RadioGroup) rowView.findViewById(R.id.rgRespuestas);
            if (rgRespuestas != null) {
                // The group carries "group#child" so its change listener can re-resolve the
                // question; for example "2#5" means group 2, child 5. It also carries the row view
                // that saveAnswer refreshes afterwards.
                rgRespuestas.setTag(R.id.ID_TAG_POSICION, groupPosition + "#" + childPosition);
                rgRespuestas.setTag(R.id.ID_TAG_ROW_VIEW, rowView);
            }

            rbNa = (RadioButton) rowView.findViewById(R.id.rbNa);
            if (rbNa != null) {
                // N/A is offered only when IncluyeNA is the integer 1. Otherwise the button
                // becomes INVISIBLE rather than GONE, so it still takes up its space in the row.
                if (pregunta.getRaw("IncluyeNA").equals(1)) {
                    rbNa.setVisibility(View.VISIBLE);
                    // The button tags combine a label with the group id and a per-row suffix. The
                    // change listener reads only the group's tag, not these.
                    rbNa.setTag(R.id.ID_TAG_POSICION, "NA" + "_" + pregunta.getRaw("IdGrupo") + "_" + childPosition);
                    rbNa.setChecked(pregunta.isTrue("NA"));
                    rbNa.setTag(R.id.ID_TAG_ROW_VIEW, rowView);
                } else {
                    rbNa.setVisibility(View.INVISIBLE);
                }
            }
            rbSi = (RadioButton) rowView.findViewById(R.id.rbSi);
            if (rbSi != null) {
                rbSi.setTag(R.id.ID_TAG_POSICION, "SI" + "_" + pregunta.getRaw("IdGrupo") + "_" + childPosition);
                rbSi.setTag(R.id.ID_TAG_ROW_VIEW, rowView);
                rbSi.setChecked(pregunta.isTrue("SI"));
            }
            rbNo = (RadioButton) rowView.findViewById(R.id.rbNo);
            if (rbNo != null) {
                rbNo.setTag(R.id.ID_TAG_POSICION, "NO" + "_" + pregunta.getRaw("IdGrupo") + "_" + pregunta.getRaw("IdPregunta"));
                rbNo.setTag(R.id.ID_TAG_ROW_VIEW, rowView);
                rbNo.setChecked(pregunta.isTrue("NO"));
            }
            // Listeners are attached last, in setupFotoListeners, so the setChecked calls above
            // run before any change listener exists and binding never triggers a save.
            setSeveridadBackgrounds(rowView,pregunta);
            updateAnswerTexts(pregunta, rowView);
            setupInputField(pregunta,rowView,groupPosition,childPosition);
            setupFotoListeners(rowView);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A row that was never inflated for this question is replaced by an empty one
            if (rowView == convertView) {
                rowView = new View(context);
            }
        }
        finally {
            // This runs even after a binding failure, so a partly bound row still follows the
            // editable state. The voice setup here may receive a null question if getChild itself
            // failed.
            if(rowView!=null) {
                if(rgRespuestas != null) {
                    rgRespuestas.setEnabled(isEditable());
                }
                if(rbSi != null) {
                    rbSi.setEnabled(isEditable());
                }
                if(rbNo != null) {
                    rbNo.setEnabled(isEditable());
                }
                if(rbNa!=null) {
                    rbNa.setEnabled(isEditable());
                }
                rowView.setEnabled(isEditable());
                setupVoiceButton(rowView, pregunta, childPosition, groupPosition);
            }
        }
        return rowView;
    }

    /**
     * Attaches the answer listener to the radio group and the tap and long-press handlers to the
     * photo view. Each handler reads its question from a view tag at event time instead of
     * capturing it, so it acts on the entity the row was bound with.
     */
    private void setupFotoListeners(final View rowView) {
        IpkImageView ivFoto = (IpkImageView) rowView.findViewById(R.id.ivFoto);
        RadioGroup rgRespuestas = (RadioGroup) rowView.findViewById(R.id.rgRespuestas);
        if (rgRespuestas != null) {
            rgRespuestas.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck, used below to undo an out-of-order answer, fires this listener
                    // again with -1; returning here keeps that reset from being saved.
                    if (checkedId == -1) {
                        return;
                    }
                    // The position is parsed back from the tag and the entity is looked up again,
                    // so a stale group or child index simply yields null and the change is
                    // ignored.
                    int groupIndex = Integer.parseInt(group.getTag(R.id.ID_TAG_POSICION).toString().split("#")[0]);
                    int childIndex = Integer.parseInt(group.getTag(R.id.ID_TAG_POSICION).toString().split("#")[1]);
                    com.ellaza.elecnorprp.model.Entity pregunta = (com.ellaza.elecnorprp.model.Entity) getChild(groupIndex, childIndex);
                    if(pregunta==null) {
                        return;
                    }
                    // With a single PRP in the document, questions must be answered in order
                    int count = DbUtils.countRows("DocumentosPRPsPRps", "IdDocumento = '" + pregunta.getString("IdDocumento") + "'", context);
                    // The check looks for the nearest earlier ordinary question, one whose
                    // TipoPregunta is "0", walking back over other types until it finds one or
                    // reaches the start of the list. For example, with types 0, 1 and 0 at indexes
                    // 3, 4 and 5, answering index 5 checks index 3.
                    if (count == 1) {
                        com.ellaza.elecnorprp.model.Entity pregunta_ant = null;
                        int index = children.indexOf(pregunta);
                        if (index > 0) {
                            pregunta_ant = children.get(--index);
                            if (!pregunta_ant.getString("TipoPregunta").equals("0")) {
                                while ((!pregunta_ant.getString("TipoPregunta").equals("0")) && index > 0) {
                                    pregunta_ant = children.get(--index);
                                }
                            }
                        }

                        // The answer is refused only when such a previous ordinary question exists
                        // and none of its SI, NO or NA is true. The first question in the list, or
                        // one preceded only by other types, is always accepted.
                        if (pregunta_ant != null && pregunta_ant.getString("TipoPregunta").equals("0")) {
                            if ((AppUtils.isNullOrEmpty(pregunta_ant.getString("SI")) || !pregunta_ant.isTrue("SI")) &&
                                    (AppUtils.isNullOrEmpty(pregunta_ant.getString("NO")) || !pregunta_ant.isTrue("NO"))  &&
                                    (AppUtils.isNullOrEmpty(pregunta_ant.getString("NA")) || !pregunta_ant.isTrue("NA"))) {
                                group.clearCheck();
                                AppUtils.showMessageDialog(context, context.getString(R.string.preguntas), context.getString(R.string.msg_orden_preguntas), R.drawable.ic_danger);
                                return;
                            }
                        }
                    }
                    // Reached when the document's PRP count is anything but 1, or when the order
                    // check passed.
                    saveAnswer(pregunta, group, checkedId, rowView, groupIndex, childIndex, ivFoto);
                }
            });
        }
        if (ivFoto != null) {
            ivFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.ellaza.elecnorprp.model.Entity pregunta = (com.ellaza.elecnorprp.model.Entity) view.getTag();
                    IpkImageView fotoView = (IpkImageView) view;
                    // A question that already has a photo opens it in an external viewer. One
                    // without a photo opens the capture prompt, and only while the adapter is
                    // editable.
                    if (pregunta.isTrue("TieneFoto")) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        // The stored photo is copied to FotoPreview.jpeg in the app's external
                        // Downloads folder so another app can read it; nothing opens when the copy
                        // returns null.
                        File file = AppUtils.copyStoredFile(pregunta.getString("Foto"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);
                        if (file == null) return;
                        Uri fotoUri;
                        // From Lollipop on, the file is exposed through the app's FileProvider
                        // authority (package name plus ".provider") with a read grant. Older
                        // versions pass a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            fotoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                            intent.setDataAndType(fotoUri, "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            fotoUri = Uri.fromFile(file);
                            intent.setDataAndType(fotoUri, "image/*");
                        }
                        context.startActivity(intent);
                        ((DrawerActivity) context).overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
                    } else {
                        if (!isEditable()) return;
                        showPhotoOptions(pregunta,fotoView);
                    }
                }
            });
            // The long-press menu is attached only if the adapter is editable when the row is
            // bound. Turning editable on or off later takes effect only on the next bind.
            if (isEditable()) {
                ivFoto.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final IpkImageView clickedView = (IpkImageView) view;
                        // The menu appears only while an image is shown. The handler returns false
                        // in every case, so the long press is not consumed.
                        if (clickedView.isImageLoaded()) {
                            AlertDialog.Builder ab = new AlertDialog.Builder(context);
                            ab.setTitle(R.string.foto).setMessage(R.string.seleccione_opcion).setPositiveButton(R.string.literal_nueva_captura, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A new capture writes into a fresh temporary file in the
                                    // external Pictures folder. The activity is given the file's
                                    // URI, the question entity and the view, because the camera
                                    // result arrives in the activity. Before Lollipop no output
                                    // file is requested.
                                    Intent fotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri fotoUri;
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        try {
                                            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                            if (!storageDir.exists()) {
                                                storageDir.mkdirs();
                                            }
                                            File file = File.createTempFile("Foto", ".jpeg", storageDir);
                                            fotoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                            fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
                                            fotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            fotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            ((DrawerActivity) context).setFotoUri(fotoUri);
                                        } catch (IOException ex) {
                                            AppUtils.logAndToastError(ex, context);
                                        }
                                    }
                                    ((DrawerActivity) context).setFotoRequest((com.ellaza.elecnorprp.model.Entity) clickedView.getTag());
                                    ((DrawerActivity) context).setFotoView(clickedView);
                                    ((DrawerActivity) context).startActivityForResult(fotoIntent, RequestCodes.REQUEST_IMAGE_CAPTURE);
                                    ((DrawerActivity) context).overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);

                                }
                            }).setNeutralButton(R.string.editar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent editFotoIntent = new Intent(Intent.ACTION_EDIT);
                                    com.ellaza.elecnorprp.model.Entity pregunta = (com.ellaza.elecnorprp.model.Entity) clickedView.getTag();
                                    String archivo;

                                    Uri fotoUri;
                                    ((DrawerActivity) context).setFotoRequest(pregunta);
                                    ((DrawerActivity) context).setFotoView(clickedView);
                                    // The editor works on a copy. The stored bytes are rewritten
                                    // to FotoEdit.jpeg and that file is shared with read and write
                                    // grants, while the activity is told which question and view
                                    // the REQUEST_IMAGE_EDIT result belongs to.
                                    byte[] imageBytes = AppUtils.readFileBytes(pregunta.getRaw("Foto").toString(), context);
                                    archivo = ImageUtils.saveImageFile("FotoEdit.jpeg", imageBytes, context);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        fotoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(archivo));
                                        editFotoIntent.setDataAndType(fotoUri,"image/*");
                                        editFotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        editFotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        editFotoIntent.setDataAndType(Uri.parse("file://" + archivo),"image/*");
                                    }
                                    ((DrawerActivity) context).startActivityForResult(editFotoIntent, RequestCodes.REQUEST_IMAGE_EDIT);
                                    ((DrawerActivity) context).overridePendingTransition(R.anim.ipk_slide_in_left,R.anim.ipk_slide_out_right);
                                }
                            }).setNegativeButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Deleting removes the photo file and its tmb_ thumbnail from
                                    // internal storage, clears Foto and TieneFoto, stamps
                                    // FechaUpdateFoto and saves the row. The SI, NO and NA answer
                                    // is left unchanged.
                                    clickedView.setImageBitmap(null);
                                    com.ellaza.elecnorprp.model.Entity row = (com.ellaza.elecnorprp.model.Entity) clickedView.getTag();
                                    try {
                                        context.deleteFile(row.getString("Foto"));
                                        context.deleteFile("tmb_" + row.getString("Foto"));
                                        row.put("Foto", "");
                                        row.put("TieneFoto", 0);
                                        row.put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                                        AppUtils.updateTableRow(row, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
                                        AppUtils.showErrorSnackbar(clickedView, context.getString(R.string.actualizado__) + ": " + AppUtils.getCurrentTimestamp());
                                    } catch (Exception ex) {
                                        AppUtils.logAndToastError(ex, context);
                                    }
                                }
                            }).show();
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * The delete button and a long press on the signature both go through confirmDeleteFirma. A
     * tap starts capture only when no signature file exists yet, so replacing a signature takes a
     * delete first.
     */
    private void setupFirmaListeners(final IpkImageView imageView, final IpkImageButton deleteFirmaButton) {
        if (deleteFirmaButton != null) {
            deleteFirmaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteFirma(imageView);
                }
            });
        }
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isEditable()) {
                        return;
                    }
                    if (getDocumentoRow() == null) {
                        return;
                    }
                    // The file name joins the two ids, for example IdJefeTrabajo 7 and IdDocumento
                    // D1 give JT7D1.jpeg. loadFirmaJT and confirmDeleteFirma build the same name,
                    // and all three must stay in step.
                    String archivo = "JT" + getDocumentoRow().getString("IdJefeTrabajo") + getDocumentoRow().getString("IdDocumento") + ".jpeg";
                    // The activity's orientation is pinned to its current one before FirmaPicker
                    // starts. If pinning throws, the error is only logged and the picker still
                    // launches.
                    if (!AppUtils.fileExistsInternal(archivo, context)) {
                        try {
                            ((DrawerActivity) context).setRequestedOrientation(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } catch (Exception ex) {
                            AppUtils.logException(ex, context);
                        }
                        Intent i = new Intent(context.getApplicationContext(), FirmaPicker.class);
                        i.putExtra("NOMBRE_ARCHIVO", archivo);
                        ((DrawerActivity) context).startActivityForResult(i, RequestCodes.REQUEST_SIGNATURE);
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    confirmDeleteFirma((IpkImageView) view);
                    return false;
                }
            });
        }
    }

    private void launchPhotoIntent(com.ellaza.elecnorprp.model.Entity pregunta, IpkImageView fotoView, boolean captura) {
        Intent fotoIntent;
        if (captura) {
            fotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            fotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fotoIntent.setType("image/*");
        }
        Uri fotoUri;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                File file = File.createTempFile("Foto", ".jpeg", storageDir);
                fotoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
                fotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ((DrawerActivity) context).setFotoUri(fotoUri);
            } catch (IOException ex) {
                AppUtils.logAndToastError(ex, context);
            }
        }
        ((DrawerActivity) context).setFotoRequest(pregunta);
        ((DrawerActivity) context).setFotoView(fotoView);
        // SCREEN_ORIENTATION_LOCKED exists only from API 18, hence the version check. A failure to
        // lock is logged and the launch still happens.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                ((DrawerActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            catch(Exception ex) {
                AppUtils.logException(ex,context);
            }
        }
        ((DrawerActivity) context).startActivityForResult(fotoIntent, captura? RequestCodes.REQUEST_IMAGE_CAPTURE : RequestCodes.REQUEST_IMAGE_PICK);
        ((DrawerActivity) context).overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
    }

    /**
     * Nothing loads without a document or an IdJefeTrabajo. Otherwise the expected file name is
     * written into the document's FirmaJT field, and the view loads it with the document id and
     * the documents table passed along.
     */
    private void loadFirmaJT(IpkImageView firma) {
        if (getDocumentoRow() == null) {
            return;
        }
        if (!AppUtils.isNullOrEmpty(getDocumentoRow().getString("IdJefeTrabajo"))) {
            String archivo = "JT" + getDocumentoRow().getString("IdJefeTrabajo") + getDocumentoRow().getString("IdDocumento") + ".jpeg";
            getDocumentoRow().put("FirmaJT", archivo);
            firma.loadImage(archivo, getDocumentoRow().getString("IdDocumento"), context, 0, "FirmaJT", context.getString(R.string.TABLA_DOCUMENTOS));
        }
    }

    /**
     * Asks for confirmation and does nothing when the adapter is not editable or no signature file
     * exists. Accepting deletes the file and its tmb_ thumbnail, clears FirmaJT, sets TieneFirmaJT
     * and ImagenSubida to 0 and stamps FechaUpdateFirmaJT. It then saves the document row by its
     * keys and refreshes the activity.
     */
    private void confirmDeleteFirma(final IpkImageView firma) {
        if (!isEditable()) {
            return;
        }
        // Unlike loadFirmaJT, this uses getRaw(...).toString(), so it expects the document entity
        // and both of its ids to be non-null.
        String archivo = "JT" + getDocumentoRow().getRaw("IdJefeTrabajo").toString() + getDocumentoRow().getRaw("IdDocumento").toString() + ".jpeg";
        if (AppUtils.fileExistsInternal(archivo, context)) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
            confirmDialog.setIcon(R.drawable.ic_firmar).setTitle(R.string.firma).setMessage(R.string.preg_eliminar_firma)
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            context.deleteFile("JT" + getDocumentoRow().getRaw("IdJefeTrabajo").toString() + getDocumentoRow().getRaw("IdDocumento").toString() + ".jpeg");
                            context.deleteFile("tmb_" + "JT" + getDocumentoRow().getRaw("IdJefeTrabajo").toString() + getDocumentoRow().getRaw("IdDocumento").toString() + ".jpeg");
                            getDocumentoRow().put("FirmaJT", "");
                            getDocumentoRow().put("FechaUpdateFirmaJT", AppUtils.getCurrentTimestamp());
                            getDocumentoRow().put("TieneFirmaJT", 0);
                            getDocumentoRow().put("ImagenSubida", 0);
                            firma.setImageBitmap(null);
                            AppUtils.saveRowByKeys(context, getDocumentoRow(), context.getString(R.string.TABLA_DOCUMENTOS), false);
                            ((Documento) context).refreshDocument(false);
                        }
                    }).show();
        }
    }

    /**
     * Clears the validation flag in three places: the icon, the table row matched by IdDocumento
     * and IdPregunta, and the in-memory entity, so a later rebind does not show it again. The row
     * must contain ivErrorValidacion, because the lookup result is used without a null check.
     */
    private void clearErrorValidacion(View pregunta, com.ellaza.elecnorprp.model.Entity row) {
        ImageView icon = pregunta.findViewById(R.id.ivErrorValidacion);
        icon.setVisibility(View.GONE);
        String query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " set ErrorValidacion = 0 " +
                " Where IdDocumento = '" + row.getString("IdDocumento") + "' " +
                " and IdPregunta = '" + row.getString("IdPregunta") + "'";
        DbUtils.executeScript(context,query);
        row.put("ErrorValidacion",0);
    }

    /**
     * Wires the block and unblock buttons of a CODE_NONE row. Both act when the adapter is
     * editable, or when the current user is the document's work chief or encargado, so those users
     * can act even while answers are locked.
     */
    private void setupBlockButtons(final com.ellaza.elecnorprp.model.Entity tipoPregunta,View rowView) {
        IpkButton bloquear = rowView.findViewById(R.id.btnBloquear);
        IpkButton desbloquear =  rowView.findViewById(R.id.btnDesbloquear);
        // Only IdDocumento is read from this clone, to scope the unblock queries to the current
        // document.
        final com.ellaza.elecnorprp.model.Entity row = tipoPregunta.clone();
        if(bloquear != null) {
            bloquear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocking asks for confirmation, then sets FinalizadoBloqueado to 1 on the
                    // activity's document entity, refreshes the document and reloads the
                    // questions.
                    if(isEditable() || AppUtils.isCurrentWorkChief(getDocumentoRow(),context) || AppUtils.isCurrentEncargado(getDocumentoRow(),context)) {
                        new AlertDialog.Builder(context).setTitle(R.string.cancelar_trabajo).setMessage(R.string.cancelar_trabajo_definitivamente)
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Documento)context).getDocumento().put("FinalizadoBloqueado",1);
                                        ((Documento)context).refreshDocument(false);
                                        ((Documento)context).reloadQuestions();
                                    }
                                })
                                .setNegativeButton(R.string.cancelar,null)
                                .show();
                    }
                }
            });
        }
        if(desbloquear != null) {
            desbloquear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isEditable() || AppUtils.isCurrentWorkChief(getDocumentoRow(),context) || AppUtils.isCurrentEncargado(getDocumentoRow(),context)) {
                        // Unblocking logs first and clears afterwards. It inserts a
                        // critical-answers log row for each NO answer on a question with
                        // RespuestaCritica 0 and each SI answer on one with RespuestaCritica 1,
                        // with the user's DNI and one shared timestamp. Running the updates first
                        // would leave nothing for these inserts to select.
                        String rowDate = AppUtils.getCurrentTimestamp();
                        String coords = AppUtils.getLocationString(context);
                        String query = "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS) +  " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha) " +
                                "  Select '',IdDocumento, IdPregunta, 0, '" + UserSession.getDni(context) + "' , '" + rowDate + "'  From  " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "  WHERE IdDocumento = '" + row.getString("IdDocumento") + "' " +
                                " and NO = 1 " +
                                " and IdPregunta IN (Select IdPregunta from " + context.getString(R.string.TABLA_PREGUNTAS) + "    Where  RespuestaCritica = 0  )  ";
                        DbUtils.executeScript(context,query);
                        query = "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS) +  " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha) " +
                                "  Select '',IdDocumento, IdPregunta, 0, '" + UserSession.getDni(context) + "' , '" + rowDate + "'  From  " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "  WHERE IdDocumento = '" + row.getString("IdDocumento") + "' " +
                                " and SI = 1 " +
                                " and IdPregunta IN (Select IdPregunta from " + context.getString(R.string.TABLA_PREGUNTAS) + "    Where  RespuestaCritica = 1  )  ";
                        DbUtils.executeScript(context,query);
                        // These updates touch every question of the document whose
                        // RespuestaCritica matches, answered or not. They null SI where it is 1
                        // and NO where it is 0, and stamp the same timestamp and the current
                        // location.
                        query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) +  "   SET FechaUpdate = '" + rowDate + "' , LocationUpdate = '" + coords + "' , SI = NULL  WHERE IdDocumento = '" + row.getString("IdDocumento") + "' " +
                                " and IdPregunta IN (Select IdPregunta from " + context.getString(R.string.TABLA_PREGUNTAS) + "    Where RespuestaCritica = 1  )  ";
                        DbUtils.executeScript(context, query);
                        query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "   SET FechaUpdate = '" + rowDate + "' , LocationUpdate = '" + coords + "' , NO = NULL  WHERE IdDocumento = '" + row.getString("IdDocumento") + "' " +
                                " and IdPregunta IN (Select IdPregunta from " + context.getString(R.string.TABLA_PREGUNTAS) + "    Where  RespuestaCritica = 0  )  ";
                        DbUtils.executeScript(context,query);
                        ((Documento)context).reloadQuestions();
                        ((Documento)context).refreshDocument(false);
                    }
                }
            });
        }
    }

    /**
     * Shows the free-text block only when RequiereInput is set. The add icon appears while Input
     * is empty and the entered text appears otherwise. A tap opens TextPicker, whose result
     * returns to Documento under REQUEST_TEXT_INPUT with the group and child indexes it needs to
     * find the question again.
     */
    private void setupInputField(final com.ellaza.elecnorprp.model.Entity row, final View view, final int groupPosition, final int childPosition) {
        LinearLayout lyInput = (LinearLayout)view.findViewById(R.id.lyInput);
        if(lyInput != null) {
            boolean mostrarControl = row.isTrue("RequiereInput");
            lyInput.setVisibility(mostrarControl? View.VISIBLE : View.GONE);
            if(!mostrarControl) return;
            lyInput.setEnabled(isEditable());
            // Any layout that has lyInput is expected to also contain ivAddInput and tvInput,
            // because both are used without a null check.
            View ivAddInput = view.findViewById(R.id.ivAddInput);
            ivAddInput.setVisibility(AppUtils.isNullOrEmpty(row.getString("Input"))? View.VISIBLE:View.GONE);
            View tvInput = view.findViewById(R.id.tvInput);
            tvInput.setVisibility(AppUtils.isNullOrEmpty(row.getString("Input"))? View.GONE:View.VISIBLE);
            TextView tvTextoInput = view.findViewById(R.id.tvTextoInput);
            if(tvTextoInput != null) {
                new AuxiliaryHelper();
                tvTextoInput.setText(Html.fromHtml(row.getString("TextoInput"), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        Bitmap b = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,",""));
                        Drawable d = new BitmapDrawable(context.getResources(),b);
                        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int width = Math.round(metrics.widthPixels / 3);
                        if(d.getIntrinsicWidth()<=width) {
                            width = d.getIntrinsicWidth();
                        }
                        d.setBounds(0,0,width, Math.round((width * d.getIntrinsicHeight())/d.getIntrinsicWidth()));
                        return d;
                    }
                },null));
            }
            lyInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context,TextPicker.class);
                    // The question is looked up again at click time, so the picker receives the
                    // current Input value rather than the one present at binding.
                    com.ellaza.elecnorprp.model.Entity pregunta = (com.ellaza.elecnorprp.model.Entity) getChild(groupPosition,childPosition);
                    i.putExtra("ID_PREGUNTA",pregunta.getString("IdPregunta"));
                    i.putExtra("ID_DOCUMENTO",pregunta.getString("IdDocumento"));
                    i.putExtra("CHILD_INDEX",childPosition);
                    i.putExtra("GROUP_INDEX",groupPosition);
                    TextView tvInput = view.findViewById(R.id.tvTextoInput);
                    i.putExtra("TITULO",tvInput.getText().toString());
                    i.putExtra("TEXTO",pregunta.getString("Input"));
                    i.putExtra("OBLIGATORIO", false);
                    ((Documento) context).startActivityForResult(i,RequestCodes.REQUEST_TEXT_INPUT);
                }
            });
        }

    }

    /**
     * The PDF is named from the document and question ids, for example D1-12.pdf. Taps download it
     * while isActive() is true and the file is missing, and open it once it is stored; while
     * inactive, only a stored file opens.
     */
    private void setupPdfPreview(IpkPdfDocumentPreview preview, com.ellaza.elecnorprp.model.Entity row) {
        final String archivo = row.getString("IdDocumento") + "-" + row.getString("IdPregunta") + ".pdf";
        final String url = row.getString("Url");
        // When the row claims a PDF or the file is already stored, TienePdf is forced to 1 and
        // saved, so the flag catches up with a file downloaded earlier.
        if(row.isTrue("TienePdf") || AppUtils.fileExistsInternal(archivo,context)) {
            row.put("TienePdf",1);
            AppUtils.updateTableRow(row,context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),context,false);
            pdfPreview.showDocument(archivo,context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),"Pdf",context);
        }

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((DrawerActivity)context).isActive()) {
                    if(!AppUtils.fileExistsInternal(archivo,context)) {
                        ((IpkPdfDocumentPreview)v).requestDownload(archivo,url,context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),"Pdf",context);
                    }
                    else {
                        ((IpkPdfDocumentPreview)v).openPdf(archivo,context);
                    }
                }
                else {
                    if(AppUtils.fileExistsInternal(archivo,context)) {
                        ((IpkPdfDocumentPreview)v).openPdf(archivo,context);
                    }
                }
            }
        });
    }

    /**
     * An answer is critical when RespuestaCritica is "1" with SI set, or "0" with NO set; other
     * answers show nothing. Confirming asks for a reason through TextPicker, returned under
     * REQUEST_CRITICAL_REASON with the child index as INDEX. The dialog works on a clone, so the
     * bound entity changes only through the reload.
     */
    private void showCriticalAnswerDialog(final com.ellaza.elecnorprp.model.Entity pregunta, View rowView, int index) {
        final com.ellaza.elecnorprp.model.Entity row = pregunta.clone();
        boolean siCritical = (row.getString("RespuestaCritica").equals("1") && row.isTrue("SI"));
        boolean noCritical = (row.getString("RespuestaCritica").equals("0") && row.isTrue("NO"));
        if((siCritical || noCritical)) {
            String legend = siCritical?"TextoSI":"TextoNO";
            final String texto = row.getString(legend);
            // The template receives the affirmative or negative label, the question text and the
            // matching TextoSI or TextoNO text, and is rendered as HTML with the usual
            // inline-image cap.
            String warning = String.format(context.getString(R.string.texto_respuesta_critica),context.getString(siCritical?R.string.afirmativa:R.string.negativa),row.getString("Pregunta"),texto);
            final boolean finalCritical = siCritical;
            new AlertDialog.Builder(context)
                    .setTitle(R.string.respuesta_critica)
                    .setMessage(Html.fromHtml(warning, new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Bitmap b = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,",""));
                            Drawable d = new BitmapDrawable(context.getResources(),b);
                            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            int width = Math.round(metrics.widthPixels / 3);
                            if(d.getIntrinsicWidth()<=width) {
                                width = d.getIntrinsicWidth();
                            }
                            d.setBounds(0,0,width, Math.round((width * d.getIntrinsicHeight())/d.getIntrinsicWidth()));
                            return d;
                        }
                    },null))
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(context, TextPicker.class);
                            i.putExtra("HINT",context.getString(R.string.motivo));
                            i.putExtra("TITULO",context.getString(R.string.motivo_respuesta));
                            i.putExtra("ID_PREGUNTA",row.getString("IdPregunta"));
                            i.putExtra("INDEX",index);
                            ((DrawerActivity)context).startActivityForResult(i, RequestCodes.REQUEST_CRITICAL_REASON);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling, like backing out below, nulls the critical answer on the
                            // clone, saves it and reloads, so the answer is withdrawn unless a
                            // reason is given.
                            row.put(finalCritical ? "SI" : "NO", null);
                            AppUtils.updateTableRow(row,context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),context,false);
                            ((DrawerActivity)context).reloadQuestions();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            row.put(finalCritical?"SI":"NO",null);
                            AppUtils.updateTableRow(row,context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),context,false);
                            ((DrawerActivity)context).reloadQuestions();
                        }
                    })
                    .show();
        }
    }

    /**
     * Each answer text gets the background for its severity: "1" and "2" pick severidad_1 and
     * severidad_2, and any other value falls through to severidad_3.
     */
    private void setSeveridadBackgrounds(View rowView, com.ellaza.elecnorprp.model.Entity row) {
        TextView tvSi = rowView.findViewById(R.id.tvTextoSI);
        TextView tvNo = rowView.findViewById(R.id.tvTextoNO);
        TextView tvNa = rowView.findViewById(R.id.tvTextoNA);
        String severidadSi = row.getString("SeveridadSi");
        String severidadNo = row.getString("SeveridadNo");
        String severidadNa = row.getString("SeveridadNA");
        // An empty severity counts as "3". For example, SeveridadNo "2" gives severidad_2, and a
        // blank SeveridadNA gives severidad_3.
        severidadSi = AppUtils.isNullOrEmpty(severidadSi) ? "3" : severidadSi;
        severidadNo = AppUtils.isNullOrEmpty(severidadNo)? "3":severidadNo;
        severidadNa = AppUtils.isNullOrEmpty(severidadNa)? "3":severidadNa;

        if(tvSi != null) {
            tvSi.setBackgroundResource(severidadSi.equals("1")?R.drawable.severidad_1:severidadSi.equals("2")?R.drawable.severidad_2:R.drawable.severidad_3);
        }
        if(tvNo != null) {
            tvNo.setBackgroundResource(severidadNo.equals("1")?R.drawable.severidad_1:severidadNo.equals("2")?R.drawable.severidad_2:R.drawable.severidad_3);
        }
        if(tvNa != null) {
            tvNa.setBackgroundResource(severidadNa.equals("1")?R.drawable.severidad_1:severidadNa.equals("2")?R.drawable.severidad_2:R.drawable.severidad_3);
        }
    }

    /**
     * The voice button appears only in read-only mode and is hidden otherwise. A tap reads the row
     * aloud. A long press, while editable, stops speech, stores the row's indexes on the
     * activity's intent and starts speech recognition in the background with the activity as
     * listener.
     */
    private void setupVoiceButton(final View rowView, final com.ellaza.elecnorprp.model.Entity entity, final int childPosition, final int groupPosition) {
        IpkImageView ivVoz = rowView.findViewById(R.id.ivVoz);
        if(isReadOnly()) {
            final TextView pregunta = rowView.findViewById(R.id.tvPregunta);
            final TextView si = rowView.findViewById(R.id.tvTextoSI);
            final TextView no = rowView.findViewById(R.id.tvTextoNO);
            final TextView na = rowView.findViewById(R.id.tvTextoNA);
            final TextView separador = rowView.findViewById(R.id.tvTextoSeparador);
            final TextView tituloSeparador = rowView.findViewById(R.id.tvTituloSeparador);
            if(ivVoz!=null) {
                ivVoz.setVisibility(View.VISIBLE);
                ivVoz.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(!isEditable()) {
                            return false;
                        }
                        textToSpeech.stop();
                        ((Documento)context).getIntent().putExtra("IDX_PREGUNTA",childPosition);
                        ((Documento)context).getIntent().putExtra("IDX_GRUPO",groupPosition);
                        // The indexes put on the intent just above tell the activity which
                        // question a recognized word belongs to.
                        TaskParams params = new TaskParams();
                        params.setAction(context.getString(R.string.LANZAR_STT));
                        params.setContext(context);
                        params.setListener(((DrawerActivity)context));
                        AppUtils.runInBackground(params);
                        return false;
                    }
                });
                ivVoz.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spoken text is built as the question text, then either the given
                        // answer or the list of possible answers, then any visible answer texts,
                        // then any visible separator title and text. Without a tvPregunta, only
                        // the separator parts are read.
                        String texto = "";
                        boolean negative = false;
                        if(pregunta!=null) {
                            texto = pregunta.getText().toString();
                            if(entity.isTrue("SI") || entity.isTrue("NO") || entity.isTrue("NA")) {
                                if(entity.isTrue("SI")) {
                                    texto = texto + ".\n " + context.getString(R.string.el_usuario_ha_respondido) + " " + context.getString(R.string.si);
                                }
                                if(entity.isTrue("NO")) {
                                    texto = texto + ".\n " + context.getString(R.string.el_usuario_ha_respondido) + " " + context.getString(R.string.no);
                                }
                                if(entity.isTrue("NA")) {
                                    texto = texto + ".\n " + context.getString(R.string.el_usuario_ha_respondido) + " " + context.getString(R.string.no_aplica);
                                }
                            }
                            else {
                                if (entity.isTrue("IncluyeNA")) {
                                    texto = texto + ".\n" + context.getString(R.string.las_posibles_respuestas_son) + ", " + context.getString(R.string.si) + ", " + context.getString(R.string.no) + ", " + context.getString(R.string.o) + " " + context.getString(R.string.no_aplica);
                                } else {
                                    texto = texto + ".\n" + context.getString(R.string.las_posibles_respuestas_son) + ", " + context.getString(R.string.si) + ", " + context.getString(R.string.o) + " " + context.getString(R.string.no);
                                }
                                negative = true;
                            }
                            if(si!=null && si.getVisibility()==View.VISIBLE) {
                                texto = texto + ".\n" + si.getText().toString();
                            }
                            if (no != null && no.getVisibility() == View.VISIBLE) {
                                texto = texto + ".\n" + no.getText().toString();
                            }
                            if (na != null && na.getVisibility() == View.VISIBLE) {
                                texto = texto + ".\n" + na.getText().toString();
                            }
                        }
                        if(tituloSeparador!=null && tituloSeparador.getVisibility()==View.VISIBLE) {
                            texto = texto + "\n" + tituloSeparador.getText().toString();
                        }
                        if(separador!=null && separador.getVisibility()==View.VISIBLE) {
                            texto = texto + "\n" + separador.getText().toString();
                        }
                        HashMap<String, String> myHashRender = new HashMap<>();
                        String utteranceId=UUID.randomUUID().toString();
                        myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        // The text is wrapped in speak tags, and each ¿ gets a leading comma, so
                        // "¿Casco?" becomes ", ¿Casco?". QUEUE_FLUSH drops anything still queued
                        // or being spoken.
                        int speechStatus = textToSpeech.speak("<speak>" + texto.replace("¿",", ¿") + "</speak>", TextToSpeech.QUEUE_FLUSH, myHashRender);
                        // An unanswered question waits for a spoken answer
                        if(negative) {
                            ((Documento) context).getIntent().putExtra("IDX_PREGUNTA", childPosition);
                            ((Documento) context).getIntent().putExtra("IDX_GRUPO", groupPosition);
                        }
                        else {
                            ((Documento) context).getIntent().putExtra("IDX_PREGUNTA", -1);
                            ((Documento) context).getIntent().putExtra("IDX_GRUPO", -1);
                        }
                        // A failed speak call is only logged; the indexes above are already stored
                        // either way.
                        if(speechStatus == TextToSpeech.ERROR) {
                            Log.e("TTS", "Error in converting Text to Speech!");
                        }
                    }
                });
            }


        }
        else {
            if(ivVoz!=null) {
                ivVoz.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Here Url holds a package name: its icon is shown and a tap starts that package's launch
     * intent. When the package is not installed, the lookup exception is logged, the icon is
     * cleared and no tap handler is attached.
     */
    private void setupAppPreview(View rowView,com.ellaza.elecnorprp.model.Entity entity) {
        IpkImageView appPreview = rowView.findViewById(R.id.ivAppPreview);
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(entity.getString("Url"));
        }
        catch(PackageManager.NameNotFoundException e) {
            AppUtils.logException(e,context);
        }
        appPreview.setImageDrawable(appIcon);
        appPreview.setTag(entity.getString("url"));
        if(appIcon!=null) {
            appPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pkg = v.getTag().toString();
                    Intent app = context.getPackageManager().getLaunchIntentForPackage(pkg);
                    context.startActivity(app);
                }
            });
        }
    }

    public void selectRadioByText(String text, View rowView, int groupPosition, int childPosition) {
        if(text.toUpperCase().equals(context.getString(R.string.si).toUpperCase().replace("Í","I"))) {
            RadioButton rbSi = (RadioButton) rowView.findViewById(R.id.rbSi);
            if (rbSi != null) {
                rbSi.toggle();
                notifyDataSetInvalidated();
            }
        }
        if(text.toUpperCase().equals(context.getString(R.string.no).toUpperCase())) {
            RadioButton rbNo = (RadioButton) rowView.findViewById(R.id.rbNo);
            if (rbNo != null) {
                rbNo.toggle();
                notifyDataSetChanged();
            }
        }
        if(text.toUpperCase().equals(context.getString(R.string.no_aplica).toUpperCase())) {
            RadioButton rbNa = (RadioButton) rowView.findViewById(R.id.rbNa);
            if (rbNa != null && ((com.ellaza.elecnorprp.model.Entity)getChild(groupPosition,childPosition)).isTrue("IncluyeNA")) {
                rbNa.toggle();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Offers to add the questions of a linked PRP. Nothing is shown when hasOtherLinkedAnswer
     * finds another current answer in the document already linking the same PRP.
     */
    private void showNewQuestionsDialog(final String idPRP, final String idDocumento, final String idPregunta) {
        if(hasOtherLinkedAnswer(idPRP, idDocumento, idPregunta)) return;
        // The description comes from PRPs_Idiomas for the device's country code, falling back to
        // the base PRPs description when that is null or empty. No dialog appears if the PRP row
        // is not found.
        String query = "Select CASE IFNULL(pi.Descripcion,'') WHEN '' THEN p.Descripcion ELSE pi.Descripcion END as Descripcion" +
                " from PRPs p " +
                " LEFT JOIN PRPs_Idiomas pi on pi.IdPrp = p.IdPrp" +
                " and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                " Where p.IdPrp = " + idPRP;
        com.ellaza.elecnorprp.model.Entity prp = DbUtils.queryFirstRow(context,query);
        if(prp != null) {
            new AlertDialog.Builder(context).setTitle(R.string.nuevas_preguntas).setIcon(R.drawable.ic_warning)
                    .setMessage(String.format(context.getString(R.string.nuevas_preguntas_prp),prp.getRaw("Descripcion").toString()))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Accepting inserts the PRP's questions into the document. Cancelling
                            // or backing out nulls both SI and NO on the triggering question and
                            // reloads, which undoes the answer that linked the PRP.
                            AppUtils.insertDocumentQuestions(idPRP,idDocumento,context);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    DbUtils.executeScript(context, "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET SI = null, NO=null" + " WHERE IdDocumento = '" + idDocumento + "'  AND IdPregunta = " + idPregunta + ";");
                    ((Documento)context).reloadQuestions();
                }
            }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DbUtils.executeScript(context,"UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET SI = null, NO=null" + " WHERE IdDocumento = '" + idDocumento + "'  AND IdPregunta = " + idPregunta + ";");
                    ((Documento)context).reloadQuestions();
                }
            }).show();
        }
    }

    /**
     * Saves the chosen radio, then runs the follow-ups in order: the linked-PRP dialogs, the
     * answer-text and validation refresh, the critical-answer dialog, and finally the photo prompt
     * for non-critical answers that need a photo.
     */
    private void saveAnswer(com.ellaza.elecnorprp.model.Entity pregunta, RadioGroup group,int checkedId, View rowView,int groupIndex, int childIndex, IpkImageView ivFoto) {
        if (pregunta == null) {
            return;
        }
        // The clone keeps the previous answer. It decides below whether an answer that was just
        // removed should offer to delete the linked PRP's questions.
        com.ellaza.elecnorprp.model.Entity original = pregunta.clone();
        // Exactly one flag becomes 1. For example, choosing rbNo sets NO to 1 and SI to 0, and
        // sets NA to 0 only when IncluyeNA is 1; otherwise NA is left as it was.
        if (pregunta.getRaw("IncluyeNA").equals(1)) {
            pregunta.put("NA", checkedId == R.id.rbNa ? 1 : 0);
        }
        pregunta.put("NO", checkedId == R.id.rbNo ? 1 : 0);
        pregunta.put("SI", checkedId == R.id.rbSi ? 1 : 0);

        AppUtils.markFirstAnswerDate(pregunta, context);

        AppUtils.updateTableRow(pregunta, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
        AppUtils.showErrorSnackbar(group, context.getString(R.string.actualizado__) + ": " + AppUtils.getCurrentTimestamp());
        AppUtils.updateLocationAsync(pregunta.getString("IdDocumento"), context);
        // Answers linked to another PRP add or remove that PRP's questions
        if (pregunta.hasField("PrpSI") && !AppUtils.isNullOrEmpty(pregunta.getRaw("PrpSI"))) {
            // A new SI with PrpSI set offers that PRP's questions. An SI that was set before and
            // is now gone offers to remove them. The PrpNO block below works the same way for NO.
            if (pregunta.getRaw("SI").equals(1)) {
                showNewQuestionsDialog(pregunta.getString("PrpSI"), pregunta.getString("IdDocumento"), pregunta.getString("IdPregunta"));
            } else {
                if(original.isTrue("SI")) {
                    showDeleteQuestionsDialog(pregunta.getString("PrpSI"), pregunta.getString("IdDocumento"), pregunta.getString("IdPregunta"),true);
                }
            }
        }
        if (pregunta.hasField("PrpNO") && !AppUtils.isNullOrEmpty(pregunta.getRaw("PrpNO"))) {
            if (pregunta.getRaw("NO").equals(1)) {
                showNewQuestionsDialog(pregunta.getRaw("PrpNO").toString(), pregunta.getRaw("IdDocumento").toString(), pregunta.getString("IdPregunta"));
            } else {
                if(original.isTrue("NO")) {
                    showDeleteQuestionsDialog(pregunta.getString("PrpNO"), pregunta.getString("IdDocumento"), pregunta.getString("IdPregunta"),false);
                }
            }
        }
        // The row view is read from the group's tag, which getChildView set during binding, and
        // its answer texts and validation marker are refreshed.
        View row = (View) group.getTag(R.id.ID_TAG_ROW_VIEW);
        updateAnswerTexts(pregunta, row);
        clearErrorValidacion(row,pregunta);
        showCriticalAnswerDialog(pregunta, rowView,childIndex);
        // The photo prompt is skipped for a critical answer, which already has its dialog open.
        // Otherwise, SI or NO asks for a photo under requiereFoto and NA under requiereFotoNA, and
        // only while TieneFoto is not set.
        if((!pregunta.getString("RespuestaCritica").equals("1") || !pregunta.isTrue("SI")) && (!pregunta.getString("RespuestaCritica").equals("0") || !pregunta.isTrue("NO"))) {
            if((pregunta.isTrue("SI") || pregunta.isTrue("NO")) && !pregunta.isTrue("TieneFoto") && pregunta.isTrue("requiereFoto")) {
                showPhotoOptions(pregunta,ivFoto);
            }
            if(pregunta.isTrue("NA") && !pregunta.isTrue("TieneFoto") && pregunta.isTrue("requiereFotoNA")) {
                showPhotoOptions(pregunta,ivFoto);
            }
        }
    }

    /**
     * Shows at most one answer text: the one for the current answer, and only when that text is
     * non-empty, checked in the order NO, SI, NA. All others are hidden. For example, NO 1 with an
     * empty TextoNO and SI 0 hides all three.
     */
    private void updateAnswerTexts(com.ellaza.elecnorprp.model.Entity row, View view) {
        TextView tvSi = (TextView) view.findViewById(R.id.tvTextoSI);
        TextView tvNo = (TextView) view.findViewById(R.id.tvTextoNO);
        TextView tvNa = (TextView) view.findViewById(R.id.tvTextoNA);
        if (tvNo != null || tvSi != null || tvNa != null) {
            // The getRaw comparisons expect the NO, SI and NA fields to be present on the entity,
            // since equals is called on their values directly.
            if(row.getRaw("NO").equals(1) && row.getString("TextoNO").length()>0) {
                if (tvSi != null) {
                    tvSi.setVisibility(View.GONE);
                }
                if (tvNo != null) {
                    tvNo.setVisibility(View.VISIBLE);
                }
                if(tvNa != null) {
                    tvNa.setVisibility(View.GONE);
                }
            }
            else {
                if(row.getRaw("SI").equals(1) && row.getString("TextoSI").length()>0) {
                    if (tvSi != null) {
                        tvSi.setVisibility(View.VISIBLE);
                    }
                    if (tvNo != null) {
                        tvNo.setVisibility(View.GONE);
                    }
                    if(tvNa != null) {
                        tvNa.setVisibility(View.GONE);
                    }
                }
                else {
                    if(row.getRaw("NA").equals(1) && row.getString("TextoNA").length()>0) {
                        if (tvSi != null) {
                            tvSi.setVisibility(View.GONE);
                        }
                        if (tvNo != null) {
                            tvNo.setVisibility(View.GONE);
                        }
                        if(tvNa != null) {
                            tvNa.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (tvSi != null) {
                            tvSi.setVisibility(View.GONE);
                        }
                        if (tvNo != null) {
                            tvNo.setVisibility(View.GONE);
                        }
                        if(tvNa != null) {
                            tvNa.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers to remove a linked PRP's questions after its triggering answer was taken back, unless
     * another current answer still links that PRP. The description lookup is the same localized
     * query as in showNewQuestionsDialog.
     */
    private void showDeleteQuestionsDialog(final String idPRP, final String idDocumento, final String idPregunta, final boolean isSi) {
        if(hasOtherLinkedAnswer(idPRP, idDocumento, idPregunta)) return;

        String query = "Select CASE IFNULL(pi.Descripcion,'') WHEN '' THEN p.Descripcion ELSE pi.Descripcion END as Descripcion" +
                " from PRPs p " +
                " LEFT JOIN PRPs_Idiomas pi on pi.IdPrp = p.IdPrp" +
                " and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                " Where p.IdPrp = " + idPRP;
        com.ellaza.elecnorprp.model.Entity prp = DbUtils.queryFirstRow(context,query);
        if(prp != null) {
            new AlertDialog.Builder(context).setTitle(R.string.eliminar_preguntas).setIcon(R.drawable.ic_warning)
                    .setMessage(String.format(context.getString(R.string.eliminar_preguntas_prp),prp.getString("Descripcion")))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtils.deleteDocumentPrps(idPRP,idDocumento,context);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling or backing out restores the triggering answer and reloads: SI to
                    // 1 and NO to null when isSi, otherwise NO to 1 and SI to null.
                    DbUtils.executeScript(context, "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) +
                            " SET SI = " + (isSi?"1":"NULL") + ", NO=" + (isSi?"null":"1") + " WHERE IdDocumento = '" + idDocumento + "'" + "  AND IdPregunta = " + idPregunta + ";");
                    ((Documento)context).reloadQuestions();
                }
            }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DbUtils.executeScript(context,"UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) +
                            " SET SI = " + (isSi?"1":"NULL") + ", NO=" + (isSi?"null":"1") + " WHERE IdDocumento = '" + idDocumento + "'" + "  AND IdPregunta = " + idPregunta + ";");
                    ((Documento)context).reloadQuestions();
                }
            }).show();
        }
    }

    /**
     * Offers only a new capture; the other button cancels. Backing out acts the same as
     * cancelling. Declining therefore withdraws the answer as well as the photo.
     */
    private void showPhotoOptions(final com.ellaza.elecnorprp.model.Entity pregunta, final IpkImageView view) {
        if (!isEditable()) {
            return;
        }
        new AlertDialog.Builder(context).setTitle(R.string.literal_añadir_imagen).setMessage(R.string.seleccione_origen)
                .setNegativeButton(R.string.literal_nueva_captura, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchPhotoIntent(pregunta, view, true);
                    }
                })
                .setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling nulls SI, NO and NA, resets the photo fields it names, stamps
                        // FechaUpdateFoto, saves the row, refreshes the document location and
                        // reloads the questions.
                        pregunta.put("SI",null);
                        pregunta.put("NO",null);
                        pregunta.put("NA",null);
                        pregunta.put("tieneFoto", 0);
                        pregunta.put("foto", "");
                        pregunta.put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                        AppUtils.updateTableRow(pregunta, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
                        if (pregunta != null) {
                            AppUtils.updateLocationAsync(pregunta.getString("IdDocumento"), context);
                        }
                        ((DrawerActivity)context).reloadQuestions();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pregunta.put("SI",null);
                        pregunta.put("NO",null);
                        pregunta.put("NA",null);
                        pregunta.put("tieneFoto", 0);
                        pregunta.put("foto", "");
                        pregunta.put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                        AppUtils.updateTableRow(pregunta, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
                        if (pregunta != null) {
                            AppUtils.updateLocationAsync(pregunta.getString("IdDocumento"), context);
                        }
                        ((DrawerActivity)context).reloadQuestions();
                    }
                })
                .show();
    }
    /**
     * Asks the Documento activity for its document entity on every call, so callers always see the
     * activity's current entity rather than a copy held here.
     */
    private com.ellaza.elecnorprp.model.Entity getDocumentoRow() {
        return ((Documento) context).getDocumento();
    }
    /**
     * Counts the questions whose IdPrp equals the group's, using the same filter as getChild, so
     * counts and positions agree.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Object idPRP = groups.get(groupPosition).getRaw("IdPrp");
        ArrayList<com.ellaza.elecnorprp.model.Entity> preguntas = AppUtils.filterByField(children,"IdPrp",idPRP);
        if(preguntas != null) {
            return preguntas.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Uses the numeric IdPrp as the id. If it cannot be parsed, the group position is used
     * instead, and if the group cannot be read the id stays 0. For example, IdPrp "15" gives 15.
     */
    @Override
    public long getGroupId(int groupPosition) {
        long idPRP = 0;
        try {
            com.ellaza.elecnorprp.model.Entity prp = groups.get(groupPosition);
            idPRP = groupPosition;
            idPRP = Long.parseLong(prp.getRaw("IdPrp").toString());
        } catch (Exception ex) {
            Log.e("ChecklistApp", ex.getMessage(), ex);
        }
        return idPRP;
    }

    /**
     * Reuses convertView, since every group shares one layout. A position beyond the list returns
     * null, and a fill error is logged and shown while the view is still returned.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        com.ellaza.elecnorprp.model.Entity prp;
        if (convertView == null) {
            LayoutInflater linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = linflater.inflate(groupLayoutId, parent, false);
        }
        try {
            prp = groups.get(groupPosition);
        }
        catch(IndexOutOfBoundsException ex) {
            return null;
        }
        // Groups that hasNoChildren reports as empty stay in the list but are hidden with GONE.
        convertView.setVisibility(hasNoChildren(prp) ? View.GONE : View.VISIBLE);
        try {
            AppUtils.fillViews(null, convertView, prp, context);
        }
        catch(Exception ex) {
            AppUtils.logAndToastError(ex,context);
        }
        return convertView;
    }

    /**
     * Treats a PRP as empty only when its filtered list holds exactly one element and that element
     * is null. Any other size, zero included, and any exception count as having children.
     */
    private boolean hasNoChildren(com.ellaza.elecnorprp.model.Entity parent) {
        try {
            ArrayList<com.ellaza.elecnorprp.model.Entity> preguntas = AppUtils.filterByField(children, "IdPrp", parent.getRaw("IdPrp"));
            if (preguntas != null && preguntas.size() == 1) {
                com.ellaza.elecnorprp.model.Entity primera = preguntas.get(0);
                if (primera == null) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Ids are reported as unstable, so the list does not rely on getGroupId or getChildId to keep
     * item identity across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are never selectable; all input comes from the controls inside each row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public boolean isEditable() {
        return this.editable;
    }
    public boolean isReadOnly() {
        return this.readOnly;
    }
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;
    }

    /**
     * Counts answers in the same document, other than idPregunta, that currently link idPrp: SI on
     * a question whose PrpSI is idPrp, or NO on one whose PrpNO is idPrp. A non-zero count means
     * the PRP is still in use, and a missing result row counts as false.
     */
    private boolean hasOtherLinkedAnswer(String idPrp, String idDocumento, String idPregunta) {
        String query = "SELECT count(*) as Cuenta FROM " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " DP " +
                " INNER JOIN " + context.getString(R.string.TABLA_PREGUNTAS) + " PP  ON pp.IdPregunta = DP.IdPregunta " +
                " WHERE  (DP.IdDocumento = '" + idDocumento + "' " +
                " and PP.PrpSI = " + idPrp +
                " and IfNull(DP.SI,0) = 1 " +
                " and DP.IdPregunta <> " + idPregunta + ") " +
                " OR (DP.IdDocumento = '" + idDocumento + "' " +
                " and PP.PrpNO = " + idPrp +
                " and IfNull(DP.NO,0) = 1 " +
                " and DP.IdPregunta <> " + idPregunta + ") ";
        com.ellaza.elecnorprp.model.Entity linked = DbUtils.queryFirstRow(context, query);
        return (linked != null) ? !linked.getString("cuenta").equals("0") : false;
    }
}
