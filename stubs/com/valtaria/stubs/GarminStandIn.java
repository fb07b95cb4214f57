/*
 * STAND-IN for Garmin Connect: the SSO sign-in (a plain check of the account's user and
 * password that sets a session cookie for .garmin.com) and the connect.garmin.com endpoints that
 * Garmin.java calls, keeping activities and weights in memory.
 */
package com.valtaria.stubs;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgNum;
import com.garmin.fit.WeightScaleMesg;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.valtaria.stubs.ServidorStandIn.campos;
import static com.valtaria.stubs.ServidorStandIn.cuerpoJson;
import static com.valtaria.stubs.ServidorStandIn.leerCuerpo;
import static com.valtaria.stubs.ServidorStandIn.responder;
import static com.valtaria.stubs.ServidorStandIn.responderJson;

class GarminStandIn {

    private static class ActividadGarmin {
        long id;
        ArchivoActividad archivo;
        String nombre, descripcion, tipo, privacidad = "public";
        double distancia;
    }

    private final String usuario, password;
    private final Set<String> sesiones = new HashSet<>();
    private final TreeMap<Long, ActividadGarmin> actividades = new TreeMap<>();
    private final List<Map<String, Object>> pesos = new ArrayList<>();
    private long siguienteId = 1000;
    boolean exportacionesFallan;

    GarminStandIn(String usuario, String password) {
        this.usuario = usuario;
        this.password = password;
    }

    synchronized void atender(HttpExchange intercambio, String host) throws Exception {
        String ruta = intercambio.getRequestURI().getPath();
        String metodo = intercambio.getRequestMethod();
        if (host.equals("sso.garmin.com")) {
            iniciarSesion(intercambio, metodo);
            return;
        }
        String cookies = intercambio.getRequestHeaders().getFirst("Cookie");
        Matcher sesion = Pattern.compile("SESSIONID=([\\w-]+)").matcher(cookies == null ? "" : cookies);
        if (!sesion.find() || !sesiones.contains(sesion.group(1))) {
            responderJson(intercambio, 401, Map.of("error", "Not logged in"));
            return;
        }
        Matcher actividad = Pattern.compile(".*/activity-service/activity/(\\d+)(/details|/splits)?").matcher(ruta);
        Matcher descarga = Pattern.compile(".*/download-service/export/(tcx|gpx)/activity/(\\d+)").matcher(ruta);
        if (ruta.equals("/modern/auth/logout")) {
            sesiones.remove(sesion.group(1));
            responder(intercambio, 200, "text/html", "<html>Signed out</html>");
        } else if (ruta.startsWith("/modern/proxy/upload-service/upload/")) {
            subir(intercambio, ruta.substring(ruta.lastIndexOf('.') + 1), archivoMultipart(intercambio));
        } else if (ruta.endsWith("/activitylist-service/activities/")) {
            listar(intercambio, campos(intercambio.getRequestURI().getRawQuery()));
        } else if (descarga.matches()) {
            ActividadGarmin guardada = actividades.get(Long.valueOf(descarga.group(2)));
            if (guardada == null || exportacionesFallan || !guardada.archivo.formato.equals(descarga.group(1))) {
                //No convierte entre formatos, ni exporta cuando se le pide que falle
                responder(intercambio, 500, "text/plain", "Export failed");
            } else {
                responder(intercambio, 200, "application/xml", new String(guardada.archivo.contenido, StandardCharsets.UTF_8));
            }
        } else if (actividad.matches()) {
            ActividadGarmin guardada = actividades.get(Long.valueOf(actividad.group(1)));
            if (guardada == null) {
                responderJson(intercambio, 404, Map.of("message", "Activity not found"));
            } else if (metodo.equals("POST") && "PUT".equals(intercambio.getRequestHeaders().getFirst("x-http-method-override"))) {
                modificar(guardada, cuerpoJson(intercambio));
                responder(intercambio, 204, "application/json", "");
            } else if ("/details".equals(actividad.group(2))) {
                responderJson(intercambio, 200, detalles(guardada.archivo));
            } else if ("/splits".equals(actividad.group(2))) {
                responderJson(intercambio, 200, vueltas(guardada.archivo));
            } else {
                // The summary carries only moving time, duration and distance, whereas the
                // summaryDTO of Garmin Connect also holds figures such as calories and heart rate.
                responderJson(intercambio, 200, Map.of("activityId", guardada.id, "summaryDTO", Map.of(
                        "movingDuration", guardada.archivo.tiempoEnMovimiento, "duration", guardada.archivo.duracion, "distance", guardada.distancia)));
            }
        } else if (ruta.endsWith("/weight-service/user-weight")) {
            JsonObject peso = cuerpoJson(intercambio);
            SimpleDateFormat dia = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            dia.setTimeZone(TimeZone.getTimeZone("UTC"));
            guardarPeso(dia.parse(peso.get("timestampGMT").getAsString()).getTime(), peso.get("value").getAsDouble(), null, null, null, null);
            responder(intercambio, 204, "application/json", "");
        } else if (ruta.endsWith("/weight-service/weight/latest")) {
            responderJson(intercambio, 200, pesos.isEmpty() ? Map.of() : pesos.get(pesos.size() - 1));
        } else if (ruta.equals("/modern/") || ruta.endsWith("/userprofile-service/userprofile/settings")) {
            responderJson(intercambio, 200, Map.of("userName", usuario));
        } else {
            responderJson(intercambio, 404, Map.of("message", "Not found"));
        }
    }

    //SSO: formulario de acceso, y su envío con el usuario y la contraseña de la cuenta
    private void iniciarSesion(HttpExchange intercambio, String metodo) throws Exception {
        if (metodo.equals("GET")) {
            responder(intercambio, 200, "text/html", "<html><body>\n<form id=\"login-form\" method=\"post\">\n"
                    + "<input name=\"username\" value=\"\">\n<input type=\"password\" name=\"password\" value=\"\">\n"
                    + "<input type=\"checkbox\" name=\"rememberme\">\n<input type=\"hidden\" name=\"embed\" value=\"false\">\n"
                    + "</form>\n</body></html>\n");
            return;
        }
        Map<String, String> formulario = campos(new String(leerCuerpo(intercambio), StandardCharsets.UTF_8));
        if (!usuario.equals(formulario.get("username")) || !password.equals(formulario.get("password"))) {
            responder(intercambio, 200, "text/html", "<html><body>\n<div id=\"status\" class=\"error\">Invalid sign in.</div>\n</body></html>\n");
            return;
        }
        String sesion = UUID.randomUUID().toString();
        sesiones.add(sesion);
        intercambio.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + sesion + "; Domain=.garmin.com; Path=/");
        responder(intercambio, 200, "text/html", "<html><body>Signed in</body></html>\n");
    }

    private void subir(HttpExchange intercambio, String formato, byte[] contenido) throws Exception {
        if (formato.equals("fit")) {
            subirPeso(intercambio, contenido);
            return;
        }
        ArchivoActividad archivo = new ArchivoActividad(contenido, formato);
        for (ActividadGarmin guardada : actividades.values()) {
            if (guardada.archivo.inicio == archivo.inicio) {
                responderJson(intercambio, 409, Map.of("detailedImportResult", Map.of("successes", List.of(),
                        "failures", List.of(Map.of("messages", List.of(Map.of("code", 202, "content", "Duplicate Activity.")))))));
                return;
            }
        }
        ActividadGarmin nueva = new ActividadGarmin();
        nueva.id = siguienteId++;
        nueva.archivo = archivo;
        nueva.tipo = archivo.deporte.equals("Running") ? "running" : archivo.deporte.equals("Biking") ? "cycling" : "other";
        nueva.distancia = archivo.distancia;
        actividades.put(nueva.id, nueva);
        responderJson(intercambio, 201, Map.of("detailedImportResult", Map.of("successes", List.of(Map.of("internalId", nueva.id)), "failures", List.of())));
    }

    //Pesos de los mensajes weight_scale del FIT; un FIT sin ninguno falla
    private void subirPeso(HttpExchange intercambio, byte[] contenido) throws Exception {
        int leidos = pesos.size();
        new Decode().read(new ByteArrayInputStream(contenido), mesg -> {
            if (mesg.getNum() == MesgNum.WEIGHT_SCALE) {
                WeightScaleMesg peso = new WeightScaleMesg(mesg);
                if (peso.getWeight() != null) {
                    guardarPeso(peso.getTimestamp().getDate().getTime(), peso.getWeight(), peso.getPercentFat(), peso.getPercentHydration(), peso.getMuscleMass(), peso.getBoneMass());
                }
            }
        });
        if (pesos.size() == leidos) {
            responderJson(intercambio, 200, Map.of("detailedImportResult", Map.of("successes", List.of(), "failures", List.of(Map.of("messages", List.of(Map.of("content", "No weight in file.")))))));
        } else {
            responderJson(intercambio, 201, Map.of("detailedImportResult", Map.of("successes", List.of(Map.of("internalId", pesos.size())), "failures", List.of())));
        }
    }

    //Kilos a gramos; los pesos quedan ordenados por fecha
    private void guardarPeso(long fecha, double kilos, Float grasa, Float agua, Float musculo, Float hueso) {
        Map<String, Object> peso = new LinkedHashMap<>();
        peso.put("timestampGMT", fecha);
        peso.put("weight", Math.round(kilos * 1000));
        peso.put("bodyFat", grasa);
        peso.put("bodyWater", agua);
        peso.put("muscleMass", musculo == null ? null : Math.round(musculo * 1000));
        peso.put("boneMass", hueso == null ? null : Math.round(hueso * 1000));
        peso.put("bmi", null);
        pesos.add(peso);
        pesos.sort((a, b) -> Long.compare((Long) a.get("timestampGMT"), (Long) b.get("timestampGMT")));
    }

    private void modificar(ActividadGarmin actividad, JsonObject cambios) {
        if (cambios.has("activityTypeDTO")) {
            actividad.tipo = cambios.getAsJsonObject("activityTypeDTO").get("typeKey").getAsString();
        }
        if (cambios.has("accessControlRuleDTO")) {
            actividad.privacidad = cambios.getAsJsonObject("accessControlRuleDTO").get("typeKey").getAsString();
        }
        if (cambios.has("summaryDTO")) {
            actividad.distancia = cambios.getAsJsonObject("summaryDTO").get("distance").getAsDouble();
        }
        if (cambios.has("activityName")) {
            actividad.nombre = cambios.get("activityName").getAsString();
        }
        if (cambios.has("description")) {
            actividad.descripcion = cambios.get("description").getAsString();
        }
    }

    //La más reciente primero, en páginas de start y limit
    private void listar(HttpExchange intercambio, Map<String, String> query) throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<ActividadGarmin> ordenadas = new ArrayList<>(actividades.values());
        ordenadas.sort((a, b) -> Long.compare(b.archivo.inicio, a.archivo.inicio));
        int inicio = Math.min(Integer.parseInt(query.get("start")), ordenadas.size());
        int fin = Math.min(inicio + Integer.parseInt(query.get("limit")), ordenadas.size());
        List<Map<String, Object>> lista = new ArrayList<>();
        for (ActividadGarmin actividad : ordenadas.subList(inicio, fin)) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("activityId", actividad.id);
            json.put("activityName", actividad.nombre);
            json.put("description", actividad.descripcion);
            json.put("startTimeGMT", gmt.format(actividad.archivo.inicio));
            json.put("activityType", Map.of("typeKey", actividad.tipo));
            json.put("privacy", Map.of("typeKey", actividad.privacidad));
            json.put("distance", actividad.distancia);
            json.put("duration", actividad.archivo.duracion);
            json.put("calories", actividad.archivo.calorias);
            json.put("averageHR", actividad.archivo.pulsoMedio);
            json.put("maxHR", actividad.archivo.pulsoMaximo);
            lista.add(json);
        }
        responderJson(intercambio, 200, Map.of("activityList", lista));
    }

    private static Map<String, Object> detalles(ArchivoActividad archivo) {
        List<String> claves = List.of("directTimestamp", "directLatitude", "directLongitude", "directElevation", "sumDistance", "directHeartRate");
        List<Map<String, Object>> descriptores = new ArrayList<>();
        for (int i = 0; i < claves.size(); i++) {
            descriptores.add(Map.of("metricsIndex", i, "key", claves.get(i)));
        }
        List<Map<String, Object>> filas = new ArrayList<>();
        for (ArchivoActividad.Punto punto : archivo.puntos) {
            filas.add(Map.of("metrics", Arrays.asList((double) punto.tiempo, punto.latitud, punto.longitud, punto.altitud, punto.distancia, punto.pulso)));
        }
        return Map.of("metricDescriptors", descriptores, "activityDetailMetrics", filas);
    }

    private static Map<String, Object> vueltas(ArchivoActividad archivo) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Map<String, Object>> lapDTOs = new ArrayList<>();
        for (ArchivoActividad.Vuelta vuelta : archivo.vueltas) {
            Map<String, Object> lap = new LinkedHashMap<>();
            lap.put("startTimeGMT", gmt.format(vuelta.inicio));
            lap.put("duration", vuelta.duracion);
            lap.put("elapsedDuration", vuelta.duracion);
            lap.put("distance", vuelta.distancia);
            lap.put("calories", vuelta.calorias);
            lap.put("averageHR", vuelta.pulsoMedio);
            lap.put("maxHR", vuelta.pulsoMaximo);
            lapDTOs.add(lap);
        }
        return Map.of("lapDTOs", lapDTOs);
    }

    //Contenido de la única parte ("file") de un cuerpo multipart
    private static byte[] archivoMultipart(HttpExchange intercambio) throws Exception {
        byte[] cuerpo = leerCuerpo(intercambio);
        String tipo = intercambio.getRequestHeaders().getFirst("Content-Type");
        String limite = "\r\n--" + tipo.substring(tipo.indexOf("boundary=") + "boundary=".length());
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        int inicio = texto.indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(cuerpo, inicio, texto.indexOf(limite, inicio));
    }
}
