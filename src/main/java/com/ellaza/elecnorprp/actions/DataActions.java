/*
 * Runs named data actions off the UI thread and reports back through one shared TaskParams.
 * ActionTask reads the first TaskParams it is given and shows its progress bar. It then picks a
 * static action by comparing getAction() with string resources or literals. Each action writes its
 * result (entities, entity or counter) or the exception it caught back into that same object. On
 * the UI thread the dialog and progress bar are cleared, and the object is handed to the listener.
 */
package com.ellaza.elecnorprp.actions;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;

@SuppressWarnings("ALL")
public class DataActions {

    /**
     * Runs on the background thread through ActionTask, so a counter of 4 reads 5 once the
     * listener gets the task.
     */
    public static void updateCounter(TaskParams task) {
        task.setCounter(task.getCounter() + 1);
    }

    /**
     * The query depends only on the context and requestId, and the next three load methods have
     * the same body. Errors are stored with setException instead of being thrown, so ActionTask
     * still returns the task and the listener can check getException().
     */
    public static void loadAvisos(TaskParams task) {
        try {
            task.setEntities(DbUtils.queryRowList(task.getContext(), task.getRequestId()));
        } catch (Exception e) {
            task.setException(e);
        }
    }

    public static void loadEmpleados(TaskParams task) {
        try {
            task.setEntities(DbUtils.queryRowList(task.getContext(), task.getRequestId()));
        } catch (Exception e) {
            task.setException(e);
        }
    }

    public static void loadObras(TaskParams task) {
        try {
            task.setEntities(DbUtils.queryRowList(task.getContext(), task.getRequestId()));
        } catch (Exception e) {
            task.setException(e);
        }
    }

    public static void loadProcedimientos(TaskParams task) {
        try {
            task.setEntities(DbUtils.queryRowList(task.getContext(), task.getRequestId()));
        } catch (Exception e) {
            task.setException(e);
        }
    }

    public static void launchStt(TaskParams task) {
    }

    /**
     * Obtiene la dirección correspondiente a la latitud y longitud de la tarea
     *
     * @param task parámetros de la tarea
     */
    public static void resolveAddress(TaskParams task) {
        // Latitude and longitude default to 0.0 in TaskParams unless they were set. The result
        // goes into entity, not entities.
        try {
            task.setEntity(AppUtils.reverseGeocode(task.getLatitude(), task.getLongitude(), task.getContext()));
        } catch (Exception e) {
            task.setException(e);
        }
    }

    /**
     * Tarea que ejecuta la acción indicada en los parámetros mostrando el progreso
     */
    public static class ActionTask extends AsyncTask<TaskParams, TaskParams, TaskParams> {
        @Override
        protected TaskParams doInBackground(TaskParams... tasks) {
            // Only the first parameter is used. An execute() call with no parameters throws here,
            // outside the try.
            TaskParams task = tasks[0];

            // Fires onProgressUpdate on the UI thread so the progress bar is visible before the
            // work starts.
            publishProgress(tasks[0]);

            Context context = task.getContext();

            try {
                // The first match wins. The two icon actions compare against literals and return
                // the task untouched. An action that matches nothing throws, and a null action or
                // context fails here too; in every case the catch below stores the error on the
                // task.
                if (task.getAction().equals(context.getString(R.string.CARGAR_EMPLEADOS)))
                    loadEmpleados(task);
                else if (task.getAction().equals(context.getString(R.string.CARGAR_PROCEDIMIENTOS)))
                    loadProcedimientos(task);
                else if (task.getAction().equals(context.getString(R.string.CARGAR_OBRAS)))
                    loadObras(task);
                else if (task.getAction().equals(context.getString(R.string.ACTUALIZAR_CONTADOR)))
                    updateCounter(task);
                else if (task.getAction().equals(context.getString(R.string.CARGAR_AVISOS)))
                    loadAvisos(task);
                else if (task.getAction().equals("MOSTRAR_ICONO_ALERTA"))
                    return task;
                else if (task.getAction().equals("OCULTAR_ICONO_ALERTA"))
                    return task;
                else if (task.getAction().equals(context.getString(R.string.LANZAR_STT)))
                    launchStt(task);
                else if (task.getAction().equals(context.getString(R.string.GET_DIRECCION_ASYNC)))
                    resolveAddress(task);
                else
                    throw new Exception("Método no válido");
            } catch (Exception e) {
                // An exception that escapes an action is kept on the task, so callers must check
                // getException() and not assume success.
                task.setException(e);
            }

            return task;
        }

        /**
         * Runs on the UI thread. The dialog and progress bar are cleared before onResult, so the
         * listener sees a finished UI even when the task carries an error.
         */
        @Override
        protected void onPostExecute(final TaskParams task) {
            // quitamos cualquier progressDialog
            if (task.getDialog() != null)
                task.getDialog().dismiss();

            // quitamos icono de refrescar
            if (task.getProgressBar() != null)
                task.getProgressBar().setVisibility(View.INVISIBLE);

            // estado procesado, devolvemos tarea por el listener
            if (task.getListener() != null)
                task.getListener().onResult(task);
        }

        /**
         * The progress bar set on the task is only made visible here; onPostExecute hides it
         * again.
         */
        @Override
        protected void onProgressUpdate(TaskParams... tasks) {
            // mostramos el icono de refrescar
            if (tasks[0].getProgressBar() != null)
                tasks[0].getProgressBar().setVisibility(View.VISIBLE);
        }
    }
}
