// Stand-in for the app's server (see README.md): the HTTP endpoints of the settings area.
package standin;

final class SettingsRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
