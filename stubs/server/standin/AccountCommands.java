// Stand-in for the app's server (see README.md): the device commands of the account area.
package standin;

import com.google.gson.JsonObject;

import java.util.List;

final class AccountCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 30: // the pet profile's new name (PetInfoActivity): the device shows it; no reply
                if (content.has("deviceName")) d.nameOnDevice = content.get("deviceName").getAsString();
                return true;
            default:
                return false;
        }
    }
}
