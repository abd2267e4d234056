/*
 * Base for every plan entry. It holds the plan letter, name, sequence text, image name,
 * specification, id and notes that ListaPlanoTreino filters on, plus an optional decoded image.
 * Subclasses add their own values and must implement clone.
 */
package com.peltelin.GinasioRM.library;

import android.graphics.Bitmap;

public abstract class SubPlanoTreino {

    public SubPlanoTreino(
            char plano,
            String nome,
            String sequencia,
            String figura,
            String especificacao,
            String idExercicio,
            String observacoes
    ){
        this.plano = plano;
        this.nome = nome;
        // sequencia stays as text here, and ListaPlanoTreino parses it with Integer.parseInt when
        // stepping between entries.
        this.sequencia = sequencia;
        this.figura = figura;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
    }

    public char getPlano(){
        return plano;
    }

    public String getNome(){
        return nome;
    }

    public String getSequencia() {
        return sequencia;
    }

    public String getFigura() {
        return figura;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    private char plano;
    private String nome;
    private String sequencia;
    private String figura;
    /**
     * Redeclared abstract with a covariant return, so each subclass returns its own type without a
     * cast.
     */
    @Override
    public abstract SubPlanoTreino clone();
    private String especificacao;
    private String observacoes;
    private String idExercicio;

    /**
     * The constructor does not set this, so it stays null until setImageExercise is called.
     */
    private Bitmap imageExercise;

    public void setImageExercise(Bitmap imageExercise) {
        this.imageExercise = imageExercise;
    }

    public Bitmap getImageExercise() {
        return imageExercise;
    }
}
