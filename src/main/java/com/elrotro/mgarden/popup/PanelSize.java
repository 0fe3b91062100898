package com.elrotro.mgarden.popup;

import com.badlogic.gdx.math.Vector2;

public enum PanelSize {
    SONG(new Vector2(259, 50), new Vector2(259, 50)),
    STORY(new Vector2(325, 110), new Vector2(325, 110)),
    RZ(new Vector2(576, 125), new Vector2(259, 125)),
    MA(new Vector2(656, 125), new Vector2(259, 124)),
    EN(new Vector2(656, 125), new Vector2(259, 125)),
    LO(new Vector2(546, 125), new Vector2(259, 125)),
    /**
     * VIDEO carries no positions, so both dogPosition and position are null and readers must check for
     * null before use.
     */
    VIDEO(null, null);
    Vector2 dogPosition;
    Vector2 position;

    PanelSize(Vector2 dogPosition, Vector2 position) {
        this.dogPosition = dogPosition;
        this.position = position;
    }
}
