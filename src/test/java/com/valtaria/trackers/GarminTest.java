/*
 * Drives the Garmin tracker against the server that ConStandIn starts fresh for each test. It
 * covers the session, uploads and duplicates, listing newest first in pages of 50, downloads as
 * tcx or gpx (including files rebuilt when export fails), weights, and the typeKey mapping. Every
 * test but the last works through conectado, which returns an already logged-in tracker.
 */
package com.valtaria.trackers;

import static org.junit.Assert.*;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.conversores.TcxAGpx;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GarminTest extends ConStandIn {

    private Garmin conectado() throws Exception {
        // "secreta" matches the password ConStandIn gives the server for the user "ana"; any other
        // password fails to log in.
        Garmin garmin = preparar(new Garmin(), "secreta");
        garmin.iniciarSesion();
        return garmin;
    }

    @Test
    public void iniciarSesionConLaContrasenaDeLaCuenta() throws Exception {
        Garmin garmin = conectado();
        assertNull(garmin.getError());
        // A fresh server holds no activities, so a successful login lists none.
        assertTrue(garmin.obtenerActividades(10, "tcx").isEmpty());

        Garmin otro = preparar(new Garmin(), "mala");
        otro.iniciarSesion();
        assertEquals(ErrorTracker.DATOS_INCORRECTOS, otro.getError());
    }

    @Test
    public void cerrarSesionTerminaLaSesion() throws Exception {
        Garmin garmin = conectado();
        garmin.cerrarSesion();
        // Once the session is closed, the list request throws an unchecked exception instead of
        // returning an empty list.
        assertThrows(RuntimeException.class, () -> garmin.obtenerActividades(10, "tcx"));
        //La respuesta que lo hizo fallar queda en el registro de excepciones
        File registro = new File(RuntimeEnvironment.getApplication().getFilesDir(), "excepciones.txt");
        // excepciones.txt sits in the app's files directory, and the server's "Not logged in"
        // reply must appear in it.
        assertTrue(Files.readString(registro.toPath()).contains("Not logged in"));
    }

    @Test
    public void subirActividadConSusDatosYRechazarLaDuplicada() throws Exception {
        Garmin garmin = conectado();
        //Un deporte y una distancia distintos de los del archivo, que solo llegan si el tracker los envía
        Actividad local = actividadLocal(garmin, "2026-03-01T08:00:00Z", "Biking", 5, "Salida", false);
        local.setPrivada(true);
        // Code 5 is mountain_biking in DeportesGarmin, while the file says Biking and measures 125
        // m, so reading back 5 and 130 proves both values came from the activity.
        local.setDistancia(130.0);
        Actividad subida = garmin.subirActividad(local);
        assertNull(garmin.getError());

        Actividad enGarmin = garmin.obtenerActividades(10, "tcx").get(0);
        assertEquals(subida.getIdTracker(), enGarmin.getIdTracker());
        assertEquals("Salida", enGarmin.getTitulo());
        assertEquals("Descripción de Salida", enGarmin.getDescripcion());
        assertTrue(enGarmin.isPrivada());
        assertEquals(5, enGarmin.getDeporte());
        assertEquals(130.0, enGarmin.getDistancia(), 0.01);

        // Uploading the same local activity a second time returns null and sets the duplicate
        // error rather than throwing.
        assertNull(garmin.subirActividad(local));
        assertEquals(ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA, garmin.getError());
    }

    @Test
    public void obtenerActividadesLaMasRecientePrimero() throws Exception {
        Garmin garmin = conectado();
        garmin.subirActividad(actividadLocal(garmin, "2026-03-01T08:00:00Z", "Running", 0, "Primera", false));
        garmin.subirActividad(actividadLocal(garmin, "2026-03-02T08:00:00Z", "Running", 0, null, false));

        List<Actividad> actividades = garmin.obtenerActividades(10, "tcx");
        assertEquals(2, actividades.size());
        // The untitled activity comes back titled Carrera, and being a day newer it is listed
        // first.
        assertEquals("Carrera", actividades.get(0).getTitulo());
        assertEquals("Primera", actividades.get(1).getTitulo());
        Actividad primera = actividades.get(1);
        assertEquals(1772352000000L, primera.getFechaInicio().getTimeInMillis());
        assertEquals(50, primera.getDuracion());
        // These values come from the tcx built by actividadLocal: 50 s, 125 m, 100 calories, and
        // heart rates from 120 to 130 in steps of 2, whose mean is 750 / 6 = 125.
        assertEquals(125.0, primera.getDistancia(), 0.01);
        assertEquals(100, primera.getCalorias());
        assertEquals(125, primera.getMediaCorazon());
        assertEquals(130, primera.getMaximaCorazon());
    }

    @Test
    public void obtenerActividadesPideMasPaginasDe50HastaElLimite() throws Exception {
        Garmin garmin = conectado();
        // 51 activities one hour apart, one more than a page of 50.
        for (int hora = 0; hora < 51; hora++) {
            garmin.subirActividad(actividadLocal(garmin, Instant.parse("2026-01-01T08:00:00Z").plusSeconds(3600L * hora).toString(), "Running", 0, null, false));
        }
        // A limit of 10 still returns a whole first page of 50; a limit of 60 needs the second
        // page, which adds the 51st.
        assertEquals(50, garmin.obtenerActividades(10, "tcx").size());
        List<Actividad> todas = garmin.obtenerActividades(60, "tcx");
        assertEquals(51, todas.size());
        assertTrue(todas.get(0).getFechaInicio().after(todas.get(50).getFechaInicio()));
    }

    @Test
    public void bajarActividadTcxSinPuntos00() throws Exception {
        Garmin garmin = conectado();
        garmin.subirActividad(actividadLocal(garmin, "2026-03-01T08:00:00Z", "Running", 0, "Con 0,0", true));
        Actividad actividad = garmin.obtenerActividades(10, "tcx").get(0);
        garmin.bajarActividad(actividad);

        String tcx = Files.readString(actividad.getArchivoActividad().toPath());
        // The uploaded tcx had 6 points with the fourth at 0,0; the download drops that point and
        // keeps 5.
        assertEquals(5, tcx.split("<Trackpoint>").length - 1);
        assertFalse(tcx.contains("<LatitudeDegrees>0.0<"));
        // Moving time is filled on download and equals the 50 s of the tcx.
        assertEquals(Integer.valueOf(50), actividad.getTiempoEnMovimiento());
    }

    @Test
    public void bajarActividadGpxReconstruidaDeDetallesYVueltas() throws Exception {
        Garmin garmin = conectado();
        garmin.subirActividad(actividadLocal(garmin, "2026-03-01T08:00:00Z", "Running", 0, "Tcx", false));
        Actividad actividad = garmin.obtenerActividades(10, "gpx").get(0);
        garmin.bajarActividad(actividad);

        // Asking for gpx gives the file a .gpx name, and all 6 points come back.
        assertTrue(actividad.getArchivoActividad().getName().endsWith(".gpx"));
        String gpx = Files.readString(actividad.getArchivoActividad().toPath());
        assertEquals(6, gpx.split("<trkpt ").length - 1);
        actividad.actualizarActividad(true);
        assertEquals(1772352000000L, actividad.getFechaInicio().getTimeInMillis());
        assertEquals(50, actividad.getDuracion());
        assertEquals(130, actividad.getMaximaCorazon());

        //Si no se exporta ni como tcx ni como gpx, también se reconstruye, como gpx
        servidor.fallarExportacionesGarmin();
        // With both exports failing, an activity listed as tcx is still rebuilt, and its file type
        // switches to gpx.
        Actividad tcx = garmin.obtenerActividades(10, "tcx").get(0);
        garmin.bajarActividad(tcx);
        assertEquals("gpx", tcx.getTipoArchivo());
        assertEquals(6, Files.readString(tcx.getArchivoActividad().toPath()).split("<trkpt ").length - 1);
    }

    @Test
    public void subirYBajarActividadGpx() throws Exception {
        Garmin garmin = conectado();
        Actividad tcx = actividadLocal(garmin, "2026-03-01T08:00:00Z", "Running", 0, "Gpx", false);
        // The gpx activity reuses the tcx activity's tracker id, and its file is converted from
        // that tcx.
        Actividad gpx = new Actividad(-1, garmin, tcx.getIdTracker(), 0, null, null, false, false, "gpx", "Gpx", null);
        new TcxAGpx().generateGpx(tcx.getArchivoActividad(), gpx.getArchivoActividad());
        gpx.actualizarActividad(true);
        garmin.subirActividad(gpx);

        Actividad bajada = garmin.obtenerActividades(10, "gpx").get(0);
        // Listed and downloaded as gpx, the format it was uploaded in, so the file must match byte
        // for byte, which a rebuilt file with the same points would not.
        garmin.bajarActividad(bajada);
        //El gpx que exporta el servicio, tal como se subió, y no uno reconstruido de los detalles
        assertEquals(Files.readString(gpx.getArchivoActividad().toPath()), Files.readString(bajada.getArchivoActividad().toPath()));
    }

    @Test
    public void guardarPesoYLeerloDeNuevo() throws Exception {
        Garmin garmin = conectado();
        Calendar fecha = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds untouched, so the date check compares whole
        // seconds.
        fecha.set(2026, Calendar.MARCH, 1, 7, 30, 0);
        // The weight is in grams, so 80250 is 80.25 kg; muscle and bone are also given in grams.
        Peso peso = new Peso(80250, fecha);
        peso.setGrasaPorcentaje(20.5);
        peso.setAguaPorcentaje(55.0);
        peso.setMusculoGramos(32000);
        peso.setHuesoGramos(3500);
        garmin.guardarPeso(peso);
        assertNull(garmin.getError());

        Peso leido = garmin.obtenerPeso();
        assertEquals(80250, leido.getGramos());
        assertEquals(fecha.getTimeInMillis() / 1000, leido.getFecha().getTimeInMillis() / 1000);
        assertEquals(20.5, leido.getGrasaPorcentaje(), 0.01);
        assertEquals(55.0, leido.getAguaPorcentaje(), 0.01);
        assertEquals(Integer.valueOf(32000), leido.getMusculoGramos());
        assertEquals(Integer.valueOf(3500), leido.getHuesoGramos());

        //Un peso anterior al último no queda como último: no se da por guardado
        fecha.add(Calendar.DATE, -1);
        garmin.guardarPeso(new Peso(79000, fecha));
        assertEquals(ErrorTracker.ERROR_GUARDAR_PESO, garmin.getError());
    }

    @Test
    public void deportesDeGarminYSuReserva() {
        Garmin garmin = new Garmin();
        // road_biking is a variant that reads as code 1, but code 1 writes back as cycling, its
        // main key.
        assertEquals(1, garmin.getDeporte("cycling"));
        assertEquals(1, garmin.getDeporte("road_biking"));
        assertEquals("cycling", garmin.getDeporteInverso(1));
        // An unknown typeKey falls back to 22, the code of other in DeportesGarmin.
        assertEquals(22, garmin.getDeporte("paragliding"));
        // swimming is also a variant of code 2, yet the reverse map keeps lap_swimming.
        assertEquals("lap_swimming", garmin.getDeporteInverso(2));
        // A code with no entry writes back as other.
        assertEquals("other", garmin.getDeporteInverso(99));
    }
}
