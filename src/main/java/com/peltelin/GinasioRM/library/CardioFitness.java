/*
 * A SubPlanoTreino entry with four extra strings, tempo, velocidade, inclinacaiNivel and FCT, and
 * a clone that rebuilds it through its constructor.
 */
package com.peltelin.GinasioRM.library;

public class CardioFitness extends SubPlanoTreino{
    private String tempo;
    private String velocidade;
    private String inclinacaiNivel;
    private String FCT;

    /**
     * The parameter inclinacaoNivel is stored in the field inclinacaiNivel, which
     * getInclinacaoNivel returns. All four extras come between sequencia and figura.
     */
    public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel, String FCT, String figura, String especificacao, String idExercicio, String observacoes){
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaiNivel = inclinacaoNivel;
        this.FCT = FCT;
    }

    public String getTempo(){
        return this.tempo;
    }

    public String getVelocidade(){
        return this.velocidade;
    }

    public String getInclinacaoNivel(){
        return this.inclinacaiNivel;
    }

    public String getFCT(){
        return this.FCT;
    }

    /**
     * The getters must follow the constructor order; since every argument is a String, a wrong
     * order still compiles and silently swaps values.
     */
    @Override
    public CardioFitness clone() {

        return new CardioFitness(super.getPlano(),
                super.getNome(),
                super.getSequencia(),
                getTempo(),
                getVelocidade(),
                getInclinacaoNivel(),
                getFCT(),
                super.getFigura(),
                super.getEspecificacao(),
                super.getIdExercicio(),
                super.getObservacoes());
    }

}
