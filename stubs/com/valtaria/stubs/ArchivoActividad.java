/*
 * STAND-IN part: an activity file (TCX or GPX) uploaded to one of the stand-in services, read the
 * way a service reads it: sport, laps, points and the summary figures computed from them.
 */
package com.valtaria.stubs;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ArchivoActividad {

    static class Punto {
        long tiempo;
        Double latitud, longitud, altitud, distancia, pulso, velocidad;
    }

    static class Vuelta {
        long inicio;
        double duracion, distancia, calorias;
        Integer pulsoMedio, pulsoMaximo;
    }

    final byte[] contenido;
    final String formato;
    String deporte = "Other";
    final List<Punto> puntos = new ArrayList<>();
    final List<Vuelta> vueltas = new ArrayList<>();
    long inicio;
    double duracion, distancia, calorias, tiempoEnMovimiento, velocidadMaxima;
    Integer pulsoMedio, pulsoMaximo;

    ArchivoActividad(byte[] contenido, String formato) throws Exception {
        this.contenido = contenido;
        this.formato = formato;
        boolean tcx = formato.equals("tcx");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document documento = factory.newDocumentBuilder().parse(new ByteArrayInputStream(contenido));

        NodeList actividades = documento.getElementsByTagNameNS("*", "Activity");
        if (actividades.getLength() > 0) {
            deporte = ((Element) actividades.item(0)).getAttribute("Sport");
        }
        NodeList nodos = documento.getElementsByTagNameNS("*", tcx ? "Trackpoint" : "trkpt");
        double distanciaAcumulada = 0;
        for (int i = 0; i < nodos.getLength(); i++) {
            Element nodo = (Element) nodos.item(i);
            Punto punto = new Punto();
            punto.tiempo = Instant.parse(texto(nodo, tcx ? "Time" : "time")).toEpochMilli();
            punto.latitud = numero(tcx ? texto(nodo, "LatitudeDegrees") : nodo.getAttribute("lat"));
            punto.longitud = numero(tcx ? texto(nodo, "LongitudeDegrees") : nodo.getAttribute("lon"));
            punto.altitud = numero(texto(nodo, tcx ? "AltitudeMeters" : "ele"));
            punto.distancia = numero(texto(nodo, "DistanceMeters"));
            punto.pulso = numero(texto(nodo, tcx ? "Value" : "hr"));
            Punto anterior = puntos.isEmpty() ? null : puntos.get(puntos.size() - 1);
            //Los GPX no traen distancia: se acumula la recorrida entre posiciones
            if (punto.distancia == null && punto.latitud != null && anterior != null && anterior.latitud != null) {
                distanciaAcumulada += metros(anterior.latitud, anterior.longitud, punto.latitud, punto.longitud);
                punto.distancia = distanciaAcumulada;
            }
            if (anterior != null && punto.distancia != null && anterior.distancia != null && punto.tiempo > anterior.tiempo) {
                punto.velocidad = (punto.distancia - anterior.distancia) * 1000 / (punto.tiempo - anterior.tiempo);
                velocidadMaxima = Math.max(velocidadMaxima, punto.velocidad);
                //En movimiento mientras avanza a más de 0,5 m/s
                if (punto.velocidad > 0.5) {
                    tiempoEnMovimiento += (punto.tiempo - anterior.tiempo) / 1000.0;
                }
            }
            puntos.add(punto);
        }
        if (puntos.isEmpty()) {
            throw new Exception("El archivo no tiene puntos");
        }
        inicio = puntos.get(0).tiempo;
        duracion = (puntos.get(puntos.size() - 1).tiempo - inicio) / 1000.0;
        int sumaPulso = 0, puntosPulso = 0;
        for (Punto punto : puntos) {
            if (punto.distancia != null) {
                distancia = Math.max(distancia, punto.distancia);
            }
            if (punto.pulso != null) {
                sumaPulso += punto.pulso;
                puntosPulso++;
                pulsoMaximo = Math.max(pulsoMaximo == null ? 0 : pulsoMaximo, punto.pulso.intValue());
            }
        }
        pulsoMedio = puntosPulso > 0 ? Math.round((float) sumaPulso / puntosPulso) : null;

        NodeList laps = documento.getElementsByTagNameNS("*", "Lap");
        for (int i = 0; i < laps.getLength(); i++) {
            Element lap = (Element) laps.item(i);
            Vuelta vuelta = new Vuelta();
            vuelta.inicio = Instant.parse(lap.getAttribute("StartTime")).toEpochMilli();
            vuelta.duracion = numero(texto(lap, "TotalTimeSeconds"));
            vuelta.distancia = numero(texto(lap, "DistanceMeters"));
            Double caloriasVuelta = numero(texto(lap, "Calories"));
            vuelta.calorias = caloriasVuelta == null ? 0 : caloriasVuelta;
            vueltas.add(vuelta);
            calorias += vuelta.calorias;
        }
        //Sin vueltas (GPX), una sola con todo
        if (vueltas.isEmpty()) {
            Vuelta vuelta = new Vuelta();
            vuelta.inicio = inicio;
            vuelta.duracion = duracion;
            vuelta.distancia = distancia;
            vueltas.add(vuelta);
        }
        for (Vuelta vuelta : vueltas) {
            // Every lap gets the average and maximum heart rate of the whole activity, while a
            // real service works them out from the points of each lap.
            vuelta.pulsoMedio = pulsoMedio;
            vuelta.pulsoMaximo = pulsoMaximo;
        }
    }

    private static String texto(Element padre, String nombre) {
        NodeList elementos = padre.getElementsByTagNameNS("*", nombre);
        return elementos.getLength() > 0 ? elementos.item(0).getTextContent().trim() : null;
    }

    private static Double numero(String texto) {
        return texto == null || texto.isEmpty() ? null : Double.valueOf(texto);
    }

    private static double metros(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
