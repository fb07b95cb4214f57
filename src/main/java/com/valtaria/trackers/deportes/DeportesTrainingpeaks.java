package com.valtaria.trackers.deportes;

import java.util.HashMap;

public class DeportesTrainingpeaks {

    //workoutTypeValueId de TrainingPeaks y el código interno que le corresponde
    private static final String[] ids = {"3", "2", "1", "13", "8", "11", "12", "9", "4", "5", "100"};
    private static final int[] codigos = {0, 1, 2, 3, 5, 9, 11, 13, 16, 21, 22};
    //Códigos internos sin workoutTypeValueId propio, y el del deporte de TrainingPeaks que los incluye
    private static final int[] codigosSinId = {4, 6, 7, 8, 14, 17};
    private static final String[] idsCodigosSinId = {"13", "2", "3", "1", "5", "3"};

    //workoutTypeValueId -> código interno
    public static final HashMap<String, Integer> deportes = new HashMap<>();
    //Código interno -> workoutTypeValueId
    public static final HashMap<Integer, String> deportesInverso = new HashMap<>();

    static {
        for (int i = 0; i < ids.length; i++) {
            deportes.put(ids[i], codigos[i]);
            deportesInverso.put(codigos[i], ids[i]);
        }
        //Solo se envían: deportes se queda con un código por workoutTypeValueId
        for (int i = 0; i < codigosSinId.length; i++) {
            deportesInverso.put(codigosSinId[i], idsCodigosSinId[i]);
        }
    }
}
