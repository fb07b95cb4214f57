/*
 * Runs the library end to end with two trackers that share one Context whose files folder is the
 * given directory, printing one line per step. Both log in, then a local tcx is uploaded to
 * Trainingpeaks. The first activity Trainingpeaks lists is downloaded and handed to Garmin, then
 * Garmin's first gpx activity is downloaded. A weight goes to Garmin, Garmin's last weight is read
 * back and saved on Trainingpeaks, and both log out. Each step reports through mostrar, which
 * reads the tracker's error field and keeps the last error seen for each tracker in a static map.
 */
package com.valtaria.ejemplo;

import android.content.Context;
import android.content.ContextWrapper;

import com.valtaria.trackers.Garmin;
import com.valtaria.trackers.Trainingpeaks;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: the library used as an app uses it, against the stand-in servers (see README).
 * Arguments: user, password, a tcx file, a weight in grams and the folder for the files.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        File carpeta = new File(args[4]);
        // The folder must exist before activity files are copied or downloaded into it.
        carpeta.mkdirs();
        //La parte de la app: un Context cuya carpeta de archivos es la dada
        Context contexto = new ContextWrapper(null) {
            @Override
            public File getFilesDir() {
                // Activity files and the trackers' exception log resolve their paths against
                // getFilesDir, so everything lands in args[4].
                return carpeta;
            }
        };
        Trainingpeaks trainingpeaks = new Trainingpeaks();
        Garmin garmin = new Garmin();
        for (Tracker tracker : List.of(trainingpeaks, garmin)) {
            // setDatos must run before init and iniciarSesion, because it stores the Context that
            // activity file paths depend on.
            tracker.setDatos(contexto, args[0], args[1]);
            tracker.init();
            tracker.iniciarSesion();
            mostrar(tracker, "sesión iniciada", "");
        }

        // With idTracker "ejemplo" and type tcx, the file becomes trainingpeaks_ejemplo.tcx in the
        // folder; actualizarActividad fills in the null start date.
        Actividad local = new Actividad(-1, trainingpeaks, "ejemplo", 0, null, null, false, false, "tcx", "Ejemplo", "Subida desde el ejemplo");
        Files.copy(new File(args[2]).toPath(), local.getArchivoActividad().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Must follow the copy, since it parses that file; true overwrites every derived value.
        local.actualizarActividad(true);
        Actividad subida = trainingpeaks.subirActividad(local);
        mostrar(trainingpeaks, "subida", subida == null ? null : subida.getIdTracker());

        // Throws if Trainingpeaks lists no tcx activity.
        Actividad ultima = listar(trainingpeaks, "tcx");
        trainingpeaks.bajarActividad(ultima);
        mostrar(trainingpeaks, "bajada", ultima.getArchivoActividad() + " " + ultima.getArchivoActividad().exists());
        subida = garmin.subirActividad(ultima);
        mostrar(garmin, "subida", subida == null ? null : subida.getIdTracker());

        ultima = listar(garmin, "gpx");
        garmin.bajarActividad(ultima);
        mostrar(garmin, "bajada", ultima.getArchivoActividad() + " " + ultima.getArchivoActividad().exists());

        garmin.guardarPeso(new Peso(Integer.parseInt(args[3]), Calendar.getInstance()));
        mostrar(garmin, "peso guardado", args[3] + " g");
        Peso peso = garmin.obtenerPeso();
        mostrar(garmin, "último peso", peso.getGramos() + " g, " + peso.getFecha().getTime());
        trainingpeaks.guardarPeso(peso);
        mostrar(trainingpeaks, "peso guardado", peso.getGramos() + " g");

        for (Tracker tracker : List.of(trainingpeaks, garmin)) {
            tracker.cerrarSesion();
            mostrar(tracker, "sesión cerrada", "");
        }
    }

    //Muestra las actividades y devuelve la más reciente
    private static Actividad listar(Tracker tracker, String tipoArchivo) throws Exception {
        List<Actividad> actividades = tracker.obtenerActividades(50, tipoArchivo);
        for (Actividad actividad : actividades) {
            mostrar(tracker, "actividad", actividad.getIdTracker() + " " + actividad.getFechaInicio().getTime() + " \"" + actividad.getTitulo()
                    + "\" " + actividad.getDistancia() + " m " + actividad.getDuracion() + " s");
        }
        return actividades.get(0);
    }

    //El error queda puesto en el tracker: se muestra cuando cambia
    private static final Map<Tracker, ErrorTracker> errores = new HashMap<>();

    private static void mostrar(Tracker tracker, String paso, Object resultado) {
        ErrorTracker error = tracker.getError();
        // put returns the previous error, so an error that repeats prints only once. A null error
        // stores nothing, so the same error coming back after a clean step is not printed again.
        boolean nuevo = error != null && error != errores.put(tracker, error);
        System.out.println(tracker.getClass().getSimpleName() + ", " + paso + ": " + resultado + (nuevo ? " (error " + error + ")" : ""));
    }
}
