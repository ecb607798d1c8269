/*
 * Wraps a nullable Long with value equality, so IDs work as map or set keys; two null ids compare
 * equal.
 */
package com.dormerix.timing_core.dto;

import java.util.Objects;

public class ID {
    public Long id;

    public ID(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ID other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
