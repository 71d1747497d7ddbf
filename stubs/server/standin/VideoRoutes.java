// Stand-in for the app's server (see README.md): the HTTP endpoints of the video area.
package standin;

final class VideoRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
    }
}
