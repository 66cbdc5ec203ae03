/*
 * A mutable year and month pair compared by value. populate reuses one instance as it walks
 * through dates and compares it against a fixed end month to know when to stop.
 */
package com.braleren.ringapp;

public class YearMonth {
    private int year;
    private int month;

    public YearMonth() {

    }

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Two pairs are equal when both the year and the month match, whatever instance holds them.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof YearMonth &&
                getYear() == ((YearMonth) obj).getYear() &&
                getMonth() == ((YearMonth) obj).getMonth();
    }

    @Override
    public int hashCode() {
        // For months 0 to 11, each pair maps to a distinct number; for example, year 2 with month
        // 3 gives 27.
        return year * 12 + month;
    }

    @Override
    public String toString() {
        return "Year: " + year + "; Month: " + month;
    }
}
