/*
 * Receives the outcome of one asynchronous API call: either a result or an error message.
 */
package com.torrono.tv.lib.plugin.biz.http;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(String error);

}
