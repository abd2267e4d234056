/*
 * Stand-in gym server (see GymApiServer): the other reservation types (pool, massage, ...). A
 * member logs in for a type (loginGenericReservation without typeOfLogin) and gets the type's
 * employees and options, or is booked at once when the type has nothing to choose; then books an
 * option (addGenericReservation). Data: stubs/gymapi/generic.json, "genericTypes" (per type its
 * employees, options with their places per day and rule, and whether it books at once) and
 * "genericReservations" (the bookings made). A booking is refused when the option has no places
 * left that day or, for options with the rule "umaPorDia", when the member already booked it that
 * day.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;

class GenericApi implements GymApiServer.Module {

    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.onLogin(0, this::login);
        server.on("apiCalendarAndSchedule.php", "addGenericReservation", this::add);
    }

    private static JSONObject reply(String flag, int success, String message) throws JSONException {
        return new JSONObject().put(flag, success).put("message", message);
    }

    private JSONObject type(String id) throws JSONException {
        JSONArray types = server.data.getJSONArray("genericTypes");
        for (int i = 0; i < types.length(); i++) {
            if (String.valueOf(types.getJSONObject(i).getInt("idTiposReserva")).equals(id)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    /** The entry of list whose key has that value, or null. */
    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).getInt(key)).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject login(GymApiServer.Request r) throws JSONException {
        String flag = "successLoginGenericReservation";
        if (server.gym(r.param("gymName")) == null) {
            return reply(flag, 0, "Clube desconhecido: " + r.param("gymName") + ".");
        }
        JSONObject member = server.memberOf(r);
        if (member == null) {
            return reply(flag, 0, "Sócio não encontrado. Verifique os dados e tente novamente.");
        }
        if (!member.optBoolean("ativo")) {
            return reply(flag, 0, "A inscrição do sócio " + member.getString("numSocio") + " não está ativa.");
        }
        JSONObject type = type(r.param("idTiposReserva"));
        if (type == null) {
            return reply(flag, 0, "Este tipo de reserva não está disponível.");
        }
        JSONObject answer = reply(flag, 1, "Bem-vindo(a), " + member.getString("nome") + ".")
                .put("token", server.issueToken(member)).put("numSocio", member.getString("numSocio"));
        server.withPendingSurvey(answer, member.getString("numSocio"));
        if ("1".equals(r.param("showName"))) {
            answer.put("nome", member.getString("nome"));
        }
        JSONArray employees = new JSONArray();
        JSONArray staff = type.getJSONArray("funcionarios");
        for (int i = 0; i < staff.length(); i++) {
            employees.put(new JSONObject().put("numFuncionario", staff.getJSONObject(i).getInt("numFuncionario"))
                    .put("nickname", staff.getJSONObject(i).getString("nickname")));
        }
        JSONArray options = new JSONArray();
        JSONArray all = type.getJSONArray("opcoes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            JSONObject option = new JSONObject().put("idOpcoesReserva", o.getInt("idOpcoesReserva"))
                    .put("descricao", o.getString("descricao")).put("textoSenha", o.get("textoSenha"))
                    .put("textoQuiosque", o.get("textoQuiosque"));
            if (o.has("criterioAdicionarReserva")) {
                option.put("criterioAdicionarReserva", o.getString("criterioAdicionarReserva"));
            }
            options.put(option);
        }
        answer.put("getEmployees", employees).put("getOptions", options);
        if (type.getBoolean("reservaDireta")) {
            JSONObject booked = book(member, type, all.getJSONObject(0),
                    staff.length() > 0 ? String.valueOf(staff.getJSONObject(0).getInt("numFuncionario")) : null);
            answer.put("successAddGenericReservation", booked.getInt("successAddGenericReservation"));
            answer.put("message", booked.getString("message"));
        }
        return answer;
    }

    private JSONObject add(GymApiServer.Request r) throws JSONException {
        JSONObject member = server.memberOfToken(r);
        if (member == null || !member.getString("numSocio").equals(r.param("fk_numSocio"))) {
            return reply("successAddGenericReservation", 0, "A sessão terminou. Identifique-se de novo.");
        }
        JSONObject type = type(r.param("fk_idTiposReserva"));
        JSONObject option = type == null ? null : find(type.getJSONArray("opcoes"), "idOpcoesReserva", r.param("fk_idOpcoesReserva"));
        if (option == null) {
            return reply("successAddGenericReservation", 0, "Esta opção de reserva não existe.");
        }
        if (type.getJSONArray("funcionarios").length() > 0
                && find(type.getJSONArray("funcionarios"), "numFuncionario", r.param("fk_numFuncionario")) == null) {
            return reply("successAddGenericReservation", 0, "Escolha um funcionário deste serviço.");
        }
        return book(member, type, option, r.param("fk_numFuncionario"));
    }

    /** Books the option for the member today, unless the option's rules refuse it. */
    private JSONObject book(JSONObject member, JSONObject type, JSONObject option, String employee) throws JSONException {
        String today = LocalDate.now().toString();
        int taken = 0;
        boolean already = false;
        JSONArray bookings = server.data.getJSONArray("genericReservations");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (b.getInt("idOpcoesReserva") == option.getInt("idOpcoesReserva") && today.equals(b.getString("data"))) {
                taken++;
                already |= b.getString("numSocio").equals(member.getString("numSocio"));
            }
        }
        String name = option.getString("descricao");
        if (taken >= option.getInt("vagas")) {
            return reply("successAddGenericReservation", 0, "Já não há vagas para " + name + " hoje.");
        }
        if (already && "umaPorDia".equals(option.optString("criterioAdicionarReserva"))) {
            return reply("successAddGenericReservation", 0, "Já tem uma reserva de " + name + " hoje.");
        }
        JSONObject booking = new JSONObject().put("numSocio", member.getString("numSocio"))
                .put("idTiposReserva", type.getInt("idTiposReserva")).put("idOpcoesReserva", option.getInt("idOpcoesReserva"))
                .put("data", today);
        if (employee != null) {
            booking.put("numFuncionario", Integer.parseInt(employee));
        }
        bookings.put(booking);
        return reply("successAddGenericReservation", 1, "Reserva de " + name + " efetuada com sucesso.");
    }
}
