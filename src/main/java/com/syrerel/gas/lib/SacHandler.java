/*
 * Callback contract delivering a message code with a string value.
 */
package com.syrerel.gas.lib;

public interface SacHandler {

    public void sendMessage(int what, String value);
}
