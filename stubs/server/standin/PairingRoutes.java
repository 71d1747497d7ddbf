// Stand-in for the app's server (see README.md): the HTTP endpoints of the pairing area.
package standin;

final class PairingRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
