/*
 * Drives the sensor screen from the room drawer. A feeder with leftFood -1 shows 0.1g and a
 * calibration toast. The status light switch, calibration behind its confirm dialog, and the
 * weight sensor switch must each change the feeder model on the server.
 */
package com.galberex.hp.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.easething.happypet.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The status light, the weight sensor and calibration from the room drawer. */
public class SensorSettingTest extends SettingsTestBase {

    @Test
    public void switchesAndCalibrationReachTheDevice() {
        feeder.leftFood = -1; // the scale needs calibrating
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_weight_sensor_control);
        waitUntil(() -> "0.1g".equals(text(screen, R.id.mTxt_left_food)));
        assertEquals(screen.getString(R.string.please_calibration), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.mChe_status_led_control).performClick();
        waitUntil(() -> feeder.statusLed == 0);

        screen.findViewById(R.id.mBtn_adjusting_weight).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // After calibration the reading drops to 0g, and the success toast replaces the
        // calibration prompt.
        waitUntil(() -> "0g".equals(text(screen, R.id.mTxt_left_food)));
        assertEquals(screen.getString(R.string.silding_adjusting_success), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.mChe_weight_sensor_control).performClick();
        // Turning the weight sensor off hides the control layout, and the feeder's weightSensor
        // becomes 0.
        waitUntil(() -> screen.findViewById(R.id.layout_control_view).getVisibility() == View.GONE);
        assertEquals(0, feeder.weightSensor);
    }
}
