/*
 * Stand-in gym server (see GymApiServer): group classes. Today's classes and sessions come from
 * the weekly timetable in classes.json, the server's clock and the reservations made; each
 * activity has its booking windows (minutes from the session's start: pre-reservation, then
 * reservation, contiguous). Also the gym's holidays, the staff's reservation list and the NPS
 * survey (its page and its "ignore" call).
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ClassesApi implements GymApiServer.Module {

    private static final String GUEST = "1000000";
    private static final String PRINT_FLAG = "successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken";
    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.onLogin(2, this::login);
        String php = "apiGroupClasses.php";
        server.on(php, "getScheduleOfActivitityTodayInGymFiltered", r -> schedule(r, true));
        server.on(php, "getScheduleOfActivitityTodayInGymFilteredWithoutNumSocio", r -> schedule(r, false));
        server.on(php, "addReservationOfClientToActivityGroupClasses", r -> reserve(r, false));
        server.on(php, "addReservationOfClientToActivityGroupClassesGuestMember", r -> reserve(r, true));
        server.on(php, "removeReservationOfClientToActivityGroupClasses", this::cancel);
        server.on(php, "getDetailsGroupClassFromEmployee", this::reservationList);
        server.on("apiInquiries.php", "ignoreNPSInquiryNotification", this::ignoreSurvey);
        server.on("ClientSurveyNew/*", null, this::surveyPage);
    }

    private JSONObject classes() throws JSONException {
        return server.data.getJSONObject("groupClasses");
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withSecond(0).withNano(0);
    }

    private static int weekday(LocalDate day) {
        return day.getDayOfWeek().getValue() - 1; // Monday = 0, as the app counts
    }

    private JSONObject activity(String name) throws JSONException {
        JSONArray all = classes().getJSONArray("activities");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("descricao").equals(name)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The sessions held on that day in the gym's studios (only the listed ones, if any), by time. */
    private List<JSONObject> sessions(JSONObject gym, LocalDate day, String studios) throws JSONException {
        List<String> wanted = studios == null || studios.trim().isEmpty() ? null : Arrays.asList(studios.split("\\s*,\\s*"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray timetable = classes().getJSONArray("timetable");
        for (int i = 0; i < timetable.length(); i++) {
            JSONObject s = timetable.getJSONObject(i);
            String studio = String.valueOf(s.getInt("estudio"));
            if (studioName(gym, s.getInt("estudio")) != null && runsOn(s, day) && (wanted == null || wanted.contains(studio))) {
                found.add(s);
            }
        }
        found.sort((a, b) -> a.optString("hora").compareTo(b.optString("hora")));
        return found;
    }

    private static boolean runsOn(JSONObject session, LocalDate day) throws JSONException {
        JSONArray days = session.getJSONArray("dias");
        for (int i = 0; i < days.length(); i++) {
            if (days.getInt(i) == weekday(day)) {
                return true;
            }
        }
        return false;
    }

    private static String studioName(JSONObject gym, int id) throws JSONException {
        JSONArray studios = gym.getJSONArray("estudios");
        for (int i = 0; i < studios.length(); i++) {
            if (studios.getJSONObject(i).getInt("id") == id) {
                return studios.getJSONObject(i).getString("descricao");
            }
        }
        return null;
    }

    private JSONObject session(int id) throws JSONException {
        JSONArray timetable = classes().getJSONArray("timetable");
        for (int i = 0; i < timetable.length(); i++) {
            if (timetable.getJSONObject(i).getInt("id") == id) {
                return timetable.getJSONObject(i);
            }
        }
        return null;
    }

    /** Minutes from the session's start on that day to now (negative before it starts). */
    private static long minutesFromStart(JSONObject session, LocalDate day) throws JSONException {
        return Duration.between(LocalDateTime.of(day, LocalTime.parse(session.getString("hora"))), now()).toMinutes();
    }

    /** "pre", "reserva", "antes" (not open yet) or "fechada", as the windows put now. */
    private String window(JSONObject session, LocalDate day) throws JSONException {
        JSONObject a = activity(session.getString("atividade"));
        long m = minutesFromStart(session, day);
        if (m >= a.getInt("inicioPreReserva") && m <= a.getInt("fimPreReserva")) {
            return "pre";
        }
        if (m >= a.getInt("inicioReserva") && m <= a.getInt("fimReserva")) {
            return "reserva";
        }
        return m > a.getInt("fimReserva") ? "fechada" : "antes";
    }

    private JSONArray reservations() throws JSONException {
        if (!server.data.has("groupClassReservations")) {
            server.data.put("groupClassReservations", new JSONArray());
        }
        return server.data.getJSONArray("groupClassReservations");
    }

    private List<JSONObject> reservationsOf(int idAula, String day) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = reservations();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt("idAula") == idAula && r.getString("dia").equals(day)) {
                found.add(r);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ login (typeOfLogin 2)

    private JSONObject login(GymApiServer.Request r) throws JSONException {
        JSONObject gym = server.gym(r.param("gymName"));
        boolean print = GUEST.equals(r.param("numSocio"));
        String flag = print ? PRINT_FLAG : "successLoginGenericReservation";
        if (gym == null) {
            return print ? new JSONObject().put(flag, 0).put("status", 403) : new JSONObject().put(flag, 0)
                    .put("title", "Ginásio desconhecido").put("message", "Este tablet não está associado a um ginásio conhecido.");
        }
        JSONObject member = print ? null : server.memberOf(r);
        if (!print && member == null) {
            return new JSONObject().put(flag, 0);
        }
        if (!print && !member.optBoolean("ativo")) {
            return new JSONObject().put(flag, 2);
        }
        // one card per activity: its next session today that is still bookable, within maxMinutes
        LocalDate today = LocalDate.now();
        int maxMinutes = classes().getInt("maxMinutes");
        Map<String, String> next = new LinkedHashMap<>();
        for (JSONObject s : sessions(gym, today, r.param("estudios"))) {
            if (!window(s, today).equals("fechada") && -minutesFromStart(s, today) <= maxMinutes) {
                next.putIfAbsent(s.getString("atividade"), s.getString("hora"));
            }
        }
        if (next.isEmpty()) {
            return new JSONObject().put(flag, 0).put("maxMinutes", String.valueOf(maxMinutes));
        }
        JSONArray cards = new JSONArray();
        for (Map.Entry<String, String> e : next.entrySet()) {
            cards.put(new JSONObject().put("descricao", e.getKey())
                    .put("nome_imagem", activity(e.getKey()).getString("nome_imagem")).put("horaProximaAula", e.getValue()));
        }
        JSONObject reply = new JSONObject().put(flag, 1);
        if (print) {
            return reply.put("status", 200).put("token", server.issueToken(new JSONObject().put("numSocio", GUEST)))
                    .put("getAllHolidaysInGymWithoutNumSocio", holidays(gym, today))
                    .put("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken", cards);
        }
        reply.put("numSocio", member.getString("numSocio")).put("nameOfClient", member.getString("nome"))
                .put("token", server.issueToken(member)).put("getAllHolidaysInGym", holidays(gym, today))
                .put("getAllActivitiesOfTodayInGymFilteredWithToken", cards);
        if ("1".equals(r.param("showName"))) {
            reply.put("nome", member.getString("nome"));
        }
        return server.withPendingSurvey(reply, member.getString("numSocio"));
    }

    /** The gym's holidays, each on its date of this year ("dia" in the data is month-day). */
    private JSONArray holidays(JSONObject gym, LocalDate today) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = classes().getJSONArray("holidays");
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            if (h.getString("ginasio").equals(gym.getString("descricao"))) {
                result.put(new JSONObject().put("dia", today.getYear() + "-" + h.getString("dia"))
                        .put("descricao", h.getString("descricao")).put("horaAbertura", h.getString("horaAbertura"))
                        .put("horaEncerramento", h.getString("horaEncerramento")));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ sessions and reservations

    private JSONObject schedule(GymApiServer.Request r, boolean withMember) throws JSONException {
        String flag = withMember ? "successGetScheduleOfActivitityTodayInGym" : "successGetScheduleOfActivitityTodayInGymWithoutNumSocio";
        JSONObject gym = server.gym(r.param("gymName"));
        JSONObject activity = activity(r.param("activityName"));
        if (gym == null || activity == null) {
            return new JSONObject().put(flag, 0);
        }
        JSONObject info = new JSONObject();
        for (String key : new String[]{"descricao_breve", "duracao", "intensidadeAtividade", "gasto_calorico", "descricao_longa",
                "inicioPreReserva", "fimPreReserva", "inicioReserva", "fimReserva"}) {
            info.put(key, activity.get(key));
        }
        LocalDate today = LocalDate.now();
        JSONArray rows = new JSONArray();
        for (JSONObject s : sessions(gym, today, null)) {
            if (!s.getString("atividade").equals(activity.getString("descricao"))) {
                continue;
            }
            List<JSONObject> taken = reservationsOf(s.getInt("id"), today.toString());
            int pre = 0;
            int own = 0;
            for (JSONObject t : taken) {
                pre += t.getBoolean("pre") ? 1 : 0;
                own = t.getString("numSocio").equals(r.param("numSocio")) ? t.getInt("id") : own;
            }
            JSONObject row = new JSONObject().put("hora", s.getString("hora")).put("profissionalResponsavel", s.getString("professor"))
                    .put("local", studioName(gym, s.getInt("estudio"))).put("countReservations", taken.size())
                    .put("lotacaoTotal", s.getInt("lotacao")).put("countEfectivePreReservations", pre)
                    .put("countTotalPreReservations", s.getInt("preReservas")).put("id_funcionariosAtividadesGrupo", s.getInt("id"))
                    .put("duracao", activity.getString("duracao"));
            rows.put(withMember ? row.put("idReservasAtividadesGrupo", own) : row);
        }
        return new JSONObject().put(flag, 1).put("activityInfo", new JSONArray().put(info))
                .put(withMember ? "activityGroupClassesInfo" : "activityGroupClassesInfoWithoutNumSocio", rows);
    }

    /**
     * Status 1 new reservation, 2 the member already has this one (same number again), 3 class
     * full, 4 member booked in another session at the same time, 6 member not active, 8 outside
     * the booking windows, 10 pre-reservation lot full, 0 unknown member or session.
     */
    private JSONObject reserve(GymApiServer.Request r, boolean guest) throws JSONException {
        String flag = "successAddReservationOfClientToActivityGroupClasses";
        JSONObject member = guest ? new JSONObject().put("numSocio", GUEST)
                .put("nome", r.param("nomeSocioConvidado") == null ? "Convidado" : r.param("nomeSocioConvidado"))
                : server.memberByNumber(r.param("numSocio"));
        JSONObject session = session(Integer.parseInt(r.param("idFuncionariosAtividadesGrupo")));
        LocalDate day = LocalDate.parse(r.param("data_atividade"));
        if (member == null || session == null || !runsOn(session, day)) {
            return new JSONObject().put(flag, 0).put("message", "Não foi possível reservar: sócio ou aula desconhecidos.");
        }
        List<JSONObject> taken = reservationsOf(session.getInt("id"), day.toString());
        for (JSONObject t : taken) {
            if (!guest && t.getString("numSocio").equals(member.getString("numSocio"))) {
                return booked(2, t);
            }
        }
        if (!guest && !member.optBoolean("ativo")) {
            return new JSONObject().put(flag, 6);
        }
        String window = window(session, day);
        if (!window.equals("pre") && !window.equals("reserva")) {
            return new JSONObject().put(flag, 8);
        }
        if (!guest && overlaps(member.getString("numSocio"), session, day)) {
            return new JSONObject().put(flag, 4);
        }
        int pre = 0;
        int number = 0;
        for (JSONObject t : taken) {
            pre += t.getBoolean("pre") ? 1 : 0;
            number = Math.max(number, t.getInt("numero"));
        }
        if (taken.size() >= session.getInt("lotacao")) {
            return new JSONObject().put(flag, 3);
        }
        if (window.equals("pre") && pre >= session.getInt("preReservas")) {
            return new JSONObject().put(flag, 10);
        }
        server.data.put("lastReservationId", server.data.optInt("lastReservationId", 5000) + 1);
        JSONObject made = new JSONObject().put("id", server.data.getInt("lastReservationId")).put("idAula", session.getInt("id"))
                .put("dia", day.toString()).put("numSocio", member.getString("numSocio")).put("nome", member.getString("nome"))
                .put("pre", window.equals("pre")).put("numero", number + 1)
                .put("data_registo", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        reservations().put(made);
        return booked(1, made);
    }

    private static JSONObject booked(int status, JSONObject reservation) throws JSONException {
        return new JSONObject().put("successAddReservationOfClientToActivityGroupClasses", status)
                .put("addReservationOfClientToActivityGroupClasses", new JSONArray().put(new JSONObject()
                        .put("nome", reservation.getString("nome")).put("numSocio", reservation.getString("numSocio"))))
                .put("numberOfReservation", String.valueOf(reservation.getInt("numero")));
    }

    /** Whether the member holds a reservation that day in another session overlapping this one. */
    private boolean overlaps(String numSocio, JSONObject session, LocalDate day) throws JSONException {
        long start = -minutesFromStart(session, day);
        long end = start + activity(session.getString("atividade")).getInt("duracao");
        JSONArray all = reservations();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            JSONObject other = session(t.getInt("idAula"));
            if (t.getString("numSocio").equals(numSocio) && t.getString("dia").equals(day.toString()) && other != null) {
                long otherStart = -minutesFromStart(other, day);
                if (otherStart < end && start < otherStart + activity(other.getString("atividade")).getInt("duracao")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The member cancels their own reservation while the session's booking windows are open. */
    private JSONObject cancel(GymApiServer.Request r) throws JSONException {
        String flag = "successRemoveReservationOfClientToActivityGroupClasses";
        JSONArray all = reservations();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (String.valueOf(t.getInt("id")).equals(r.param("idReservasAtividadesGrupo"))
                    && t.getString("numSocio").equals(r.param("numSocio"))
                    && String.valueOf(t.getInt("idAula")).equals(r.param("idFuncionariosAtividadesGrupo"))
                    && t.getString("dia").equals(r.param("data_atividade"))) {
                if (window(session(t.getInt("idAula")), LocalDate.parse(t.getString("dia"))).equals("fechada")) {
                    return new JSONObject().put(flag, 0).put("message", "Já não é possível cancelar: o período de reservas desta aula terminou.");
                }
                all.remove(i);
                return new JSONObject().put(flag, 1);
            }
        }
        return new JSONObject().put(flag, 0).put("message", "Não existe essa reserva.");
    }

    /** The reservations of one session on one day, by booking time (the staff's printed list). */
    private JSONObject reservationList(GymApiServer.Request r) throws JSONException {
        String idAula = r.param("fk_idFuncionariosAtividadesGrupo");
        if (idAula == null || session(Integer.parseInt(idAula)) == null) {
            return new JSONObject().put("successGetDetailsGroupClassFromEmployee", 0);
        }
        List<JSONObject> taken = reservationsOf(Integer.parseInt(idAula), r.param("dia"));
        taken.sort((a, b) -> a.optString("data_registo").compareTo(b.optString("data_registo")));
        JSONArray list = new JSONArray();
        for (JSONObject t : taken) {
            list.put(new JSONObject().put("typereturn", "reservas").put("numSocio", t.getString("numSocio"))
                    .put("data_registo", t.getString("data_registo")).put("nome", t.getString("nome")));
        }
        return new JSONObject().put("successGetDetailsGroupClassFromEmployee", 1).put("getDetailsGroupClassFromEmployee", list);
    }

    // ------------------------------------------------------------------ NPS survey

    /** The member's survey of that id; null if none. Logins offer the pending one (GymApiServer). */
    private JSONObject survey(String numSocio, int id) throws JSONException {
        JSONArray all = server.data.getJSONArray("npsSurveys");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("numSocio").equals(numSocio) && s.getInt("idQuestionarios") == id) {
                return s;
            }
        }
        return null;
    }

    /** The member of the Bearer token stops being offered that survey. */
    private JSONObject ignoreSurvey(GymApiServer.Request r) throws JSONException {
        JSONObject member = server.memberOfToken(r);
        JSONObject s = member == null ? null : survey(member.getString("numSocio"), Integer.parseInt(r.param("fk_idQuestionarios")));
        if (s == null) {
            return new JSONObject().put("success", 0).put("message", "Inquérito desconhecido.");
        }
        s.put("estado", "ignorado");
        return new JSONObject().put("success", 1);
    }

    /**
     * ClientSurveyNew/numSocio/c/type/id/6/1/token: the survey's page for the token's member; a
     * score (?nota=N) is recorded. The page tells the app to close through console.log.
     */
    private JSONObject surveyPage(GymApiServer.Request r) throws JSONException {
        String[] part = r.path.split("/");
        String owner = part.length == 8 ? server.data.getJSONObject("tokens").optString(part[7], null) : null;
        JSONObject s = owner == null || !owner.equals(part[1]) ? null : survey(owner, Integer.parseInt(part[4]));
        String body;
        if (s == null || !s.getString("estado").equals("pendente")) {
            body = "<p>Este inquérito já não está disponível.</p><script>console.log('fechar')</script>";
        } else if (r.query.get("nota") != null) {
            s.put("estado", "respondido").put("nota", Integer.parseInt(r.query.get("nota")));
            body = "<p>Obrigado pela sua resposta!</p><script>setTimeout(function(){console.log('fechar')},1500)</script>";
        } else {
            StringBuilder scores = new StringBuilder();
            for (int n = 0; n <= 10; n++) {
                scores.append("<a href='?nota=").append(n).append("'>").append(n).append("</a> ");
            }
            body = "<h2>" + s.getString("pergunta") + "</h2><p>" + scores + "</p>";
        }
        return new GymApiServer.HtmlReply("<!DOCTYPE html><html lang='pt'><head><meta charset='utf-8'>"
                + "<title>Inquérito</title></head><body>" + body + "</body></html>");
    }
}
