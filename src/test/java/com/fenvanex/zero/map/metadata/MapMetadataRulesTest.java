/*
 * Checks that map metadata validation collects every error in one pass, in the order the fields
 * are checked, instead of stopping at the first.
 */
package com.fenvanex.zero.map.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MapMetadataRulesTest {
    @Test
    void everyMistakeOfAHandEditedFileIsReported() {
        MapMetadata metadata = new MapMetadata();
        metadata.displayName = "Dust";
        metadata.mapId = "other";
        metadata.minPlayers = 0;
        // A round time of 30 seconds lies between the allowed 0 and the minimum of 60, so it is
        // rejected.
        metadata.searchDestroyRoundSeconds = 30;
        metadata.weather = "snow";
        // "a" and "A" count as the same ID after case folding, so the duplicate is reported as
        // "a"; "bad id" fails because of its space.
        metadata.tags = new ArrayList<>(List.of("a", "A", "bad id"));
        // The snapshot directory "dust" does not match the metadata mapId "other", which is the
        // first error listed.
        MapMetadataValidationResult result = MapMetadataRules.validate(metadata, "dust", Set.of());
        assertEquals(List.of("metadata mapId does not match the snapshot directory",
                "minPlayers must be between 1 and 256",
                "searchDestroyRoundSeconds must be 0 or at least 60",
                "weather must be clear, rain or thunder",
                "tags contains duplicate ID: a",
                "tags contains invalid ID: bad id"), result.errors());
    }
}
