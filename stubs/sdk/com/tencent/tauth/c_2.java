/*
 * Stand-in for the Tencent open SDK class the app imports under its shrunk name
 * com.tencent.tauth.c_2: the receiver of a QQ client sign-in's activity result, to which
 * AccountManagementActivity forwards onActivityResult. Its uses show nothing more (not its real
 * name either), and the app never creates one.
 */
package com.tencent.tauth;

import android.content.Intent;

public interface c_2 {

    /** Takes the activity result of the sign-in screen. */
    void a(int requestCode, int resultCode, Intent data);
}
