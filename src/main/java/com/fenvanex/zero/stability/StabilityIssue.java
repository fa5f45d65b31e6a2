/*
 * One detected stability problem; the compact constructor replaces null severity, code and message
 * with INFO, "unknown" and an empty string.
 */
package com.fenvanex.zero.stability;

public record StabilityIssue(
        StabilitySeverity severity,
        String code,
        String message,
        boolean repairable
) {
    public StabilityIssue {
        severity = severity == null ? StabilitySeverity.INFO : severity;
        code = code == null ? "unknown" : code;
        message = message == null ? "" : message;
    }
}
