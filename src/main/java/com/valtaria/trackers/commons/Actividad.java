/*
 * Describes one activity of a tracker and derives its summary from the activity's own file.
 * getArchivoActividad places the file in the tracker Context's files folder, named from the
 * tracker class, idTracker and tipoArchivo. actualizarActividad parses that tcx or gpx and fills
 * the start, duration, distance, calories, heart rate and sinMapa, either all of them or only
 * those still empty. equals and hashCode go by tracker class and idTracker, while compareTo goes
 * by fechaInicio, which therefore must be set on both sides before sorting.
 */
package com.valtaria.trackers.commons;

import com.valtaria.utils.CalendarUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An activity of a tracker. Its file (tcx or gpx, by tipoArchivo) lives in the tracker context's
 * files folder. The natural order is by start date; two activities are equal when they are the
 * same activity of the same service (tracker and idTracker).
 */
public class Actividad implements Comparable<Actividad> {

    private final int id;
    private final Tracker tracker;
    private final String idTracker;
    private final int deporte;
    private Calendar fechaInicio;
    private final TimeZone timeZone;
    private final boolean subida;
    private boolean sinMapa;
    /**
     * Not final: setTipoArchivo changes both the file name and which tags actualizarActividad
     * reads.
     */
    private String tipoArchivo;
    private final String titulo;
    private final String descripcion;
    private boolean privada;
    private int calorias;
    private int duracion;
    private double distancia;
    private int mediaCorazon;
    private int maximaCorazon;
    private Integer tiempoEnMovimiento;

    /**
     * fechaInicio may be null here; the numeric summary stays at zero until actualizarActividad or
     * the setters fill it.
     */
    public Actividad(int id, Tracker tracker, String idTracker, int deporte, Calendar fechaInicio, TimeZone timeZone,
                     boolean subida, boolean sinMapa, String tipoArchivo, String titulo, String descripcion) {
        this.id = id;
        this.tracker = tracker;
        this.idTracker = idTracker;
        this.deporte = deporte;
        this.fechaInicio = fechaInicio;
        this.timeZone = timeZone;
        this.subida = subida;
        this.sinMapa = sinMapa;
        this.tipoArchivo = tipoArchivo;
        this.titulo = titulo;
        this.descripcion = descripcion;
    }

    /**
     * Reads the activity's file and takes from it the start, duration, distance, calories, heart
     * rate and whether it has a map. With sobrescribir false only the values still empty are
     * filled. Throws when the file is missing or is not a readable tcx/gpx with timed track points.
     */
    public void actualizarActividad(boolean sobrescribir) throws Exception {
        // Any type other than "tcx" is read as gpx.
        boolean tcx = tipoArchivo.equals("tcx");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed so the "*" namespace wildcard in getElementsByTagNameNS matches elements by local
        // name, whatever their namespace.
        factory.setNamespaceAware(true);
        Document documento = factory.newDocumentBuilder().parse(getArchivoActividad());
        NodeList puntos = documento.getElementsByTagNameNS("*", tcx ? "Trackpoint" : "trkpt");

        // Sentinels: if no point has a time, inicio stays above fin, and the check below turns
        // that into an exception.
        long inicio = Long.MAX_VALUE, fin = Long.MIN_VALUE;
        // NaN in latitudAnterior means no position has been seen yet; it gates the first distance
        // step and later sets sinMapa.
        double distanciaArchivo = 0, distanciaPosiciones = 0, latitudAnterior = Double.NaN, longitudAnterior = Double.NaN;
        int sumaPulso = 0, puntosPulso = 0, pulsoMaximo = 0;
        for (int i = 0; i < puntos.getLength(); i++) {
            Element punto = (Element) puntos.item(i);
            String tiempo = texto(punto, tcx ? "Time" : "time");
            if (tiempo != null) {
                long instante = CalendarUtils.getCalendarValue(tiempo).getTimeInMillis();
                inicio = Math.min(inicio, instante);
                fin = Math.max(fin, instante);
            }
            // getAttribute gives an empty string, not null, when lat or lon is absent, hence the
            // isEmpty checks.
            String latitud = tcx ? texto(punto, "LatitudeDegrees") : punto.getAttribute("lat");
            String longitud = tcx ? texto(punto, "LongitudeDegrees") : punto.getAttribute("lon");
            if (latitud != null && !latitud.isEmpty() && longitud != null && !longitud.isEmpty()) {
                double lat = Double.parseDouble(latitud), lon = Double.parseDouble(longitud);
                if (!Double.isNaN(latitudAnterior)) {
                    // Points without a position are skipped without breaking the chain, so the sum
                    // joins the positioned points in order.
                    distanciaPosiciones += distanciaMetros(latitudAnterior, longitudAnterior, lat, lon);
                }
                latitudAnterior = lat;
                longitudAnterior = lon;
            }
            String distanciaPunto = texto(punto, "DistanceMeters");
            if (distanciaPunto != null) {
                // Taking the maximum reads the running total: points at 0, 500 and 1200 m give
                // 1200.
                distanciaArchivo = Math.max(distanciaArchivo, Double.parseDouble(distanciaPunto));
            }
            // In tcx the first Value under the point belongs to the heart rate; in gpx the
            // wildcard matches an extension's hr element. Values are rounded, so 142.6 counts as
            // 143.
            String pulso = texto(punto, tcx ? "Value" : "hr");
            if (pulso != null) {
                int pulsaciones = (int) Math.round(Double.parseDouble(pulso));
                sumaPulso += pulsaciones;
                puntosPulso++;
                pulsoMaximo = Math.max(pulsoMaximo, pulsaciones);
            }
        }
        if (inicio > fin) {
            throw new Exception("El archivo " + getNombreArchivo() + " no tiene puntos con tiempo");
        }

        //Las calorías solo vienen en las vueltas de los tcx
        int caloriasArchivo = 0;
        // Sums every Calories element in the document, one per lap: laps of 120 and 85 give 205. A
        // gpx has none and gives 0.
        NodeList caloriasVueltas = documento.getElementsByTagNameNS("*", "Calories");
        for (int i = 0; i < caloriasVueltas.getLength(); i++) {
            caloriasArchivo += (int) Math.round(Double.parseDouble(caloriasVueltas.item(i).getTextContent().trim()));
        }

        // Each field is replaced when sobrescribir is true, and otherwise only when it is still
        // null or not positive.
        if (sobrescribir || fechaInicio == null) {
            fechaInicio = Calendar.getInstance();
            fechaInicio.setTimeInMillis(inicio);
        }
        if (sobrescribir || duracion <= 0) {
            // Whole seconds, truncated: a span of 3,725,900 ms gives 3725.
            duracion = (int) ((fin - inicio) / 1000);
        }
        if (sobrescribir || distancia <= 0) {
            // The file's own distance wins when positive; otherwise the sum of position steps is
            // used.
            distancia = distanciaArchivo > 0 ? distanciaArchivo : distanciaPosiciones;
        }
        if (sobrescribir || calorias <= 0) {
            calorias = caloriasArchivo;
        }
        if (sobrescribir || mediaCorazon <= 0) {
            // Rounded mean: 431 over 3 points is 143.67, giving 144. With no heart rate points the
            // result is 0.
            mediaCorazon = puntosPulso > 0 ? Math.round((float) sumaPulso / puntosPulso) : 0;
        }
        if (sobrescribir || maximaCorazon <= 0) {
            maximaCorazon = pulsoMaximo;
        }
        // Set on every call regardless of sobrescribir: true when no point had a position.
        sinMapa = Double.isNaN(latitudAnterior);
    }

    //Texto del primer elemento con ese nombre (sin prefijo) dentro del punto, o null
    private static String texto(Element punto, String nombre) {
        NodeList elementos = punto.getElementsByTagNameNS("*", nombre);
        return elementos.getLength() > 0 ? elementos.item(0).getTextContent().trim() : null;
    }

    //Distancia en metros entre dos posiciones (fórmula del haversine)
    private static double distanciaMetros(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // 6371000 is the mean Earth radius in metres, so the result is in metres; 0.01 degree of
        // latitude gives about 1112 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public String getNombreArchivo() {
        // For example, a Garmin tracker with idTracker 123 and type gpx gives garmin_123.gpx.
        return tracker.getClass().getSimpleName().toLowerCase() + "_" + idTracker + "." + tipoArchivo;
    }

    public File getArchivoActividad() {
        // Uses the tracker's Context, so setDatos must already have run on that tracker.
        return new File(tracker.contexto.getFilesDir(), getNombreArchivo());
    }

    @Override
    public int compareTo(Actividad otra) {
        // Throws NullPointerException if either start date is null.
        return fechaInicio.compareTo(otra.fechaInicio);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Actividad)) {
            return false;
        }
        Actividad otra = (Actividad) o;
        // Compares exact tracker classes, so activities of two different tracker types never
        // match, even with the same idTracker. A null idTracker equals only another null.
        return tracker.getClass() == otra.tracker.getClass() && Objects.equals(idTracker, otra.idTracker);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, keeping the two consistent.
        return Objects.hash(tracker.getClass(), idTracker);
    }

    public String getIdTracker() {
        return idTracker;
    }

    public int getDeporte() {
        return deporte;
    }

    public Calendar getFechaInicio() {
        return fechaInicio;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public boolean isSinMapa() {
        return sinMapa;
    }

    public String getTipoArchivo() {
        return tipoArchivo;
    }

    public void setTipoArchivo(String tipoArchivo) {
        this.tipoArchivo = tipoArchivo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public boolean isPrivada() {
        return privada;
    }

    public void setPrivada(boolean privada) {
        this.privada = privada;
    }

    public int getCalorias() {
        return calorias;
    }

    public void setCalorias(int calorias) {
        this.calorias = calorias;
    }

    public int getDuracion() {
        return duracion;
    }

    public void setDuracion(int duracion) {
        this.duracion = duracion;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public int getMediaCorazon() {
        return mediaCorazon;
    }

    public void setMediaCorazon(int mediaCorazon) {
        this.mediaCorazon = mediaCorazon;
    }

    public int getMaximaCorazon() {
        return maximaCorazon;
    }

    public void setMaximaCorazon(int maximaCorazon) {
        this.maximaCorazon = maximaCorazon;
    }

    public Integer getTiempoEnMovimiento() {
        return tiempoEnMovimiento;
    }

    public void setTiempoEnMovimiento(Integer tiempoEnMovimiento) {
        this.tiempoEnMovimiento = tiempoEnMovimiento;
    }
}
