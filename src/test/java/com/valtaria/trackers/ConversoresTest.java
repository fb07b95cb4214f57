/*
 * Checks the file converters together with Actividad. GeneradorTcx writes a tcx from parallel time
 * and value arrays, and TcxAGpx turns that tcx into a gpx. actualizarActividad reads each file
 * back into start time, duration, distance and heart rate, fills only empty values unless told to
 * overwrite, and throws when a file has no readable points.
 */
package com.valtaria.trackers;

import static org.junit.Assert.*;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.TcxAGpx;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TrackerTestRunner.class)
public class ConversoresTest {

    /**
     * Same instant as 2026-03-01T08:00:00Z in the tracker tests; it is a double because the
     * generator's time arrays hold doubles.
     */
    private static final double T0 = 1772352000000.0;

    /**
     * The Garmin instance only lends the Context and account that the Actividad file needs; no
     * session is opened.
     */
    private Actividad actividad(String tipoArchivo) throws Exception {
        Garmin garmin = new Garmin();
        garmin.setDatos(RuntimeEnvironment.getApplication(), "ana", "secreta");
        return new Actividad(-1, garmin, "conversor", 0, null, null, false, false, tipoArchivo, null, null);
    }

    @Test
    public void tcxConHuecosYSuGpxSeLeenConSusDatos() throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        generador.startTime.setTimeInMillis((long) T0);
        generador.tiemposLatitudes = generador.tiemposLongitudes = new double[]{T0, T0 + 10000, T0 + 20000};
        generador.latitudes = new double[]{40.4, 40.401, 40.402};
        generador.longitudes = new double[]{-3.7, -3.7, -3.7};
        // There are four samples against three positions, so the last trackpoint has distance and
        // heart rate but no position.
        generador.tiemposDistances = generador.tiemposHeartRates = new double[]{T0, T0 + 10000, T0 + 20000, T0 + 30000};
        generador.distances = new double[]{0, 111, 222, 300};
        // The NaN sample writes no HeartRateBpm, which is why only 3 of the 4 trackpoints carry
        // one.
        generador.heartRates = new double[]{120, Double.NaN, 140, 150};

        Actividad tcx = actividad("tcx");
        generador.generateTcx(tcx.getArchivoActividad());
        String texto = Files.readString(tcx.getArchivoActividad().toPath());
        assertEquals(4, texto.split("<Trackpoint>").length - 1);
        assertEquals(3, texto.split("<HeartRateBpm>").length - 1);
        assertEquals(3, texto.split("<Position>").length - 1);
        tcx.actualizarActividad(false);
        assertEquals((long) T0, tcx.getFechaInicio().getTimeInMillis());
        assertEquals(30, tcx.getDuracion());
        assertEquals(300.0, tcx.getDistancia(), 0.01);
        // The mean skips the missing sample: (120 + 140 + 150) / 3 = 136.7, rounded to 137.
        assertEquals(137, tcx.getMediaCorazon());
        assertEquals(150, tcx.getMaximaCorazon());
        assertFalse(tcx.isSinMapa());

        //El gpx solo lleva los puntos con posición, y su distancia sale de ellas
        Actividad gpx = actividad("gpx");
        new TcxAGpx().generateGpx(tcx.getArchivoActividad(), gpx.getArchivoActividad());
        gpx.actualizarActividad(false);
        assertEquals((long) T0, gpx.getFechaInicio().getTimeInMillis());
        // Only the three positioned points remain, giving 20 s of duration and about 222.4 m from
        // 0.002 degrees of latitude. Heart rate comes from 120 and 140, for a mean of 130 and a
        // maximum of 140.
        assertEquals(20, gpx.getDuracion());
        assertEquals(222.4, gpx.getDistancia(), 0.1);
        assertEquals(130, gpx.getMediaCorazon());
        assertEquals(140, gpx.getMaximaCorazon());
    }

    @Test
    public void actualizarActividadSoloRellenaLosValoresVacios() throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        generador.tiemposDistances = new double[]{T0, T0 + 60000};
        generador.distances = new double[]{0, 500};
        Actividad actividad = actividad("tcx");
        generador.generateTcx(actividad.getArchivoActividad());
        // Set before reading, so the false pass must keep 480 while still filling the empty
        // duration of 60 s.
        actividad.setDistancia(480);

        actividad.actualizarActividad(false);
        assertEquals(480.0, actividad.getDistancia(), 0.01);
        assertEquals(60, actividad.getDuracion());
        // No positions were given, so the activity has no map.
        assertTrue(actividad.isSinMapa());
        actividad.actualizarActividad(true);
        assertEquals(500.0, actividad.getDistancia(), 0.01);
    }

    @Test
    public void actualizarActividadFallaSinArchivoLegibleConPuntos() throws Exception {
        Actividad actividad = actividad("gpx");
        File archivo = actividad.getArchivoActividad();
        // Three unreadable cases: no file at all, a body that is not XML, and a gpx whose segment
        // has no points.
        for (String contenido : new String[]{null, "Internal Server Error", "<gpx><trk><trkseg></trkseg></trk></gpx>"}) {
            archivo.delete();
            if (contenido != null) {
                Files.writeString(archivo.toPath(), contenido);
            }
            try {
                actividad.actualizarActividad(false);
                fail("Leído: " + contenido);
            } catch (Exception e) {
                //Es lo que espera Garmin.bajarActividad para reconstruir el archivo
            }
        }
    }
}
