/*
 * Checks how DebugInfo renders a flight-log entry. The first test covers toString as a
 * CRLF-terminated CSV row, both in its default state and after setters have mapped codes to their
 * labels. The second serialises through Gson with excludeFieldsWithoutExposeAnnotation and reads
 * back a Date field.
 */
package com.lanvaria.gpskai.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.GregorianCalendar;

/** The flight log entry as a CSV row and as JSON with Chinese keys. */
public class DebugInfoTest {

    @Test
    public void csvRowHoldsTheFirstThirtyFiveFieldsWithLabelsForCodes() {
        DebugInfo info = new DebugInfo();
        // In a fresh entry, numeric fields are 0, 0.0 or -1 and coded fields already carry their
        // label text.
        assertEquals("0,0.0,0.0,0.0,0.0,0.0,0.0,0,0.0,0,光流定点,手动操作,0.0,0.0,0.0,0,1(校准结束）,1(校准结束）,1(校准结束）,"
                + "0(正常）,0(正常）,0(上锁）,0(无）,-1,-1,-1,0,-1,-1,-1,-1,-1,-1,-1,-1\r\n", info.toString());
        info.setDate(new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime());
        info.setLowBat(3);
        info.setCurrOver(1);
        // setArmed is called twice before the row is read.
        info.setArmed(2);
        info.setArmed(9);
        info.setRcErr(1);
        String row = info.toString();
        assertTrue(row, row.startsWith("2024-01-02 03:04:05,") && row.contains(",3=三次低电,1=堵转保护,飞行,0(无）,"));
        // The date holds a space, not a comma, so it stays one field; the trailing CRLF stays in
        // the last of the 35 parts.
        assertEquals(35, row.split(",").length);
    }

    @Test
    public void jsonHasChineseKeysForExposedFieldsOnly() {
        DebugInfo info = new DebugInfo();
        // A repeated "A" is appended only once, and "B" then follows it after the initial text,
        // giving the value asserted below.
        info.setElseStatu("A");
        info.setElseStatu("A");
        info.setElseStatu("B");
        info.setHeadnessMode(true);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonObject json = gson.toJsonTree(info).getAsJsonObject();
        // Only fields marked with Expose appear, 44 of them, each under its Chinese key; dFileName
        // is not one of them.
        assertEquals(44, json.size());
        assertEquals("(无）AB", json.get("其他状态").getAsString());
        assertEquals("0(上锁）", json.get("锁定状态态").getAsString());
        assertTrue(json.get("无头模式").getAsBoolean());
        assertEquals(-1, json.get("Rc状态").getAsInt());
        assertFalse(json.has("dFileName"));
        // Date is read as plain text, and getDate returns that text unchanged.
        assertEquals("2024-01-02", gson.fromJson("{\"Date\":\"2024-01-02\"}", DebugInfo.class).getDate());
    }
}
