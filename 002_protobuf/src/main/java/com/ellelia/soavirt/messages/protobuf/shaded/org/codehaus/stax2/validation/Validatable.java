package com.ellelia.soavirt.messages.protobuf.shaded.org.codehaus.stax2.validation;

import javax.xml.stream.XMLStreamException;

/**
 * Interface that defines how validatable objects (ones used as input and/or
 * output filters) expose various methods that control content validation.
 *<p>
 * As far as applications are concerned, methods that are of most use are:
 *<ul>
 * <li>{@link #validateAgainst} is used to indicate the schema used
 *    for validating content.
 * <li>{@link #stopValidatingAgainst(XMLValidationSchema)} is used to
 *    indicate that the given schema shouldn't be used for stream validation any more.
 * <li>{@link #stopValidatingAgainst(XMLValidator)} is used to indicate that
 *    given validator should not be used any more.
 * <li>{@link #setValidationProblemHandler} is used to set the handler that
 *    validation problems are reported to.
 *</ul>
 */
public interface Validatable
{
    /**
     * Method called by the application to indicate that content of this
     * stream is to be validated by specified schema.
     *<p>
     * Validation is active until {@link #stopValidatingAgainst(XMLValidationSchema)}
     * (or {@link #stopValidatingAgainst(XMLValidator)}) is called.
     *
     * @param schema Validation schema object to use for validation
     *
     * @return Validator instance used for validating content against the schema
     *
     * @throws XMLStreamException if there was a processing error that causes
     *   schema handling to break
     */
    public XMLValidator validateAgainst(XMLValidationSchema schema)
        throws XMLStreamException;

    /**
     * Method called by the application to indicate that content of this
     * stream should no longer be validated against given {@link XMLValidationSchema}.
     * Except for the argument, method behaves the same as
     * {@link #stopValidatingAgainst(XMLValidator)}
     *
     * @param schema Validation schema object that should no longer
     *   be used for validation
     *
     * @return Validator that is removed by this call
     *
     * @throws XMLStreamException If there was problem with validator;
     *   typically problem during end-of-input checks on the validator
     */
    public XMLValidator stopValidatingAgainst(XMLValidationSchema schema)
        throws XMLStreamException;

    /**
     * Method called by the application to remove specified validator
     * from set of active validators.
     * If validation is needed again, the schema has to
     * be registered with {@link #validateAgainst}.
     *
     * @param validator Validator instance that should not be used any more
     *   (if it is currently active)
     *
     * @return Validator that was (perhaps) used before call, and no longer is
     *
     * @throws XMLStreamException If there was problem with validator;
     *   typically problem during end-of-input checks on the validator
     */
    public XMLValidator stopValidatingAgainst(XMLValidator validator)
        throws XMLStreamException;

    /**
     * Method used by the application to pass in a handler that
     * needs to be used for problems found during validation.
     *
     * @param problemHandler Handler validator should report validation
     *   problems to
     *
     * @return Previous handler instance that was in use
     */
    public ValidationProblemHandler setValidationProblemHandler(ValidationProblemHandler problemHandler);
}
