package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;

/**
 * An instance boolean field of a framework class.
 */
public class NakedBoolean extends NakedObject<Boolean> {

    public NakedBoolean(Field field) {
        super(field);
    }
}
