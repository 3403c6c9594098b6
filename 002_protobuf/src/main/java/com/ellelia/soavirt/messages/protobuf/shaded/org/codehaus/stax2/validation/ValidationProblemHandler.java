package com.ellelia.soavirt.messages.protobuf.shaded.org.codehaus.stax2.validation;

/**
 * This interface describes the API implementations can
 * expose to the application to allow optional trapping of possible
 * schema-validation problems.
 *<p>
 * The most common use of this class is to allow
 * application to implement customized handling of errors/warnings reported
 * during schema-validation of document content.
 */
public interface ValidationProblemHandler
{
    /**
     * Method called when a specific validation problem (that is, the
     * combination of a structural constraint, and XML document violating
     * it) is detected.
     * Implementation can handle the report in many ways (including swallowing
     * it); processing is halted by throwing an exception.
     *
     * @param problem Problem found, as reported by implementation
     *
     * @throws XMLValidationException If processing should be halted because of
     *   the problem.
     */
    public void reportProblem(XMLValidationProblem problem)
         throws XMLValidationException;
}
