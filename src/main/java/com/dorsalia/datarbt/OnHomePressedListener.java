package com.dorsalia.datarbt;

/**
 * Callbacks for Home key presses, with short and long presses reported separately.
 */
public interface OnHomePressedListener
{

    /** Called when the home button is pressed. */
    void onHomePressed();

    /** Called when the home button is long-pressed. */
    void onHomeLongPressed();
}
