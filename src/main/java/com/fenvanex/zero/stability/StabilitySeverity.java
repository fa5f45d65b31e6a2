/*
 * Severity levels for a stability issue, declared from INFO to ERROR.
 */
package com.fenvanex.zero.stability;

public enum StabilitySeverity {
    INFO,
    WARNING,
    ERROR
}
