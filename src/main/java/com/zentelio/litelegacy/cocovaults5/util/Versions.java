package com.zentelio.litelegacy.cocovaults5.util;

/** Orders dotted version strings such as {@code 5.0.10} or {@code 5.1-SNAPSHOT}. */
public final class Versions {

    private Versions() {
    }

    /**
     * Compares dotted numbers part by part, missing parts counting as 0; with equal numbers a version
     * carrying a suffix ({@code -SNAPSHOT}, {@code -beta}) is the older one.
     *
     * @return negative, zero or positive as {@code a} is older than, equal to or newer than {@code b}
     */
    public static int compare(String a, String b) {
        String[] left = numbers(a).split("\\.");
        String[] right = numbers(b).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int result = Long.compare(part(left, i), part(right, i));
            if (result != 0) {
                return result;
            }
        }
        return Boolean.compare(suffixed(b), suffixed(a));
    }

    private static String numbers(String version) {
        String trimmed = version.trim();
        int end = 0;
        while (end < trimmed.length() && (Character.isDigit(trimmed.charAt(end)) || trimmed.charAt(end) == '.')) {
            end++;
        }
        return trimmed.substring(0, end);
    }

    private static boolean suffixed(String version) {
        return numbers(version).length() < version.trim().length();
    }

    private static long part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
    }
}
