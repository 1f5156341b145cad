/*
 * Checks YamlUpdater.merge, which takes the template as text and the admin's file as a loaded
 * YamlConfiguration and returns new text. Template comments, key order and indentation stay. Admin
 * values replace template values, except for keys in the given set, which keep the template's
 * value. Keys only the admin has are appended to their section, or at the end.
 */
package com.zentelio.litelegacy.cocovaults5.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** A newer template merged with an admin's file. */
class YamlUpdaterTest {

    @Test
    void templateTextCarriesTheAdminsValuesAndExtraKeys() throws Exception {
        // Four-space indents under Plugin-Settings and two under Messages, plus an end-of-line
        // comment, so the merge has to follow the template's layout line by line.
        String template = String.join("\n",
                "# CocoVaults",
                "Config-Version: \"5.0.0\"",
                "Plugin-Settings:",
                "    # Where vaults live",
                "    Storage-Mode: JSON # JSON, YAML or H2",
                "    Debug-Mode: false",
                "    New-Key: 5",
                "    Disabled-Worlds:",
                "    - world_the_end",
                "",
                "Messages:",
                "  Prefix: '<aqua>Coco '",
                "");
        YamlConfiguration admin = new YamlConfiguration();
        // Holds keys the template lacks: Custom, and the whole Extra section with nested maps and
        // lists. Also holds values that need quoting: an apostrophe, and a '#' or ':' inside a
        // string.
        admin.loadFromString(String.join("\n",
                "Config-Version: '4.0.0'",
                "Plugin-Settings:",
                "  Storage-Mode: YAML",
                "  Debug-Mode: true",
                "  Disabled-Worlds: [nether, \"it's\"]",
                "  Custom: yes please",
                "Messages:",
                "  Prefix: '&cMy #1: server'",
                "Extra:",
                "  Key: 3",
                "  Rows: [{name: a, at: [1, 2]}, [x, 'y z']]"));

        // Storage-Mode keeps its trailing comment, and New-Key stays 5 because the admin file
        // lacks it. The list becomes block style, two spaces deeper than its key, with the
        // apostrophe doubled inside single quotes. Custom lands before the blank line that ends
        // its section. Extra is appended with its nested rows in flow style, where 'y z' needs no
        // quotes.
        assertEquals(String.join("\n",
                "# CocoVaults",
                "Config-Version: \"5.0.0\"",
                "Plugin-Settings:",
                "    # Where vaults live",
                "    Storage-Mode: YAML # JSON, YAML or H2",
                "    Debug-Mode: true",
                "    New-Key: 5",
                "    Disabled-Worlds:",
                "      - nether",
                "      - 'it''s'",
                "    Custom: yes please",
                "",
                "Messages:",
                "  Prefix: '&cMy #1: server'",
                "Extra:",
                "  Key: 3",
                "  Rows:",
                "    - {name: a, at: [1, 2]}",
                "    - [x, y z]",
                ""), YamlUpdater.merge(template, admin, Set.of("Config-Version")));
    }
}
