package kr.velrovio.tools;

import android.view.View;

/**
 * Base type of the player's touch listeners.
 */
public abstract class OnBKTouchListener implements View.OnTouchListener {
}
