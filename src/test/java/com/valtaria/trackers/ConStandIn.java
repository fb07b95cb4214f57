package com.valtaria.trackers;

import com.valtaria.stubs.ServidorStandIn;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Tracker;

import java.io.FileWriter;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh stand-in server (stubs/) and reaches it as the app would: the JVM's
 * proxy settings point at it, and the tracker gets Robolectric's Context, the user and the
 * password.
 */
@RunWith(TrackerTestRunner.class)
public abstract class ConStandIn {

    protected ServidorStandIn servidor;

    @Before
    public void arrancarStandIn() throws Exception {
        //Una zona que no es UTC, para que se note una hora local leída como UTC o al revés
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        servidor = new ServidorStandIn(0, "ana", "secreta");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servidor.getPuertoProxy()));
    }

    @After
    public void pararStandIn() throws Exception {
        servidor.parar();
    }

    protected static <T extends Tracker> T preparar(T tracker, String password) throws Exception {
        tracker.setDatos(RuntimeEnvironment.getApplication(), "ana", password);
        tracker.init();
        return tracker;
    }

    /**
     * A local activity whose tcx has 6 points, 10 s apart from inicio, each 25 m further, with
     * heart rate 120, 122... and 100 calories; conPunto00 makes the fourth point 0,0.
     */
    protected static Actividad actividadLocal(Tracker tracker, String inicio, String sport, int deporte, String titulo, boolean conPunto00) throws Exception {
        Actividad actividad = new Actividad(-1, tracker, "local" + inicio.replace(":", ""), deporte, null, null, false, false, "tcx", titulo, titulo == null ? null : "Descripción de " + titulo);
        long t0 = Instant.parse(inicio).toEpochMilli();
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">\n"
                + "<Activities>\n<Activity Sport=\"" + sport + "\">\n<Id>" + inicio + "</Id>\n<Lap StartTime=\"" + inicio + "\">\n"
                + "<TotalTimeSeconds>50</TotalTimeSeconds>\n<DistanceMeters>125</DistanceMeters>\n<Calories>100</Calories>\n<Intensity>Active</Intensity>\n<TriggerMethod>Manual</TriggerMethod>\n<Track>\n");
        for (int i = 0; i < 6; i++) {
            boolean cero = conPunto00 && i == 3;
            tcx.append("<Trackpoint>\n<Time>").append(Instant.ofEpochMilli(t0 + i * 10000L)).append("</Time>\n<Position>\n<LatitudeDegrees>")
                    .append(cero ? "0.0" : String.valueOf(40.4 + i * 0.000225)).append("</LatitudeDegrees>\n<LongitudeDegrees>")
                    .append(cero ? "0.0" : "-3.7").append("</LongitudeDegrees>\n</Position>\n<AltitudeMeters>").append(650 + i)
                    .append("</AltitudeMeters>\n<DistanceMeters>").append(i * 25.0).append("</DistanceMeters>\n<HeartRateBpm><Value>")
                    .append(120 + 2 * i).append("</Value></HeartRateBpm>\n</Trackpoint>\n");
        }
        tcx.append("</Track>\n</Lap>\n</Activity>\n</Activities>\n</TrainingCenterDatabase>\n");
        try (FileWriter fw = new FileWriter(actividad.getArchivoActividad())) {
            fw.append(tcx);
        }
        actividad.actualizarActividad(true);
        return actividad;
    }
}
