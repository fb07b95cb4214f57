package com.valtaria.utils;

import java.util.List;

public class TrackerUtils {

    //Los valores nulos de la lista pasan a ser NaN, que GeneradorTcx no escribe
    public static double[] listToArray(List<Double> lista) {
        double[] array = new double[lista.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = lista.get(i) != null ? lista.get(i) : Double.NaN;
        }
        return array;
    }
}
