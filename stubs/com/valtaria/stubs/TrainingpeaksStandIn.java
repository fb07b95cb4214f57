/*
 * STAND-IN for TrainingPeaks: the OAuth password grant (a plain check of the account's user and
 * password that hands out a bearer token) and the tpapi endpoints that Trainingpeaks.java calls,
 * keeping workouts and weight entries in memory. Times without a zone are in this machine's
 * default zone, as the athlete's local time.
 */
package com.valtaria.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.valtaria.stubs.ServidorStandIn.campos;
import static com.valtaria.stubs.ServidorStandIn.cuerpoJson;
import static com.valtaria.stubs.ServidorStandIn.gson;
import static com.valtaria.stubs.ServidorStandIn.leerCuerpo;
import static com.valtaria.stubs.ServidorStandIn.responder;
import static com.valtaria.stubs.ServidorStandIn.responderJson;

class TrainingpeaksStandIn {

    private static final long USER_ID = 4242;

    private final String usuario, password;
    private final Set<String> tokens = new HashSet<>();
    private final TreeMap<Long, Map<String, Object>> workouts = new TreeMap<>();
    private final TreeMap<Long, ArchivoActividad> archivos = new TreeMap<>();
    final TreeMap<Long, JsonObject> pesos = new TreeMap<>();
    private long siguienteId = 7000;

    TrainingpeaksStandIn(String usuario, String password) {
        this.usuario = usuario;
        this.password = password;
    }

    synchronized void atender(HttpExchange intercambio, String host) throws Exception {
        String metodo = intercambio.getRequestMethod();
        if (host.equals("oauth.trainingpeaks.com")) {
            Map<String, String> formulario = campos(new String(leerCuerpo(intercambio), StandardCharsets.UTF_8));
            if (!"password".equals(formulario.get("grant_type")) || !usuario.equals(formulario.get("username")) || !password.equals(formulario.get("password"))) {
                responderJson(intercambio, 400, Map.of("error", "invalid_grant"));
            } else {
                String token = UUID.randomUUID().toString();
                // Each token stays valid until the server stops, and the reply carries no
                // expires_in or refresh_token, whereas TrainingPeaks access tokens expire.
                tokens.add(token);
                responderJson(intercambio, 200, Map.of("access_token", token, "token_type", "bearer"));
            }
            return;
        }
        String autorizacion = intercambio.getRequestHeaders().getFirst("authorization");
        if (autorizacion == null || !tokens.contains(autorizacion.replace("Bearer ", ""))) {
            responderJson(intercambio, 401, Map.of("message", "Authorization has been denied for this request."));
            return;
        }
        String ruta = intercambio.getRequestURI().getPath();
        Matcher rango = Pattern.compile("/fitness/v1/athletes/\\d+/workouts/([\\d-]{10})/([\\d-]{10})").matcher(ruta);
        Matcher workout = Pattern.compile("/fitness/v1/athletes/\\d+/workouts/(\\d+)(/detaildata)?").matcher(ruta);
        Matcher metricas = Pattern.compile("/metrics/v\\d/athletes/\\d+/timedmetrics(/(\\d+))?.*").matcher(ruta);
        if (ruta.equals("/users/v3/user")) {
            responderJson(intercambio, 200, Map.of("user", Map.of("userId", String.valueOf(USER_ID), "userName", usuario)));
        } else if (ruta.endsWith("/workouts/filedata")) {
            subir(intercambio, cuerpoJson(intercambio));
        } else if (rango.matches()) {
            LocalDate desde = LocalDate.parse(rango.group(1)), hasta = LocalDate.parse(rango.group(2));
            List<Map<String, Object>> lista = new ArrayList<>();
            for (Map<String, Object> w : workouts.values()) {
                LocalDate dia = LocalDate.parse(((String) w.get("workoutDay")).substring(0, 10));
                if (!dia.isBefore(desde) && !dia.isAfter(hasta)) {
                    lista.add(w);
                }
            }
            responderJson(intercambio, 200, lista);
        } else if (workout.matches() && workouts.containsKey(Long.valueOf(workout.group(1)))) {
            long id = Long.parseLong(workout.group(1));
            if (workout.group(2) != null) {
                responderJson(intercambio, 200, datos(archivos.get(id)));
            } else if (metodo.equals("PUT")) {
                modificar(workouts.get(id), cuerpoJson(intercambio));
                responder(intercambio, 200, "application/json", "");
            } else {
                responderJson(intercambio, 200, workouts.get(id));
            }
        } else if (metricas.matches()) {
            if (metodo.equals("GET")) {
                //Las más antiguas primero
                List<JsonObject> lista = new ArrayList<>(pesos.values());
                lista.sort((a, b) -> a.get("timeStamp").getAsString().compareTo(b.get("timeStamp").getAsString()));
                responderJson(intercambio, 200, lista);
                return;
            }
            JsonObject peso = cuerpoJson(intercambio);
            long id = metodo.equals("PUT") ? Long.parseLong(metricas.group(2)) : siguienteId++;
            peso.addProperty("id", id);
            pesos.put(id, peso);
            responderJson(intercambio, 200, peso);
        } else {
            responderJson(intercambio, 404, Map.of("message", "Not found"));
        }
    }

    private void subir(HttpExchange intercambio, JsonObject peticion) throws Exception {
        String nombre = peticion.get("fileName").getAsString();
        ArchivoActividad archivo = new ArchivoActividad(Base64.getDecoder().decode(peticion.get("data").getAsString()), nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase());
        for (ArchivoActividad guardado : archivos.values()) {
            if (guardado.inicio == archivo.inicio) {
                responderJson(intercambio, 400, Map.of("message", "File has already been uploaded: " + nombre));
                return;
            }
        }
        long id = siguienteId++;
        LocalDateTime inicio = LocalDateTime.ofInstant(Instant.ofEpochMilli(archivo.inicio), ZoneId.systemDefault());
        //Todas las claves, también las nulas, y cada una de las que se editan entre otras dos
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("workoutId", id);
        w.put("athleteId", USER_ID);
        w.put("title", null);
        w.put("description", null);
        w.put("workoutTypeValueId", archivo.deporte.equals("Running") ? 3 : archivo.deporte.equals("Biking") ? 2 : 100);
        w.put("workoutDay", inicio.toLocalDate() + "T00:00:00");
        w.put("startTime", inicio.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        w.put("publicSettingValue", 1);
        w.put("makeWorkoutPublic", true);
        w.put("calories", archivo.calorias);
        w.put("distance", archivo.distancia);
        w.put("totalTime", archivo.duracion / 3600);
        w.put("velocityAverage", archivo.duracion > 0 ? archivo.distancia / archivo.duracion : null);
        w.put("velocityMaximum", archivo.velocidadMaxima);
        w.put("heartRateAverage", archivo.pulsoMedio);
        w.put("heartRateMaximum", archivo.pulsoMaximo);
        w.put("completed", true);
        workouts.put(id, w);
        archivos.put(id, archivo);
        responderJson(intercambio, 200, List.of(w));
    }

    private static void modificar(Map<String, Object> workout, JsonObject cambios) {
        for (String clave : List.of("title", "description", "workoutTypeValueId", "publicSettingValue", "makeWorkoutPublic", "calories", "distance", "totalTime", "velocityAverage")) {
            JsonElement valor = cambios.get(clave);
            workout.put(clave, valor == null || valor.isJsonNull() ? null : gson.fromJson(valor, Object.class));
        }
    }

    private static Map<String, Object> datos(ArchivoActividad archivo) {
        String[] nombres = {"MillisecondOffset", "Latitude", "Longitude", "Elevation", "Distance", "HeartRate", "Speed"};
        List<Map<String, Object>> canales = new ArrayList<>();
        for (int c = 0; c < nombres.length; c++) {
            List<Double> muestras = new ArrayList<>();
            for (ArchivoActividad.Punto punto : archivo.puntos) {
                Double[] valores = {(double) (punto.tiempo - archivo.inicio), punto.latitud, punto.longitud, punto.altitud, punto.distancia, punto.pulso, punto.velocidad};
                muestras.add(valores[c]);
            }
            canales.add(Map.of("name", nombres[c], "samples", muestras));
        }
        Map<String, Object> totales = new LinkedHashMap<>();
        totales.put("calories", archivo.calorias);
        totales.put("distance", archivo.distancia);
        totales.put("elapsedTime", archivo.duracion * 1000);
        totales.put("averageHeartRate", archivo.pulsoMedio);
        totales.put("maximumHeartRate", archivo.pulsoMaximo);
        totales.put("maximumSpeed", archivo.velocidadMaxima);
        return Map.of("flatSamples", Map.of("channels", canales), "totalStats", totales);
    }
}
