/*
 * Stand-in gym server (see GymApiServer): members registering their own account. Whether the
 * club e-mails registration codes ("sendEmailToClients" in registration.json), a member's state
 * before the code is sent, issuing and "sending" the code (the mail is written to standard output,
 * address and code), and creating the account the login calls then accept.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

class RegistrationApi implements GymApiServer.Module {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.on("api.php", "getSendEmailToClients", r -> new JSONObject()
                .put("successGetSendEmailToClients", server.data.optBoolean("sendEmailToClients") ? 1 : 0));
        server.on("apiUsers.php", "verifyStateOfClient", this::verifyStateOfClient);
        server.on("apiUsers.php", "sendRegisterCodeToClient", this::sendRegisterCodeToClient);
        server.on("apiUsers.php", "registClient", this::registClient);
    }

    /** The member with that number in the club the request names, or null. */
    private JSONObject member(GymApiServer.Request r) throws JSONException {
        JSONObject gym = server.gym(r.param("gymName"));
        JSONObject member = server.memberByNumber(r.param("numSocio"));
        return gym == null || member == null || !gym.getString("descricao").equals(member.optString("ginasio")) ? null : member;
    }

    private JSONObject verifyStateOfClient(GymApiServer.Request r) throws JSONException {
        JSONObject member = member(r);
        int state = member == null ? 0 : !member.optBoolean("ativo") ? 2 : member.optString("email").isEmpty() ? 3 : 1;
        JSONObject reply = new JSONObject().put("successVerifyStateOfClient", state);
        return state != 1 ? reply
                : reply.put("verifyStateOfClient", new JSONArray().put(new JSONObject().put("email", member.getString("email"))));
    }

    private JSONObject sendRegisterCodeToClient(GymApiServer.Request r) throws JSONException {
        JSONObject member = member(r);
        if (member == null || !member.optBoolean("ativo") || member.optString("email").isEmpty()) {
            return new JSONObject().put("successSendRegisterCodeToClient", 0)
                    .put("message", "Não foi possível enviar o código de registo para este número de sócio.");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        member.put("codigoRegisto", code.toString());
        System.out.println("==== email para " + member.getString("email") + " ====\n"
                + "Olá " + member.optString("nome") + ", o seu código de registo é: " + code);
        return new JSONObject().put("successSendRegisterCodeToClient", 1);
    }

    /** 1 registered; 2 unknown number; 3 already has an account; 4 username taken; 5 wrong code; 6 inactive. */
    private JSONObject registClient(GymApiServer.Request r) throws JSONException {
        JSONObject member = member(r);
        String username = r.param("username");
        int success;
        if (member == null) {
            success = 2;
        } else if (!member.optBoolean("ativo")) {
            success = 6;
        } else if (!member.optString("username").isEmpty()) {
            success = 3;
        } else if (!member.optString("codigoRegisto").equals(r.param("codigoRegisto"))) {
            success = 5;
        } else if (usernameTaken(username)) {
            success = 4;
        } else {
            member.put("username", username).put("password", r.param("password"));
            success = 1;
        }
        return new JSONObject().put("success", String.valueOf(success)).put("getUser", new JSONArray());
    }

    private boolean usernameTaken(String username) throws JSONException {
        JSONArray members = server.data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString("username").equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }
}
