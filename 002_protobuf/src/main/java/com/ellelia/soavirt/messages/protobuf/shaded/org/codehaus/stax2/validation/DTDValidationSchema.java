package com.ellelia.soavirt.messages.protobuf.shaded.org.codehaus.stax2.validation;

/**
 * Intermediate interface that represents (DTD) Schemas that define a
 * DTD.
 * Implementations can be passed using
 * {@link Validatable#validateAgainst}.
 */
public interface DTDValidationSchema
    extends XMLValidationSchema

{

    /**
     * Method for finding number of generic entities (general parsed,
     * unparsed) that this schema defines.
     */
    public int getEntityCount();

    /**
     * Method for finding number of notations schema defines.
     */
    public int getNotationCount();
}
