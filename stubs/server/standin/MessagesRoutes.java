// Stand-in for the app's server (see README.md): the HTTP endpoints of the messages area.
package standin;

final class MessagesRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
