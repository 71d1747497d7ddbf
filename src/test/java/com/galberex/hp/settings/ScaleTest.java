/*
 * Checks the scale screen. With the weight sensor on, opening the scale and then reading the food
 * and bowl weights shows the feeder's values in grams. With the sensor off, opening fails with a
 * toast, weighing is refused, the scale stays closed, and no command of type -16 reaches the
 * feeder.
 */
package com.galberex.hp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.easething.happypet.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The service scale screen. Its drawer row is hidden (VideoPageSlidingMenu.initViews), so
 * a user cannot reach it; the test clicks the hidden row to start the screen the drawer builds.
 */
public class ScaleTest extends SettingsTestBase {

    @Test
    public void openScaleReadsFoodAndBowl() {
        feeder.leftFood = 80;
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_weight_adjusting);
        screen.findViewById(R.id.btn_CZ).performClick();
        // The button's label switches once the feeder reports the scale open.
        waitUntil(() -> "关闭称重".equals(text(screen, R.id.btn_CZ)));
        screen.findViewById(R.id.btn_get_weigh).performClick();
        // The leftFood of 80 set above appears as "80g".
        waitUntil(() -> "80g".equals(text(screen, R.id.txt_weigh_value)));
        screen.findViewById(R.id.btn_get_maopi).performClick();
        waitUntil(() -> (feeder.bowlWeight + "g").equals(text(screen, R.id.txt_maopi_value)));
        assertTrue(feeder.scaleOn);
    }

    @Test
    public void scaleStaysClosedWhileTheWeightSensorIsOff() {
        feeder.weightSensor = 0;
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_weight_adjusting);
        screen.findViewById(R.id.btn_CZ).performClick();
        waitUntil(() -> "称重传感器打开失败".equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.btn_get_weigh).performClick();
        assertEquals("称重失败，请打开称重传感器!", ShadowToast.getTextOfLatestToast());
        assertFalse(feeder.scaleOn);
        // Every command the feeder received is checked, so not a single one of type -16 was sent.
        for (JsonObject c : feeder.commands) assertNotEquals(-16, c.get("COMMAND_TYPE").getAsInt());
    }
}
