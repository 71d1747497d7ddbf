// Stand-in for the app's server (see README.md): the device commands of the sharing area.
package standin;

import com.google.gson.JsonObject;

import java.util.List;

final class SharingCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            default:
                return false;
        }
    }
}
