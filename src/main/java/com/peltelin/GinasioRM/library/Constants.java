/*
 * Static configuration: gym name strings, the API base URL and endpoint paths, media URL prefixes,
 * preference and content-type names, gym name lists, module flags and two tables of integer
 * limits. Other classes read these directly, as the request activity does with BASE_URL,
 * VERIFY_STATE_OF_CLIENT and PREFS_NAME, and LazyAdapter with AMAZON_IMAGES_URL. Fields declared
 * static but not final, the arrays included, can be changed at runtime by any class.
 */
package com.peltelin.GinasioRM.library;

public class Constants {

    public final static String GYM_NAME_SHORT = "GinasioRM";

    public final static String GYM_NAME = "GinasioRM";

    public final static String WEB_SERVICES_GYM_NAME = "GinasioRM";

    /**
     * Feeds BASE_URL and the four media URL prefixes below, so changing it moves the API host and
     * every image path together.
     */
    public final static String AMAZON_GYM_NAME = "GinasioRM";

    /**
     * Lowercases the name for the host, so "GinasioRM" becomes "ginasiorm". The image URLs below
     * keep the original case. The system property "ginasiorm.base_url" points it elsewhere.
     */
    public final static String BASE_URL = System.getProperty("ginasiorm.base_url", "https://" + AMAZON_GYM_NAME.toLowerCase() + ".gym-api.example/");

    /**
     * Endpoints are relative paths handed to RestClient together with BASE_URL. Most select a
     * server method with the method query parameter, while this one, USERS_URL, GROUPCLASSES_URL
     * and REMOVE_RESERVE_OF_PT name only the script.
     */
    public final static String TRAINING_PLAN_URL = "api.php";

    public final static String GROUPCLASSES_URL = "apiGroupClasses.php";

    public final static String USERS_URL = "apiUsers.php";

    public final static String LOGIN_URL = "apiUsers.php?method=getUserRestrict";

    public final static String LOGIN_URL_TABLET = "apiUsers.php?method=loginUserClientTablet";

    public final static String REGIST_URL = "apiUsers.php?method=registClient";

    public final static String ALL_GYMS_URL_CONF = "apiUsers.php?method=getConfigurationsDataTablet";

    public final static String ADD_RESERVATION_URL = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";

    public final static String ADD_RESERVATION_URL_GUEST_MEMBER = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";

    /**
     * Media prefixes end with a slash, so callers append a folder or file name directly, as
     * LazyAdapter does with a folder, an id and ".png".
     */
    public final static String AMAZON_USER_IMAGES_URL = "https://cdn.gymmedia.example/images/" + AMAZON_GYM_NAME + "/users/";

    public final static String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.gymmedia.example/images/" + AMAZON_GYM_NAME + "/users/employees/";

    public final static String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.gymmedia.example/images/" + AMAZON_GYM_NAME + "/group_classes/mobile/";

    public final static String AMAZON_IMAGES_URL = "https://cdn.gymmedia.example/images/" + AMAZON_GYM_NAME + "/exercises/";

    public final static String INSERT_RESERVATION_OF_PT_NEW = "apiPTServices.php?method=addReservationOfPtNew";

    public final static String INSERT_RESERVATION_OF_PT_OLD = "apiPTServices.php?method=addReservationOfPtOld";

    /**
     * This constant and the next hold bare method names with no script path, unlike the other
     * endpoint constants.
     */
    public final static String CHECK_LICENSE_TABLETS = "checkLicenseTablets";

    public final static String CHECK_LICENSE_TABLETS_VENDOR_ID = "checkLicenseTabletsVendorId";

    /**
     * Starts with a slash, unlike the other relative paths.
     */
    public final static String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";

    public final static String REMOVE_RESERVE_OF_PT = "apiUsers.php";

    public final static String SEND_CODE_TO_CLIENT = "apiUsers.php?method=sendRegisterCodeToClient";

    public final static String VERIFY_STATE_OF_CLIENT = "apiUsers.php?method=verifyStateOfClient";

    public final static String CODIGO_SOCIO_IMPRIMIR = "0000";

    /**
     * Not final, unlike CODIGO_SOCIO_IMPRIMIR, so it can be reassigned at runtime.
     */
    public static String CODIGO_ATUALIZAR_APP = "1234598765";

    /**
     * Name of the SharedPreferences file from which the request activity reads the "gymName" key
     * in private mode.
     */
    public final static String PREFS_NAME = "com.onvirtualgym.tablet";

    public final static String CONTENT_TYPE_JSON = "application/json";

    public final static String CONTENT_TYPE_PDF = "application/pdf";

    public final static String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClient";

    public final static String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";

    public final static String SEND_EMAIL_TO_CLIENTS = "api.php?method=getSendEmailToClients";

    /**
     * The gym name lists are public, static and non-final arrays, so both the reference and the
     * elements can be replaced at runtime. This list and VERIFY_GYM_PT hold the same name as
     * GYM_NAME.
     */
    public static String[] VERIFY_GYM_EXERCISES = {
            "GinasioRM"
    };

    public static String[] VERIFY_GYM_GROUP_CLASSES = {
            "Alive Fitness Club"
    };

    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER = {
            "Be Fit"
    };

    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT = {
            "Phive"
    };

    public static String[] VERIFY_GYM_PT = {

            "Ginásio Tripla Forma",
            "Alma Fitness",
            "GinasioRM"
    };

    /**
     * The module switches below are all set to 1 and are not final.
     */
    public static int MODULO_PLANOS_TREINO = 1;

    public static int MODULO_RESERVA_AULAS = 1;

    public static int MODULO_SESSAO_PT = 1;


    // ---- 25

    public final static int MAX_W_MG_25 = 20;
    /**
     * The MAX_ constants form five groups headed 25 to 65, each with W, E, B and G values. No
     * value drops from one group to the next, for example E goes 10, 15, 18, 20, 21.
     */
    public final static int MAX_E_MG_25 = 10;

    public final static int MAX_B_MG_25 = 24;
    public final static int MAX_G_MG_25 = 16;


    // ---- 35

    public final static int MAX_W_MG_35 = 22;
    public final static int MAX_E_MG_35 = 15;

    public final static int MAX_B_MG_35 = 24;
    public final static int MAX_G_MG_35 = 20;


    // ---- 45

    public final static int MAX_W_MG_45 = 25;
    public final static int MAX_E_MG_45 = 18;

    public final static int MAX_B_MG_45 = 29;
    public final static int MAX_G_MG_45 = 23;

    // ---- 55

    public final static int MAX_W_MG_55 = 27;
    public final static int MAX_E_MG_55 = 20;

    public final static int MAX_B_MG_55 = 30;
    public final static int MAX_G_MG_55 = 25;

    // ---- 65

    public final static int MAX_W_MG_65 = 27;
    public final static int MAX_E_MG_65 = 21;

    public final static int MAX_B_MG_65 = 30;
    public final static int MAX_G_MG_65 = 25;



    // ---- 25

    public final static int W_MAX_W_MG_25 = 28;
    /**
     * The W_ set repeats the same layout, and each of its values is above the matching unprefixed
     * one, for example W_MAX_E_MG_25 is 19 against MAX_E_MG_25 at 10.
     */
    public final static int W_MAX_E_MG_25 = 19;

    public final static int W_MAX_B_MG_25 = 31;
    public final static int W_MAX_G_MG_25 = 25;

    // ---- 35

    public final static int W_MAX_W_MG_35 = 29;
    public final static int W_MAX_E_MG_35 = 20;

    public final static int W_MAX_B_MG_35 = 33;
    public final static int W_MAX_G_MG_35 = 25;

    // ---- 45

    public final static int W_MAX_W_MG_45 = 32;
    public final static int W_MAX_E_MG_45 = 23;

    public final static int W_MAX_B_MG_45 = 36;
    public final static int W_MAX_G_MG_45 = 29;

    // ---- 55

    public final static int W_MAX_W_MG_55 = 34;
    public final static int W_MAX_E_MG_55 = 25;

    public final static int W_MAX_B_MG_55 = 38;
    public final static int W_MAX_G_MG_55 = 31;

    // ---- 65

    public final static int W_MAX_W_MG_65 = 35;
    public final static int W_MAX_E_MG_65 = 26;

    public final static int W_MAX_B_MG_65 = 38;
    /**
     * As in the first set, no W_ value falls from group 25 to group 65, and some repeat, such as
     * W_MAX_B_MG_55 and W_MAX_B_MG_65, both 38.
     */
    public final static int W_MAX_G_MG_65 = 32;


}
