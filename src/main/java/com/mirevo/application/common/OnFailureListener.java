package com.mirevo.application.common;

/**
 * Called by AsyncHttpHelper when the server answers with a false result.
 */
public interface OnFailureListener
{
    void failure(String message, String code);
}
