/*
 * The two severity levels a validation finding can carry.
 */
package com.fenvanex.zero.data;

public enum ValidationSeverity {
    ERROR,
    WARNING
}
