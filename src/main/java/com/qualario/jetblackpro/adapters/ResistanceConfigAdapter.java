/*
 * Declares a public adapter class with no fields, methods or superclass beyond Object.
 */
package com.qualario.jetblackpro.adapters;

public class ResistanceConfigAdapter {
}
