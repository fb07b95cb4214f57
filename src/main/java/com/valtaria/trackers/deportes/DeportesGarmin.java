package com.valtaria.trackers.deportes;

import java.util.HashMap;

public class DeportesGarmin {

    //Clave typeKey de Garmin Connect de cada código interno de Deportes.listaDeportes
    private static final String[] claves = {
            "running", "cycling", "lap_swimming", "walking", "hiking", "mountain_biking",
            "indoor_cycling", "treadmill_running", "open_water_swimming", "cross_country_skiing_ws",
            "resort_skiing_snowboarding_ws", "rowing", "inline_skating", "strength_training",
            "elliptical", "yoga", "multi_sport", "trail_running", "kayaking_v2", "resort_snowboarding",
            "rock_climbing", "indoor_cardio", "other"
    };
    //Otras typeKey de Garmin Connect para un deporte de claves, y su código interno
    private static final String[] variantes = {
            "road_biking", "gravel_cycling", "cyclocross", "track_cycling", "recumbent_cycling",
            "street_running", "track_running", "indoor_running", "virtual_ride", "downhill_biking",
            "casual_walking", "speed_walking", "swimming", "indoor_rowing"
    };
    private static final int[] codigosVariantes = {1, 1, 1, 1, 1, 0, 0, 7, 6, 5, 3, 3, 2, 11};

    //typeKey -> código interno
    public static final HashMap<String, Integer> deportes = new HashMap<>();
    //Código interno -> typeKey
    public static final HashMap<Integer, String> deportesInverso = new HashMap<>();

    static {
        for (int codigo = 0; codigo < claves.length; codigo++) {
            deportes.put(claves[codigo], codigo);
            deportesInverso.put(codigo, claves[codigo]);
        }
        //Las variantes solo se leen: deportesInverso se queda con la clave de claves
        for (int i = 0; i < variantes.length; i++) {
            deportes.put(variantes[i], codigosVariantes[i]);
        }
    }
}
