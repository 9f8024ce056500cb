/*
 * Declares an empty final class with no fields or methods.
 */
package com.game;

public final class Unused {
}
