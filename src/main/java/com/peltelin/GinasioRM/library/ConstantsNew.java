/*
 * Holds process-wide static state for the side menu: the enabled options with their ids, the
 * reservation lists and the server endpoint paths. configSideMenu fills allOptions and
 * allOptionsIds from SharedPreferences once, by splitting comma-separated strings or by mapping
 * the older integer mode, and then binds a CustomMenuAdapter that reads the same static lists. The
 * two lists are parallel, so position i of the labels matches position i of the ids, and both must
 * be filled together. checkIfExistActivityOnStack checks by name whether an activity sits on top
 * of the most recent task.
 */
package com.peltelin.GinasioRM.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;

import com.peltelin.GinasioRM.OnVirtualGymConfigureTablet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstantsNew {


    //--------------------------------------------------------------------------------------------------
    //                                         Opções a disponibilizar
    //--------------------------------------------------------------------------------------------------
    public static ArrayList<String> allOptions = new ArrayList<>();
    /**
     * Parallel to allOptions. CustomMenuAdapter routes the ids "1", "2" and "3" to their own login
     * screens and sends any other id to the generic login.
     */
    public static ArrayList<String> allOptionsIds = new ArrayList<>();
    /**
     * The trailing numbers are the ids that configSideMenu pairs with each label when it builds
     * the list from the older integer mode.
     */
    public static String planoDeTreino = "Planos de Treino";                      //1
    public static String reservaDeAulas = "Reserva de Aulas";                    //2
    public static String reservaPT = "Sessão de PT";                             //3


    //--------------------------------------------------------------------------------------------------
    public static ArrayList<Integer> reservationEmpIDs = new ArrayList<>();
    public static ArrayList<String> reservationEmpDescs = new ArrayList<>();

    //--------------------------------------------------------------------------------------------------
    public static ArrayList<Integer> reservationOptionsIDs = new ArrayList<>();
    public static ArrayList<String> reservationOptionsCriterioAdicionarReserva = new ArrayList<>();
    public static ArrayList<String> reservationOptionsDescs = new ArrayList<>();
    public static ArrayList<String> reservationOptionsDescsSenha = new ArrayList<>();
    public static ArrayList<String> reservationOptionsDescsButton = new ArrayList<>();

    //--------------------------------------------------------------------------------------------------



    public static final int reservVersion=1;
    public static final int timeToCard = 1000;

    public static boolean firstEnter = true;
    /**
     * whatOption is the id of the option the calling screen shows. The adapter compares it as a
     * string with each id to decide which row appears selected.
     */
    public static void configSideMenu(SharedPreferences sharedPreferences, Context applicationContext, Activity activity, ListView mSidemenuListView, String whatOption){


        //--------------------------------------------------------------------------------------------------
        //      Apenas inicializa no inicio do programa
        //--------------------------------------------------------------------------------------------------
        if(allOptions.isEmpty() || allOptionsIds.isEmpty()) {
            allOptions.clear();
            allOptionsIds.clear();

            //Recebe a lista com os módulos de operação
            String modusOperandiNew = sharedPreferences.getString("modusOperandiNew", null);
            //Recebe a lista com os ids dos módulos de operação
            String modusOperandiNewIds = sharedPreferences.getString("modusOperandiNewIds", null);
            //Valor antigo do modusOperandi, usado quando as listas novas não existem
            Integer modusOperandi = sharedPreferences.getInt("ModusOperandi", 0);


            //Se as variaveis não estiverem vazias (cada lista representa uma opção)
            if (modusOperandiNew != null && modusOperandiNewIds != null) {

                //Os dados são transferidos de uma String para uma Lista
                String[] items = modusOperandiNew.split(",");
                // Both strings must hold the same number of items, because the adapter reads one
                // id for each label position. For example, "Planos de Treino,Reserva de Aulas"
                // with "1,2" gives two rows with ids "1" and "2".
                allOptions.addAll(Arrays.asList(items));

                String[] itemsids = modusOperandiNewIds.split(",");
                allOptionsIds.addAll(Arrays.asList(itemsids));

            } else {


                //Opções definidas a partir do antigo modusOperandi
                if (modusOperandi == 0) {
                    allOptions.add(planoDeTreino);
                    allOptionsIds.add("1");
                } else if (modusOperandi == 1) {
                    allOptions.add(reservaDeAulas);
                    allOptionsIds.add("2");
                } else if (modusOperandi == 2) {
                    allOptions.add(planoDeTreino);
                    allOptionsIds.add("1");
                    allOptions.add(reservaDeAulas);
                    allOptionsIds.add("2");
                } else if (modusOperandi == 3) {
                    allOptions.add(planoDeTreino);
                    allOptionsIds.add("1");
                    allOptions.add(reservaPT);
                    allOptionsIds.add("3");
                } else if (modusOperandi == 4) {
                    allOptions.add(reservaDeAulas);
                    allOptionsIds.add("2");
                    allOptions.add(reservaPT);
                    allOptionsIds.add("3");
                } else if (modusOperandi == 5) {
                    allOptions.add(planoDeTreino);
                    allOptionsIds.add("1");
                    allOptions.add(reservaDeAulas);
                    allOptionsIds.add("2");
                    allOptions.add(reservaPT);
                    allOptionsIds.add("3");

                } else if (modusOperandi == 6) {
                    allOptions.add(reservaPT);
                    allOptionsIds.add("3");

                } else {
                    //Volta para configuração inicial
                    Intent mainActivity = new Intent(applicationContext, OnVirtualGymConfigureTablet.class);
                    // Any other mode leaves both lists empty, so the next call tries again.
                    // CLEAR_TOP drops activities above an existing configuration screen in the
                    // task, and the current activity finishes. The adapter below is still set,
                    // with zero rows.
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(mainActivity);
                    activity.finish();
                }
            }


        }


        // The adapter reads the static lists directly on each getView, so it shows whatever they
        // hold at that moment.
        CustomMenuAdapter customMenuAdapter = new CustomMenuAdapter(activity, applicationContext, whatOption);
        mSidemenuListView.setAdapter(customMenuAdapter);
    }



    /**
     * These are paths with a method query, appended to a base URL by the REST client, as
     * LayoutUtilities does with IGNORE_IQUIRY and Constants.BASE_URL.
     */
    public static final String GET_ALL_ITEMS = "apiCalendarAndSchedule.php?method=getAllReserveItems";

    public static final String GET_CLASSES_NEW = "apiGroupClasses.php?method=getAllActivitiesOfTodayInGymFilteredWithToken";

    public static final String REMOVE_GROUP_CLASS = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";


    public static String LOGIN_FUNCIONARIO_AULAS = "0000";
    public static final String LOGIN_CLASSES = "apiUsers.php?method=loginUserClientClasses";

    public static final String LOGIN_PT = "apiPTServices.php?method=getLoginPt";
    public static final String INSERT_RESERVATION_OF_PT = "apiPTServices.php?method=addReservationOfPt";

    public static final String LOGIN_GENERIC_RESERVATION = "apiCalendarAndSchedule.php?method=loginGenericReservation";
    public static final String ADD_GENERIC_RESERVATION = "apiCalendarAndSchedule.php?method=addGenericReservation";

    public static final String IGNORE_IQUIRY = "apiInquiries.php?method=ignoreNPSInquiryNotification";





    /**
     * getRunningTasks(1) returns at most one task, so only the top activity of the most recent
     * task is checked. The method returns false if nothing matches, or if any Throwable is caught,
     * which is logged. On recent Android versions this call reports only the app's own tasks.
     */
    public static Boolean checkIfExistActivityOnStack(Context c, String activityName)
    {
        try
        {
            final ActivityManager activityManager = (ActivityManager) c.getSystemService( Context.ACTIVITY_SERVICE );
            final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            final int size = runningTaskInfo.size();
            for (int i = 0; i < size; i++)
            {
                final String activity = runningTaskInfo.get(i).topActivity.flattenToShortString();
                // The match is a substring test on the short component name, so "Login" would also
                // match a name such as "VirtualGymLoginClassActivity".
                if (activity.contains(activityName)) return true;
            }
        }
        catch ( Throwable tr )
        {
            Log.i( "MAINACTIVITY", "Throwable caught: " + tr.getMessage(), tr);
        }
        return false;
    }



//--------------------------------------------------------------------------------------------------
//      APIs para questionário nps
//------------------------------------------------------------------------------

    public static final String URL_INQUIRY = Constants.BASE_URL + "ClientSurveyNew/";

}
