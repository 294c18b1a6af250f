// Stand-in for the charting library's chart description (not on the registries this build
// reaches): keeps its text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) { this.text = text; }
}
