/*
 * Drives the Trainingpeaks tracker against the server that ConStandIn starts fresh for each test.
 * It covers login with a right and wrong password, logout, upload with duplicate refusal, listing,
 * and download as tcx and gpx. It also covers weights saved at the same or an earlier time, and
 * the mapping between workoutTypeValueId and internal sport codes.
 */
package com.valtaria.trackers;

import static org.junit.Assert.*;

import com.google.gson.JsonSyntaxException;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class TrainingpeaksTest extends ConStandIn {

    private Trainingpeaks conectado() throws Exception {
        Trainingpeaks trainingpeaks = preparar(new Trainingpeaks(), "secreta");
        trainingpeaks.iniciarSesion();
        return trainingpeaks;
    }

    @Test
    public void iniciarSesionConLaContrasenaDeLaCuenta() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        assertNull(trainingpeaks.getError());
        // Called with 0 throughout this class; a fresh account lists nothing.
        assertTrue(trainingpeaks.obtenerActividades(0, "tcx").isEmpty());

        Trainingpeaks otro = preparar(new Trainingpeaks(), "mala");
        otro.iniciarSesion();
        assertEquals(ErrorTracker.DATOS_INCORRECTOS, otro.getError());
    }

    @Test
    public void cerrarSesionOlvidaElToken() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        assertTrue(trainingpeaks.obtenerActividades(0, "tcx").isEmpty());
        // After this the tracker has no token, and the failure below is Gson's parse error on the
        // reply body rather than a login error from the tracker.
        trainingpeaks.cerrarSesion();
        //Sin token el servicio responde con un mensaje de error en lugar de la lista
        assertThrows(JsonSyntaxException.class, () -> trainingpeaks.obtenerActividades(0, "tcx"));
    }

    @Test
    public void subirActividadesConSusDatosYRechazarLaDuplicada() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        // An older workout, so the swimming one below is the first listed.
        trainingpeaks.subirActividad(actividadLocal(trainingpeaks, "2026-03-01T08:00:00Z", "Biking", 1, "Salida", false));
        Actividad nadando = actividadLocal(trainingpeaks, "2026-03-02T08:00:00Z", "Swimming", 2, "Piscina", false);
        nadando.setPrivada(true);
        // A moving time of 40 s differs from the file's 50 s; the listed duration of 40 shows that
        // this value is the one sent.
        nadando.setTiempoEnMovimiento(40);
        Actividad subida = trainingpeaks.subirActividad(nadando);
        assertNull(trainingpeaks.getError());
        // Uploading rewrites the local tcx's Sport from Swimming to Running, so the file on disk
        // changes.
        assertTrue(Files.readString(nadando.getArchivoActividad().toPath()).contains("<Activity Sport=\"Running\">"));

        Actividad enTrainingpeaks = trainingpeaks.obtenerActividades(0, "tcx").get(0);
        assertEquals(subida.getIdTracker(), enTrainingpeaks.getIdTracker());
        assertEquals("Piscina", enTrainingpeaks.getTitulo());
        assertEquals("Descripción de Piscina", enTrainingpeaks.getDescripcion());
        // Code 2 goes out as workoutTypeValueId "1" and comes back as 2.
        assertEquals(2, enTrainingpeaks.getDeporte());
        assertTrue(enTrainingpeaks.isPrivada());
        // Calories and distance are the tcx's 100 and 125 m.
        assertEquals(100, enTrainingpeaks.getCalorias());
        assertEquals(125.0, enTrainingpeaks.getDistancia(), 0.01);
        assertEquals(40, enTrainingpeaks.getDuracion());

        // A repeat upload returns null and sets the duplicate error.
        assertNull(trainingpeaks.subirActividad(nadando));
        assertEquals(ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA, trainingpeaks.getError());
    }

    @Test
    public void obtenerActividadesLaMasRecientePrimero() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        // Uploaded newest first, so the order checked below follows start dates rather than upload
        // order.
        trainingpeaks.subirActividad(actividadLocal(trainingpeaks, "2026-03-02T08:00:00Z", "Running", 0, "Segunda", false));
        trainingpeaks.subirActividad(actividadLocal(trainingpeaks, "2026-03-01T08:00:00Z", "Running", 0, "Primera", false));

        List<Actividad> actividades = trainingpeaks.obtenerActividades(0, "tcx");
        assertEquals(2, actividades.size());
        assertEquals("Segunda", actividades.get(0).getTitulo());
        Actividad primera = actividades.get(1);
        assertEquals(1772352000000L, primera.getFechaInicio().getTimeInMillis());
        assertEquals(0, primera.getDeporte());
        assertEquals(50, primera.getDuracion());
        // Heart rates from 120 to 130 come from actividadLocal: the mean is 750 / 6 = 125 and the
        // maximum 130.
        assertEquals(125, primera.getMediaCorazon());
        assertEquals(130, primera.getMaximaCorazon());
    }

    @Test
    public void bajarActividadComoTcxYComoGpx() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        trainingpeaks.subirActividad(actividadLocal(trainingpeaks, "2026-03-01T08:00:00Z", "Running", 0, "Subida", false));
        Actividad tcx = trainingpeaks.obtenerActividades(0, "tcx").get(0);
        // The same workout is listed twice, once per file type, so it can be downloaded in each
        // format.
        Actividad gpx = trainingpeaks.obtenerActividades(0, "gpx").get(0);
        trainingpeaks.bajarActividad(tcx);
        trainingpeaks.bajarActividad(gpx);

        for (Actividad bajada : List.of(tcx, gpx)) {
            String archivo = Files.readString(bajada.getArchivoActividad().toPath());
            assertEquals(6, archivo.split(bajada == tcx ? "<Trackpoint>" : "<trkpt ").length - 1);
            // 40.401125 is the sixth point's latitude, 40.4 + 5 × 0.000225, so the last position
            // survives in either format.
            assertTrue(archivo.contains("40.401125"));
            bajada.actualizarActividad(true);
            assertEquals(1772352000000L, bajada.getFechaInicio().getTimeInMillis());
            assertEquals(50, bajada.getDuracion());
            assertEquals(130, bajada.getMaximaCorazon());
        }
    }

    @Test
    public void guardarPesoLeerloYActualizarloALaMismaHora() throws Exception {
        Trainingpeaks trainingpeaks = conectado();
        Calendar fecha = Calendar.getInstance();
        fecha.set(2026, Calendar.MARCH, 1, 7, 30, 0);
        // Milliseconds are cleared here, so the date round trip is checked to the millisecond.
        fecha.set(Calendar.MILLISECOND, 0);
        Peso peso = new Peso(72350, fecha);
        peso.setGrasaPorcentaje(18.0);
        peso.setAguaPorcentaje(56.0);
        peso.setMusculoGramos(30000);
        peso.setComentario("En ayunas");
        peso.setBmi(22.4);
        peso.setBmr(1650.0);
        trainingpeaks.guardarPeso(peso);
        assertNull(trainingpeaks.getError());

        Peso leido = trainingpeaks.obtenerPeso();
        // 72350 g comes back as 72400 g, the nearest 100 g.
        assertEquals(72400, leido.getGramos());
        assertEquals(fecha.getTimeInMillis(), leido.getFecha().getTimeInMillis());
        assertEquals(18.0, leido.getGrasaPorcentaje(), 0.01);
        assertEquals(56.0, leido.getAguaPorcentaje(), 0.01);
        assertEquals(Integer.valueOf(30000), leido.getMusculoGramos());
        assertEquals("En ayunas", leido.getComentario());
        assertEquals(22.4, leido.getBmi(), 0.01);
        assertEquals(1650.0, leido.getBmr(), 0.01);

        // Saved at the same time as the first weight, it replaces that weight, so the server still
        // holds a single one.
        trainingpeaks.guardarPeso(new Peso(71900, fecha));
        assertNull(trainingpeaks.getError());
        assertEquals(71900, trainingpeaks.obtenerPeso().getGramos());
        assertEquals(1, servidor.pesosTrainingpeaks());

        //Un peso anterior al último no queda como último: no se da por guardado
        fecha.add(Calendar.DATE, -1);
        trainingpeaks.guardarPeso(new Peso(75000, fecha));
        assertEquals(ErrorTracker.ERROR_GUARDAR_PESO, trainingpeaks.getError());
        //Con dos pesos guardados se lee el más reciente, no el último en guardarse
        assertEquals(71900, trainingpeaks.obtenerPeso().getGramos());
    }

    @Test
    public void deportesDeTrainingpeaksYSuReserva() {
        Trainingpeaks trainingpeaks = new Trainingpeaks();
        // "3" is running, code 0; code 17 has no id of its own and goes out as "3", the id it
        // falls under.
        assertEquals(0, trainingpeaks.getDeporte("3"));
        assertEquals("3", trainingpeaks.getDeporteInverso(17));
        // An id with no entry, here the text "null", falls back to 22.
        assertEquals(22, trainingpeaks.getDeporte("null"));
        // Code 2 goes out as "1", matching the swimming upload above.
        assertEquals("1", trainingpeaks.getDeporteInverso(2));
        // An unknown code writes back as "100", the id of code 22.
        assertEquals("100", trainingpeaks.getDeporteInverso(99));
    }
}
