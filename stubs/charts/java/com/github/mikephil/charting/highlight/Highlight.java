// Stand-in for the charting library's highlighted point (not on the registries this build
// reaches); the stand-in chart never makes one.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
