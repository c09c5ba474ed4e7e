/*
 * Holds an empty entry point; running it does nothing.
 */
package com.mirevo.application.api;

public class Snippet
{
    
    public static void main(String[] args)
    {


    }
    
}
