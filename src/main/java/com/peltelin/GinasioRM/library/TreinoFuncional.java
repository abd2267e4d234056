/*
 * Represents a functional-training entry. It passes the shared fields to SubPlanoTreino and keeps
 * its own series, load, repetitions, rest interval, agonist muscle and time as text. It has no
 * stretch id or machine number, and ListaPlanoTreino recognizes it by its class simple name.
 */
package com.peltelin.GinasioRM.library;

public class TreinoFuncional extends SubPlanoTreino {

    /**
     * The parameter order mirrors Musculacao's up to musculoAgonista, then takes tempo before
     * observacoes.
     */
    public TreinoFuncional(
                            char plano,
                    String nome,
                    String sequencia,
                    String series,
                    String carga,
                    String repeticoes,
                    String intervalo,
                    String figura,
                    String especificacao,
                    String idExercicio,
                    String musculoAgonista,
                    String tempo,
                           String observacoes
    ){
        super(plano, nome, sequencia, figura,  especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.musculoAgonista = musculoAgonista;
        this.tempo = tempo;

    }

    public String getSeries() {
        return this.series;
    }


    public String getCarga() {
        return this.carga;
    }

    public String getRepeticoes() {
        return this.repeticoes;
    }

    public String getIntervalo() { return this.intervalo; }

    public String getTempo() {
        return this.tempo;
    }

    public String getMusculoAgonista() {
        return this.musculoAgonista;
    }

    /**
     * Rebuilds the object from getter values in constructor order. The image set through
     * setImageExercise is not copied, so the clone has none.
     */
    @Override
    public TreinoFuncional clone() {
        return new TreinoFuncional(super.getPlano(),
                super.getNome(),
                super.getSequencia(),
                this.getSeries(),
                this.getCarga(),
                this.getRepeticoes(),
                this.getIntervalo(),
                super.getFigura(),
                super.getEspecificacao(),
                super.getIdExercicio(),
                this.getMusculoAgonista(),
                this.getTempo(),
                super.getObservacoes());
    }

    /**
     * Values are stored exactly as passed, including null, with no parsing.
     */
    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String musculoAgonista;
    private String tempo;

}
