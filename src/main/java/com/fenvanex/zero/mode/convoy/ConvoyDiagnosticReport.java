package com.fenvanex.zero.mode.convoy;

import java.util.List;

/** Result of a Convoy diagnosis: healthy flag plus error, warning and info lines. */
public record ConvoyDiagnosticReport(boolean healthy, List<String> errors, List<String> warnings, List<String> info) {
    /**
     * The lists are copied, so later changes to the caller's lists do not reach the report. Null
     * becomes empty.
     */
    public ConvoyDiagnosticReport {
        errors = errors == null ? List.of() : List.copyOf(errors);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        info = info == null ? List.of() : List.copyOf(info);
    }

    /** One-line count of the problems, shown in place of HEALTHY. */
    public String summary() {
        return "ERRORS " + errors.size() + ", WARNINGS " + warnings.size();
    }
}
