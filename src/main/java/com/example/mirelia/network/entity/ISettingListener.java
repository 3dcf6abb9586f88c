/*
 * Callback pair for setting requests: a success with a message id and a result object, or a
 * failure with a text.
 */
package com.example.mirelia.network.entity;

public interface ISettingListener {
    public void onSuccess(int messageId, Object result);
    public void onFailure(String msg);
}
