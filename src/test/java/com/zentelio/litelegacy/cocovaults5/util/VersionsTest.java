package com.zentelio.litelegacy.cocovaults5.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Dotted versions compare number by number; a suffixed build comes before its release. */
class VersionsTest {

    @Test
    void ordersDottedVersions() {
        // Parts compare as numbers, so 10 is above 9.
        assertTrue(Versions.compare("5.0.10", "5.0.9") > 0);
        assertTrue(Versions.compare("4.9", "5.0.0") < 0);
        // Missing parts count as zero.
        assertEquals(0, Versions.compare("5.0", "5.0.0"));
        assertTrue(Versions.compare("5.0.0-SNAPSHOT", "5.0.0") < 0);
        // A suffix sorts below its own release only, not below earlier releases.
        assertTrue(Versions.compare("5.0.1-SNAPSHOT", "5.0.0") > 0);
    }
}
