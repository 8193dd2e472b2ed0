/*
 * Turns text, one vehicle per line, into Vehicle records built from the plate, owner and phone in
 * the first three columns. Blank and # lines, rows with fewer than three columns, a leading
 * header, and rows with an invalid plate or an empty owner or phone are all skipped.
 */
package com.brilero;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses comma/tab/Chinese-comma separated lines of "plate, owner, phone".
 */
public final class CsvImporter {

    private CsvImporter() {}

    public static List<Vehicle> parse(String content) {
        List<Vehicle> out = new ArrayList<>();
        if (content == null) return out;
        // Strip UTF-8 BOM so the first column isn't misread.
        if (content.startsWith("\ufeff")) content = content.substring(1);
        String[] lines = content.split("\\r?\\n");
        boolean first = true;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue; // skip blank/comment lines
            // Comma, tab, semicolon, their fullwidth forms and the enumeration comma all split
            // columns; columns after the third are ignored.
            String[] cols = line.split("[,，\\t;；、]");
            // A short row still clears first, so a header is recognized only on the first
            // non-blank, non-comment line.
            if (cols.length < 3) { first = false; continue; }
            // The plate is normalized like manual input, e.g. " 京a 12345" becomes 京A12345.
            String plate = PlateParser.fromUserInput(cols[0]);
            String owner = cols[1].trim();
            String phone = cols[2].trim();

            // Skip a header row like 车牌,姓名,电话 / plate,owner,phone
            if (first && isHeader(plate, owner, phone)) { first = false; continue; }
            first = false;

            if (!PlateParser.isValid(plate) || owner.isEmpty() || phone.isEmpty()) continue;
            out.add(new Vehicle(plate, owner, phone));
        }
        return out;
    }

    private static boolean isHeader(String plate, String owner, String phone) {
        String s = plate + owner + phone;
        return s.contains("车牌") || s.contains("姓名") || s.contains("电话")
                || plate.toUpperCase().contains("PLATE");
    }
}
