/*
 * Holds an ordered list of training-plan entries and answers lookups over it. Entries are filtered
 * by their plan letter, by their runtime class simple name (which serves as the exercise type), or
 * by name, id or sequence text. A lazily created shared instance can be fetched and dropped, while
 * the public constructors make independent lists. Lookups walk the list in insertion order, so
 * "first", "last", "next" and "previous" mean list position among matching entries. The
 * next/previous pair wraps around to the first or last match of the same type and plan, and
 * single-item lookups return null when nothing matches.
 */
package com.peltelin.GinasioRM.library;

import android.text.TextUtils;

import java.util.ArrayList;

public class ListaPlanoTreino {

    /**
     * Built on the first getSingletonInstance call and null again after removeSingletonInstance.
     */
    private static ListaPlanoTreino singletonInstance;

    public ListaPlanoTreino()
    {
        planoTreino = new ArrayList<SubPlanoTreino>();
    }

    public static ListaPlanoTreino getSingletonInstance(){
        if(singletonInstance == null){
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    /**
     * Clears the shared reference, so the next getSingletonInstance call creates a new empty list;
     * callers still holding the old instance keep using it.
     */
    public void removeSingletonInstance(){
        singletonInstance = null;
    }

    /**
     * Copies the given entries' references into a new list, so later adding to or removing from p
     * does not change this list, though the entries themselves are shared.
     */
    public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> p)
    {
        planoTreino = new ArrayList<SubPlanoTreino>(p);
    }

    public void insereExercicio(SubPlanoTreino p)
    {
        planoTreino.add(p);
    }

    /**
     * Returns a new list, in list order, of every entry whose plan letter equals plano; it is
     * empty when none match.
     */
    public  ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        ArrayList<SubPlanoTreino> listaAux = new ArrayList<SubPlanoTreino>();

        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getPlano() == plano){
                listaAux.add(subplanoTreino);
            }
        }
        return listaAux;
    }

    public int receberExerciciosPorPlano(char plano) {
        int count = 0;
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getPlano() == plano){
                count ++;
            }
        }
        return count;
    }

    /**
     * Same as receberListaExercicios but also drops entries whose class simple name is exactly
     * "Alongamentos".
     */
    public  ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char plano) {
        ArrayList<SubPlanoTreino> listaAux = new ArrayList<SubPlanoTreino>();

        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getPlano() == plano && !subplanoTreino.getClass().getSimpleName().equals("Alongamentos")){
                listaAux.add(subplanoTreino);
            }
        }
        return listaAux;
    }

    /**
     * Throws IndexOutOfBoundsException for an index below 0 or not less than receberTamanho().
     */
    public SubPlanoTreino receberExerciciosPorIndice(int index) {
        return this.planoTreino.get(index);
    }

    /**
     * The type match here is case-sensitive, while the id match ignores case.
     */
    public SubPlanoTreino receberExercicioPorId(String tipoExercicio, char plano, String idExercicio) {

        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano && subplanoTreino.getIdExercicio().equalsIgnoreCase(idExercicio)){
                return subplanoTreino;
            }
        }
        return null;
    }

    /**
     * sequencia is parsed as an integer for each type/plan match, so a non-numeric value throws
     * NumberFormatException. Example: matches stored with sequences 1, 2, 3 and sequenciaExercicio
     * 2 return the one with 3; with 3 nothing is greater, so the search wraps to the first match,
     * sequence 1.
     */
    public SubPlanoTreino receberProximoExercicio(String tipoExercicio, int sequenciaExercicio, char plano){
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano && Integer.parseInt(subplanoTreino.getSequencia()) > sequenciaExercicio){
                return subplanoTreino;
            }
        }

        // This is null when there is no entry of this type and plan at all.
        return receberPrimeiroExercicio(tipoExercicio, plano);
    }

    /**
     * Overwrites the candidate with each match below sequenciaExercicio, so the last such match in
     * list order wins. Example: sequences 1, 2, 3 and value 2 give 1; value 1 finds none and wraps
     * to the last match, sequence 3.
     */
    public SubPlanoTreino receberAnteriorExercicio (String tipoExercicio, int sequenciaExercicio, char plano){
        SubPlanoTreino subPlanoTreinoAux = null;
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano && Integer.parseInt(subplanoTreino.getSequencia()) < sequenciaExercicio){
                subPlanoTreinoAux= subplanoTreino;
            }
        }
        if(subPlanoTreinoAux != null){
            return subPlanoTreinoAux;
        }
        return receberUltimoExercicio(tipoExercicio, plano);

    }

    public SubPlanoTreino receberPrimeiroExercicio(String tipoExercicio, char plano){
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano){
                return subplanoTreino;
            }
        }
        return null;
    }


    /**
     * Scans the whole list and keeps the final match, or null if there is none.
     */
    public SubPlanoTreino receberUltimoExercicio(String tipoExercicio, char plano){
        SubPlanoTreino subplanoTreinoRetorno = null;
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano){
                subplanoTreinoRetorno = subplanoTreino;
            }
        }
        return subplanoTreinoRetorno;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null name finds the first entry with a null
     * name.
     */
    public String receberIdExerciciosPorNome(String nomeExercicio) {
        for(SubPlanoTreino p : this.planoTreino) {
            if(TextUtils.equals(p.getNome(), nomeExercicio)){
                return p.getIdExercicio();
            }
        }
        return null;
    }

    public int receberExerciciosPorTipo(String tipoExercicio, char plano) {
        int count = 0;
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getClass().getSimpleName().equals(tipoExercicio) && subplanoTreino.getPlano() == plano){
                count++;
            }
        }
        return count;
    }


    /**
     * Returns a two-item list (specification, then agonist muscle) for the first entry whose name
     * equals nomeExercicio exactly, or null if none does. The class name chooses the cast, and any
     * class other than TreinoFuncional or Musculacao goes to the Alongamentos branch.
     */
    public ArrayList<String> receberEspecificacaoExercicios(String nomeExercicio) {
        ArrayList<String> exercicioAux = new ArrayList<>();
        for(SubPlanoTreino subplanoTreino : this.planoTreino) {
            if(subplanoTreino.getNome().equals(nomeExercicio)){
                exercicioAux.add(subplanoTreino.getEspecificacao());
                String tipoClasse = subplanoTreino.getClass().getSimpleName();

                if(tipoClasse.equalsIgnoreCase("TreinoFuncional")){
                    exercicioAux.add(((TreinoFuncional)subplanoTreino).getMusculoAgonista());
                } else if(tipoClasse.equalsIgnoreCase("Musculacao")){
                    exercicioAux.add(((Musculacao)subplanoTreino).getMusculoAgonista());
                } else {
                    exercicioAux.add(((Alongamentos)subplanoTreino).getMusculoAgonista());
                }
                return exercicioAux;
            }
        }
        return null;
    }

    /**
     * Unlike the lookups above, the type comparison here ignores case, so "musculacao" matches
     * Musculacao entries.
     */
    public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String tipoExercicio, char plano) {
        ArrayList<SubPlanoTreino> listaRetorno = new ArrayList<SubPlanoTreino>();

        for(SubPlanoTreino subPlanoTreino :  this.planoTreino){
            if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase(tipoExercicio) &&
               subPlanoTreino.getPlano() == plano ){
                listaRetorno.add(subPlanoTreino);
            }
        }
        return listaRetorno;
    }

    /**
     * Compares the sequence as text, ignoring case, so "01" does not match "1".
     */
    public SubPlanoTreino receberExerciciosPelaSequencia(String tipoExercicio, char plano, String sequencia) {
        for(SubPlanoTreino subPlanoTreino :  this.planoTreino){
            if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase(tipoExercicio) &&
                    subPlanoTreino.getPlano() == plano && subPlanoTreino.getSequencia().equalsIgnoreCase(sequencia) ){
                return subPlanoTreino;
            }
        }
        return null;
    }

    /**
     * Matches on name instead of plano, and all three comparisons ignore case.
     */
    public SubPlanoTreino receberExerciciosPelaSequenciaNome(String tipoExercicio, String nome, String sequencia) {
        for(SubPlanoTreino subPlanoTreino :  this.planoTreino){
            if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase(tipoExercicio) &&
                    subPlanoTreino.getNome().equalsIgnoreCase(nome) && subPlanoTreino.getSequencia().equalsIgnoreCase(sequencia) ){
                return subPlanoTreino;
            }
        }
        return null;
    }

    /**
     * Gives the same positional access as receberExerciciosPorIndice.
     */
    public SubPlanoTreino receberExercicioPorId(int index) {
        return planoTreino.get(index);
    }

    public int receberTamanho() {
        return planoTreino.size();
    }


    /**
     * Keeps entries in insertion order, and duplicates are kept because insereExercicio only
     * appends.
     */
    private ArrayList<SubPlanoTreino> planoTreino;
}
