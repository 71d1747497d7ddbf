/*
 * Before the test method, the server starts and the ServerConfig singleton's host and ports are
 * pointed at it, so the app Robolectric then boots connects there; afterwards the server stops.
 * The test method resolves the launcher activity through the package manager and drives it to
 * resumed. It then walks the decor view tree to print texts and renders the same tree into a
 * bitmap that is written to a file. Unlike AppTestBase, it resets no singletons and adds no
 * account.
 */
package com.galberex.hp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberex.hp.core.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start example (not a test): the host's part only. It starts the server stand-in on loopback,
 * points ServerConfig's settings at it, then starts the app from its manifest (the Application,
 * then the launcher activity), prints the visible texts and writes a PNG of the screen.
 * Run: mvn -q test -Dtest=LaunchApp [-Dscreenshot=out.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        // The server is started before its ports are read into ServerConfig.
        server.start();
        ServerConfig config = ServerConfig.getInstance();
        config.host = StandInServer.HOST;
        config.xmppPort = server.xmppPort();
        config.httpPort = server.httpPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // setup() drives the activity through create, start and resume to visible, so the decor
        // view is laid out and has the size the bitmap uses below.
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher)
                .setup().get();
        System.out.println("== launched " + activity.getClass().getName() + " (application "
                + RuntimeEnvironment.getApplication().getClass().getName() + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes its size from the laid-out decor view; at mdpi, one dp is one pixel, so
        // the qualifiers set the pixel size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot system property picks the path, and target/screenshot.png is the default;
        // a relative path resolves against the working directory.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        // Missing folders are created so that the output stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality argument of 100 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot " + out + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty text falls back to the hint, so blank fields still print what they ask for;
            // a view with neither prints nothing.
            if (text.length() > 0) {
                System.out.println("text: " + text);
            } else if (hint != null) {
                System.out.println("hint: " + hint);
            }
        }
        // The walk is depth-first, so texts print in layout-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
