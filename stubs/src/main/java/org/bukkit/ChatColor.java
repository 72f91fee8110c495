// Host stand-in for Paper's org.bukkit.ChatColor: only the '&'-code translation the plug-in calls.
package org.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ChatColor {
    ;

    public static final char COLOR_CHAR = '\u00A7';

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        Matcher codes = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])",
                Pattern.CASE_INSENSITIVE).matcher(textToTranslate);
        return codes.replaceAll(code -> COLOR_CHAR + code.group(1).toLowerCase());
    }
}
