/*
 * Records microphone audio into app-private files, lists the recordings stored in the audio table
 * for one document, plays them and deletes them on long press. A recording is first written as
 * "<id>_<timestamp>.mp3". When it stops, the file is renamed so the elapsed count becomes its last
 * underscore-separated piece, and loadRecords later parses the duration and date back out of the
 * name. While recording or playing, a one-second Timer calls updateCounter. That sends the counter
 * to a background task, and onResult updates the title and progress bar. The isRecording and
 * isPlaying flags block the two modes from overlapping, and one stop button ends whichever is
 * active.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity que permite al usuario grabar archivos de audio desde el micrófono del dispositivo.
 */
public class GrabadoraSonidos extends DrawerActivity {

    Timer timer2;
    SelectableListAdapter adapter;
    ListView audioList;
    TextView titleView;
    /**
     * This same list instance is held by the adapter, so refilling it and calling
     * notifyDataSetChanged updates the ListView.
     */
    EntityList records = new EntityList();
    boolean canRecord = true;
    /**
     * The value is -1 until the first tick. During playback it holds the player position in
     * milliseconds, and during recording it holds the counter returned by the background task.
     */
    long elapsedTime = -1;
    String documentId = "";
    private IpkButton startButton;
    private IpkButton stopButton;
    /**
     * This placeholder means startTimer and stopTimer can call cancel before any real timer task
     * exists.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
        }
    };
    ProgressBar progressBar3;
    /**
     * This is the row being played, marked with Estado "1" by loadRecords. It goes back to -1 when
     * playback stops or ends.
     */
    private int selectedIndex = -1;
    MediaRecorder recorder = null;
    MediaPlayer player = null;
    boolean isPlaying = false;
    boolean isRecording = false;
    Context context;
    /**
     * This name is shared by recording, renaming and the delete dialog, so each of them reads the
     * value set by the most recent step.
     */
    private String currentFile = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grabadora_sonidos);

        context = this;
        progressBar = findViewById(R.id.pbProgreso);

        // If the extra is absent, documentId stays empty, and loadRecords then matches every audio
        // while new recordings get no id prefix.
        if (getIntent().getStringExtra("IdDocumento") != null) {
            this.documentId = getIntent().getStringExtra("IdDocumento");
        }

        // The default is false, which hides the record button and makes long-press deletion do
        // nothing.
        canRecord = getIntent().getBooleanExtra("PUEDE_GRABAR", false);
        titleView = findViewById(R.id.tvTitulo);
        startButton = findViewById(R.id.btnIniciarGrabacion);
        stopButton = findViewById(R.id.btnDetenerGrabacion);
        audioList = findViewById(R.id.gvListaAudios);
        progressBar3 = findViewById(R.id.pbAudio);
        progressBar3.setProgress(0);
        setupListeners();
        pullAudios(documentId);
        startButton.setVisibility(canRecord ? View.VISIBLE : View.GONE);
    }

    private void setupListeners() {
        if (startButton != null) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    startRecording();
                }
            });
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startButton.setVisibility(canRecord ? View.VISIBLE : View.GONE);
                    stopButton.setVisibility(View.GONE);

                    // Only one mode can be active at a time, so the flag decides which one to
                    // stop.
                    if (isPlaying) {
                        stopPlaying();
                    } else {
                        stopRecording();
                    }
                }
            });
        }

        if (audioList != null) {
            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isRecording) {
                        return;
                    }
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);

                    if (isPlaying) {
                        stopPlaying();
                    }
                    selectedIndex = position;
                    // A local file is played at once. Otherwise it is downloaded, and onResult
                    // plays it when DOWNLOAD_AUDIO comes back with the name as tag.
                    if (context.getFileStreamPath(records.get(position).getString("Archivo")).exists()) {
                        playAudio(records.get(position).getString("Archivo"));
                    } else {
                        downloadAudio(records.get(position).getString("Archivo"));
                    }
                    // The list is reloaded so the selected row is marked.
                    loadRecords();
                }
            });

            audioList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isRecording) {
                        return true;
                    }

                    if (!canRecord) {
                        return true;
                    }
                    // The name is stored in the field because the dialog's callback runs later,
                    // after this method has returned.
                    currentFile = records.get(position).getString("Archivo");
                    new AlertDialog.Builder(context).setTitle(R.string.eliminar_audio)
                            .setMessage(R.string.preg_eliminar_audio).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            deleteFile(currentFile);
                            // Single quotes are doubled so the name stays a valid SQL string
                            // literal.
                            DbUtils.executeScript(context, "DELETE FROM " + getString(R.string.TABLA_AUDIOS) + "  Where Audio = '" + currentFile.replace("'", "''") + "' ");
                            // The removed name is also written into the table with the "_DELETE"
                            // suffix.
                            DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_AUDIOS) + "_DELETE (Audio)  Values('" + currentFile.replace("'", "''") + "') ");
                            deleteAudio();
                            loadRecords();
                        }
                    }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // No hacer nada
                        }
                    }).show();
                    return true;
                }
            });
        }
    }

    private void loadRecords() {

        // With no document id, "'_%'" matches any name of at least one character.
        String query = "Select * from " + context.getString(R.string.TABLA_AUDIOS) + "  Where Audio Like " + (documentId.length() == 0 ? "'_%'" : AppUtils.likeAudiosOf(documentId));
        ArrayList<Entity> result = DbUtils.queryRowList(context, query);

        // The list is cleared so rows that have been deleted do not remain.
        records.clear();

        if (result != null) {
            int i = 0;
            for (Entity row : result) {
                Entity temp = new Entity();
                String audio = row.getString("Audio");
                // The duration is the last underscore piece without ".mp3". For example,
                // "42_T_7.mp3" gives 7, which is shown as formatElapsed(7000).
                long duracion = Long.parseLong(audio.split("_")[audio.split("_").length - 1].replace(".mp3", ""));
                temp.put("Archivo", audio);
                temp.put("Duracion", AppUtils.formatElapsed(duracion * 1000));
                // The second-to-last piece, the timestamp from startRecording, is reformatted as
                // the date shown.
                temp.put("Fecha", AppUtils.reformatDate(audio.split("_")[audio.split("_").length - 2], "yyyy-MM-dd HH:mm:ss"));
                // Here i follows the row order, which matches the ListView position stored in
                // selectedIndex.
                if (i == selectedIndex) {
                    temp.put("Estado", "1");
                }

                records.add(temp);
                i++;
            }
        }

        // The adapter is created once and reused on every later reload.
        if (adapter == null) {
            adapter = new SelectableListAdapter(this, records, R.layout.lista_audios);
        }

        if (audioList.getAdapter() == null) {
            audioList.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    private void startTimer() {
        // -1 is the value of the immediate first tick, because the schedule below uses a delay of
        // 0.
        elapsedTime = -1;
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask.cancel();
        // A daemon Timer does not keep the process alive.
        timer2 = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                updateCounter();
            }
        };

        // After the first immediate run, updateCounter runs every 1000 ms.
        timer2.schedule(timerTask, 0, 1000);
    }

    private void stopTimer() {
        if (timer2 != null) {
            timer2.cancel();
        }

        timerTask.cancel();
        // The progress bar is reset on every stop.
        progressBar3.setProgress(0);
    }

    private void renameRecordingFile() {
        File oldFile = new File(getFilesDir(), currentFile);
        // For example, "42_T.mp3" with elapsedTime 7 becomes "42_T_7.mp3", which is the format
        // loadRecords parses.
        currentFile = currentFile.replace(".mp3", "_" + elapsedTime + ".mp3");
        File newFile = new File(getFilesDir(), currentFile);
        oldFile.renameTo(newFile);
    }

    public void downloadAudio(String audio) {
        TaskParams params = new TaskParams();
        params.setAction(getString(R.string.DOWNLOAD_AUDIO));
        params.setListener(this);
        // The tag carries the file name back to onResult so the downloaded audio can be played.
        params.setTag(audio);
        params.setFileName(audio);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    public void playAudio(String file) {

        // Only one player exists at a time, so a second call while playing does nothing.
        if (isPlaying) {
            return;
        }

        isPlaying = true;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                startButton.setVisibility(canRecord ? View.VISIBLE : View.GONE);
                stopButton.setVisibility(View.GONE);
                // The bar is set to the final position before the player is released.
                progressBar3.setProgress(mp.getCurrentPosition());
                mp.release();
                player = null;
                isPlaying = false;
                stopTimer();
                selectedIndex = -1;
                loadRecords();
                titleView.setText(R.string.gestion_de_audios);
            }

        });

        try {
            player.setDataSource(this, Uri.fromFile(new File(getFilesDir(), file)));
            player.setVolume(1.0f, 1.0f);
            player.prepare();
            // The maximum is the duration in milliseconds, the same unit getCurrentPosition uses
            // in onResult.
            progressBar3.setMax((int) (player.getDuration()));
            player.start();
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                    return false;
                }
            });
            startTimer();
            titleView.setText(R.string.reproduciendo_audio);
        } catch (Exception e) {
            AppUtils.logException(e, this);
        }
    }

    @Override public void onResult(TaskParams params) {

        if (params.getAction().equals(getString(R.string.ACTUALIZAR_CONTADOR))) {
            // During playback, elapsedTime is the player position in milliseconds and also drives
            // the progress bar.
            if (player != null && isPlaying) {
                elapsedTime = player.getCurrentPosition();
                progressBar3.setProgress(player.getCurrentPosition());
            } else {
                // During recording the counter is treated as seconds, so it is multiplied by 1000
                // for display. For example, 5 is shown as formatElapsed(5000).
                elapsedTime = params.getCounter();
            }

            titleView.setText((isPlaying ? getString(R.string.reproduciendo) : getString(R.string.grabando)) + " " + getString(R.string.audio) + " ... " + AppUtils.formatElapsed(isPlaying ? elapsedTime : elapsedTime * 1000));
        }

        if (params.getAction().equals(getString(R.string.PULL_AUDIOS_DELETE))) {
            // Once deletions are processed, the list is pulled again.
            pullAudios(documentId);
        }

        if (params.getAction().equals(getString(R.string.PULL_AUDIOS))) {
            loadRecords();
        }

        if (params.getAction().equals(getString(R.string.DOWNLOAD_AUDIO))) {
            // The tag set in downloadAudio names the file to play.
            playAudio(params.getTag());
            loadRecords();
        }
    }

    @Override protected void onDestroy() {
        // An active recording is stopped here, so it is still renamed and registered rather than
        // left with a recorder attached.
        if (isRecording) {
            stopRecording();
        }

        if (isPlaying) {
            stopPlaying();
        }
        super.onDestroy();
    }

    /*Grabar*/
    public void startRecording() {
        if (isRecording) {
            return;
        }

        isRecording = true;

        // With id "42" the name is "42_<timestamp>.mp3". With no id it is just "<timestamp>.mp3".
        currentFile = (documentId.length() == 0 ? "" : documentId + "_") + AppUtils.getTimestamp() + ".mp3";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(new File(getFilesDir(), currentFile).toString());

        try {
            // If prepare fails, the recorder is released and the flags and buttons return to the
            // idle state.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            isRecording = false;
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            return;
        }

        recorder.start();
        startTimer();
        titleView.setText(R.string.grabando_audio);
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }

        boolean stopped = false;
        try {
            // MediaRecorder.stop throws when no valid data was recorded, for example when it is
            // stopped right after starting. In that case the file is deleted instead of
            // registered.
            recorder.stop();
            stopped = true;
        } catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }
        // The recorder is released whether or not stop succeeded.
        recorder.release();

        recorder = null;
        isRecording = false;
        stopTimer();
        if (stopped) {
            // The rename must happen before the insert so the database stores the name that
            // includes the duration.
            renameRecordingFile();
            // A new recording is inserted with Subido 0 and Descargado 1.
            DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_AUDIOS) + " (Audio, Subido, Descargado)  Values('" + currentFile.replace("'", "''") + "',0, 1) ");
        } else {
            deleteFile(currentFile);
        }
        titleView.setText(R.string.gestion_de_audios);
        loadRecords();
    }

    public void stopPlaying() {
        // This check makes the method a no-op when called with no active player, as the stop
        // button and onDestroy can do.
        if (player == null) {
            return;
        }
        player.stop();
        player.release();
        player = null;
        isPlaying = false;
        stopTimer();
        selectedIndex = -1;
        loadRecords();
        titleView.setText(R.string.gestion_de_audios);
    }

    private void updateCounter() {
        TaskParams params = new TaskParams();
        // The current value is sent to the background task, and its result comes back to onResult
        // as ACTUALIZAR_CONTADOR.
        params.setCounter(elapsedTime);
        params.setAction(getString(R.string.ACTUALIZAR_CONTADOR));
        params.setContext(context);
        params.setListener(this);
        AppUtils.runInBackground(params);
    }
}
