/*
 * Builds an image URL for each exercise of a training plan and hands every one to an ImageLoader,
 * all aimed at the same image button. The constructor stores its inputs, creates the loader with
 * the first exercise and starts loading at once, so building the adapter is enough to start every
 * image load.
 */
package com.peltelin.GinasioRM.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.peltelin.GinasioRM.library.Constants;
import com.peltelin.GinasioRM.library.ListaPlanoTreino;
import com.peltelin.GinasioRM.library.SubPlanoTreino;

public class LazyAdapter {

    private Activity activity;
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    private SubPlanoTreino firstExercise;
    public ImageButton bt_imagemExercicio;
    private ListaPlanoTreino planoTreino;

    public LazyAdapter(Activity a, ListaPlanoTreino planoTreino, ImageButton bt_imagemExercicio, SubPlanoTreino firstExercise) {
        this.firstExercise = firstExercise;
        this.planoTreino = planoTreino;
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(), firstExercise);
        this.bt_imagemExercicio = bt_imagemExercicio;


        // Runs after bt_imagemExercicio is assigned, since every DisplayImage call below uses that
        // button.
        getImagesOfExercises();

    }

    public void getImagesOfExercises(){

        int tamanho = planoTreino.receberTamanho();

        for(int i=0; i<tamanho; i++){

            SubPlanoTreino exercicio = planoTreino.receberExercicioPorId(i);
            // Null entries from the plan are skipped.
            if(exercicio != null){


                String classe = exercicio.getClass().getSimpleName();

                String idExercicio = exercicio.getIdExercicio();

                String url;

                // The folder is chosen by the runtime simple class name, ignoring case; any other
                // class, Alongamentos included, falls to "alongamentos/". A Musculacao with id
                // "12" gives AMAZON_IMAGES_URL + "musculacao/12.png".
                if(classe.equalsIgnoreCase("Musculacao")){
                    url = Constants.AMAZON_IMAGES_URL +"musculacao/"+ idExercicio + ".png";
                }else if(classe.equalsIgnoreCase("TreinoFuncional")){
                    url = Constants.AMAZON_IMAGES_URL +"treinoFuncional/"+ idExercicio + ".png";
                }else if(classe.equalsIgnoreCase("CardioFitness")){
                    url = Constants.AMAZON_IMAGES_URL +"cardioFitness/"+ idExercicio + ".png";
                }else{
                    url = Constants.AMAZON_IMAGES_URL +"alongamentos/"+ idExercicio + ".png";
                }

                imageLoader.DisplayImage(url, exercicio, bt_imagemExercicio);

            }


        }
    }
}
