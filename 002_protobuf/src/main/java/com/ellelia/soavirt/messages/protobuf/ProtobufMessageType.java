/*
 * Names a protobuf message type by its package and message name, and serves as both its name and
 * id.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.api.message.IMessageType;

public class ProtobufMessageType implements IMessageType {

  private final String pkg;
  private final String message;

  public ProtobufMessageType(String pkg, String message) {
    this.pkg = pkg;
    this.message = message;
  }

  @Override
  public String getName() {
    // Package "a.b" and message "M" give "a.b:M", and a null part appears as "null".
    return pkg + ':' + message;
  }

  @Override
  public String getId() {
    return pkg + ':' + message;
  }
}
