/*
 * Five int bit-mask constants, each a distinct single-bit value.
 */
package com.seltatra.gaia.shortcut;

/**
 * Bit flag values.
 */
public interface Flags {

    int FLAG_VALUE_2 = 0x02;

    int FLAG_VALUE_4 = 0x04;

    int FLAG_VALUE_8 = 0x08;

    int FLAG_VALUE_32 = 0x020;

    int FLAG_VALUE_64 = 0x040;

}
