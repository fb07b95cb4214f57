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

    //typeKey -> código interno
    public static final HashMap<String, Integer> deportes = new HashMap<>();
    //Código interno -> typeKey
    public static final HashMap<Integer, String> deportesInverso = new HashMap<>();

    static {
        for (int codigo = 0; codigo < claves.length; codigo++) {
            deportes.put(claves[codigo], codigo);
            deportesInverso.put(codigo, claves[codigo]);
        }
    }
}
