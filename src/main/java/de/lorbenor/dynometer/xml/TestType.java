/*
 * Test kinds; TestEntry compares its type string with these constant names.
 */
package de.lorbenor.dynometer.xml;

public enum TestType {
    POWER,
    ELASTICITY,
    VMAX,
    DISTANCE
}
