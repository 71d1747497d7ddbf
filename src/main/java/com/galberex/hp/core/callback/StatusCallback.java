/*
 * Callback with one method for success and one that receives an error message.
 */
package com.galberex.hp.core.callback;

public abstract  interface  StatusCallback {
    public abstract void onSuccess();
    public abstract void onError(String error);
}
