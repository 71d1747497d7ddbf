package com.galberex.hp.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;

import org.junit.Before;

import standin.DeviceStandIn;

/** The account's feeder; signs in, opens its room and taps entries of the room's settings drawer. */
abstract class SettingsTestBase extends AppTestBase {

    protected static final String DEVICE = "feeder01";
    protected DeviceStandIn feeder;
    protected Activity room;

    @Before
    public void addFeeder() {
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
    }

    /** Signs in, taps the feeder on the home list and returns the room that opens. */
    protected Activity openRoom() {
        room = start(roomIntent(DEVICE));
        return room;
    }

    /** Opens the drawer, taps one of its rows and starts the screen it asks for. */
    protected Activity openFromDrawer(int rowId) {
        room.findViewById(R.id.openSlidingMenu).performClick();
        room.findViewById(rowId).performClick();
        Intent intent = waitForStarted(room);
        return start(intent);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
