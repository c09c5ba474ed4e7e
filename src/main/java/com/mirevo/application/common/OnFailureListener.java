/*
 * Failure callback that takes the server's message and its code as strings.
 */
package com.mirevo.application.common;

/**
 * Called by AsyncHttpHelper when the server answers with a false result or the request fails.
 */
public interface OnFailureListener
{
    void failure(String message, String code);
}
