/*
 * Declares no members or nested types; the class body is empty.
 */
package net.jalmevel.domain;

public class Enums {

}
