// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.components;

/** The chart's description text; the app only switches it off, and nothing draws it. */
public class Description extends ComponentBase {
}
