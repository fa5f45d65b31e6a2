/*
 * Carries one mod's id, display name and whether it is loaded.
 */
package com.fenvanex.zero.integration;

public record IntegrationInfo(String modId, String displayName, boolean loaded) {}
