/*
 * Unchecked exception with a fixed message saying no title View was found.
 */
package com.qualario.jetblackpro.tooltip;

public class NoTitleViewRuntimeException extends RuntimeException {

    public NoTitleViewRuntimeException() {
        super("No title View found. Are you sure it exists?");
    }
}
