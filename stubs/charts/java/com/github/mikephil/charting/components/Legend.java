// Stand-in for the charting library's chart legend (not on the registries this build reaches);
// only its settings are kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
