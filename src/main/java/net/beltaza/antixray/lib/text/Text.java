/*
 * Message text helpers: {name} placeholders, & colour codes turned into chat colours, and both
 * kinds of colour code stripped for the console.
 */
package net.beltaza.antixray.lib.text;

import java.util.Map;
import java.util.regex.Pattern;

public final class Text {

    private static final Pattern FARBE = Pattern.compile("(?i)&([0-9a-fk-or])");
    private static final Pattern CODE = Pattern.compile("(?i)[&\u00a7][0-9a-fk-or]");

    private Text() {
    }

    public static String apply(String text, Map<String, String> werte) {
        for (Map.Entry<String, String> wert : werte.entrySet()) {
            text = text.replace("{" + wert.getKey() + "}", wert.getValue());
        }
        return text;
    }

    public static String chat(String text) {
        return FARBE.matcher(text).replaceAll("\u00a7$1");
    }

    public static String strip(String text) {
        return CODE.matcher(text).replaceAll("");
    }
}
