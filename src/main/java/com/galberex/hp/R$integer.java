/*
 * Holds the IDs of eight integer resources, type byte 0x09, entries 0x0000 to 0x0007. Each one is
 * passed to Resources.getInteger to read the actual number, which this class does not contain.
 */
package com.galberex.hp;

public final class R$integer {
    public static final int abc_config_activityDefaultDur = 0x7f090000;
    public static final int abc_config_activityShortDur = 0x7f090001;
    public static final int cancel_button_image_alpha = 0x7f090002;
    public static final int config_tooltipAnimTime = 0x7f090003;
    public static final int google_play_services_version = 0x7f090004;
    public static final int header_translation_duration = 0x7f090005;
    public static final int introduction_max_length = 0x7f090006;
    public static final int status_bar_notification_info_maxnum = 0x7f090007;
}
