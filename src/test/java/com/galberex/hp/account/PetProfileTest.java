/*
 * Drives the pet profile screen opened from a home row's device icon. One test edits every field
 * and uploads a new icon, then checks the server's device record, the name pushed to the device
 * and a second visit to the screen. The other test checks that a device shared with the signed-in
 * user opens read-only. openPetInfo waits for the row before tapping it, so it can be called again
 * on the same home screen.
 */
package com.galberex.hp.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.PetInfoActivity;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.view.sortlistview.PetItem;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.DeviceStandIn;

/** The pet profile, opened from the device icon of a home row. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetProfileTest extends AppTestBase {

    private PetInfoActivity openPetInfo(Activity home) {
        ListView list = home.findViewById(R.id.device_listview);
        // The row may be laid out after the list appears, so the test waits for both the single
        // child and its icon view.
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.img_device_icon) != null);
        list.getChildAt(0).findViewById(R.id.img_device_icon).performClick();
        return (PetInfoActivity) start(waitForStarted(home));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anEditedProfileReachesTheServerTheDeviceAndTheNextVisit() throws Exception {
        DeviceStandIn feeder = server.addDevice("feeder01", USER, "Kitchen feeder");
        Activity home = signIn();
        PetInfoActivity pet = openPetInfo(home);
        assertEquals("Kitchen feeder", text(pet, R.id.txt_pet_nickname));

        ((EditText) pet.findViewById(R.id.txt_pet_nickname)).setText("Tom");
        ((Spinner) pet.findViewById(R.id.spinner_pet_type)).setSelection(1); // cat
        shadowOf(Looper.getMainLooper()).idle();
        EditText breed = pet.findViewById(R.id.txt_pet_breed);
        long now = SystemClock.uptimeMillis();
        // A touch-down, not a click, opens the breed picker dialog read on the next line.
        breed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ListView breeds = ShadowDialog.getLatestDialog().findViewById(R.id.country_lvcountry);
        String chosen = ((PetItem) breeds.getAdapter().getItem(2)).getName();
        // Row 2 is chosen and its name kept beforehand, so the assertion does not depend on what
        // the breed list contains.
        breeds.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(chosen, breed.getText().toString());
        pet.findViewById(R.id.rb_pet_sex_female).performClick();
        pet.findViewById(R.id.txt_pet_birthday).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 appears as 3 in the birthday string
        // checked below.
        date.updateDate(2021, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) pet.findViewById(R.id.txt_pet_introduce)).setText("Loves tuna");
        pet.findViewById(R.id.img_pet_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_GalleryPic).performClick();
        // Answers the gallery pick and the crop request by writing a blue square PNG, of the size
        // the crop asked for, to the crop's output path.
        Pictures.pickAndCrop(pet, Color.BLUE);
        File icon = new File(FileManager.getPictureDir(), "temp_deviceIcon_feeder01.png");
        // Before saving, the crop lands under the temp_ name; after saving, the unprefixed file is
        // the one compared with the uploaded bytes.
        waitUntil(icon::exists);

        pet.findViewById(R.id.tv_save_pet_info).performClick();
        // The icon upload is awaited first; the name on the device gets its own wait, since it
        // need not be set when the icon is.
        waitUntil(() -> feeder.icon != null);
        assertEquals("Tom", feeder.name);
        waitUntil(() -> "Tom".equals(feeder.nameOnDevice));
        assertEquals("Loves tuna", feeder.petIntroduction);
        // Spinner position 1 is sent as species "1", and the female radio button as gender "0".
        assertEquals("1", feeder.petInfo.get("species").getAsString());
        assertEquals(chosen, feeder.petInfo.get("varieties").getAsString());
        assertEquals("0", feeder.petInfo.get("gender").getAsString());
        assertEquals("2021-3-14", feeder.petInfo.get("birthday").getAsString());
        File shown = new File(FileManager.getPictureDir(), "deviceIcon_feeder01.png");
        waitUntil(shown::exists);
        // The icon file the app shows must hold exactly the bytes the server received.
        assertArrayEquals(Files.readAllBytes(shown.toPath()), feeder.icon);

        // Reopening from the same home screen must show every saved field reloaded.
        PetInfoActivity again = openPetInfo(home);
        assertEquals("Tom", text(again, R.id.txt_pet_nickname));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_pet_type)).getSelectedItemPosition());
        assertEquals(chosen, text(again, R.id.txt_pet_breed));
        assertTrue(((RadioButton) again.findViewById(R.id.rb_pet_sex_female)).isChecked());
        assertEquals("2021-3-14", text(again, R.id.txt_pet_birthday));
        assertEquals("Loves tuna", text(again, R.id.txt_pet_introduce));
    }

    @Test
    public void aSharedDevicesProfileIsReadOnly() {
        DeviceStandIn feeder = server.addDevice("feeder02", "bob@example.com", "Bob's feeder");
        // The signed-in user gets an entry, with an empty settings object, in the shares of a
        // device owned by another account.
        feeder.shares.put(USER, new com.google.gson.JsonObject());
        Activity home = signIn();
        PetInfoActivity pet = openPetInfo(home);
        // Read-only here means no save button, a nickname that cannot take focus and an icon that
        // cannot be tapped.
        assertEquals(View.GONE, pet.findViewById(R.id.tv_save_pet_info).getVisibility());
        assertFalse(pet.findViewById(R.id.txt_pet_nickname).isFocusable());
        assertFalse(pet.findViewById(R.id.img_pet_icon).isEnabled());
    }
}
