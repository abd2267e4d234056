/*
 * Holds one group class as public, mutable fields, filled by one of three constructors: details
 * with descriptions, a name with an image and next start time, or a schedule row with reservation
 * counts and a reservation id. Fields that a constructor leaves unset keep Java defaults, null or
 * 0, so code reading an item must know which constructor built it.
 */
package com.peltelin.GinasioRM.library;

import android.graphics.Bitmap;

public class ClassItem {
    public String nomeAula;
    public int idAula;
    public String descricaoCurta;
    public String descricaoLonga;
    public String horas;
    public String professor;
    public String local;
    public int numVagasOcupadas;
    public int numVagasPreOcupadas;
    public int numVagasTotal;
    public int numVagasPreOcupadasTotal;
    public String duracao;
    public String horaProximaAula;
    public int idReservasAtividadesGrupo;
    public Bitmap imagem;

    /**
     * Starts at 0 whichever constructor is used; none of them sets it.
     */
    public int aulaReservada = 0;
    public String nome_imagem;

    public ClassItem(String nomeAula,
                     int idAula,
                     String descricaoCurta,
                     String descricaoLonga,
                     String horas,
                     String professor,
                     String local,
                     int numVagasOcupadas,
                     int numVagasTotal,
                     String duracao) {
        this.nomeAula = nomeAula;
        this.idAula = idAula;
        this.descricaoCurta = descricaoCurta;
        this.descricaoLonga = descricaoLonga;
        this.horas = horas;
        this.professor = professor;
        this.local = local;
        this.numVagasOcupadas = numVagasOcupadas;
        this.numVagasTotal = numVagasTotal;
        this.duracao = duracao;
    }

    /**
     * Leaves idAula, horas and every slot count at their defaults.
     */
    public ClassItem(String nomeAula,
                     String nome_imagem,
                     Bitmap imagem,
                     String horaProximaAula) {
        this.nomeAula = nomeAula;
        this.nome_imagem = nome_imagem;
        this.imagem = imagem;
        this.horaProximaAula = horaProximaAula;
    }

    /**
     * horaCompleta needs at least five characters, or substring(0,5) throws
     * StringIndexOutOfBoundsException; "18:30:00" becomes "18:30". The descriptions and the image
     * stay null.
     */
    public ClassItem(String nomeAula,
                     String horaCompleta,
                     String professor,
                     String local,
                     int numVagasOcupadas,
                     int numVagasTotal,
                     int numVagasPreOcupadas,
                     int numVagasPreOcupadasTotal,
                     int idAula,
                     String duracao,
                     int idReservasAtividadesGrupo) {
        this.nomeAula = nomeAula;
        this.horas = horaCompleta.substring(0,5);
        this.professor = professor;
        this.local = local;
        this.numVagasOcupadas = numVagasOcupadas;
        this.numVagasTotal = numVagasTotal;
        this.idAula = idAula;
        this.duracao = duracao;
        this.numVagasPreOcupadas = numVagasPreOcupadas;
        this.numVagasPreOcupadasTotal = numVagasPreOcupadasTotal;
        this.idReservasAtividadesGrupo = idReservasAtividadesGrupo;
    }



    /**
     * Writes the same field as assigning the public imagem directly.
     */
    public void setImagem(Bitmap imagem){
        this.imagem = imagem;
    }

    public Bitmap getImagem(){
        return this.imagem;
    }
}
