/*
 * STAND-IN for Garmin Connect and TrainingPeaks, which cannot be reached here. One HTTPS server,
 * whose certificate (stubs/standin.p12) names the services' hosts, serves both and routes by the
 * Host header; a CONNECT proxy on 127.0.0.1 tunnels every CONNECT to it. The trackers reach it
 * through the JVM's https.proxyHost/https.proxyPort and javax.net.ssl.trustStore settings.
 * One account (user and password) is kept; everything else lives in memory.
 */
package com.valtaria.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorStandIn {

    static final Gson gson = new GsonBuilder().serializeNulls().create();

    private final HttpsServer servidor;
    private final ServerSocket proxy;
    private final GarminStandIn garmin;
    private final TrainingpeaksStandIn trainingpeaks;

    //java ... ServidorStandIn PUERTO USUARIO CONTRASEÑA
    public static void main(String[] args) throws Exception {
        ServidorStandIn standIn = new ServidorStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in de Garmin Connect y TrainingPeaks: proxy CONNECT en 127.0.0.1:" + standIn.getPuertoProxy());
    }

    /** Starts both servers; puertoProxy 0 takes a free port. */
    public ServidorStandIn(int puertoProxy, String usuario, String password) throws Exception {
        garmin = new GarminStandIn(usuario, password);
        trainingpeaks = new TrainingpeaksStandIn(usuario, password);

        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            almacen.load(in, "standin".toCharArray());
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);

        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", intercambio -> {
            try {
                String host = intercambio.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                if (host.endsWith("garmin.com")) {
                    garmin.atender(intercambio, host);
                } else {
                    trainingpeaks.atender(intercambio, host);
                }
            } catch (Exception e) {
                e.printStackTrace();
                responder(intercambio, 500, "text/plain", String.valueOf(e));
            }
        });
        servidor.start();

        proxy = new ServerSocket(puertoProxy, 50, InetAddress.getLoopbackAddress());
        Thread aceptador = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket cliente = proxy.accept();
                    new Thread(() -> tunel(cliente)).start();
                } catch (IOException e) {
                    //Proxy cerrado
                }
            }
        });
        aceptador.setDaemon(true);
        aceptador.start();
    }

    public int getPuertoProxy() {
        return proxy.getLocalPort();
    }

    //Entradas de peso que guarda TrainingPeaks
    public int pesosTrainingpeaks() {
        return trainingpeaks.pesos.size();
    }

    //Garmin responde 500 a toda exportación tcx o gpx, como cuando falla al generarla
    public void fallarExportacionesGarmin() {
        garmin.exportacionesFallan = true;
    }

    public void parar() throws IOException {
        proxy.close();
        servidor.stop(0);
    }

    //Lee la petición CONNECT y une el cliente con el servidor HTTPS, sea cual sea el host pedido
    private void tunel(Socket cliente) {
        // Unlike a standard CONNECT proxy, which opens a connection to the host and port named in
        // the request line, this one never parses that line: it reads bytes until four CR or LF
        // bytes come in a row (the blank line after the headers), then always connects to the
        // local HTTPS server.
        try (Socket destino = new Socket(InetAddress.getLoopbackAddress(), servidor.getAddress().getPort())) {
            InputStream in = cliente.getInputStream();
            int fin = 0;
            while (fin < 4) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                fin = (b == '\r' || b == '\n') ? fin + 1 : 0;
            }
            cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread subida = new Thread(() -> copiar(cliente, destino));
            subida.start();
            copiar(destino, cliente);
            subida.join();
        } catch (Exception e) {
            //Conexión cerrada
        } finally {
            try {
                cliente.close();
            } catch (IOException e) {
                //Ya cerrada
            }
        }
    }

    private static void copiar(Socket origen, Socket destino) {
        try {
            origen.getInputStream().transferTo(destino.getOutputStream());
            destino.shutdownOutput();
        } catch (IOException e) {
            //Conexión cerrada
        }
    }

    static byte[] leerCuerpo(HttpExchange intercambio) throws IOException {
        return intercambio.getRequestBody().readAllBytes();
    }

    static JsonObject cuerpoJson(HttpExchange intercambio) throws IOException {
        return JsonParser.parseString(new String(leerCuerpo(intercambio), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    //Campos de un formulario o de una query string
    static Map<String, String> campos(String texto) {
        Map<String, String> campos = new HashMap<>();
        if (texto != null) {
            for (String par : texto.split("&")) {
                String[] partes = par.split("=", 2);
                campos.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8), partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
        }
        return campos;
    }

    static void responderJson(HttpExchange intercambio, int estado, Object cuerpo) throws IOException {
        responder(intercambio, estado, "application/json", gson.toJson(cuerpo));
    }

    static void responder(HttpExchange intercambio, int estado, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        intercambio.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(bytes);
        }
    }
}
