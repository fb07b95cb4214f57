/*
 * Fixes the sport names behind the internal sport codes. A code is the index of its name in
 * listaDeportes, so codes run from 0 to 22, and moving an entry would change what every stored
 * code means.
 */
package com.valtaria.trackers.deportes;

/**
 * Only a holder for the static array; it has no state of its own.
 */
public class Deportes {

    /**
     * Sport names by internal code. 22 ("Otro") is the fallback for any sport a service does not
     * map.
     */
    public static final String[] listaDeportes = {
            "Carrera",              // 0
            "Ciclismo",             // 1
            "Natación",             // 2
            "Caminata",             // 3
            "Senderismo",           // 4
            "Ciclismo de montaña",  // 5
            "Ciclismo en rodillo",  // 6
            "Cinta de correr",      // 7
            "Aguas abiertas",       // 8
            "Esquí de fondo",       // 9
            "Esquí alpino",         // 10
            "Remo",                 // 11
            "Patinaje",             // 12
            "Fuerza",               // 13
            "Elíptica",             // 14
            "Yoga",                 // 15
            "Triatlón",             // 16
            "Carrera de montaña",   // 17
            "Kayak",                // 18
            "Snowboard",            // 19
            "Escalada",             // 20
            "Cardio",               // 21
            "Otro"                  // 22
    };
}
