/*
 * Carries a message string and a Bundle; the bundle stays null unless set_bundle is called, so
 * subscribers reading it must allow for null.
 */
package com.example.mirelia.network;

import android.os.Bundle;

/**
 * An event posted on EventBus: its action string (the Constants.ACTION_* names) and an optional
 * bundle of values.
 */
public class TestEvent {
    private String msg;
    private Bundle bundle;

    public TestEvent(String msg) {
        this.msg = msg;
    }

    public String get_string() {
        return msg;
    }

    public Bundle get_bundle() {
        return bundle;
    }

    public void set_bundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
