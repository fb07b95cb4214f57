/*
 * Keeps a user's data in sync with the Garmin Connect web service over HTTP. It logs in by filling
 * in the SSO login form, lists and downloads activities, uploads activity files and then edits
 * their metadata, and reads and writes weight records. All requests go through the inherited
 * `client`, so `iniciarSesion` must run before the other calls. A download falls back from TCX to
 * GPX. When the downloaded file cannot be processed, a TCX is rebuilt from the activity's details
 * and splits through `rellenarArrays`. Refusals the service reports in its response set the
 * inherited `error` field and return instead of throwing.
 */
package com.valtaria.trackers;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.WeightScaleMesg;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.deportes.Deportes;
import com.valtaria.trackers.deportes.DeportesGarmin;
import com.valtaria.trackers.models.ModelsGarmin;
import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TrackerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Uses `client`, `gson`, `error`, `usuario`, `peso`, `contexto` and `urlActividades`, all
 * inherited from `Tracker`, together with its `getPasswordDescifrado` and `escribirExcepciones`
 * helpers.
 */
public class Garmin extends Tracker {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Sent as the User-Agent header by every request this class builds.
     */
    private final String USER_AGENT = "Chrome/34.0.1847.137";

    /**
     * Holds the Location header from the last activity upload that returned one. `subirActividad`
     * resets it before each upload and polls it when the upload JSON carries no activity id.
     */
    private String location;

    /**
     * Fetches the SSO page, posts its login form with the decrypted password, then visits two
     * Connect pages. Wrong credentials set `error` to `DATOS_INCORRECTOS` and return without
     * throwing, leaving `urlActividades` unset.
     */
    @Override
    public void iniciarSesion() throws Exception {
        String loginUrl = "https://sso.garmin.com/sso/login?" +
                "service=http%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin&" +
                "clientId=GarminConnect&" +
                "consumeServiceTicket=false&" +
                "gauthHost=https%3A%2F%2Fsso.garmin.com%2Fsso&" +
                "rememberMeShown=true&" +
                "rememberMeChecked=true";

        //Primero se obtiene el formulario de login para rellenar sus campos
        loginUrl = sendPost(loginUrl, getFormParams(GetPageContent(loginUrl), usuario, getPasswordDescifrado()));

        // `sendPost` returns the response body, so `loginUrl` now holds HTML. An error status div
        // in that HTML means the login was rejected.
        if (loginUrl.contains("<div id=\"status\" class=\"error\">")) {
            error = ErrorTracker.DATOS_INCORRECTOS;
            return;
        }

        // These two GETs are made only for the request itself; their returned bodies are ignored.
        GetPageContent("https://connect.garmin.com/modern/");
        GetPageContent("https://connect.garmin.com/modern/proxy/userprofile-service/userprofile/settings");

        // Format template: `%s` receives an activity id, for example "123" gives
        // `.../modern/activity/123`.
        urlActividades = "https://connect.garmin.com/modern/activity/%s";
    }

    @Override
    public void cerrarSesion() throws Exception {
        // The logout is a plain GET whose body is ignored.
        GetPageContent("https://connect.garmin.com/modern/auth/logout");
    }

    /**
     * Pages through the activity list 50 at a time. Paging stops at an empty page, or once at
     * least `limit` activities have been collected. Any exception first logs the last raw response
     * with `escribirExcepciones` and is then rethrown.
     */
    @Override
    public ArrayList<Actividad> obtenerActividades(int limit, String tipoArchivo) throws Exception {

        // Placeholder text so that `escribirExcepciones` has something to write if the first
        // request fails before any response is stored.
        String response = "vacía";
        try {
            // `startTimeGMT` is read as a UTC wall-clock time. A new formatter is created on each
            // call instead of sharing one.
            SimpleDateFormat sdfStrGps = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdfStrGps.setTimeZone(TimeZone.getTimeZone("UTC"));

            String uri;

            ArrayList<Actividad> resultado = new ArrayList<>();
            for (int pagina = 0; ; pagina++) {
                // `start` moves 50 per page to match `limit=50`. For example, page 2 requests
                // `start=100&limit=50`.
                uri = "https://connect.garmin.com/modern/proxy/activitylist-service/activities/?start=" + 50 * pagina + "&limit=50";
                response = GetPageContent(uri);
                ModelsGarmin.JsonGarmin activitylistGarmin = gson.fromJson(response, ModelsGarmin.JsonGarmin.class);

                // An error field in the JSON aborts the whole listing. The catch block below then
                // logs the body.
                if (activitylistGarmin.error != null) {
                    throw new RuntimeException(activitylistGarmin.error);
                }

                // A missing or empty list means the previous page was the last one with
                // activities.
                if (activitylistGarmin.activityList == null || activitylistGarmin.activityList.isEmpty()) {
                    break;
                }

                int deporte;
                Actividad actividad;
                for (int i = 0; i < activitylistGarmin.activityList.size(); i++) {
                    ModelsGarmin.Activity activityGarmin = activitylistGarmin.activityList.get(i);

                    // Type keys missing from `DeportesGarmin.deportes` map to sport 22 through
                    // `getDeporte`.
                    deporte = getDeporte(activityGarmin.activityType.typeKey);
                    // The date stays at the current time when the service sends no `startTimeGMT`.
                    Calendar fecha = Calendar.getInstance();
                    // Blank or whitespace-only names and descriptions become null. The name is
                    // kept untrimmed, while the description is trimmed.
                    String titulo = activityGarmin.activityName != null && !activityGarmin.activityName.trim().isEmpty() ? activityGarmin.activityName : null;
                    String descripcion = activityGarmin.description != null && !activityGarmin.description.trim().isEmpty() ? activityGarmin.description.trim() : null;
                    // Only a privacy `typeKey` of exactly "private" marks the activity private. A
                    // missing privacy block leaves it not private.
                    boolean privada = activityGarmin.privacy != null && activityGarmin.privacy.typeKey != null && activityGarmin.privacy.typeKey.equals("private");

                    if(activityGarmin.startTimeGMT != null) {
                        fecha.setTime(sdfStrGps.parse(activityGarmin.startTimeGMT));
                    }

                    // `tipoArchivo` is stored on every listed activity, so `bajarActividad` later
                    // knows which export format to request.
                    actividad = new Actividad(-1, this, activityGarmin.activityId, deporte, fecha, null, false, false, tipoArchivo, titulo, descripcion);
                    actividad.setPrivada(privada);
                    // The summary values are rounded to whole numbers. For example, an average
                    // heart rate of 152.6 is stored as 153.
                    actividad.setCalorias((int) Math.round(activityGarmin.calories));
                    actividad.setDuracion((int) Math.round(activityGarmin.duration));
                    actividad.setDistancia(activityGarmin.distance);
                    actividad.setMediaCorazon((int) Math.round(activityGarmin.averageHR));
                    actividad.setMaximaCorazon((int) Math.round(activityGarmin.maxHR));
                    // Activities already collected, as judged by `Actividad.equals`, are not added
                    // twice when pages overlap.
                    if (!resultado.contains(actividad)) {
                        resultado.add(actividad);
                    }
                }

                if (activitylistGarmin.activityList.size() <= 0) {
                    break;
                }

                // Paging continues while fewer than `limit` activities are collected, so the
                // result can exceed `limit` by up to 49. For example, `limit` 60 fetches pages 0
                // and 1, giving up to 100 activities. A `limit` of 0 or less fetches one page.
                if (limit > resultado.size()) {
                    continue;
                }
                break;
            }

            // Sorting and then reversing leaves the list in the reverse of `Actividad`'s natural
            // order.
            Collections.sort(resultado);
            Collections.reverse(resultado);

            return resultado;
        } catch (Exception e) {
            // Saves the raw body that was being parsed, which is the placeholder text if no
            // request completed.
            escribirExcepciones(response);
            throw e;
        }
    }

    /**
     * Writes the activity into `getArchivoActividad()` in the format named by `tipoArchivo`, then
     * has the activity process the file. If processing throws, the file is rebuilt from the
     * service's detail samples and splits. Last, the moving time is read from the activity
     * summary.
     */
    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        String response;
        File archivoDestino = actividad.getArchivoActividad();

        // Only "tcx" and "gpx" are downloaded. Any other type goes straight to processing the
        // existing file.
        if (actividad.getTipoArchivo().equals("tcx")) {
            // `GetPageContentArchivo` returns false only on HTTP 500. Any other status writes
            // whatever body arrived.
            boolean descargado = GetPageContentArchivo("https://connect.garmin.com/modern/proxy/download-service/export/tcx/activity/" + actividad.getIdTracker(), archivoDestino);

            //Si la descarga falla se repite la petición hasta 10 veces
            int intentos = 0;
            // This makes at most 11 requests in all: the first request plus 10 retries.
            while (!descargado && intentos < 10) {
                descargado = GetPageContentArchivo("https://connect.garmin.com/modern/proxy/download-service/export/tcx/activity/" + actividad.getIdTracker(), archivoDestino);
                intentos++;
            }

            //Si no se ha podido bajar como tcx, se baja como gpx
            if (!descargado) {
                // The GPX fallback makes a single request with no retries. A 500 leaves
                // `descargado` false and the file removed.
                actividad.setTipoArchivo("gpx");
                archivoDestino = actividad.getArchivoActividad();
                descargado = GetPageContentArchivo("https://connect.garmin.com/modern/proxy/download-service/export/gpx/activity/" + actividad.getIdTracker(), archivoDestino);
            }
            //Elimina los puntos de archivos tcx con 0.00 0.00; si no se ha bajado nada, se reconstruye abajo
            if (descargado) {
                // The filter only acts on TCX Trackpoint lines. A GPX file from the fallback has
                // none, so it is copied through unchanged.
                eliminarPuntos0(archivoDestino);
            }
        } else if (actividad.getTipoArchivo().equals("gpx")) {
            boolean descargado = GetPageContentArchivo("https://connect.garmin.com/modern/proxy/download-service/export/gpx/activity/" + actividad.getIdTracker(), archivoDestino);

            //Si la descarga falla se repite la petición hasta 10 veces
            int intentos = 0;
            while (!descargado && intentos < 10) {
                descargado = GetPageContentArchivo("https://connect.garmin.com/modern/proxy/download-service/export/gpx/activity/" + actividad.getIdTracker(), archivoDestino);
                intentos++;
            }
        }
        //Si el archivo bajado no se puede procesar, se genera a partir de los detalles y las vueltas de la actividad
        try {
            // Any exception thrown while processing the downloaded file sends control to the
            // rebuild below.
            actividad.actualizarActividad(false);
        } catch (Exception e) {
            // Requests a chart size of 999999999 and a polyline size of 1. The sample metrics in
            // this response feed `rellenarArrays` as the track data.
            response = GetPageContent("https://connect.garmin.com/modern/proxy/activity-service/activity/" + actividad.getIdTracker() + "/details?maxChartSize=999999999&maxPolylineSize=1");
            ModelsGarmin.Details details = gson.fromJson(response, ModelsGarmin.Details.class);

            String tiemposVueltas = GetPageContent("https://connect.garmin.com/modern/proxy/activity-service/activity/" + actividad.getIdTracker() + "/splits");
            ModelsGarmin.Splits splits = gson.fromJson(tiemposVueltas, ModelsGarmin.Splits.class);

            // `tipoArchivo` may have been switched to gpx by the fallback above, so the rebuild
            // follows the current type, not the requested one.
            if (actividad.getTipoArchivo().equals("tcx")) {
                rellenarArrays(actividad, splits, details, archivoDestino);
            } else if (actividad.getTipoArchivo().equals("gpx")) {
                // A GPX file is made by first building a temporary `aux.tcx` in the target's
                // folder and converting it with `TcxAGpx`. The temporary file is deleted
                // afterwards.
                File archivoVuelta = new File(archivoDestino.getParent(), "aux.tcx");
                rellenarArrays(actividad, splits, details, archivoVuelta);
                new TcxAGpx().generateGpx(archivoVuelta, archivoDestino);
                archivoVuelta.delete();
            }
        }

        //Obtenemos el tiempo en movimiento
        response = GetPageContent("https://connect.garmin.com/modern/proxy/activity-service/activity/" + actividad.getIdTracker());
        // `intValue` truncates, so 1834.9 s becomes 1834. A zero or negative result is stored as
        // null. A missing summary or duration leaves the activity's previous value untouched.
        ModelsGarmin.ActivityDownloaded activityDownloaded = gson.fromJson(response, ModelsGarmin.ActivityDownloaded.class);
        if (activityDownloaded.summaryDTO != null && activityDownloaded.summaryDTO.movingDuration != null) {
            actividad.setTiempoEnMovimiento(activityDownloaded.summaryDTO.movingDuration.intValue());
            if (actividad.getTiempoEnMovimiento().intValue() <= 0) {
                actividad.setTiempoEnMovimiento(null);
            }
        }
    }

    /**
     * Uploads the activity file, then reads the new activity's id from the JSON body, or polls the
     * Location URL when the body has none. It then sends separate updates for the sport, name,
     * description, privacy and distance. Duplicate uploads, refused uploads and a missing id each
     * set `error` and return null.
     */
    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        String respuesta;
        int deporte;
        // Computed before the upload. The same key is sent as the activity type and is mapped back
        // through `getDeporte` for the returned activity, so an unmapped sport comes back as the
        // fallback sport.
        String deporteInv = getDeporteInverso(actividad.getDeporte());


        File archivo = actividad.getArchivoActividad();

        // Must be cleared before sendPostArchivo, which sets it only when the response has a
        // Location header.
        location = null;
        // Only a file name ending in "gpx" uses the .gpx endpoint; every other file is sent to the
        // .tcx endpoint.
        if (actividad.getNombreArchivo().endsWith("gpx")) {
            respuesta = sendPostArchivo("https://connect.garmin.com/modern/proxy/upload-service/upload/.gpx", archivo);
        } else {
            respuesta = sendPostArchivo("https://connect.garmin.com/modern/proxy/upload-service/upload/.tcx", archivo);
        }
        // Known refusals are found by substring search in the raw body, before any JSON parsing.
        if (respuesta.contains("\"content\":\"Duplicate Activity.\"")) {
            error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
            return null;
        }
        if (respuesta.contains("\"content\":\"The user is from EU location") || respuesta.contains("revoked consent for uploading files")) {
            error = ErrorTracker.ERROR_SUBIDA_GARMIN;
            return null;
        }

        ModelsGarmin.SubidaArchivo subidaArchivo = gson.fromJson(respuesta, ModelsGarmin.SubidaArchivo.class);
        String idTracker;
        // Takes the `internalId` of the first success. The chain of null checks covers bodies that
        // parse to null or that lack the import result.
        if (subidaArchivo != null && subidaArchivo.detailedImportResult != null && subidaArchivo.detailedImportResult.successes != null && !subidaArchivo.detailedImportResult.successes.isEmpty()) {
            idTracker = subidaArchivo.detailedImportResult.successes.get(0).internalId;
        } else { //Si no se encuentra un id, tratar de usar la location
            idTracker = null;
            // Polls once a second, at most 15 times (about 15 seconds), until the Location URL
            // answers 201 with its own Location header.
            if (location != null) {
                int i = 0;
                while (i < 15) {
                    Thread.sleep(1000);
                    idTracker = GetPageContentLocation();
                    if (idTracker != null) {
                        break;
                    }
                    i++;
                }
            }
        }

        //Si no se ha encontrado el id de la actividad (porque la petición ha ido mal)
        if (idTracker == null) {
            escribirExcepciones(respuesta);
            error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
            return null;
        }

        //Una vez que tenemos la actividad en Garmin, se actualizan sus datos

        //Actualización del tipo de actividad
        String json = "{" +
                "\"activityTypeDTO\":{" +
                "\"typeKey\":\"" + deporteInv + "\"" +
                "}," +
                "\"activityId\":" + idTracker +
                "}";
        // Each update is its own small JSON body, sent by the two-argument `sendPost` with the PUT
        // override, and none of the responses are checked. With id 123 and key k, the body is
        // `{"activityTypeDTO":{"typeKey":"k"},"activityId":123}`.
        sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);

        //Actualización de título
        if (actividad.getTitulo() != null) {
            // `escapeJava` turns quotes, backslashes, control characters and non-ASCII characters
            // into backslash escapes that JSON also accepts. This keeps the title inside the
            // hand-built JSON string.
            json = "{" +
                    "\"activityName\":\"" + StringEscapeUtils.escapeJava(actividad.getTitulo()) + "\"," +
                    "\"activityId\":" + idTracker +
                    "}";
            sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);
        } else {
            // With no title, the name becomes the entry of `Deportes.listaDeportes` at the sport
            // index, inserted without escaping.
            json = "{" +
                    "\"activityName\":\"" + Deportes.listaDeportes[actividad.getDeporte()] + "\"," +
                    "\"activityId\":" + idTracker +
                    "}";
            sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);
        }

        //Actualización de descripción
        if (actividad.getDescripcion() != null) {
            json = "{" +
                    "\"description\":\"" + StringEscapeUtils.escapeJava(actividad.getDescripcion()) + "\"," +
                    "\"activityId\":" + idTracker +
                    "}";
            sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);
        }

        //Actualización de privada
        if (actividad.isPrivada()) {
            // This only ever makes an activity private. A non-private activity sends no privacy
            // update.
            json = "{" +
                    "\"accessControlRuleDTO\":{" +
                    "\"typeKey\":\"private\"" +
                    "}," +
                    "\"activityId\":" + idTracker +
                    "}";
            sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);
        }

        //Actualización de distancia
        if (actividad.getDistancia() > 0) {
            // Distance is sent only when it is positive, as the raw double that `getDistancia`
            // returns.
            json = "{" +
                    "\"summaryDTO\":{" +
                    "\"distance\":" + actividad.getDistancia() +
                    "}," +
                    "\"activityId\":" + idTracker +
                    "}";
            sendPost("https://connect.garmin.com/modern/proxy/activity-service/activity/" + idTracker, json);
        }

        deporte = getDeporte(deporteInv);

        // The returned activity carries the new id, the type "tcx", and the sport after the round
        // trip through `deporteInv`. It copies the timing, summary values and privacy from the
        // uploaded activity.
        Actividad actividadNueva = new Actividad(-1, this, idTracker, deporte, actividad.getFechaInicio(), actividad.getTimeZone(), true, actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion());
        actividadNueva.setCalorias(actividad.getCalorias());
        actividadNueva.setDuracion(actividad.getDuracion());
        actividadNueva.setDistancia(actividad.getDistancia());
        actividadNueva.setMediaCorazon(actividad.getMediaCorazon());
        actividadNueva.setMaximaCorazon(actividad.getMaximaCorazon());
        actividadNueva.setPrivada(actividad.isPrivada());
        return actividadNueva;
    }

    /**
     * Reads the latest weight for today's date and also stores it in the inherited `peso` field.
     * Percentages are turned into grams, and masses into percentages, against the rounded total
     * weight. For example, 75000 g with 20.5 % fat gives 15375 g of fat. A muscle mass of 30000
     * gives 40.0 %.
     */
    @Override
    public Peso obtenerPeso() throws Exception {
        SimpleDateFormat sdfStr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The date is formatted in the default time zone, unlike the UTC parsers in this class.
        String response = GetPageContent("https://connect.garmin.com/modern/proxy/weight-service/weight/latest?date=" + sdfStr.format(new Date()) + "&ignorePriority=true");
        ModelsGarmin.PesoGarmin pesoGarmin = gson.fromJson(response, ModelsGarmin.PesoGarmin.class);
        Calendar fecha = Calendar.getInstance();
        // `timestampGMT` is taken as epoch milliseconds.
        fecha.setTimeInMillis(pesoGarmin.timestampGMT);
        peso = new Peso((int) Math.round(pesoGarmin.weight), fecha);
        if (pesoGarmin.bodyFat != null) {
            peso.setGrasaPorcentaje(pesoGarmin.bodyFat);
            peso.setGrasaGramos((int) Math.round(peso.getGramos() * pesoGarmin.bodyFat / 100));
        }
        if (pesoGarmin.bodyWater != null) {
            peso.setAguaPorcentaje(pesoGarmin.bodyWater);
            peso.setAguaGramos((int) Math.round(peso.getGramos() * pesoGarmin.bodyWater / 100));
        }
        if (pesoGarmin.muscleMass != null) {
            peso.setMusculoGramos((int) Math.round(pesoGarmin.muscleMass));
            peso.setMusculoPorcentaje((double) peso.getMusculoGramos() / peso.getGramos() * 100);
        }
        if (pesoGarmin.boneMass != null) {
            peso.setHuesoGramos((int) Math.round(pesoGarmin.boneMass));
            peso.setHuesoPorcentaje((double) peso.getHuesoGramos() / peso.getGramos() * 100);
        }
        if (pesoGarmin.bmi != null) {
            peso.setBmi(pesoGarmin.bmi);
        }
        return peso;
    }

    /**
     * First tries a FIT upload. When that yields no import success, it posts the weight as JSON
     * instead. It then re-reads the latest weight and sets `ERROR_GUARDAR_PESO` when
     * `PesoUtils.sonEquivalentes` rejects it with a tolerance argument of 10.
     */
    @Override
    public void guardarPeso(Peso peso) throws Exception {
        SimpleDateFormat sdfStr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        File weightFit = generarFitPeso(peso);
        String responseFit = sendPostFit("https://connect.garmin.com/modern/proxy/upload-service/upload/.fit", weightFit);
        // The temporary FIT file is removed right after the upload, before its response is parsed.
        weightFit.delete();

        ModelsGarmin.SubidaArchivo subidaArchivo = gson.fromJson(responseFit, ModelsGarmin.SubidaArchivo.class);
        if (subidaArchivo.detailedImportResult == null || subidaArchivo.detailedImportResult.successes.isEmpty()) {
            // `Locale.ENGLISH` forces a dot as the decimal separator, so 72450 g is sent as
            // "72.450". The timestamp sends only the yyyy-MM-dd part of the weight's date.
            String json = "{\"value\":" + String.format(Locale.ENGLISH, "%.3f", peso.getGramos() / 1000.0) + ",\"unitKey\":\"kg\",\"timestampGMT\":\"" + sdfStr.format(peso.getFecha().getTime()) + "\"}";
            // `false` leaves out the PUT override, so this is sent as a real POST.
            sendPost("https://connect.garmin.com/modern/proxy/weight-service/user-weight", json, false);
        }

        //Se comprueba, con un margen, que el último peso guardado coincide con el enviado
        String response = GetPageContent("https://connect.garmin.com/modern/proxy/weight-service/weight/latest?date=" + sdfStr.format(new Date()) + "&ignorePriority=true");
        ModelsGarmin.PesoGarmin pesoGuardado = gson.fromJson(response, ModelsGarmin.PesoGarmin.class);
        // The stored weight is truncated with `(int)` before the comparison.
        if (!PesoUtils.sonEquivalentes(peso.getGramos(), (int) pesoGuardado.weight, 10)) {
            error = ErrorTracker.ERROR_GUARDAR_PESO;
        }
    }

    /**
     * In this class, this is used only for the SSO login. It posts the fields URL-encoded as UTF-8
     * and returns the body with its lines joined without separators.
     */
    private String sendPost(String url, List<NameValuePair> params) throws Exception {

        HttpPost post = new HttpPost(url);

        // add header
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng," +
                "*/*;q=0.8,application/signed-exchange;v=b3");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", "https://sso.garmin.com/sso/login?" +
                "service=http%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin&" +
                "clientId=GarminConnect&" +
                "consumeServiceTicket=false&" +
                "gauthHost=https%3A%2F%2Fsso.garmin.com%2Fsso&" +
                "rememberMeShown=true&" +
                "rememberMeChecked=true");
        post.setHeader("upgrade-insecure-requests", "1");
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpResponse response = client.execute(post);

        // The body is decoded with the platform's default charset.
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent())
        );

        StringBuilder resultado = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            resultado.append(line);
        }

        return resultado.toString();
    }

    /**
     * Every metadata update goes through here, so it always carries the PUT override header.
     */
    private void sendPost(String url, String json) throws Exception {
        sendPost(url, json, true);
    }

    /**
     * Sends a JSON body as a POST. When `aniadirStringPut` is true, the x-http-method-override
     * header asks the server to treat it as a PUT. The response is not read or returned.
     */
    private void sendPost(String url, String json, boolean aniadirStringPut) throws Exception {

        HttpPost post = new HttpPost(url);

        // add header
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", "https://www.connect.garmin.com");
        post.setHeader("Content-Type", "application/json");
        post.setHeader("nk", "NT");
        if (aniadirStringPut) {
            post.setHeader("x-http-method-override", "PUT");
        }
        post.setHeader("x-requested-with", "XMLHttpRequest");

        post.setEntity(new StringEntity(json, "UTF-8"));

        client.execute(post);
    }

    //Sube un archivo de actividad, quitando antes las etiquetas Creator y Author
    private String sendPostArchivo(String url, File file) throws Exception {
        StringBuilder result;
        BufferedReader br = new BufferedReader(new FileReader(file));

        //Se copia el archivo a uno nuevo sin el contenido de las etiquetas "<Creator" y "<Author"
        String line;
        // `deleting` turns on at a line that opens Creator or Author, and turns off after the line
        // that closes it, so both boundary lines are dropped. A one-line element such as
        // `<Author>x</Author>` is dropped as well.
        boolean deleting = false;
        // The filtered copy is written next to the original with a ".new" suffix and deleted once
        // the response has been read.
        File archivoSubida = new File(file.getAbsolutePath() + ".new");
        FileWriter fw = new FileWriter(archivoSubida);

        while ((line = br.readLine()) != null) {
            if (line.contains("<Creator") || line.contains("<Author")) {
                deleting = true;
            }
            //Los deportes distintos de Running, Biking y Other se suben como Running
            if (line.contains("<Activity Sport=") && !line.contains("Running") && !line.contains("Biking") && !line.contains("Other")) {
                // For example, `<Activity Sport="Swimming">` becomes `<Activity Sport="Running">`.
                // Lines that mention Running, Biking or Other anywhere are left as they are.
                line = line.replaceFirst("<Activity Sport=\"([^<]+)\">", "<Activity Sport=\"Running\">");
            }
            if (!deleting) {
                fw.append(line).append("\n");
            }
            if (line.contains("</Creator>") || line.contains("</Author>")) {
                deleting = false;
            }
        }
        br.close();
        fw.close();

        // add header
        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("Accept", "application/json");
        post.setHeader("Accept-Language", "en-US,en;q=0.5");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", "https://connect.garmin.com/modern/import-data");
        post.setHeader("nk", "NT");

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The upload part keeps the original file name, while its bytes come from the filtered
        // copy.
        entityBuilder.addBinaryBody("file", archivoSubida, ContentType.APPLICATION_OCTET_STREAM, file.getName());

        HttpEntity multiPartEntity = entityBuilder.build();

        post.setEntity(multiPartEntity);

        HttpResponse response = client.execute(post);

        // `location` is only set when the header is present, which is why `subirActividad` clears
        // it beforehand.
        Header locationHeader = response.getFirstHeader("location");
        if (locationHeader != null) {
            location = locationHeader.getValue();
        }

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent())
        );

        result = new StringBuilder();
        String line2;
        while ((line2 = rd.readLine()) != null) {
            result.append(line2);
        }

        archivoSubida.delete();
        return result.toString();
    }

    /**
     * Sends the FIT file as is, with the same multipart layout as sendPostArchivo.
     */
    private String sendPostFit(String url, File file) throws Exception {
        HttpPost post = new HttpPost(url);

        // add header
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("Accept", "application/json");
        post.setHeader("Accept-Language", "en-US,en;q=0.5");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", "https://connect.garmin.com/modern/import-data");
        post.setHeader("nk", "NT");

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());

        HttpEntity multiPartEntity = entityBuilder.build();

        post.setEntity(multiPartEntity);

        // Unlike `sendPostArchivo`, this does not capture a Location header.
        HttpResponse response = client.execute(post);

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent())
        );

        StringBuilder resultado = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            resultado.append(line);
        }

        return resultado.toString();
    }

    /**
     * Returns the body with "\n" after every line, including the last one, unlike the POST
     * helpers, which join lines with no separator.
     */
    private String GetPageContent(String url) throws Exception {

        HttpGet request = new HttpGet(url);

        // add request header
        request.setHeader("Referer", "https://connect.garmin.com/modern/");
        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setHeader("Accept-Language", "en-US,en;q=0.5");
        request.setHeader("nk", "NT");

        HttpResponse response = client.execute(request);

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent())
        );

        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Needs `location` to be non-null, as `subirActividad` checks. It rewrites the connectapi host
     * to the proxy path and returns the last path segment of the response's Location header, but
     * only on status 201. For example, `.../activity/987` gives "987". Any other answer gives
     * null, so the caller keeps polling.
     */
    private String GetPageContentLocation() throws Exception {

        HttpGet request = new HttpGet(location.replace("https://connectapi.garmin.com/", "https://connect.garmin.com/modern/proxy/"));

        // add request header
        request.setHeader("Referer", "https://connect.garmin.com/modern/");
        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setHeader("Accept-Language", "en-US,en;q=0.5");
        request.setHeader("nk", "NT");

        HttpResponse response = client.execute(request);

        Header locationHeader = response.getFirstHeader("location");
        if (locationHeader != null && response.getStatusLine().getStatusCode() == 201) {
            return locationHeader.getValue().substring(locationHeader.getValue().lastIndexOf("/") + 1);
        }
        return null;
    }

    /**
     * On HTTP 500, it deletes the target and returns false. Any other status overwrites the target
     * with the body, every line ending in "\n", and returns true.
     */
    private Boolean GetPageContentArchivo(String url, File archivoDestino) throws Exception {

        HttpGet request = new HttpGet(url);

        // add request header
        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setHeader("Accept-Language", "en-US,en;q=0.5");
        request.setHeader("Referer", "https://connect.garmin.com/modern/");
        request.setHeader("nk", "NT");

        HttpResponse response = client.execute(request);

        if (response.getStatusLine().getStatusCode() == 500) {
            response.getEntity().consumeContent();
            archivoDestino.delete();
            return false;
        }

        try (BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent())
        );
             FileWriter destino = new FileWriter(archivoDestino, false)) {
            String line;
            while ((line = rd.readLine()) != null) {
                destino.append(line).append("\n");
            }
        }
        return true;
    }

    /**
     * Copies every input of the element with id "login-form", keeping its name and value, and
     * replaces the username, password and rememberme values. Jsoup's `attr` returns "" for a
     * missing attribute, so the switch never sees null. A page with no such element makes
     * `loginform` null and throws NullPointerException.
     */
    private List<NameValuePair> getFormParams(String html, String username, String password) {

        Document doc = Jsoup.parse(html);
        Element loginform = doc.getElementById("login-form");
        Elements inputElements = loginform.getElementsByTag("input");
        List<NameValuePair> paramList = new ArrayList<>();
        for (Element inputElement : inputElements) {
            String key = inputElement.attr("name");
            String value = inputElement.attr("value");

            switch (key) {
                case "username":
                    value = username;
                    break;
                case "password":
                    value = password;
                    break;
                case "rememberme":
                    value = "on";
                    break;
            }
            paramList.add(new BasicNameValuePair(key, value));
        }
        return paramList;
    }

    /**
     * A sport key with no mapping, including null, falls back to sport 22.
     */
    @Override
    public int getDeporte(String deporteStr) {

        Integer deporteTipo = DeportesGarmin.deportes.get(deporteStr);
        if (deporteTipo == null) {
            return 22;
        } else {
            return deporteTipo;
        }
    }

    /**
     * An unmapped sport number falls back to whatever key `deportesInverso` holds for 22.
     */
    @Override
    public String getDeporteInverso(int deporte) {

        String deporteStr = DeportesGarmin.deportesInverso.get(deporte);
        if (deporteStr == null) {
            return DeportesGarmin.deportesInverso.get(22);
        } else {
            return deporteStr;
        }
    }

    /**
     * Streams the file into a ".new" copy and buffers each Trackpoint's lines until it closes. A
     * point is dropped only when both its latitude and longitude parsed to exactly 0.0. Points
     * missing a coordinate, or with unparsable numbers, are kept. Lines outside Trackpoints are
     * copied as they are. The original is then deleted and replaced by the copy.
     */
    private static void eliminarPuntos0(File archivoOrigen) throws Exception {

        File archivoDestino = new File(archivoOrigen.getAbsolutePath() + ".new");
        BufferedReader reader = new BufferedReader(new FileReader(archivoOrigen));
        FileWriter escritorArchivoDestino = new FileWriter(archivoDestino);
        StringBuilder buffer = new StringBuilder();
        String linea;
        boolean trackPoint = false;
        Double latitud = null, longitud = null;
        while ((linea = reader.readLine()) != null) {

            if (linea.contains("<Trackpoint>")) {
                trackPoint = true;
            } else {
                if (trackPoint && linea.contains("<LatitudeDegrees>")) {
                    try {
                        latitud = Double.valueOf(linea.substring((linea.indexOf("<LatitudeDegrees>") + "<LatitudeDegrees>".length()), linea.indexOf("</LatitudeDegrees>")));
                    } catch (Exception e) {
                        /* Numero inválido, no pasa nada */
                    }
                } else if (trackPoint && linea.contains("<LongitudeDegrees>")) {
                    try {
                        longitud = Double.valueOf(linea.substring((linea.indexOf("<LongitudeDegrees>") + "<LongitudeDegrees>".length()), linea.indexOf("</LongitudeDegrees>")));
                    } catch (Exception e) {
                        /* Numero inválido, no pasa nada */
                    }
                }
            }

            if (trackPoint && linea.contains("</Trackpoint>")) {
                buffer.append(linea).append("\n");
                //Si es un punto válido se añade al archivo de destino, si es 0.00 0.00, se descarta
                if (latitud != null && longitud != null && latitud == 0.0 && longitud == 0.0) {
                    buffer.setLength(0);
                }
                escritorArchivoDestino.append(buffer);
                buffer.setLength(0);
                trackPoint = false;
                latitud = null;
                longitud = null;
            } else if (!trackPoint) {
                escritorArchivoDestino.append(linea).append("\n");
            } else {
                buffer.append(linea).append("\n");
            }
        }

        reader.close();
        escritorArchivoDestino.close();
        archivoOrigen.delete();
        archivoDestino.renameTo(archivoOrigen);
    }

    /**
     * Writes `weight.fit` in the app's files directory: one file-id message, then one weight-scale
     * message. Optional fields are set only when present, and gram values are converted to
     * kilograms, so 72450 g becomes 72.45.
     */
    private File generarFitPeso(Peso peso) {

        //Generación del archivo de peso en formato fit mediante la librería de Garmin

        //Cabecera
        File weightFit = new File(contexto.getFilesDir(), "weight.fit");
        FileEncoder weightFileEncode = new FileEncoder(weightFit, Fit.ProtocolVersion.V1_0);
        FileIdMesg file_id_mesg = new FileIdMesg();
        file_id_mesg.setManufacturer(0x0f);
        file_id_mesg.setType(com.garmin.fit.File.WEIGHT);
        file_id_mesg.setProduct(1000);
        file_id_mesg.setSerialNumber(12345L);
        weightFileEncode.write(file_id_mesg);

        //Peso
        Calendar auxFecha = (Calendar) peso.getFecha().clone();
        // A time of exactly 00:00:00 or 23:59:59 is moved to 12:00:00 on the same day. The clone
        // keeps the caller's `Calendar` unchanged.
        if ((auxFecha.get(Calendar.HOUR_OF_DAY) == 0 && auxFecha.get(Calendar.MINUTE) == 0 && auxFecha.get(Calendar.SECOND) == 0) ||
                (auxFecha.get(Calendar.HOUR_OF_DAY) == 23 && auxFecha.get(Calendar.MINUTE) == 59 && auxFecha.get(Calendar.SECOND) == 59)) {
            auxFecha.set(Calendar.HOUR_OF_DAY, 12);
            auxFecha.set(Calendar.MINUTE, 0);
            auxFecha.set(Calendar.SECOND, 0);
            auxFecha.set(Calendar.MILLISECOND, 0);
        }
        WeightScaleMesg weightScaleMesg = new WeightScaleMesg();     //WEIGHT MESSAGE
        weightScaleMesg.setTimestamp(new DateTime(auxFecha.getTime()));
        weightScaleMesg.setWeight(peso.getGramos() / 1000f);
        if (peso.getGrasaPorcentaje() != null) {
            weightScaleMesg.setPercentFat(peso.getGrasaPorcentaje().floatValue());
        }
        if (peso.getAguaPorcentaje() != null) {
            weightScaleMesg.setPercentHydration(peso.getAguaPorcentaje().floatValue());
        }
        if (peso.getHuesoGramos() != null) {
            weightScaleMesg.setBoneMass(peso.getHuesoGramos() / 1000f);
        }
        if (peso.getMusculoGramos() != null) {
            weightScaleMesg.setMuscleMass(peso.getMusculoGramos() / 1000f);
        }
        if (peso.getBmr() != null) {
            weightScaleMesg.setBasalMet(peso.getBmr().floatValue());
        }
        if (peso.getAmr() != null) {
            weightScaleMesg.setActiveMet(peso.getAmr().floatValue());
        }
        weightFileEncode.write(weightScaleMesg);

        //Al cerrar el encoder se termina de escribir el archivo
        weightFileEncode.close();

        return weightFit;
    }

    /**
     * Fills a `GeneradorTcx` with the activity's summary, one lap per split, and sample series
     * read from the detail metrics. It then writes the result to `destino`. Each series is a list
     * kept index-aligned with the timestamp list.
     */
    private void rellenarArrays(Actividad actividad, ModelsGarmin.Splits splits, ModelsGarmin.Details details, File destino) throws Exception {

        ArrayList<Double> timeE = new ArrayList<>();
        ArrayList<Double> longitudes = new ArrayList<>();
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        ArrayList<Double> velocidades = new ArrayList<>();
        ArrayList<Double> distancias = new ArrayList<>();
        ArrayList<Double> pulsaciones = new ArrayList<>();
        ArrayList<Double> cadencias = new ArrayList<>();
        ArrayList<Double> potencias = new ArrayList<>();

        String tiempoLap;

        //Generar el "tcx"
        GeneradorTcx tcx = new GeneradorTcx();
        tcx.startTime = actividad.getFechaInicio();
        tcx.calories = (double) actividad.getCalorias();
        tcx.distance = actividad.getDistancia();
        tcx.duration = (double) actividad.getDuracion();
        if (actividad.getMediaCorazon() > 0) {
            tcx.avgHeartRate = actividad.getMediaCorazon();
        }
        if (actividad.getMaximaCorazon() > 0) {
            tcx.maxHeartRate = actividad.getMaximaCorazon();
        }

        for (ModelsGarmin.LapDto lapDTO : splits.lapDTOs) {
            GeneradorTcx.Lap lap = new GeneradorTcx.Lap();

            // Adds a trailing "Z" when it is missing, so that every lap start is parsed from the
            // same string form.
            if (!lapDTO.startTimeGMT.endsWith("Z")) {
                tiempoLap = lapDTO.startTimeGMT + "Z";
            } else {
                tiempoLap = lapDTO.startTimeGMT;
            }

            lap.fechaInicioLap = CalendarUtils.getCalendarValue(tiempoLap);
            lap.fechaFinLap = (Calendar) lap.fechaInicioLap.clone();
            // The lap end is the start plus `elapsedDuration` rounded to seconds, or `duration`
            // when elapsed is missing. For example, 1799.6 gives a lap end 1800 s after the start.
            if (lapDTO.elapsedDuration != null) {
                lap.fechaFinLap.add(Calendar.SECOND, (int) Math.round(lapDTO.elapsedDuration));
            } else {
                lap.fechaFinLap.add(Calendar.SECOND, (int) Math.round(lapDTO.duration));
            }

            lap.stats = new GeneradorTcx.Stats();
            lap.stats.duration = lapDTO.duration;
            lap.stats.distance = lapDTO.distance;
            lap.stats.calories = lapDTO.calories;
            lap.stats.avgHeartRate = lapDTO.averageHR;
            lap.stats.maxHeartRate = lapDTO.maxHR;
            lap.stats.avgSpeed = lapDTO.averageSpeed;
            lap.stats.maxSpeed = lapDTO.maxSpeed;
            // Bike cadence is preferred; the general cadence is used only when the bike value is
            // null.
            lap.stats.avgCadence = lapDTO.averageBikeCadence == null ? lapDTO.averageCadence : lapDTO.averageBikeCadence;
            lap.stats.maxCadence = lapDTO.maxBikeCadence == null ? lapDTO.maxCadence : lapDTO.maxBikeCadence;
            lap.stats.avgPower = lapDTO.averagePower;
            lap.stats.maxPower = lapDTO.maxPower;
            tcx.laps.add(lap);
        }

        // The descriptors give, for each metric key, its position in every sample's metrics list.
        // Both cadence keys write to the same index, so the later one in the list wins. Keys with
        // no descriptor leave their series empty.
        if (details.metricDescriptors != null) {
            Integer timestampIndice = null, longitudIndice = null, latitudIndice = null, altitudIndice = null, speedIndice = null, distanciaIndice = null, pulsacionesIndice = null, cadenciaIndice = null, potenciaIndice = null;
            for (ModelsGarmin.MetricDescriptor metricDescriptor : details.metricDescriptors) {
                switch (metricDescriptor.key) {
                    case "directTimestamp":
                        timestampIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directLongitude":
                        longitudIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directLatitude":
                        latitudIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directElevation":
                        altitudIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directSpeed":
                        speedIndice = metricDescriptor.metricsIndex;
                        break;
                    case "sumDistance":
                        distanciaIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directHeartRate":
                        pulsacionesIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directDoubleCadence":
                        cadenciaIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directBikeCadence":
                        cadenciaIndice = metricDescriptor.metricsIndex;
                        break;
                    case "directPower":
                        potenciaIndice = metricDescriptor.metricsIndex;
                        break;
                }
            }

            // Every series that has an index grows by one value per sample, so all non-empty lists
            // keep the same length as `timeE`.
            for (ModelsGarmin.ActivityDetailMetric activityDetailMetric : details.activityDetailMetrics) {
                if (timestampIndice != null) {
                    timeE.add(activityDetailMetric.metrics.get(timestampIndice));
                }
                if (longitudIndice != null) {
                    longitudes.add(activityDetailMetric.metrics.get(longitudIndice));
                }
                if (latitudIndice != null) {
                    latitudes.add(activityDetailMetric.metrics.get(latitudIndice));
                }
                if (altitudIndice != null) {
                    altitudes.add(activityDetailMetric.metrics.get(altitudIndice));
                }
                if (speedIndice != null) {
                    velocidades.add(activityDetailMetric.metrics.get(speedIndice));
                }
                if (distanciaIndice != null) {
                    distancias.add(activityDetailMetric.metrics.get(distanciaIndice));
                }
                if (pulsacionesIndice != null) {
                    pulsaciones.add(activityDetailMetric.metrics.get(pulsacionesIndice));
                }
                if (cadenciaIndice != null) {
                    cadencias.add(activityDetailMetric.metrics.get(cadenciaIndice));
                }
                if (potenciaIndice != null) {
                    potencias.add(activityDetailMetric.metrics.get(potenciaIndice));
                }
            }
        }

        //Se eliminan los puntos cuyo timestamp es nulo o no es posterior al del punto anterior
        for (int i = 1; i < timeE.size(); i++) {
            // For example, timestamps [1000, 2000, 2000, 3000] remove index 2 from every list.
            // Stepping `i` back then compares the 3000 that moved into index 2 with 2000.
            if (timeE.get(i) != null && timeE.get(i) > timeE.get(i - 1)) {
                continue;
            }

            // The `isEmpty` check skips series the details did not provide, since those lists hold
            // nothing to remove.
            if (!longitudes.isEmpty()) {
                longitudes.remove(i);
            }
            if (!latitudes.isEmpty()) {
                latitudes.remove(i);
            }
            if (!altitudes.isEmpty()) {
                altitudes.remove(i);
            }
            if (!velocidades.isEmpty()) {
                velocidades.remove(i);
            }
            if (!distancias.isEmpty()) {
                distancias.remove(i);
            }
            if (!pulsaciones.isEmpty()) {
                pulsaciones.remove(i);
            }
            if (!cadencias.isEmpty()) {
                cadencias.remove(i);
            }
            if (!potencias.isEmpty()) {
                potencias.remove(i);
            }
            timeE.remove(i);

            i--;    //Para comprobar el siguiente por si también está mal
        }

        // One array serves as the time axis for all eight series, because every series was taken
        // from the same filtered samples.
        double[] tiempos = TrackerUtils.listToArray(timeE);
        tcx.tiemposLongitudes = tiempos;
        tcx.tiemposLatitudes = tiempos;
        tcx.tiemposAltitudes = tiempos;
        tcx.tiemposSpeeds = tiempos;
        tcx.tiemposDistances = tiempos;
        tcx.tiemposHeartRates = tiempos;
        tcx.tiemposCadences = tiempos;
        tcx.tiemposPowers = tiempos;

        tcx.longitudes = TrackerUtils.listToArray(longitudes);
        tcx.latitudes = TrackerUtils.listToArray(latitudes);
        tcx.altitudes = TrackerUtils.listToArray(altitudes);
        tcx.speeds = TrackerUtils.listToArray(velocidades);
        tcx.distances = TrackerUtils.listToArray(distancias);
        tcx.heartRates = TrackerUtils.listToArray(pulsaciones);
        tcx.cadences = TrackerUtils.listToArray(cadencias);
        tcx.powers = TrackerUtils.listToArray(potencias);

        // `generateTcx` writes the finished document to `destino`, which may be the real target or
        // the temporary `aux.tcx`.
        tcx.generateTcx(destino);
    }
}
