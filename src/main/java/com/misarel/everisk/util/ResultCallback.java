/*
 * Callback interface with one method that receives a result as an untyped Object.
 */
package com.misarel.everisk.util;

public interface ResultCallback {

    void deliver(Object result);
}
