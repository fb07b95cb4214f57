/*
 * Converts a TCX file to GPX 1.1 by parsing it into a DOM. Each Trackpoint that has both
 * coordinates becomes a trkpt carrying its latitude, longitude, altitude, time and heart rate, and
 * all of them go into one track segment. Each value's text is copied as found, without
 * reformatting, and the result replaces the gpx file.
 */
package com.valtaria.trackers.conversores;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts a TCX file into a GPX 1.1 track with the time, position, elevation and heart rate of
 * each Trackpoint. Trackpoints without a position are left out, since a GPX point needs one.
 */
public class TcxAGpx {

    public void generateGpx(File tcx, File gpx) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for the "*" namespace lookups in texto to match TCX elements by local name.
        factory.setNamespaceAware(true);
        Document documento = factory.newDocumentBuilder().parse(tcx);

        StringBuilder resultado = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Valtaria\" xmlns=\"http://www.topografix.com/GPX/1/1\" "
                + "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n");
        // The first Id anywhere in the document becomes the GPX metadata time.
        String id = texto(documento.getDocumentElement(), "Id");
        if (id != null) {
            resultado.append("<metadata>\n<time>").append(id).append("</time>\n</metadata>\n");
        }
        resultado.append("<trk>\n<trkseg>\n");
        // Trackpoints from every lap come in document order and all go into the one trkseg.
        NodeList puntos = documento.getElementsByTagNameNS("*", "Trackpoint");
        for (int i = 0; i < puntos.getLength(); i++) {
            Element punto = (Element) puntos.item(i);
            String latitud = texto(punto, "LatitudeDegrees");
            String longitud = texto(punto, "LongitudeDegrees");
            if (latitud == null || longitud == null) {
                continue;
            }
            resultado.append("<trkpt lat=\"").append(latitud).append("\" lon=\"").append(longitud).append("\">\n");
            String altitud = texto(punto, "AltitudeMeters");
            if (altitud != null) {
                resultado.append("<ele>").append(altitud).append("</ele>\n");
            }
            resultado.append("<time>").append(texto(punto, "Time")).append("</time>\n");
            // Within a Trackpoint the first Value belongs to the heart rate, so it goes to the hr
            // extension.
            String pulso = texto(punto, "Value");
            if (pulso != null) {
                resultado.append("<extensions>\n<gpxtpx:TrackPointExtension>\n<gpxtpx:hr>").append(pulso)
                        .append("</gpxtpx:hr>\n</gpxtpx:TrackPointExtension>\n</extensions>\n");
            }
            resultado.append("</trkpt>\n");
        }
        resultado.append("</trkseg>\n</trk>\n</gpx>\n");

        try (FileWriter fw = new FileWriter(gpx, false)) {
            fw.append(resultado);
        }
    }

    //Texto del primer elemento con ese nombre (sin prefijo) dentro del dado, o null
    private static String texto(Element padre, String nombre) {
        // Searches all descendants, not only direct children, and trims the text.
        NodeList elementos = padre.getElementsByTagNameNS("*", nombre);
        return elementos.getLength() > 0 ? elementos.item(0).getTextContent().trim() : null;
    }
}
