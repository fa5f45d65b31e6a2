/*
 * One class validation finding, where a null class id becomes empty and a null message gets a
 * generic text.
 */
package com.fenvanex.zero.playerclass;

public record ClassValidationIssue(boolean error, String classId, String message) {

    public ClassValidationIssue {
        classId = classId == null ? "" : classId;
        message = message == null ? "Unknown class validation issue" : message;
    }
}
