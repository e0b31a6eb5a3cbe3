/*
 * Generic envelope pairing an int code with a payload of type T; it has getters only, so nothing
 * in this class sets its values.
 */
package com.torrono.tv.lib.plugin.biz.bean;

/**
 * Envelope of every plugin API answer.
 */
public class Response<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // data is printed through its own toString.
        return "Response{code=" + code + ", data=" + data + "}";
    }
}
