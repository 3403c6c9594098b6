/*
 * Checked failure within protobuf conversion, which the converter turns into a
 * CustomConversionException carrying its message and cause.
 */
package com.ellelia.soavirt.messages.protobuf;

@SuppressWarnings("serial")
public class ProtobufException extends Exception {

  public ProtobufException(String msg) {
    super(msg);
  }

  public ProtobufException(Throwable cause) {
    super(cause);
  }

  public ProtobufException(String string, Throwable cause) {
    super(string, cause);
  }

}
