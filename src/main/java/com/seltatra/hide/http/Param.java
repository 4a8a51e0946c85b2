/*
 * Holds one name/value pair. compareParam returns 0 only when both pairs have non-null, equal
 * names and values, -1 when either side has a null field, and 1 otherwise.
 */
package com.seltatra.hide.http;

class Param implements Comparable {
    public String name;
    public Object value;

    @Override
    public int compareTo(Object another) {
        return compareParam((Param) another);
    }

    public Param(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value.toString();
    }

    public int compareParam(Param tested) {
        if (tested.name == null || tested.value == null) {
            return -1;
        } else if (this.name != null && this.value != null) {
            if (this.name.equals(tested.name) && this.value.equals(tested.value)) {
                return 0;
            }
        } else {
            return -1;
        }

        return 1;
    }
}
