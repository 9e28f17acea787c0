/*
 * Declares an empty class with one no-op instance method.
 */
package com.pelrenix.Invalid;

public class Invalid {
    public void Invalid(){
    }
}
