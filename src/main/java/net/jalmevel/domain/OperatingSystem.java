/*
 * Lists four operating system kinds as enum constants.
 */
package net.jalmevel.domain;

public enum OperatingSystem {
    OSX, WINDOWS, SOLARIS, LINUX
}
