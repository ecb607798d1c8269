/*
 * Sort direction; Row's comparator negates the comparison result for DESC.
 */
package com.dormerix.timing_core.lib;

public enum SortDir {
    ASC,
    DESC
}
