/*
 * Stand-in gym server (see GymApiServer): personal-trainer sessions. The PT login
 * (loginGenericReservation with typeOfLogin 3), booking a session from a pack or without one, and
 * undoing the last booking, computed from stubs/gymapi/pt.json (trainers, each member's trainer
 * and session packs, the durations offered) and the bookings made since (ptSessions).
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class PtApi implements GymApiServer.Module {

    private static final String LOGIN = "successLoginGenericReservation";
    private static final String BOOKED = "successAddReservationOfPt";
    private static final String REMOVED = "successRemoveReservationOfPt";

    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.onLogin(3, this::login);
        server.on("apiPTServices.php", "addReservationOfPt", r -> book(r, true));
        server.on("apiPTServices.php", "addReservationOfPtOld", r -> book(r, false));
        server.on("apiUsers.php", "removeReservationOfPt", this::remove);
    }

    private static JSONObject answer(String flag, int value, String message) throws JSONException {
        return new JSONObject().put(flag, value).put("message", message);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject trainer(String numFuncionario) throws JSONException {
        return find(server.data.getJSONArray("ptTrainers"), "numFuncionario", numFuncionario);
    }

    private JSONObject client(JSONObject member) throws JSONException {
        return find(server.data.getJSONArray("ptClients"), "numSocio", member.getString("numSocio"));
    }

    private static JSONArray employee(JSONObject trainer) throws JSONException {
        return new JSONArray().put(new JSONObject().put("numFuncionario", trainer.getString("numFuncionario"))
                .put("nickname", trainer.getString("nickname")));
    }

    private boolean offered(String duracao) throws JSONException {
        JSONArray offered = server.data.getJSONArray("ptDurations");
        for (int i = 0; i < offered.length(); i++) {
            if (offered.getString(i).equals(duracao)) {
                return true;
            }
        }
        return false;
    }

    /** The member, their trainer, the packs with sessions left or else the durations offered. */
    private JSONObject login(GymApiServer.Request r) throws JSONException {
        JSONObject gym = server.gym(r.param("gymName"));
        JSONObject member = server.memberOf(r);
        if (gym == null || member == null || !gym.getString("descricao").equals(member.optString("ginasio"))) {
            return answer(LOGIN, 0, "Não encontrámos nenhum sócio deste clube com estes dados.").put("title", "Sócio não encontrado");
        }
        if (!member.optBoolean("ativo")) {
            return answer(LOGIN, 0, "A sua inscrição não está ativa. Dirija-se à receção.").put("title", "Inscrição inativa");
        }
        JSONObject client = client(member);
        JSONObject own = client == null ? null : trainer(client.getString("numFuncionario"));
        if (own == null) {
            return answer(LOGIN, 0, "Não tem Personal Trainer atribuído. Dirija-se à receção.").put("title", "Sem Personal Trainer");
        }
        JSONArray others = new JSONArray();
        JSONArray trainers = server.data.getJSONArray("ptTrainers");
        for (int i = 0; i < trainers.length(); i++) {
            JSONObject t = trainers.getJSONObject(i);
            if (t.getString("ginasio").equals(gym.getString("descricao"))
                    && !t.getString("numFuncionario").equals(own.getString("numFuncionario"))) {
                others.put(employee(t).get(0));
            }
        }
        JSONObject reply = new JSONObject().put("token", server.issueToken(member))
                .put("getUserTablet", new JSONArray().put(new JSONObject().put("numSocio", member.getString("numSocio"))
                        .put("nome", "1".equals(r.param("showName")) ? member.getString("nome") : "")))
                .put("getClientManagerTablet", employee(own)).put("getOtherPtEmployees", others);
        server.withPendingSurvey(reply, member.getString("numSocio"));
        JSONArray packs = client.getJSONArray("packs");
        JSONArray left = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getInt("sessoes") > 0) {
                left.put(new JSONObject().put("idPagamentoSessoes", packs.getJSONObject(i).getString("idPagamentoSessoes"))
                        .put("duracao", packs.getJSONObject(i).getString("duracao")));
            }
        }
        if (left.length() > 0) {
            return reply.put(LOGIN, 1).put("getSessionOfUser", left);
        }
        JSONArray offered = server.data.getJSONArray("ptDurations");
        JSONArray durations = new JSONArray();
        for (int i = 0; i < offered.length(); i++) {
            durations.put(new JSONObject().put("duracao", offered.getString(i)));
        }
        reply.put("getPtTablet", durations);
        if (packs.length() == 0) {
            return reply.put(LOGIN, 1);
        }
        return reply.put(LOGIN, 6).put("message", "O seu pack de sessões terminou. Pretende marcar a sessão na mesma?");
    }

    /** A session now with the chosen trainer: from a pack (one session fewer) or without one. */
    private JSONObject book(GymApiServer.Request r, boolean fromPack) throws JSONException {
        JSONObject member = server.memberOfToken(r);
        JSONObject trainer = trainer(r.param("fk_numFuncionario"));
        if (member == null || !member.getString("numSocio").equals(r.param("fk_numSocio"))) {
            return answer(BOOKED, 0, "A sua sessão terminou. Identifique-se novamente.");
        }
        if (trainer == null) {
            return answer(BOOKED, 0, "Personal Trainer desconhecido.");
        }
        JSONObject client = client(member);
        JSONObject pack = null;
        if (fromPack) {
            pack = client == null ? null : find(client.getJSONArray("packs"), "idPagamentoSessoes", r.param("idPagamento"));
            if (pack == null) {
                return answer(BOOKED, 0, "Pack de sessões desconhecido.");
            }
            if (pack.getInt("sessoes") <= 0) {
                return answer(BOOKED, 0, "O pack de sessões já não tem sessões disponíveis.");
            }
            pack.put("sessoes", pack.getInt("sessoes") - 1);
        } else if (!offered(r.param("duracao"))) {
            return answer(BOOKED, 0, "Esta duração de sessão não está disponível.");
        }
        server.data.getJSONArray("ptSessions").put(new JSONObject().put("numSocio", member.getString("numSocio"))
                .put("numFuncionario", trainer.getString("numFuncionario")).put("duracao", r.param("duracao"))
                .put("idPagamento", pack == null ? "" : pack.getString("idPagamentoSessoes"))
                .put("data", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        String booked = "Sessão de " + r.param("duracao") + "' com " + trainer.getString("nickname") + " marcada.";
        if (pack == null) {
            return answer(BOOKED, 1, booked);
        }
        int n = pack.getInt("sessoes");
        return answer(BOOKED, 1, booked + (n == 1 ? " Resta 1 sessão" : " Restam " + n + " sessões") + " no pack.");
    }

    /** Removes the member's last session with that trainer; a pack gets its session back. */
    private JSONObject remove(GymApiServer.Request r) throws JSONException {
        JSONObject member = server.memberOfToken(r);
        if (member == null || !member.getString("numSocio").equals(r.param("fk_numSocio"))) {
            return answer(REMOVED, 0, "A sua sessão terminou. Identifique-se novamente.");
        }
        JSONArray sessions = server.data.getJSONArray("ptSessions");
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject s = sessions.getJSONObject(i);
            if (s.getString("numSocio").equals(r.param("fk_numSocio")) && s.getString("numFuncionario").equals(r.param("fk_numFuncionario"))) {
                sessions.remove(i);
                JSONObject client = client(member);
                JSONObject pack = client == null ? null : find(client.getJSONArray("packs"), "idPagamentoSessoes", s.getString("idPagamento"));
                if (pack != null) {
                    pack.put("sessoes", pack.getInt("sessoes") + 1);
                }
                return answer(REMOVED, 1, "A marcação foi anulada.");
            }
        }
        return answer(REMOVED, 0, "Não há nenhuma marcação para anular.");
    }
}
