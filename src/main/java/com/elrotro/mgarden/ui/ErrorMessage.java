package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.utils.widgets.AnimationActor;

public class ErrorMessage extends AnimationActor {

    public ErrorMessage(String text) {
        super(text);
    }
}
