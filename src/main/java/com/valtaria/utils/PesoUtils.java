package com.valtaria.utils;

public class PesoUtils {

    //Dos pesos son equivalentes si no se diferencian en más del margen
    public static boolean sonEquivalentes(int peso1, int peso2, int margen) {
        return Math.abs(peso1 - peso2) <= margen;
    }

    public static boolean sonEquivalentes(double peso1, double peso2, double margen) {
        return Math.abs(peso1 - peso2) <= margen;
    }
}
