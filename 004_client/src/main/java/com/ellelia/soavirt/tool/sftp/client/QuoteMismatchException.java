/*
 * Checked exception that keeps the full command text with an unclosed quote; toString shows it.
 */
package com.ellelia.soavirt.tool.sftp.client;

public class QuoteMismatchException extends Exception {

    protected String string;

    public QuoteMismatchException(String aString) { string = aString; }

    @Override
    public String toString() { return "Quote mismatch in command: '" + string + "'."; }
}
