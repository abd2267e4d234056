/*
 * Stand-in gym server (see GymApiServer): the tablet's configuration calls, and the licence
 * server's calls, which this stand-in always refuses.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigurationApi implements GymApiServer.Module {

    private GymApiServer server;

    @Override
    public void register(GymApiServer server) {
        this.server = server;
        server.on("apiCalendarAndSchedule.php", "getAllReserveItems", this::getAllReserveItems);
        server.on("apiUsers.php", "getConfigurationsDataTablet", this::getConfigurationsDataTablet);
        server.on("apiUsers.php", "checkLicenseTablets", r -> refused("successCheckLicenseTablets",
                "Este tablet não tem licença válida para " + r.param("gymName") + "."));
        server.on("apiUsers.php", "checkLicenseTabletsVendorId", r -> refused("successCheckLicenseTabletsVendorId",
                "Este tablet não tem licença válida."));
        server.on("apiUsers.php", "configMacAddressWithFuncCode", r -> refused("successConfigMacAddress",
                "O código de registo não é válido. As licenças só são atribuídas pelo servidor de licenças."));
    }

    private static JSONObject refused(String flag, String message) throws JSONException {
        return new JSONObject().put(flag, 0).put("message", message);
    }

    private JSONObject getAllReserveItems(GymApiServer.Request r) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray types = server.data.getJSONArray("reserveTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            items.put(new JSONObject().put("idTiposReserva", type.getInt("idTiposReserva"))
                    .put("descricao", type.getString("descricao")));
        }
        return new JSONObject().put("successGetAllReserveItems", 1).put("getAllReserveItems", items);
    }

    private JSONObject getConfigurationsDataTablet(GymApiServer.Request r) throws JSONException {
        JSONArray gyms = new JSONArray();
        JSONArray rooms = new JSONArray();
        JSONArray allGyms = server.data.getJSONArray("gyms");
        for (int i = 0; i < allGyms.length(); i++) {
            JSONObject gym = allGyms.getJSONObject(i);
            gyms.put(new JSONObject().put("descricao", gym.getString("descricao")));
            JSONArray studios = gym.getJSONArray("estudios");
            for (int j = 0; j < studios.length(); j++) {
                rooms.put(new JSONObject().put("idLocalAtividades", String.valueOf(studios.getJSONObject(j).getInt("id")))
                        .put("descricao", studios.getJSONObject(j).getString("descricao")));
            }
        }
        return new JSONObject().put("successGetAllGyms", gyms.length() > 0 ? "1" : "0").put("getAllGyms", gyms)
                .put("successGetAllClassroomTablet", "1").put("getAllClassRoomTablet", rooms);
    }
}
