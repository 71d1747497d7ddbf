// Stand-in for the app's server (see README.md): the HTTP endpoints of the account area.
package standin;

final class AccountRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
