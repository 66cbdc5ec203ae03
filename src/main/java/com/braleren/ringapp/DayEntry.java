/*
 * Holds one calendar day as plain ints: its day, month and year, plus a period count, number and
 * style. Each field is read and written only through its getter and setter pair.
 */
package com.braleren.ringapp;

/**
 * One stored day of the calendar.
 */
public class DayEntry {
    /**
     * None of the setters checks its argument, so any int, including zero or a negative, is kept
     * exactly as given. Callers are responsible for keeping values in range.
     */
    private int day;
    private int month;
    private int year;
    private int periodCount;
    private int periodNumber;
    private int periodStyle;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public int getPeriodStyle() {
        return periodStyle;
    }

    public void setPeriodStyle(int periodStyle) {
        this.periodStyle = periodStyle;
    }
}
