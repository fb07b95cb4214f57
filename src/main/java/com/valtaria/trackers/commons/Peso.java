/*
 * Holds one weight reading: gramos and fecha are fixed at construction, and the optional body
 * figures and comment are set afterwards. Being boxed types, those optional values stay null until
 * a setter stores one, and null stands for unknown.
 */
package com.valtaria.trackers.commons;

import java.util.Calendar;

/**
 * A weight entry: the weight in grams at a date, and the body figures that come with it, null
 * when unknown.
 */
public class Peso {

    /**
     * Weight in grams, so 72.5 kg is 72500.
     */
    private final int gramos;
    private final Calendar fecha;
    /**
     * Percentages and gram amounts are kept apart: setting one does not derive the other, so
     * either may be null while the other is set.
     */
    private Double grasaPorcentaje;
    private Integer grasaGramos;
    private Double aguaPorcentaje;
    private Integer aguaGramos;
    private Double musculoPorcentaje;
    private Integer musculoGramos;
    private Double huesoPorcentaje;
    private Integer huesoGramos;
    /**
     * bmi, bmr and amr are stored as given, with no calculation from the weight.
     */
    private Double bmi;
    private Double bmr;
    private Double amr;
    private String comentario;

    /**
     * fecha is kept as the caller's Calendar object, not a copy, so later changes made to it show
     * here.
     */
    public Peso(int gramos, Calendar fecha) {
        this.gramos = gramos;
        this.fecha = fecha;
    }

    public int getGramos() {
        return gramos;
    }

    public Calendar getFecha() {
        return fecha;
    }

    public Double getGrasaPorcentaje() {
        return grasaPorcentaje;
    }

    public void setGrasaPorcentaje(Double grasaPorcentaje) {
        this.grasaPorcentaje = grasaPorcentaje;
    }

    public void setGrasaGramos(Integer grasaGramos) {
        this.grasaGramos = grasaGramos;
    }

    public Double getAguaPorcentaje() {
        return aguaPorcentaje;
    }

    public void setAguaPorcentaje(Double aguaPorcentaje) {
        this.aguaPorcentaje = aguaPorcentaje;
    }

    public void setAguaGramos(Integer aguaGramos) {
        this.aguaGramos = aguaGramos;
    }

    public void setMusculoPorcentaje(Double musculoPorcentaje) {
        this.musculoPorcentaje = musculoPorcentaje;
    }

    public Integer getMusculoGramos() {
        return musculoGramos;
    }

    public void setMusculoGramos(Integer musculoGramos) {
        this.musculoGramos = musculoGramos;
    }

    public void setHuesoPorcentaje(Double huesoPorcentaje) {
        this.huesoPorcentaje = huesoPorcentaje;
    }

    public Integer getHuesoGramos() {
        return huesoGramos;
    }

    public void setHuesoGramos(Integer huesoGramos) {
        this.huesoGramos = huesoGramos;
    }

    public Double getBmi() {
        return bmi;
    }

    public void setBmi(Double bmi) {
        this.bmi = bmi;
    }

    public Double getBmr() {
        return bmr;
    }

    public void setBmr(Double bmr) {
        this.bmr = bmr;
    }

    public Double getAmr() {
        return amr;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }
}
