/*
 * Represents a weight-training entry of a plan. It passes the fields shared by every entry up to
 * SubPlanoTreino and keeps its own set, load and machine values as text. ListaPlanoTreino tells it
 * apart from other entries by its class simple name, and clone gives a new instance with the same
 * field values.
 */
package com.peltelin.GinasioRM.library;

public class Musculacao extends SubPlanoTreino {

    /**
     * The argument order differs from the stored fields: figura, especificacao and idExercicio
     * come after intervalo, and observacoes comes last, so positional callers must follow this
     * order.
     */
    public Musculacao (char plano,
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
                       String idExercicioAlongamento,
                       String numeroMaq,
                        String observacoes
    ){
        super(plano, nome, sequencia, figura,  especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.musculoAgonista = musculoAgonista;
        this.idExercicioAlongamento = idExercicioAlongamento;
        this.numeroMaq = numeroMaq;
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

    public String getIntervalo() {
        return this.intervalo;
    }

    public String getMusculoAgonista() {
        return this.musculoAgonista;
    }

    public String getIdExercicioAlongamento() {
        return idExercicioAlongamento;
    }

    public String getNumeroMaquina() {
        return this.numeroMaq;
    }

    /**
     * Copies field values through the getters in constructor order. The Bitmap set through
     * setImageExercise is not passed, so the copy starts with no image, and the String values are
     * shared between both objects.
     */
    @Override
    public Musculacao clone() {
        return new Musculacao(super.getPlano(),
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
                this.getIdExercicioAlongamento(),
                this.getNumeroMaquina(),
                super.getObservacoes());
    }

    /**
     * Every value, numeric-looking ones included, is kept as the text given to the constructor,
     * with no parsing or checks.
     */
    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String musculoAgonista;
    private String idExercicioAlongamento;
    private String numeroMaq;
}
