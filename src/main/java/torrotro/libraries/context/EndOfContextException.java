/*
 * Declares an unchecked exception type that adds no fields or constructors.
 */
package torrotro.libraries.context;

public class EndOfContextException extends RuntimeException {

}
