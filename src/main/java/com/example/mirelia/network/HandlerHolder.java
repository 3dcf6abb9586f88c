/*
 * Keeps a lazily created shared instance and an optional Android Handler. The instance that
 * getInstance creates uses the no-argument constructor, so its handler stays null.
 */
package com.example.mirelia.network;

import android.os.Handler;

public class HandlerHolder {

    public static HandlerHolder instance;
    private Handler handler;

    public static HandlerHolder getInstance() {
        if (instance == null)
            instance = new HandlerHolder();
        return instance;
    }

    public HandlerHolder() {
    }

    public HandlerHolder(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }
}
