// Stand-in for the app's server (see README.md): the HTTP endpoints of the versions area.
package standin;

final class VersionsRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
