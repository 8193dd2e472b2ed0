package com.brilero;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses and validates Chinese plates: a province character followed by
 * a letter and 5 or 6 letters/digits.
 */
public final class PlateParser {

    private PlateParser() {}

    private static final String PROVINCES =
            "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领";

    private static final int MIN_LEN = 6;
    private static final int MAX_LEN = 8;

    /** Cap on permutations generated when searching fuzzy OCR variants. */
    private static final int MAX_VARIANTS = 40;

    private static final Pattern REST =
            Pattern.compile("[A-Z][A-Z0-9]{5,6}");

    /** Keep only letters, digits and province characters; uppercase and fold fullwidth -> ascii. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Fullwidth forms sit 0xFEE0 above ASCII, for example 'Ａ' (U+FF21) − 0xFEE0 = 'A'
            // (U+0041).
            if (c >= 'ａ' && c <= 'ｚ') c = (char) (c - 0xFEE0);
            else if (c >= 'Ａ' && c <= 'Ｚ') c = (char) (c - 0xFEE0);
            else if (c >= '０' && c <= '９') c = (char) (c - 0xFEE0);
            // ASCII lowercase to uppercase, for example 'a' (97) − 32 = 'A' (65).
            if (c >= 'a' && c <= 'z') c = (char) (c - 32);
            // Everything else is dropped, including spaces and '·'. So "京A·12345" becomes
            // "京A12345".
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || isProvinceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isProvinceChar(char c) {
        return PROVINCES.indexOf(c) >= 0;
    }

    /**
     * Find every plate-shaped substring in OCR text. The text is normalized first,
     * then each province character is used as an anchor and MAX_LEN -> MIN_LEN
     * chars are tried there.
     */
    public static List<String> extract(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Scan line by line first.
        for (String line : text.split("\\r?\\n")) {
            collect(normalize(line), out);
        }
        // Then the whole text, so plates split across lines are caught too.
        collect(normalize(text), out);
        return out;
    }

    private static void collect(String s, List<String> out) {
        for (int i = 0; i < s.length(); i++) {
            if (!isProvinceChar(s.charAt(i))) continue;
            // Try the longest length first.
            for (int len = MAX_LEN; len >= MIN_LEN; len--) {
                // Candidates that would run past the end are skipped.
                if (i + len > s.length()) continue;
                String candidate = s.substring(i, i + len);
                // A province character inside an accepted candidate is still tried as its own
                // anchor on a later iteration.
                if (REST.matcher(candidate.substring(1)).matches()) {
                    // The whole-text pass finds the per-line plates again; each is listed once.
                    if (!out.contains(candidate)) out.add(candidate);
                    break; // longest valid match at this anchor
                }
            }
        }
    }

    /** Check a normalized plate string is structurally valid. */
    public static boolean isValid(String plate) {
        if (plate == null) return false;
        String p = normalize(plate);
        // REST needs 6 or 7 characters after the province, so only totals of 7 or 8 pass.
        if (p.length() < MIN_LEN || p.length() > MAX_LEN) return false;
        return isProvinceChar(p.charAt(0)) && REST.matcher(p.substring(1)).matches();
    }

    /** Format for display: 京A·1234. */
    public static String format(String plate) {
        String p = normalize(plate);
        // Inserts the dot after the province and letter, for example "京A12345" becomes "京A·12345".
        if (p.length() < 3) return p;
        return p.substring(0, 2) + "·" + p.substring(2);
    }

    // ---------- Fuzzy OCR variant matching ----------

    /** Known OCR confusions (chars commonly misread as another char). */
    private static String alternatives(char c) {
        switch (c) {
            case 'O': return "0Q";
            case '0': return "OQD";
            case 'Q': return "0";
            case 'I': case 'L': return "1";
            case '1': return "IL";
            case 'S': return "5";
            case '5': return "S";
            case 'Z': return "2";
            case '2': return "Z";
            case 'B': return "8";
            case '8': return "B";
            case 'G': return "6";
            case '6': return "G";
            case 'T': return "7";
            case '7': return "T";
            case 'D': return "0";
            case 'A': return "4";
            case '4': return "A";
            default:  return "";
        }
    }

    /**
     * Generate plate variants to absorb character-level OCR confusion.
     * Position 0 (province) is never altered.
     * Returns the input plus a bounded set of nearby strings, input first.
     */
    public static List<String> variants(String plate) {
        Set<String> result = new LinkedHashSet<>();
        String base = normalize(plate);
        // Input with no kept characters gives an empty list, not a list containing "".
        if (base.isEmpty()) return new ArrayList<>();
        result.add(base);

        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(base);
        int guard = 0;
        // Breadth-first search, so single substitutions come before double ones. The result is
        // capped at MAX_VARIANTS entries and the loop at 500 polls.
        while (!queue.isEmpty() && result.size() < MAX_VARIANTS && guard++ < 500) {
            String cur = queue.poll();
            // Starts at 1 so the province character is never substituted.
            for (int pos = 1; pos < cur.length(); pos++) {
                String alts = alternatives(cur.charAt(pos));
                for (int a = 0; a < alts.length(); a++) {
                    char[] chars = cur.toCharArray();
                    chars[pos] = alts.charAt(a);
                    String nv = new String(chars);
                    if (result.add(nv)) {
                        if (result.size() >= MAX_VARIANTS) break;
                        queue.add(nv);
                    }
                }
                if (result.size() >= MAX_VARIANTS) break;
            }
        }
        return new ArrayList<>(result);
    }

    /** Sanitize manually typed plate input (strip separators, uppercase). */
    public static String fromUserInput(String raw) {
        // Locale.ROOT keeps uppercasing independent of the device locale.
        return normalize(raw).toUpperCase(Locale.ROOT);
    }
}
