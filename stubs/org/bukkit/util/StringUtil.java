// Stand-in for the Paper server API: completion helpers.
package org.bukkit.util;

import java.util.Collection;
import java.util.Locale;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to the collection each original that starts with the token, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        // No null checks; Bukkit throws IllegalArgumentException.
        for (String s : originals) {
            if (s.toLowerCase(Locale.ROOT).startsWith(token.toLowerCase(Locale.ROOT))) {
                collection.add(s);
            }
        }
        return collection;
    }
}
