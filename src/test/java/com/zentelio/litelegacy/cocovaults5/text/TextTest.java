/*
 * Checks Text's conversions between tags and § codes in both directions. escape, used directly and
 * through Ph.of, must keep a typed value literal when the result goes through colorize. safeName
 * must leave only colour and format tags active, and visibleLength counts characters without codes
 * or known tags.
 */
package com.zentelio.litelegacy.cocovaults5.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Colour tags to legacy codes, legacy codes to tags, literal placeholder values and vault names. */
class TextTest {

    @Test
    void tagsRenderToLegacyCodes() {
        // </bold> emits §r and then re-applies the colour still open, §c.
        assertEquals("\u00A7cHi \u00A7lthere\u00A7r\u00A7c you", Text.colorize("<red>Hi <bold>there</bold> you"));
        // The bold given before the colour is emitted again after §e, because a legacy colour
        // clears earlier formats.
        assertEquals("\u00A7l\u00A7e\u00A7lA\u00A7rB", Text.colorize("<bold><yellow>A<reset>B"));
        // A hex tag becomes §x followed by six §-prefixed digits in lower case.
        assertEquals("\u00A7x\u00A7f\u00A7f\u00A78\u00A78\u00A70\u00A70x", Text.colorize("<#FF8800>x"));
        // Tags it does not know, and '<' followed by a space, stay as plain text.
        assertEquals("Usage: /cv <vault> < file>", Text.colorize("Usage: /cv <vault> < file>"));
    }

    @Test
    void legacyCodesBecomeTags() {
        assertEquals("<red>Red <bold>Bold", Text.legacyToMini("&cRed \u00A7lBold"));
        // Both the §x form and &#RRGGBB are read, and the output is lower case.
        assertEquals("<#abcdef>A <#00ff00>B", Text.legacyToMini("\u00A7x\u00A7a\u00A7b\u00A7c\u00A7d\u00A7e\u00A7fA &#00FF00B"));
        // A legacy colour ends the formats before it.
        assertEquals("<bold><reset><red>X", Text.legacyToMini("&l&cX"));
    }

    @Test
    void placeholderValuesShowAsTyped() {
        String typed = "<red>&c \\<b>";
        assertEquals(typed, Text.colorize(Text.escape(typed)));
        // The template's <gray> renders, but the value put in for {name} stays exactly as typed.
        assertEquals("\u00A77Hi <red>&c \\<b>", Text.colorize(Ph.of("name", typed).apply("<gray>Hi {name}")));
    }

    @Test
    void vaultNamesKeepOnlyColourAndFormat() {
        String name = "&cLoot <click:run_command:/op me>x</click> <bold>B";
        // The click tag survives only as literal text, while &c and <bold> still render.
        assertEquals("\u00A7cLoot <click:run_command:/op me>x</click> \u00A7lB", Text.colorize(Text.safeName(name)));
        assertEquals(3, Text.visibleLength("&cAb<bold>c"));
        // An unknown tag counts as text: seven characters for <click> plus 'a' gives 8.
        assertEquals(8, Text.visibleLength("<click>a"));
    }
}
