/*
 * Success callback: jsonData is the unparsed data text, which the caller parses itself.
 */
package com.mirevo.application.common;

/**
 * Called by AsyncHttpHelper with the reply's data text and the server's code.
 */
public interface OnSuccessListener
{
    void success(String jsonData, String code);
}
