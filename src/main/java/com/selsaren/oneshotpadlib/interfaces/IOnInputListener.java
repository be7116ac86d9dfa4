/*
 * Callback for an input outcome: success with data, or error or failure with a message.
 */
package com.selsaren.oneshotpadlib.interfaces;

public interface IOnInputListener {
    void onSucesss(String data);

    void onError(String msg);

    void onFaild(String msg);
}
