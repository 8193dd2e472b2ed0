/*
 * Checks that CsvImporter.parse turns CSV text into vehicles. The rows helper flattens each
 * vehicle to a plate|owner|phone string, so each test compares the whole result, in order, against
 * one expected list.
 */
package com.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvImporterTest {

    private static List<String> rows(String csv) {
        List<String> out = new ArrayList<>();
        for (Vehicle v : CsvImporter.parse(csv)) out.add(v.plate + "|" + v.owner + "|" + v.phone);
        return out;
    }

    @Test
    public void readsEverySeparatorAndSkipsBomHeaderAndComments() {
        // The input starts with a byte-order mark, a header, a # comment line and a blank line,
        // all expected to be skipped. Each data row uses a different separator: comma, tab,
        // full-width comma, semicolon and enumeration comma. The expectations show the plate
        // folded to upper case with its dot removed, the owner's spaces trimmed, and the extra
        // fourth column dropped.
        String csv = "\ufeff车牌,姓名,电话\r\n# 注释\n\n"
                + "京a·88888, 李娜 ,13900139000\n"
                + "沪C66666\t王强\t13700137000\n"
                + "粤B12345，张伟，13800138000，备注\n"
                + "苏E12345;赵六;13600136000\n"
                + "浙A12345、钱七、13500135000\n";
        assertEquals(Arrays.asList("京A88888|李娜|13900139000", "沪C66666|王强|13700137000",
                "粤B12345|张伟|13800138000", "苏E12345|赵六|13600136000", "浙A12345|钱七|13500135000"), rows(csv));
        // An ASCII header line is skipped as well.
        assertEquals(Arrays.asList("京A88888|李娜|13900139000"), rows("plate,owner,phone\n京A88888,李娜,13900139000"));
    }

    @Test
    public void onlyTheFirstRowCanBeAHeader() {
        // A header word in a later row is kept as data: the second phone keeps its 电话 prefix.
        assertEquals(Arrays.asList("京A88888|李娜|13900139000", "沪C66666|王强|电话13700137000"),
                rows("京A88888,李娜,13900139000\n沪C66666,王强,电话13700137000"));
    }

    @Test
    public void dropsShortAndInvalidRows() {
        // The rows dropped here have only two fields, a too-short plate, a blank owner, or an
        // empty phone. Only the last row survives.
        assertEquals(Arrays.asList("京A88888|李娜|13900139000"),
                rows("京A88888,李娜\n京A12,李娜,139\n京A88888, ,139\n京A88888,李娜,\n京A88888,李娜,13900139000"));
        // Null input gives an empty list rather than an exception.
        assertTrue(CsvImporter.parse(null).isEmpty());
    }
}
