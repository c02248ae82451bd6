/*
 * Converts Cyrillic letters to Latin spellings one character at a time, through one shared
 * instance. Each letter is matched case-insensitively against a fixed alphabet, and its position
 * picks the Latin spelling from a parallel table. Any other character, such as a digit, a Latin
 * letter or a space, is copied unchanged.
 */
package ru.pelraro.util;

/**
 * Writes Cyrillic letters in Latin ones, so a name typed either way finds the person.
 * Other characters pass unchanged.
 */
public class Transliterator {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Must keep exactly one entry per character of CYRILLIC, in the same order, because
     * transliterate uses a letter's position in CYRILLIC as the index here; an empty entry drops
     * that letter from the output.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m",
            "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    private static final Transliterator INSTANCE = new Transliterator();

    public static Transliterator getInstance() {
        return INSTANCE;
    }

    public String transliterate(String text) {
        // A null text throws here, and an empty text gives an empty string.
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The letter is lower-cased before the lookup, so capital and small letters share one
            // table entry.
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && !LATIN[index].isEmpty()) {
                // Only the first Latin letter is capitalised, so a capital letter whose entry is
                // "zh" gives "Zh". Empty entries are kept out of this branch because charAt(0)
                // would throw on them.
                result.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }
}
