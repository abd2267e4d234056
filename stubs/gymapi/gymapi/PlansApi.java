/*
 * Stand-in gym server (see GymApiServer): training plans. The training-plan login
 * (loginGenericReservation with typeOfLogin 1), the plan letters and the plan for printing, and
 * the finish of a printed plan letter, computed from the plans in stubs/gymapi/plans.json
 * ("trainingPlans") and the finishes recorded so far ("finishedPlans").
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

class PlansApi implements GymApiServer.Module {

    private static final DateTimeFormatter FINISH_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Plan fields sent as the plan's header row (getDataTrainingPlan). */
    private static final String[] HEADER = {"Objectivo", "metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular",
            "intensidade", "massa_gorda", "frequencia", "observacoes", "Professor", "inicio", "fim", "patologias"};
    /** Exercise fields every kind of exercise is sent with ("" when the kind has none). */
    private static final String[] EXERCISE = {"series", "carga", "repeticoes", "intervalo", "tempo", "velocidade",
            "inclinacaoNivel", "FCT", "especificacao", "descricao", "id_along", "numeroMaq", "observacoes"};

    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.onLogin(1, this::login);
        server.on("api.php", "getNumberTrainingPlansForPrinting", this::lettersForPrinting);
        server.on("pdf.php", "getTrainingPlanMobileForPrinting", this::planForPrinting);
        server.on("api.php", "finishTrainingPlanOfClient", this::finish);
    }

    /**
     * By number, credentials or card. Failures carry only the code (0 wrong identification, 3
     * inactive), so that the app shows its own texts; the member-number form has none for 3, so
     * there the reply brings them.
     */
    private JSONObject login(GymApiServer.Request r) throws JSONException {
        JSONObject member = server.memberOf(r);
        if (member == null) {
            return new JSONObject().put("successLoginGenericReservation", 0);
        }
        if (!member.optBoolean("ativo")) {
            JSONObject reply = new JSONObject().put("successLoginGenericReservation", 3);
            return r.param("numSocio") == null ? reply
                    : reply.put("title", "Falha no Login").put("message", "O seu número de sócio não se encontra ativo.");
        }
        JSONObject plan = latestPlan(member.getString("numSocio"));
        JSONObject finished = plan == null ? null : lastFinish(plan);
        JSONObject user = new JSONObject().put("numSocio", member.getString("numSocio"))
                .put("nome", member.getString("nome")).put("codigo", member.optString("codigo", ""))
                .put("sexo", member.getString("sexo")).put("dataDeNascimento", member.getString("dataDeNascimento"))
                .put("idade", String.valueOf(Period.between(LocalDate.parse(member.getString("dataDeNascimento"),
                        DateTimeFormatter.ofPattern("dd-MM-yyyy")), LocalDate.now()).getYears()))
                .put("MAX(id_planoTreino)", plan == null ? JSONObject.NULL : plan.get("id_planoTreino").toString())
                .put("MAX(numEsquema)", plan == null ? JSONObject.NULL : plan.get("numEsquema").toString())
                .put("nomePlano", finished == null ? JSONObject.NULL : finished.getString("plano"))
                .put("dataFinalizacaoPlano", finished == null ? JSONObject.NULL : finished.getString("data"));
        JSONObject reply = server.withPendingSurvey(new JSONObject().put("successLoginGenericReservation", 1)
                .put("token", server.issueToken(member)).put("getUser", new JSONArray().put(user)), member.getString("numSocio"));
        if (plan != null) {
            JSONObject header = new JSONObject();
            for (String key : HEADER) {
                header.put(key, plan.has(key) ? plan.get(key) : JSONObject.NULL);
            }
            reply.put("planExercises", exercises(plan, "ALL")).put("getDataTrainingPlan", new JSONArray().put(header))
                    .put("getNumberTrainingPlans", letters(plan));
        }
        return reply;
    }

    private JSONObject lettersForPrinting(GymApiServer.Request r) throws JSONException {
        JSONObject plan = latestPlan(r.param("numSocio"));
        if (plan == null) {
            return new JSONObject().put("successGetNumberTrainingPlansForPrinting", 0)
                    .put("message", "Não tens plano de treino para imprimir.");
        }
        return new JSONObject().put("successGetNumberTrainingPlansForPrinting", 1)
                .put("id_planoTreino", plan.get("id_planoTreino").toString())
                .put("getNumberTrainingPlansForPrinting", letters(plan));
    }

    /** One letter of the plan, or every letter for "ALL". */
    private JSONObject planForPrinting(GymApiServer.Request r) throws JSONException {
        JSONObject plan = planOf(r.param("numSocio"), r.param("id_planoTreino"));
        JSONObject member = server.memberByNumber(r.param("numSocio"));
        if (plan == null || member == null) {
            return new JSONObject().put("success", 0).put("message", "Plano de treino não encontrado.");
        }
        return new JSONObject()
                .put("getPersonalDataForPrinting", new JSONArray().put(new JSONObject()
                        .put("numEsquema", plan.get("numEsquema").toString()).put("nome", member.getString("nome"))))
                .put("getDataTrainingPlanMobileForPrinting", new JSONArray().put(new JSONObject()
                        .put("Objectivo", plan.getString("Objectivo")).put("inicio", plan.getString("inicio"))
                        .put("fim", plan.getString("fim"))))
                .put("getTrainingPlanMobileForPrinting", exercises(plan, r.param("plano")));
    }

    /** The member did this letter of the plan today; the next login reads it. */
    private JSONObject finish(GymApiServer.Request r) throws JSONException {
        JSONObject plan = planOf(r.param("fk_numSocio"), r.param("id_planoTreino"));
        String letter = r.param("plano");
        if (plan == null || letter == null || exercises(plan, letter).length() == 0) {
            return new JSONObject().put("successFinishTrainingPlanOfClient", 0)
                    .put("message", "Plano de treino não encontrado.");
        }
        server.data.getJSONArray("finishedPlans").put(new JSONObject().put("numSocio", r.param("fk_numSocio"))
                .put("id_planoTreino", plan.getInt("id_planoTreino")).put("plano", letter)
                .put("data", LocalDate.now().format(FINISH_DATE)));
        return new JSONObject().put("successFinishTrainingPlanOfClient", 1);
    }

    /** The member's plan with the highest id, or null. */
    private JSONObject latestPlan(String numSocio) throws JSONException {
        JSONObject latest = null;
        JSONArray plans = server.data.getJSONArray("trainingPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("numSocio").equals(numSocio)
                    && (latest == null || plan.getInt("id_planoTreino") > latest.getInt("id_planoTreino"))) {
                latest = plan;
            }
        }
        return latest;
    }

    private JSONObject planOf(String numSocio, String id) throws JSONException {
        JSONArray plans = server.data.getJSONArray("trainingPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("numSocio").equals(numSocio) && plan.get("id_planoTreino").toString().equals(id)) {
                return plan;
            }
        }
        return null;
    }

    /** The latest finish of the plan (the later one of a day), or null. */
    private JSONObject lastFinish(JSONObject plan) throws JSONException {
        JSONObject last = null;
        JSONArray finished = server.data.getJSONArray("finishedPlans");
        for (int i = 0; i < finished.length(); i++) {
            JSONObject f = finished.getJSONObject(i);
            if (f.getInt("id_planoTreino") == plan.getInt("id_planoTreino") && (last == null
                    || !LocalDate.parse(f.getString("data"), FINISH_DATE).isBefore(LocalDate.parse(last.getString("data"), FINISH_DATE)))) {
                last = f;
            }
        }
        return last;
    }

    /** The plan's distinct letters in order. */
    private static JSONArray letters(JSONObject plan) throws JSONException {
        TreeSet<String> letters = new TreeSet<>();
        JSONArray all = plan.getJSONArray("exercicios");
        for (int i = 0; i < all.length(); i++) {
            letters.add(all.getJSONObject(i).getString("plano"));
        }
        JSONArray result = new JSONArray();
        for (String letter : letters) {
            result.put(new JSONObject().put("plano", letter));
        }
        return result;
    }

    /** The exercises of one letter ("ALL": all), by letter and sequence, with every field. */
    private static JSONArray exercises(JSONObject plan, String letter) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = plan.getJSONArray("exercicios");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = new JSONObject(all.getJSONObject(i).toString());
            if ("ALL".equals(letter) || e.getString("plano").equals(letter)) {
                for (String key : EXERCISE) {
                    e.put(key, e.optString(key, ""));
                }
                list.add(e);
            }
        }
        list.sort(Comparator.comparing((JSONObject e) -> e.optString("plano"))
                .thenComparingInt(e -> Integer.parseInt(e.optString("sequencia"))));
        return new JSONArray(list);
    }
}
