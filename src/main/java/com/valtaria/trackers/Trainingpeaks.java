/*
 * Connects the app's Tracker model to a remote fitness API over Apache HttpClient. iniciarSesion
 * trades the stored username and password for a bearer token and loads the user record; the
 * activity and weight calls build their URLs from that user's id and send that token, so it must
 * run first. Activities are listed from workout summaries, downloaded as per-channel sample
 * streams rebuilt into a TCX file (converted to GPX when asked), and uploaded as Base64 TCX
 * followed by a PUT that patches the new workout's JSON. Weights are read and written as timed
 * metric records whose details carry numeric type codes. Problems that are not exceptions are
 * reported through the inherited error field, not by throwing.
 */
package com.valtaria.trackers;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.deportes.DeportesTrainingpeaks;
import com.valtaria.trackers.models.ModelsTrainingpeaks;
import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TrackerUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class Trainingpeaks extends Tracker {

    /**
     * Both header values are set on every request built by the two sendPost overloads, sendPut and
     * GetPageContent.
     */
    protected final String USER_AGENT = "TPNativeAndroid";
    private final String APP_VERSION = "10.1.2.447";

    /**
     * Set by iniciarSesion from the OAuth response and sent as a Bearer header by GetPageContent,
     * the JSON sendPost and sendPut. It is null before login and after cerrarSesion, and string
     * concatenation then sends the text "Bearer null".
     */
    private String accessToken;
    /**
     * Filled at login; its userId is part of every athlete URL here, and guardarPeso also parses
     * it as a long.
     */
    private ModelsTrainingpeaks.User user;

    // ---------------------------------------------------------------------
    // Conexión
    // ---------------------------------------------------------------------

    public void init() {
        super.init();
        // Redirect following is turned off on the shared client, so a 3xx response comes back to
        // the caller as it is and its body is what gets read and parsed.
        client.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
    }

    /**
     * Sends an OAuth password grant as a form post. On failure it sets error and returns early, so
     * accessToken and user stay as they were. On success it stores the token and then fetches the
     * user profile with it.
     */
    public void iniciarSesion() throws Exception {
        String jsonResponse = sendPost("https://oauth.trainingpeaks.com/oauth/token", createLoginParams(usuario, getPasswordDescifrado()));
        ModelsTrainingpeaks.Oauth oauth = gson.fromJson(jsonResponse, ModelsTrainingpeaks.Oauth.class);
        if (oauth.error != null) {
            // "invalid_grant" is the OAuth 2 error code for rejected credentials, so it is
            // reported as wrong data instead of a connection problem; any other error text is
            // logged first.
            if (oauth.error.equals("invalid_grant"))
                error = ErrorTracker.DATOS_INCORRECTOS;
            else {
                escribirExcepciones(jsonResponse);
                error = ErrorTracker.ERROR_CONEXION;
            }
            return;
        }
        // The token must be stored before the next GET, because GetPageContent reads this field to
        // build its Authorization header.
        accessToken = oauth.access_token;
        jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/users/v3/user");
        // The profile response wraps the user object, and only that inner user is kept.
        user = gson.fromJson(jsonResponse, ModelsTrainingpeaks.Usuario.class).user;

        // urlActividades is an inherited field and is set only when login succeeds.
        urlActividades = "https://app.trainingpeaks.com/";
    }

    public void cerrarSesion() throws Exception {
        // The token is cleared first, so the following GET carries no valid token; its response is
        // read and then dropped.
        accessToken = null;
        GetPageContent("https://tpapi.trainingpeaks.com/users/v3/user");
    }

    // ---------------------------------------------------------------------
    // Sincronizar actividades
    // ---------------------------------------------------------------------

    public ArrayList<Actividad> obtenerActividades(int desde, String tipoArchivo) throws Exception {
        ArrayList<Actividad> actividades = new ArrayList<>();

        // The query range starts at the epoch and ends one day after the current date on the
        // device's default calendar, so every workout up to and including today falls inside the
        // requested window.
        SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        String jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/fitness/v1/athletes/" + user.userId + "/workouts/1970-01-01/" + fecha.format(cal.getTime()));
        Type collectionType = new TypeToken<ArrayList<ModelsTrainingpeaks.ActividadTrainingpeaks>>() {}.getType();
        List<ModelsTrainingpeaks.ActividadTrainingpeaks> listaActividades = gson.fromJson(jsonResponse, collectionType);

        for(int i=0; i< listaActividades.size(); i++) {
            ModelsTrainingpeaks.ActividadTrainingpeaks registroActividad = listaActividades.get(i);

            Calendar fechaInicio;
            // The exact start time is preferred and the workout day is the fallback. A record with
            // neither value is skipped and never reaches the returned list.
            if(registroActividad.startTime != null)
                fechaInicio = CalendarUtils.getCalendarValue(registroActividad.startTime);
            else if(registroActividad.workoutDay != null)
                fechaInicio = CalendarUtils.getCalendarValue(registroActividad.workoutDay);
            else
                continue;

            // The numeric type id is turned into a string key for the sport map, and unknown ids
            // become the fallback 22 inside getDeporte.
            int tipoDeporte = getDeporte("" + registroActividad.workoutTypeValueId);
            // Blank or whitespace-only text becomes null. The title is kept untrimmed while the
            // description is trimmed.
            String titulo = (registroActividad.title != null && ! registroActividad.title.trim().isEmpty()) ? registroActividad.title : null;
            String descripcion = (registroActividad.description != null && ! registroActividad.description.trim().isEmpty()) ? registroActividad.description.trim() : null;

            // The workoutId becomes the tracker-side id, which bajarActividad later puts into the
            // detaildata URL.
            Actividad actividad = new Actividad(-1, this, "" + registroActividad.workoutId, tipoDeporte, fechaInicio, null, false, false, tipoArchivo, titulo, descripcion);
            // A publicSettingValue of 2 means private, which matches the value
            // modificarJsonActividad writes when marking an upload private.
            actividad.setPrivada(registroActividad.publicSettingValue.equals(2));

            if(registroActividad.calories != null) {
                actividad.setCalorias(registroActividad.calories.intValue());
            }
            if(registroActividad.totalTime != null) {
                // totalTime arrives in hours, for example 1.25 × 3600 = 4500 seconds. The summary
                // has only this one time, so it fills both duration and moving time.
                actividad.setDuracion((int) Math.round(registroActividad.totalTime.doubleValue()*3600));
                actividad.setTiempoEnMovimiento((int) Math.round(registroActividad.totalTime.doubleValue()*3600));
            }
            if(registroActividad.distance != null) {
                actividad.setDistancia(registroActividad.distance);
            }
            if(registroActividad.heartRateAverage != null) {
                actividad.setMediaCorazon(registroActividad.heartRateAverage);
            }
            if(registroActividad.heartRateMaximum != null) {
                actividad.setMaximaCorazon(registroActividad.heartRateMaximum);
            }
            actividades.add(actividad);
        }
        // Sorting by Actividad's natural order and then reversing leaves the list in descending
        // natural order.
        Collections.sort(actividades);
        Collections.reverse(actividades);

        return actividades;
    }

    /**
     * Fetches the per-channel sample data for one workout and writes it to the activity's file.
     * TCX is written directly; GPX is produced through a temporary TCX file. Any other tipoArchivo
     * writes nothing.
     */
    public void bajarActividad(Actividad actividad) throws Exception {
        File archivoActividad = actividad.getArchivoActividad();

        String jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/fitness/v1/athletes/" + user.userId + "/workouts/" + actividad.getIdTracker() + "/detaildata");
        ModelsTrainingpeaks.DatosActividadTrainingpeaks datosActividadTrainingpeaks = gson.fromJson(jsonResponse, ModelsTrainingpeaks.DatosActividadTrainingpeaks.class);


        if(actividad.getTipoArchivo().equals("tcx")) {
            rellenarArrays(datosActividadTrainingpeaks, actividad, archivoActividad);
        } else if(actividad.getTipoArchivo().equals("gpx")) {
            // The intermediate TCX is written next to the target file under a fixed name,
            // converted into the target and then deleted.
            File archivoAux = new File(archivoActividad.getParent(), "aux.tcx");
            rellenarArrays(datosActividadTrainingpeaks, actividad, archivoAux);
            TcxAGpx conversor = new TcxAGpx();
            conversor.generateGpx(archivoAux, archivoActividad);
            archivoAux.delete();
        }
    }

    /**
     * Uploads the local file as Base64 and takes the first workout in the response as the created
     * one. It then GETs that workout's JSON, patches title, description, sport, privacy and totals
     * by regex, and PUTs it back. Returns a new Actividad built from the local values, or null
     * with error set on a duplicate or an empty response.
     */
    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        // Computed before the upload and mapped back through getDeporte at the end. The returned
        // sport is therefore whatever the service code maps back to, which can differ from the
        // local one when the id has no code of its own and falls back to the code for 22.
        String tipoDeporte = getDeporteInverso(actividad.getDeporte());

        File archivoActividad = actividad.getArchivoActividad();

        // The TCX is rewritten in place before encoding, so the uploaded bytes carry the corrected
        // sport and the local file stays changed afterwards.
        corregirDeporteTcx(archivoActividad);

        // NO_WRAP keeps the Base64 text on one line. Its alphabet has no quotes or backslashes, so
        // it can go into the JSON string below without escaping.
        byte[] base64Bytes = Base64.encode(loadFileAsBytesArray(archivoActividad), Base64.NO_WRAP);
        String base64String = new String(base64Bytes, StandardCharsets.UTF_8);

        // Spaces in the file name are replaced with underscores before the name is put into the
        // request.
        String nombreArchivo = archivoActividad.getName().replace(" ", "_");

        // The body is built by string concatenation with workoutDay left null.
        String jsonParams = "{\"workoutDay\":null"
                + ",\"data\":\"" + base64String + "\""
                + ",\"fileName\":\"" + nombreArchivo + "\""
                + ",\"uploadClient\":\"TP Web App\"}";
        String jsonResponse = sendPost("https://tpapi.trainingpeaks.com/fitness/v1/athletes/" + user.userId + "/workouts/filedata", jsonParams);

        // A duplicate is detected only by this substring in the raw response text, and the method
        // returns before trying to parse the text as a list.
        if (jsonResponse.contains("File has already been uploaded")) {
            error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
            return null;
        }
        Type collectionType = new TypeToken<ArrayList<ModelsTrainingpeaks.ActividadTrainingpeaks>>() {}.getType();
        List<ModelsTrainingpeaks.ActividadTrainingpeaks> listaActividades = gson.fromJson(jsonResponse, collectionType);
        // Only the first returned workout is used; any further entries are ignored.
        if (! listaActividades.isEmpty()) {
            String idActividadTrainingpeaks = "" + listaActividades.get(0).workoutId;

            jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/fitness/v1/athletes/" + user.userId + "/workouts/" + idActividadTrainingpeaks);
            // The fetched JSON is edited as text, not deserialized, so every field this code does
            // not touch goes back to the server unchanged.
            jsonParams = modificarJsonActividad(jsonResponse, actividad);
            sendPut("https://tpapi.trainingpeaks.com/fitness/v1/athletes/" + user.userId + "/workouts/" + idActividadTrainingpeaks, jsonParams);

            int idDeporte = getDeporte(tipoDeporte);

            // The returned activity copies the local values rather than reading them back from the
            // server, and its file type is always tcx because the upload sent a TCX file.
            Actividad actividadTrainingpeaks = new Actividad(-1, this, idActividadTrainingpeaks, idDeporte, actividad.getFechaInicio(), actividad.getTimeZone(), true, actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion());
            actividadTrainingpeaks.setCalorias(actividad.getCalorias());
            actividadTrainingpeaks.setDuracion(actividad.getDuracion());
            actividadTrainingpeaks.setDistancia(actividad.getDistancia());
            actividadTrainingpeaks.setMediaCorazon(actividad.getMediaCorazon());
            actividadTrainingpeaks.setMaximaCorazon(actividad.getMaximaCorazon());
            actividadTrainingpeaks.setPrivada(actividad.isPrivada());

            return actividadTrainingpeaks;
        } else {
            escribirExcepciones("listaActividades.isEmpty()");
            error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Sincronizar Pesos
    // ---------------------------------------------------------------------

    public Peso obtenerPeso() throws Exception {
        SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        String jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/metrics/v2/athletes/" + user.userId + "/timedmetrics/1970-01-01/" + fecha.format(cal.getTime()));
        Type collectionType = new TypeToken<ArrayList<ModelsTrainingpeaks.PesoTrainingpeaks>>() {}.getType();
        List<ModelsTrainingpeaks.PesoTrainingpeaks> listaPesos = gson.fromJson(jsonResponse, collectionType);

        // Busca el último peso registrado
        int pesoGramos = -1;
        Calendar pesoFecha = null;
        ModelsTrainingpeaks.PesoTrainingpeaks pesoEncontrado = null;
        // The labelled break leaves both loops at the first weight found, so an earlier record is
        // never examined once a later one has a weight.
        busqueda:
        for (int i = listaPesos.size()-1; i >= 0; i--) {
            List<ModelsTrainingpeaks.Detail> detalles = listaPesos.get(i).details;
            for (int j=0; j<detalles.size(); j++) {
                ModelsTrainingpeaks.Detail detalle = detalles.get(j);
                if(detalle.type == 9) {
                    // Kilograms become whole grams, for example "72.4" × 1000 = 72400.
                    pesoGramos = (int) Math.round(Double.parseDouble(detalle.value)*1000);
                    pesoFecha = CalendarUtils.getCalendarValue(listaPesos.get(i).timeStamp);
                    pesoEncontrado = listaPesos.get(i);
                    break busqueda;
                }
            }
        }
        // Zero or missing weight returns null. Otherwise the result is also stored in the
        // inherited peso field.
        if(pesoGramos > 0) {
            peso = new Peso(pesoGramos, pesoFecha);
            for (int j=0; j<pesoEncontrado.details.size(); j++) {
                ModelsTrainingpeaks.Detail detalle = pesoEncontrado.details.get(j);
                if(detalle.type == 2) { // % grasa
                    peso.setGrasaPorcentaje(Double.parseDouble(detalle.value));
                    // Fat grams are derived from the percentage, for example 72400 × 18.5 / 100 =
                    // 13394.
                    peso.setGrasaGramos((int) Math.round(pesoGramos * Double.parseDouble(detalle.value) / 100));
                }
                if(detalle.type == 56) { // % agua
                    peso.setAguaPorcentaje(Double.parseDouble(detalle.value));
                    peso.setAguaGramos((int) Math.round(pesoGramos * Double.parseDouble(detalle.value) / 100));
                }
                if(detalle.type == 57) { // Peso muscular
                    peso.setMusculoGramos((int) Math.round(Double.parseDouble(detalle.value) * 1000));
                    // Muscle arrives in kilograms and the percentage is derived from it, for
                    // example 30.1 kg gives 30100 g and 30100 / 72400 × 100 ≈ 41.57.
                    peso.setMusculoPorcentaje(peso.getMusculoGramos().doubleValue() / pesoGramos * 100);
                }
                if(detalle.type == 12) { // Comentario
                    peso.setComentario(detalle.value);
                }
                if(detalle.type == 14) { // BMI
                    peso.setBmi(Double.parseDouble(detalle.value));
                }
                if(detalle.type == 16) { // BMR
                    peso.setBmr(Double.parseDouble(detalle.value));
                }
            }
            return peso;
        } else {
            return null;
        }
    }

    /**
     * Looks for an existing record that holds a weight at exactly the same instant as peso's date;
     * if one exists it is replaced by PUT, otherwise a new record is POSTed. It then re-reads the
     * list and sets ERROR_GUARDAR_PESO when the latest stored weight does not match the sent value
     * within 0.1 kg.
     */
    public void guardarPeso(Peso peso) throws Exception {
        SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        String jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/metrics/v2/athletes/" + user.userId + "/timedmetrics/1970-01-01/" + fecha.format(cal.getTime()));
        Type collectionType = new TypeToken<ArrayList<ModelsTrainingpeaks.PesoTrainingpeaks>>() {}.getType();
        List<ModelsTrainingpeaks.PesoTrainingpeaks> listaPesos = gson.fromJson(jsonResponse, collectionType);

        // Busca si la fecha existe en los pesos
        long idPeso = -1;
        busqueda:
        for (int i = listaPesos.size()-1; i >= 0; i--) {
            List<ModelsTrainingpeaks.Detail> detalles = listaPesos.get(i).details;
            for (int j=0; j<detalles.size(); j++) {
                ModelsTrainingpeaks.Detail detalle = detalles.get(j);
                // The match needs the parsed timestamp to equal the date to the millisecond; any
                // difference creates a new record instead of updating the old one.
                if(detalle.type == 9 && CalendarUtils.getCalendarValue(listaPesos.get(i).timeStamp).getTimeInMillis() == peso.getFecha().getTimeInMillis()) {
                    idPeso = listaPesos.get(i).id;
                    break busqueda;
                }
            }
        }
        // The timestamp is written without a zone offset, in the formatter's default time zone.
        SimpleDateFormat fechaCompleta = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        ModelsTrainingpeaks.PesoTrainingpeaks pesoTrainingpeaks = new ModelsTrainingpeaks.PesoTrainingpeaks();
        pesoTrainingpeaks.athleteId = Long.parseLong(user.userId);
        pesoTrainingpeaks.timeStamp = fechaCompleta.format(peso.getFecha().getTime());

        pesoTrainingpeaks.details = new ArrayList<>();
        // Locale.ENGLISH forces a dot as decimal separator whatever the device locale; 72440 g
        // becomes "72.4". Each number here is sent with one decimal.
        String pesoString = String.format(Locale.ENGLISH, "%.1f", peso.getGramos() / 1000.0);
        // The weight detail is always added first; each optional field is added only when it is
        // non-null.
        pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(9, pesoString));
        if(peso.getGrasaPorcentaje() != null) {
            String valor = String.format(Locale.ENGLISH, "%.1f", peso.getGrasaPorcentaje());
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(2, valor));
        }
        if(peso.getAguaPorcentaje() != null) {
            String valor = String.format(Locale.ENGLISH, "%.1f", peso.getAguaPorcentaje());
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(56, valor));
        }
        if(peso.getMusculoGramos() != null) {
            String valor = String.format(Locale.ENGLISH, "%.1f", peso.getMusculoGramos() / 1000.0);
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(57, valor));
        }
        if(peso.getComentario() != null) {
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(12, peso.getComentario()));
        }
        if(peso.getBmi() != null) {
            String valor = String.format(Locale.ENGLISH, "%.1f", peso.getBmi());
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(14, valor));
        }
        if(peso.getBmr() != null) {
            String valor = String.format(Locale.ENGLISH, "%.1f", peso.getBmr());
            pesoTrainingpeaks.details.add(new ModelsTrainingpeaks.Detail(16, valor));
        }

        // Only a positive id counts as found, since -1 marks "no record at this date".
        if(idPeso > 0) { // Actualiza el registro del peso
            pesoTrainingpeaks.id = idPeso;
            String jsonParams = gson.toJson(pesoTrainingpeaks);
            // Writes go to the v1 metrics path while reads use v2.
            sendPut("https://tpapi.trainingpeaks.com/metrics/v1/athletes/" + user.userId + "/timedmetrics/" + idPeso, jsonParams);
        } else { // Crea el registro del peso
            String jsonParams = gson.toJson(pesoTrainingpeaks);
            sendPost("https://tpapi.trainingpeaks.com/metrics/v1/athletes/" + user.userId + "/timedmetrics", jsonParams);
        }

        // Comprueba que se ha guardado el último peso
        jsonResponse = GetPageContent("https://tpapi.trainingpeaks.com/metrics/v2/athletes/" + user.userId + "/timedmetrics/1970-01-01/" + fecha.format(cal.getTime()));
        listaPesos = gson.fromJson(jsonResponse, collectionType);

        double pesoTrackerDouble = -1;
        // This check reads the latest weight in the list, which is the one just saved only when
        // its date is the most recent.
        comprobacion:
        for (int i = listaPesos.size()-1; i >= 0; i--) {
            List<ModelsTrainingpeaks.Detail> detalles = listaPesos.get(i).details;
            for (int j=0; j<detalles.size(); j++) {
                ModelsTrainingpeaks.Detail detalle = detalles.get(j);
                if(detalle.type == 9) {
                    pesoTrackerDouble = Double.parseDouble(detalle.value);
                    break comprobacion;
                }
            }
        }
        // pesoString is compared rather than the raw grams, because the server received the value
        // rounded to one decimal.
        if (! PesoUtils.sonEquivalentes(Double.parseDouble(pesoString), pesoTrackerDouble, 0.1)) {
            error = ErrorTracker.ERROR_GUARDAR_PESO;
        }
    }

    // ---------------------------------------------------------------------
    // Funciones auxiliares
    // ---------------------------------------------------------------------

    private List<NameValuePair> createLoginParams(String username, String password) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("scope", "all"));
        params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        params.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));

        return params;
    }

    /**
     * Form-encoded POST used only for the token request; it sends no Authorization header.
     * Response lines are joined with no separator.
     */
    private String sendPost(String url, List<NameValuePair> params) throws Exception {
        HttpPost post = new HttpPost(url);

        // add header
        post.setHeader("Host", "oauth.trainingpeaks.com");
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("x-app-version", APP_VERSION);
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");

        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpResponse response = client.execute(post);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

        StringBuilder respuesta = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            respuesta.append(line);
        }
        return respuesta.toString();
    }

    /**
     * JSON POST with the bearer token. As with the form version, response lines are joined without
     * newlines before the text is returned.
     */
    private String sendPost(String url, String cuerpo) throws Exception {
        HttpPost post = new HttpPost(url);

        post.setHeader("Host", "tpapi.trainingpeaks.com");
        post.setHeader("authorization", "Bearer " + accessToken);
        post.setHeader("User-Agent", USER_AGENT);
        post.setHeader("x-app-version", APP_VERSION);
        post.setHeader("Content-Type", "application/json; charset=UTF-8");

        post.setEntity(new StringEntity(cuerpo, "UTF-8"));

        HttpResponse response = client.execute(post);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

        StringBuilder respuesta = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            respuesta.append(line);
        }
        return respuesta.toString();
    }

    /**
     * PUT with a JSON body. The response is read to the end and discarded, so callers get no
     * result and the status code is never looked at.
     */
    private void sendPut(String url, String cuerpo) throws Exception {
        HttpPut put = new HttpPut(url);

        put.setHeader("Host", "tpapi.trainingpeaks.com");
        put.setHeader("authorization", "Bearer " + accessToken);
        put.setHeader("User-Agent", USER_AGENT);
        put.setHeader("x-app-version", APP_VERSION);
        put.setHeader("Content-Type", "application/json; charset=UTF-8");

        put.setEntity(new StringEntity(cuerpo, "UTF-8"));

        HttpResponse response = client.execute(put);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        while ((rd.readLine()) != null) {
        }
    }

    /**
     * Authenticated GET that returns the body as text with a newline after each line. The status
     * code is not checked, so callers parse whatever body comes back.
     */
    private String GetPageContent(String url) throws Exception {
        HttpGet request = new HttpGet(url);

        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("x-app-version", APP_VERSION);
        request.setHeader("authorization", "Bearer " + accessToken);

        HttpResponse response = client.execute(request);

        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

        String linea;
        StringBuilder content = new StringBuilder();
        while ((linea = rd.readLine()) != null) {
            content.append(linea);
            content.append('\n');
        }
        return content.toString();
    }

    /**
     * The file size is cast to int to size the buffer, and a single read call fills it before the
     * stream is closed.
     */
    private static byte[] loadFileAsBytesArray(File file) throws Exception {
        int length = (int) file.length();

        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
        byte[] bytes = new byte[length];
        reader.read(bytes, 0, length);
        reader.close();
        return bytes;
    }

    /**
     * Looks up the service's type id as a string key; any id without a mapping returns 22.
     */
    public int getDeporte(String idTipoDeporte) {
        Integer deporte = DeportesTrainingpeaks.deportes.get(idTipoDeporte);
        return deporte != null ? deporte : 22;
    }

    /**
     * Reverse lookup; an internal id without a mapping returns the service code stored for 22.
     */
    public String getDeporteInverso(int idDeporteInterno) {
        String tipoDeporte = DeportesTrainingpeaks.deportesInverso.get(idDeporteInterno);
        return tipoDeporte != null ? tipoDeporte : DeportesTrainingpeaks.deportesInverso.get(22);
    }

    /**
     * Reads the TCX line by line into a sibling ".new" file, then deletes the original and renames
     * the copy over it. Line endings come out as "\n". A line is rewritten only when it contains
     * "<Activity Sport=" and none of the three words anywhere, so <Activity Sport="Swimming">
     * becomes Running.
     */
    private void corregirDeporteTcx(File file) throws Exception {
        // Cambia a Running los deportes del TCX que no sean Running, Biking u Other
        BufferedReader br = new BufferedReader(new FileReader(file));
        File newFile = new File(file.getAbsolutePath() + ".new");
        FileWriter fw = new FileWriter(newFile);
        String linea;
        while ((linea = br.readLine()) != null) {
            if (linea.contains("<Activity Sport=") && ! linea.contains("Running") && ! linea.contains("Biking") && ! linea.contains("Other")) {
                String regex = "<Activity Sport=\"([^<]+)\">";
                linea = linea.replaceFirst(regex, "<Activity Sport=\"Running\">");
            }
            fw.append(linea).append("\n");
        }
        br.close();
        fw.close();
        file.delete();
        newFile.renameTo(file);
    }

    /**
     * Patches the compact workout JSON as text. Each pattern ",\"field\":value,\"" matches only
     * when the field is neither first nor last and its current value contains no comma; if a
     * pattern does not match, the field is left unchanged.
     */
    private String modificarJsonActividad(String jsonParams, Actividad actividad) {
        if(actividad.getTitulo() != null && ! actividad.getTitulo().trim().isEmpty()) {
            // gson.toJson yields a quoted, escaped JSON string, and quoteReplacement stops "$" or
            // "\" in the title from being read as group references.
            jsonParams = jsonParams.replaceAll(",\"title\":[^,]*,\"", Matcher.quoteReplacement(",\"title\":" + gson.toJson(actividad.getTitulo()) + ",\""));
        }
        if(actividad.getDescripcion() != null && ! actividad.getDescripcion().trim().isEmpty()) {
            jsonParams = jsonParams.replaceAll(",\"description\":[^,]*,\"", Matcher.quoteReplacement(",\"description\":" + gson.toJson(actividad.getDescripcion()) + ",\""));
        }
        // The sport code is inserted without quotes, matching a numeric workoutTypeValueId.
        jsonParams = jsonParams.replaceAll(",\"workoutTypeValueId\":[^,]*,\"", ",\"workoutTypeValueId\":" + getDeporteInverso(actividad.getDeporte()) + ",\"");
        if(actividad.isPrivada()) {
            // Privacy is only ever set here, never cleared: a public local activity leaves both
            // fields as the server created them.
            jsonParams = jsonParams.replaceAll(",\"publicSettingValue\":[^,]*,\"", ",\"publicSettingValue\":2,\"");
            jsonParams = jsonParams.replaceAll(",\"makeWorkoutPublic\":[^,]*,\"", ",\"makeWorkoutPublic\":false,\"");
        }
        // Calories and distance replace the server values only when positive.
        if(actividad.getCalorias() > 0) {
            jsonParams = jsonParams.replaceAll(",\"calories\":[^,]*,\"", ",\"calories\":" + actividad.getCalorias() + ",\"");
        }
        if(actividad.getDistancia() > 0) {
            jsonParams = jsonParams.replaceAll(",\"distance\":[^,]*,\"", ",\"distance\":" + actividad.getDistancia() + ",\"");
        }
        if(actividad.getTiempoEnMovimiento() != null && actividad.getTiempoEnMovimiento() > 0) {
            // Seconds go back to hours, for example 4500 / 3600.0 = 1.25. The average velocity is
            // distance divided by moving seconds.
            jsonParams = jsonParams.replaceAll(",\"totalTime\":[^,]*,\"", ",\"totalTime\":" + actividad.getTiempoEnMovimiento() / 3600.0 + ",\"");
            jsonParams = jsonParams.replaceAll(",\"velocityAverage\":[^,]*,\"", ",\"velocityAverage\":" + actividad.getDistancia() / actividad.getTiempoEnMovimiento() + ",\"");
        }
        return jsonParams;
    }

    /**
     * Turns the flat channel arrays into pairs of timestamp and value lists for each kind of
     * measurement, then hands them to GeneradorTcx to write archivoNuevo. Timestamps come from the
     * MillisecondOffset channel added to the activity's start in milliseconds.
     */
    private void rellenarArrays(ModelsTrainingpeaks.DatosActividadTrainingpeaks datosActividadTrainingpeaks, Actividad actividad, File archivoNuevo) throws Exception {
        ArrayList<Double> tiempos = new ArrayList<>();
        ArrayList<Double> tiemposLongitudes = new ArrayList<>();
        ArrayList<Double> tiemposLatitudes = new ArrayList<>();
        ArrayList<Double> tiemposAltitudes = new ArrayList<>();
        ArrayList<Double> tiemposSpeeds = new ArrayList<>();
        ArrayList<Double> tiemposDistances = new ArrayList<>();
        ArrayList<Double> tiemposHeartRates = new ArrayList<>();
        ArrayList<Double> tiemposCadences = new ArrayList<>();
        ArrayList<Double> tiemposPowers = new ArrayList<>();

        ArrayList<Double> longitudes = new ArrayList<>();
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        ArrayList<Double> speeds = new ArrayList<>();
        ArrayList<Double> distances = new ArrayList<>();
        ArrayList<Double> heartRates = new ArrayList<>();
        ArrayList<Double> cadences = new ArrayList<>();
        ArrayList<Double> powers = new ArrayList<>();

        if(datosActividadTrainingpeaks.flatSamples != null && datosActividadTrainingpeaks.flatSamples.channels != null) {
            // The offset channel must be read before any other channel, because the second loop
            // looks up tiempos by sample position; hence two loops.
            for(ModelsTrainingpeaks.Channel channel: datosActividadTrainingpeaks.flatSamples.channels) {
                if(channel.name.equals("MillisecondOffset")) {
                    double timeInMillis = actividad.getFechaInicio().getTimeInMillis();
                    for(Double d: channel.samples) {
                        // Each absolute time is start plus offset, for example start S and offset
                        // 1000 gives S + 1000 ms.
                        tiempos.add(timeInMillis + d);
                    }
                    break;
                }
            }

            for(ModelsTrainingpeaks.Channel channel: datosActividadTrainingpeaks.flatSamples.channels) {

                if(channel.name.equals("Longitude")) {
                    // Sample i pairs with tiempos.get(i), so channels must align with the offset
                    // channel by position. Null samples are dropped together with their time, so
                    // value and time lists stay the same length.
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposLongitudes.add(tiempos.get(i));
                            longitudes.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Latitude")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposLatitudes.add(tiempos.get(i));
                            latitudes.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Elevation")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposAltitudes.add(tiempos.get(i));
                            altitudes.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Speed")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposSpeeds.add(tiempos.get(i));
                            speeds.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Distance")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposDistances.add(tiempos.get(i));
                            distances.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("HeartRate")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposHeartRates.add(tiempos.get(i));
                            heartRates.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Cadence")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposCadences.add(tiempos.get(i));
                            cadences.add(channel.samples.get(i));
                        }
                    }
                }
                if(channel.name.equals("Power")) {
                    for(int i=0; i<channel.samples.size(); i++) {
                        if(channel.samples.get(i) != null) {
                            tiemposPowers.add(tiempos.get(i));
                            powers.add(channel.samples.get(i));
                        }
                    }
                }
            }
        }
        // When flatSamples or its channels are null every list is empty and the TCX carries only
        // the totals below.
        GeneradorTcx generadorTcx = new GeneradorTcx();

        generadorTcx.tiemposLongitudes = TrackerUtils.listToArray(tiemposLongitudes);
        generadorTcx.tiemposLatitudes = TrackerUtils.listToArray(tiemposLatitudes);
        generadorTcx.tiemposAltitudes = TrackerUtils.listToArray(tiemposAltitudes);
        generadorTcx.tiemposSpeeds = TrackerUtils.listToArray(tiemposSpeeds);
        generadorTcx.tiemposDistances = TrackerUtils.listToArray(tiemposDistances);
        generadorTcx.tiemposHeartRates = TrackerUtils.listToArray(tiemposHeartRates);
        generadorTcx.tiemposCadences = TrackerUtils.listToArray(tiemposCadences);
        generadorTcx.tiemposPowers = TrackerUtils.listToArray(tiemposPowers);

        generadorTcx.longitudes = TrackerUtils.listToArray(longitudes);
        generadorTcx.latitudes = TrackerUtils.listToArray(latitudes);
        generadorTcx.altitudes = TrackerUtils.listToArray(altitudes);
        generadorTcx.speeds = TrackerUtils.listToArray(speeds);
        generadorTcx.distances = TrackerUtils.listToArray(distances);
        generadorTcx.heartRates = TrackerUtils.listToArray(heartRates);
        generadorTcx.cadences = TrackerUtils.listToArray(cadences);
        generadorTcx.powers = TrackerUtils.listToArray(powers);
        generadorTcx.startTime = actividad.getFechaInicio();
        // totalStats is read without a null check, so the detail response is expected to include
        // it.
        generadorTcx.calories = datosActividadTrainingpeaks.totalStats.calories;
        generadorTcx.distance = datosActividadTrainingpeaks.totalStats.distance;

        if(datosActividadTrainingpeaks.totalStats.elapsedTime != null) {
            // elapsedTime is in milliseconds, for example 3600000 / 1000.0 = 3600 seconds; when it
            // is missing, duration keeps its default.
            generadorTcx.duration = datosActividadTrainingpeaks.totalStats.elapsedTime/1000.0;
        }
        generadorTcx.avgHeartRate = datosActividadTrainingpeaks.totalStats.averageHeartRate;
        generadorTcx.maxHeartRate = datosActividadTrainingpeaks.totalStats.maximumHeartRate;
        generadorTcx.maxSpeed = datosActividadTrainingpeaks.totalStats.maximumSpeed;

        generadorTcx.generateTcx(archivoNuevo);
    }

}
