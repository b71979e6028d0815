package com.ralnorix.aismarthome;

/**
 * Callbacks from the live view (LiveFragment) to the full-screen control bar, which
 * MainActivity implements. The boolean of the on/off methods sets the icon of that button;
 * onLight and onAlarm say whether the camera has a light or a siren (the button shows or hides).
 */
public interface LivePlayBack
{
    /** PIR (motion sensor) is on or off. */
    void onPir(boolean on);

    /** Live audio is on or off. */
    void onAudio(boolean on);

    /** Talk-back is on or off. */
    void onTalk(boolean on);

    /** The camera has a light: show or hide the light button. */
    void onLight(boolean supported);

    /** The camera has a siren: show or hide the siren button. */
    void onAlarm(boolean supported);

    /** Manual recording is on or off. */
    void onRecord(boolean on);

    /** The camera's light is on or off. */
    void onLightStatus(boolean on);

    /** The camera's siren is sounding or not. */
    void onAlarmStatus(boolean on);

    /** Restarts the timer that hides the full-screen icons. */
    void onClearAutoHideIconsCallback();
}
