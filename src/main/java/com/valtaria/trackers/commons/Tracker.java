package com.valtaria.trackers.commons;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;

/**
 * Base of every tracker. The caller hands in its Context, the user and the password with
 * setDatos, calls init() and then the jobs. A job that cannot be completed leaves the reason in
 * error, which getError() returns.
 */
public abstract class Tracker {

    protected HttpClient client;
    protected Gson gson;
    protected Context contexto;
    protected String usuario;
    protected ErrorTracker error;
    protected String urlActividades;
    protected Peso peso;

    // La contraseña solo se guarda cifrada, con una clave que no sale de esta instancia
    private SecretKey clave;
    private byte[] iv;
    private byte[] passwordCifrado;

    public void setDatos(Context contexto, String usuario, String password) throws Exception {
        this.contexto = contexto;
        this.usuario = usuario;
        clave = KeyGenerator.getInstance("AES").generateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, clave);
        iv = cipher.getIV();
        passwordCifrado = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
    }

    public ErrorTracker getError() {
        return error;
    }

    /**
     * The client takes the platform's proxy and trust-store settings (https.proxyHost,
     * javax.net.ssl.trustStore...), and keeps the session cookies between calls.
     */
    public void init() {
        gson = new Gson();
        client = new SystemDefaultHttpClient();
    }

    protected String getPasswordDescifrado() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, clave, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(passwordCifrado), StandardCharsets.UTF_8);
    }

    //Añade el texto, con la fecha, al registro de excepciones de la carpeta de archivos de la app
    protected void escribirExcepciones(String texto) throws Exception {
        try (FileWriter fw = new FileWriter(new File(contexto.getFilesDir(), "excepciones.txt"), true)) {
            fw.append(new Date().toString()).append(": ").append(texto).append("\n");
        }
    }

    public abstract void iniciarSesion() throws Exception;

    public abstract void cerrarSesion() throws Exception;

    public abstract ArrayList<Actividad> obtenerActividades(int limit, String tipoArchivo) throws Exception;

    public abstract void bajarActividad(Actividad actividad) throws Exception;

    public abstract Actividad subirActividad(Actividad actividad) throws Exception;

    public abstract Peso obtenerPeso() throws Exception;

    public abstract void guardarPeso(Peso peso) throws Exception;

    public abstract int getDeporte(String deporte);

    public abstract String getDeporteInverso(int deporte);
}
