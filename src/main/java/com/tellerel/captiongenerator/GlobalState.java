/*
 * Holds one app-wide MainActivity reference in an eagerly created singleton, so code without an
 * activity handle can reach it; it is null until set.
 */
package com.tellerel.captiongenerator;

public class GlobalState {
    private static final GlobalState instance = new GlobalState();

    private MainActivity mainActivity;

    private GlobalState() {}

    /** Returns the singleton instance of GlobalState. */
    public static GlobalState getInstance() {
        return instance;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
