package com.galberex.hp.core.callback;

/**
 * Jobs the room's fragments (VideoAreaFragment, RoomMenuFragment) hand to their host activity.
 */
public interface ActivityInitializer {

    /** Full-surface video: hide the title and menu bar. */
    void enterLandscape();

    /** Back to the portrait layout with title and menu bar. */
    void enterPortrait();

    void onFullScreenEnter();

    void onFullScreenExit();

    /** Redraws the feeding summary and chart. */
    void refreshLayout();

    /** Path of the snapshot just taken. */
    void setPicturePath(String path);

    /** Plays the snapshot animation for the path set before. */
    void showPicture();

    /** The user asked to feed the pet. */
    void requestFeedPet();
}
