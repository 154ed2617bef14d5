/*
 * Interface for two byte-array scalar operations, with the arithmetic left to implementations.
 */
package com.selralor.plugin.lib.eddsa.math;

public interface ScalarOps {
    byte[] reduce(byte[] s);

    byte[] multiplyAndAdd(byte[] a, byte[] b, byte[] c);
}
