/*
 * Carries one validation finding: severity, data category, definition id, source file, field path
 * and message.
 */
package com.fenvanex.zero.data;

import java.nio.file.Path;

public record ValidationIssue(
        ValidationSeverity severity,
        DataCategory category,
        String definitionId,
        Path sourceFile,
        String path,
        String message
) {
    /**
     * Builds "directory/id [path]: message", using <unknown> for a null or blank id and dropping
     * the bracketed part when path is blank.
     */
    public String compactDescription() {
        String idPart = definitionId == null || definitionId.isBlank() ? "<unknown>" : definitionId;
        String fieldPart = path == null || path.isBlank() ? "" : " [" + path + "]";
        return category.directoryName() + "/" + idPart + fieldPart + ": " + message;
    }
}
