// Stand-in for the app's server (see README.md): the HTTP endpoints of the sharing area.
package standin;

final class SharingRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
