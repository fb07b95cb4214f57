package com.valtaria.trackers.commons;

/**
 * Errors that a tracker leaves in its error field when a job cannot be completed.
 */
public enum ErrorTracker {
    DATOS_INCORRECTOS,
    ERROR_CONEXION,
    ERROR_ACTIVIDAD_DUPLICADA,
    ERROR_SUBIDA_ACTIVIDAD,
    ERROR_SUBIDA_GARMIN,
    ERROR_GUARDAR_PESO
}
