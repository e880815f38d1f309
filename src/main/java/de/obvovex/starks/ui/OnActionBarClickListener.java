package de.obvovex.starks.ui;

/**
 * Interface used to implement action bar actions.
 */
public interface OnActionBarClickListener
{

    /**
     * Method used when left icon in action bar is clicked.
     */
    void onLeftClicked();

    /**
     * Method used when right icon in action bar is clicked.
     */
    void onRightClicked();
}
