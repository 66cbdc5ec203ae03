// Stand-in for material-calendarview's OnDateSelectedListener (not served).
package com.b.a;

public interface n {
    /** A date was selected. */
    void a(j widget, b date, boolean selected);
}
