package com.galberex.hp.pairing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.core.state.LoginSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.DeviceStandIn;
import standin.PairingSocket;

/**
 * A feeder in pairing mode (its access point's socket on loopback) and the phone's host settings:
 * its Wi-Fi (joined network, DHCP server), the camera's picture, granted permissions. The camera
 * preview decodes a real PNG, hence native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PairingTestBase extends AppTestBase {

    /** The code printed on the feeder; its id and access point follow from it. */
    static final String CODE = "A1B2C3D4E5F6", ID = "6f5e4d3c2b1a", AP = "YIXIN_d4e5f6";
    static final String HOME = "HomeNet", HOME_PASSWORD = "s3cret-pw";

    protected DeviceStandIn feeder;
    protected PairingSocket socket;
    protected ActivityController<MainActivity> home;
    protected ActivityController<HappyPetMainActivity> host;

    @Before
    public void setUpPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The scanner's beep plays through MediaPlayer: the host knows the beep as a 1 s sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDownPhone() {
        System.clearProperty("zbar.camera.picture");
        if (socket != null) socket.stop();
        if (host != null) host.pause().stop().destroy(); // its screens' timers and receivers end
        // The XMPP login loop (started again when the home screen resumes after pairing) must end
        // here: after its 5 s sleep it would log in to the next test's server.
        XmppConnectionManager.getInstance().stopRunning();
        LoginSession.getInstance().loggedIn = true;
        waitUntil(() -> !XmppConnectionManager.getInstance().isLoginThreadAlive());
    }

    /** A feeder out of the box: unbound, offline, seeing the home network and two others. */
    protected void feederInPairingMode() throws Exception {
        feeder = server.addDevice(ID, null, "New feeder");
        socket = new PairingSocket(server, feeder)
                .sees("Cafe Guest", "[ESS]", -70, null)
                .sees(HOME, "[WPA2-PSK-CCMP][ESS]", -45, HOME_PASSWORD)
                .sees("Neighbour", "[WEP][ESS]", -80, "wep-key");
        AppConfig.getInstance().localPort = socket.start();
    }

    /** Signs in and keeps the home screen's controller, so it can be paused and resumed. */
    protected MainActivity signInHome() {
        LoginActivity login = typeSignIn(USER, PASSWORD);
        home = Robolectric.buildActivity(MainActivity.class, waitForStarted(login)).setup();
        return home.get();
    }

    /** Taps the home list's "add device" row and starts the pairing host it asks for. */
    protected void openAddDevice() {
        ListView list = home.get().findViewById(R.id.device_listview);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.img_jump2nextpage).performClick();
        openHost(waitForStarted(home.get()));
    }

    protected void openHost(Intent intent) {
        if (home != null) home.pause();
        host = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup();
    }

    protected Fragment current() {
        return host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()) && current().isResumed());
        return (T) current();
    }

    protected View view(int id) {
        return current().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Intro 1 and 2 (camera granted) up to the QR scanner. */
    protected void throughIntro() {
        waitUntil(() -> current() != null && current().isResumed());
        view(R.id.pairing_intro_btn_continue).performClick();
        waitUntil(() -> view(R.id.pairing_intro_btn_continue_two) != null && current().isResumed());
        view(R.id.pairing_intro_btn_continue_two).performClick();
    }

    /** The camera films a white picture with the QR code of {@code content} in its middle. */
    protected void cameraSees(String content) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) {
                boolean dark = x >= 100 && x < 300 && y >= 100 && y < 300 && qr.get(x - 100, y - 100);
                picture.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        System.setProperty("zbar.camera.picture", file.getAbsolutePath());
    }

    /** The system creates the scanner's preview surface once the screen is laid out. */
    protected void previewSurfaceCreated() {
        waitUntil(() -> view(R.id.capture_containter).getWidth() > 0);
        SurfaceView preview = (SurfaceView) view(R.id.capture_preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** The phone's Wi-Fi is on network {@code ssid}, whose DHCP server is {@code dhcpServer} (dotted). */
    protected void phoneOnWifi(String ssid, String dhcpServer) {
        WifiManager wifi = (WifiManager) host.get().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        int[] b = Arrays.stream(dhcpServer.split("\\.")).mapToInt(Integer::parseInt).toArray();
        dhcp.serverAddress = b[0] | b[1] << 8 | b[2] << 16 | b[3] << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The user goes to the system's Wi-Fi settings and comes back. */
    protected void leaveAndReturn() {
        host.pause();
        host.resume();
    }

    protected void wifiState(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(intent);
    }

    /** Taps the row of network {@code ssid} on the Wi-Fi list screen. */
    protected void pickNetwork(String ssid) {
        ListView list = (ListView) view(R.id.wifi_list_view);
        waitUntil(() -> list.getChildCount() == list.getAdapter().getCount() && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.wifi_ssid);
            if (row.getText().toString().equals(ssid)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + ssid);
    }

    /** The home screen comes back after the host finished, and shows the account's devices. */
    protected ListView homeListAfterHostFinished() {
        waitUntil(() -> host.get().isFinishing());
        home.resume();
        Intent sync;
        do sync = shadowOf(app).getNextStartedService();
        while (sync != null && !sync.getComponent().getClassName().equals(SyncUserDataService.class.getName()));
        assertTrue("home asked for no sync", sync != null);
        Robolectric.buildService(SyncUserDataService.class, sync).create().startCommand(0, 1);
        return home.get().findViewById(R.id.device_listview);
    }
}
