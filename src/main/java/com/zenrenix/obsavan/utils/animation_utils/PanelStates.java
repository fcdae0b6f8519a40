package com.zenrenix.obsavan.utils.animation_utils;

/** Where a draggable info panel rests. */
public final class PanelStates {

    public enum PanelState {
        NONE,
        TOP,
        BOTTOM
    }

    private PanelStates() {
    }
}
