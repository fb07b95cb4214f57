/*
 * Builds a TCX document from public fields the caller fills before calling generateTcx. The eight
 * sample series are merged into one TreeMap keyed by millisecond, so samples from different series
 * at the same instant share a Trackpoint. Each lap then takes the slice of that map between its
 * own start and the next lap's start. The whole XML is built in a StringBuilder and written at the
 * end, replacing destino. startTime must be set, since it gives the Id and the start of the
 * fallback lap.
 */
package com.valtaria.trackers.conversores;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Writes a TCX file from series of samples. Each series comes with its own array of times in
 * epoch milliseconds. The Trackpoints are all those times in order, each carrying the values the
 * series have at that time; a missing sample (NaN) is left out. Each Trackpoint goes to the last
 * lap started at or before it; with no laps, one lap is written from the summary values.
 */
public class GeneradorTcx {

    public Calendar startTime;
    /**
     * These summary values are only used to build the single lap written when laps is empty.
     */
    public Double calories;
    public Double distance;
    public Double duration;
    public Double maxSpeed;
    public Integer avgHeartRate;
    public Integer maxHeartRate;
    /**
     * Laps must be in ascending start order with fechaInicioLap and stats set, since each lap
     * takes the points up to the next lap's start.
     */
    public List<Lap> laps = new ArrayList<>();

    /**
     * Each times array pairs index by index with its values array. Entries past the end of the
     * shorter array are ignored, and times are truncated to whole milliseconds.
     */
    public double[] tiemposLatitudes = {}, latitudes = {};
    public double[] tiemposLongitudes = {}, longitudes = {};
    public double[] tiemposAltitudes = {}, altitudes = {};
    public double[] tiemposDistances = {}, distances = {};
    public double[] tiemposHeartRates = {}, heartRates = {};
    public double[] tiemposCadences = {}, cadences = {};
    public double[] tiemposSpeeds = {}, speeds = {};
    public double[] tiemposPowers = {}, powers = {};

    //Los tiempos del tcx van en UTC
    private final SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    {
        // Sets UTC so that the literal Z in the pattern holds: 0 ms formats as
        // 1970-01-01T00:00:00.000Z.
        formatoFecha.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * fechaFinLap is only read when stats.duration is null, to derive the lap time.
     */
    public static class Lap {
        public Calendar fechaInicioLap;
        public Calendar fechaFinLap;
        public Stats stats;
    }

    public static class Stats {
        /**
         * Null fields are left out of the file, except duration, distance and calories, which are
         * written as 0.
         */
        public Double duration, distance, calories, avgHeartRate, maxHeartRate, avgSpeed, maxSpeed;
        public Double avgCadence, maxCadence, avgPower, maxPower;
    }

    public void generateTcx(File destino) throws Exception {
        //Valores de cada instante, en el orden de las series de abajo
        double[][] tiempos = {tiemposLatitudes, tiemposLongitudes, tiemposAltitudes, tiemposDistances, tiemposHeartRates, tiemposCadences, tiemposSpeeds, tiemposPowers};
        // The position in these arrays fixes each point's slot, as escribirPunto reads them: 0
        // latitude, 1 longitude, 2 altitude, 3 distance, 4 heart rate, 5 cadence, 6 speed, 7
        // power.
        double[][] valores = {latitudes, longitudes, altitudes, distances, heartRates, cadences, speeds, powers};
        // Sorted by time, which both orders the Trackpoints and lets subMap cut out each lap's
        // range.
        TreeMap<Long, double[]> puntos = new TreeMap<>();
        for (int serie = 0; serie < tiempos.length; serie++) {
            for (int i = 0; i < tiempos[serie].length && i < valores[serie].length; i++) {
                if (!Double.isNaN(tiempos[serie][i]) && !Double.isNaN(valores[serie][i])) {
                    // Samples at the same millisecond share one point, so a latitude and a heart
                    // rate both at 1000 ms end up together. A repeated time within one series
                    // keeps the last value.
                    double[] punto = puntos.get((long) tiempos[serie][i]);
                    if (punto == null) {
                        punto = new double[tiempos.length];
                        // NaN marks a slot with no sample, which escribirPunto leaves out.
                        Arrays.fill(punto, Double.NaN);
                        puntos.put((long) tiempos[serie][i], punto);
                    }
                    punto[serie] = valores[serie][i];
                }
            }
        }

        List<Lap> vueltas = laps;
        // With no laps, one lap is built from the summary fields. It has no end date, so its time
        // comes only from duration.
        if (vueltas.isEmpty()) {
            Lap vuelta = new Lap();
            vuelta.fechaInicioLap = startTime;
            vuelta.stats = new Stats();
            vuelta.stats.duration = duration;
            vuelta.stats.distance = distance;
            vuelta.stats.calories = calories;
            vuelta.stats.avgHeartRate = avgHeartRate == null ? null : avgHeartRate.doubleValue();
            vuelta.stats.maxHeartRate = maxHeartRate == null ? null : maxHeartRate.doubleValue();
            vuelta.stats.maxSpeed = maxSpeed;
            vueltas = new ArrayList<>();
            vueltas.add(vuelta);
        }

        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" "
                + "xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n"
                + "<Activities>\n<Activity Sport=\"Other\">\n");
        elemento(tcx, "Id", fecha(startTime.getTimeInMillis()));
        for (int v = 0; v < vueltas.size(); v++) {
            Lap vuelta = vueltas.get(v);
            Stats stats = vuelta.stats;
            Double segundos = stats.duration;
            // With no duration, the time comes from the lap dates: 10:00:00 to 10:30:15 gives
            // 1815.0 s. With neither, 0.0 is written.
            if (segundos == null && vuelta.fechaFinLap != null) {
                segundos = (vuelta.fechaFinLap.getTimeInMillis() - vuelta.fechaInicioLap.getTimeInMillis()) / 1000.0;
            }
            tcx.append("<Lap StartTime=\"").append(fecha(vuelta.fechaInicioLap.getTimeInMillis())).append("\">\n");
            elemento(tcx, "TotalTimeSeconds", segundos != null ? segundos : 0.0);
            elemento(tcx, "DistanceMeters", stats.distance != null ? stats.distance : 0.0);
            elemento(tcx, "MaximumSpeed", stats.maxSpeed);
            elemento(tcx, "Calories", entero(stats.calories != null ? stats.calories : 0));
            if (stats.avgHeartRate != null) {
                elemento(tcx, "AverageHeartRateBpm", "<Value>" + entero(stats.avgHeartRate) + "</Value>");
            }
            if (stats.maxHeartRate != null) {
                elemento(tcx, "MaximumHeartRateBpm", "<Value>" + entero(stats.maxHeartRate) + "</Value>");
            }
            elemento(tcx, "Intensity", "Active");
            elemento(tcx, "Cadence", entero(stats.avgCadence));
            elemento(tcx, "TriggerMethod", "Manual");

            //Puntos desde el inicio de esta vuelta (la primera también se queda los anteriores) hasta el de la siguiente
            long desde = v == 0 ? Long.MIN_VALUE : vuelta.fechaInicioLap.getTimeInMillis();
            long hasta = v == vueltas.size() - 1 ? Long.MAX_VALUE : vueltas.get(v + 1).fechaInicioLap.getTimeInMillis();
            Map<Long, double[]> puntosVuelta = puntos.subMap(desde, hasta);
            // A lap without points gets no Track element.
            if (!puntosVuelta.isEmpty()) {
                tcx.append("<Track>\n");
                for (Map.Entry<Long, double[]> punto : puntosVuelta.entrySet()) {
                    escribirPunto(tcx, punto.getKey(), punto.getValue());
                }
                tcx.append("</Track>\n");
            }

            // The lap's Extensions block appears only when at least one of these four stats is
            // set.
            if (stats.avgSpeed != null || stats.maxCadence != null || stats.avgPower != null || stats.maxPower != null) {
                tcx.append("<Extensions>\n<ns3:LX>\n");
                elemento(tcx, "ns3:AvgSpeed", stats.avgSpeed);
                elemento(tcx, "ns3:MaxBikeCadence", entero(stats.maxCadence));
                elemento(tcx, "ns3:AvgWatts", entero(stats.avgPower));
                elemento(tcx, "ns3:MaxWatts", entero(stats.maxPower));
                tcx.append("</ns3:LX>\n</Extensions>\n");
            }
            tcx.append("</Lap>\n");
        }
        tcx.append("</Activity>\n</Activities>\n</TrainingCenterDatabase>\n");

        try (FileWriter fw = new FileWriter(destino, false)) {
            fw.append(tcx);
        }
    }

    private void escribirPunto(StringBuilder tcx, long tiempo, double[] punto) {
        tcx.append("<Trackpoint>\n");
        elemento(tcx, "Time", fecha(tiempo));
        // A position needs both coordinates; a lone latitude or longitude is dropped.
        if (!Double.isNaN(punto[0]) && !Double.isNaN(punto[1])) {
            tcx.append("<Position>\n");
            elemento(tcx, "LatitudeDegrees", punto[0]);
            elemento(tcx, "LongitudeDegrees", punto[1]);
            tcx.append("</Position>\n");
        }
        elemento(tcx, "AltitudeMeters", valor(punto[2]));
        elemento(tcx, "DistanceMeters", valor(punto[3]));
        if (!Double.isNaN(punto[4])) {
            // Heart rate is rounded to whole beats, so 142.5 gives 143.
            elemento(tcx, "HeartRateBpm", "<Value>" + Math.round(punto[4]) + "</Value>");
        }
        elemento(tcx, "Cadence", entero(valor(punto[5])));
        // Speed and power share one Extensions block, written when either is present.
        if (!Double.isNaN(punto[6]) || !Double.isNaN(punto[7])) {
            tcx.append("<Extensions>\n<ns3:TPX>\n");
            elemento(tcx, "ns3:Speed", valor(punto[6]));
            elemento(tcx, "ns3:Watts", entero(valor(punto[7])));
            tcx.append("</ns3:TPX>\n</Extensions>\n");
        }
        tcx.append("</Trackpoint>\n");
    }

    //Escribe el elemento en una línea, solo si tiene valor
    private static void elemento(StringBuilder tcx, String nombre, Object valor) {
        if (valor != null) {
            tcx.append('<').append(nombre).append('>').append(valor).append("</").append(nombre).append(">\n");
        }
    }

    private static Double valor(double muestra) {
        // Turns a missing sample into null so that elemento skips it.
        return Double.isNaN(muestra) ? null : muestra;
    }

    private static Long entero(Double valor) {
        return valor == null ? null : Math.round(valor);
    }

    private String fecha(long milisegundos) {
        return formatoFecha.format(new Date(milisegundos));
    }
}
