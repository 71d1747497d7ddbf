// Stand-in for the app's server (see README.md): the HTTP endpoints of the room area.
package standin;

final class RoomRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
