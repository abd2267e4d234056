/*
 * A SubPlanoTreino entry with three extra strings, series, tempo and musculoAgonista, and a clone
 * that rebuilds it through its constructor.
 */
package com.peltelin.GinasioRM.library;

public class Alongamentos extends SubPlanoTreino {

    private String series;
    private String tempo;
    private String musculoAgonista;

    /**
     * The argument order differs from the superclass: series and tempo sit between sequencia and
     * figura, and musculoAgonista between idExercicio and observacoes.
     */
    public Alongamentos(char plano, String nome, String sequencia, String series, String tempo, String figura, String especificacao, String idExercicio, String musculoAgonista, String observacoes){
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.tempo = tempo;
        this.musculoAgonista = musculoAgonista;

    }

    public String getSeries(){
        return this.series;
    }

    public String getTempo(){
        return this.tempo;
    }

    public String getMusculoAgonista(){
        return this.musculoAgonista;
    }

    /**
     * Copies field by field through the constructor instead of super.clone(), so a field added
     * later must also be passed here or the copy loses it.
     */
    @Override
    public Alongamentos clone() {

        return new Alongamentos(super.getPlano(),
                super.getNome(),
                super.getSequencia(),
                getSeries(),
                getTempo(),
                super.getFigura(),
                super.getEspecificacao(),
                super.getIdExercicio(),
                getMusculoAgonista(),
                super.getObservacoes());
    }



}
