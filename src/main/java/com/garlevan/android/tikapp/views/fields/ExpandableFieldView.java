/*
 * Collapsible section holding one child view per child definition. A button flips the section open
 * or shut, shows or hides the fields layout to match, and reports the new state as a boolean
 * value. List values and values given to this view are handed to each child by looking up that
 * child's own entry.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.resources.DrawableIds;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.ArrayList;

public class ExpandableFieldView extends FieldView {

  private ArrayList<FieldView> childViews = new ArrayList<>();
  private boolean expanded = false;

  public ExpandableFieldView(Context c, FormField def, Router settings) {
    super(c, def, settings);
    setOrientation(LinearLayout.VERTICAL);
    getExpandButton().setVisibility(View.VISIBLE);
    getExpandButton().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The state flips before the listener runs, so the reported value is the new state.
        expanded = !expanded;
        getValueChangeListener().onValueChanged(new FieldValue(getField().getId(), expanded));
        refreshExpanded();
      }
    });
    for (FormField subDef : def.getChildren()) {
      addChildView(FieldView.createFromField(c, subDef, this.settings));
    }
  }

  public void refreshExpanded() {
    if (expanded) {
      getExpandButton().setImageResource(DrawableIds.ic_expanded);
      getFieldsLayout().setVisibility(View.VISIBLE);
    } else {
      getExpandButton().setImageResource(DrawableIds.ic_collapsed);
      getFieldsLayout().setVisibility(View.GONE);
    }
  }

  @Override
  public FieldValue getValue() {
    return new FieldValue(getField().getId(), expanded);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the button follows this call; the child views keep their own enabled state.
    getExpandButton().setEnabled(enabled);
  }

  @Override
  public void setListValue(ListValue value) {
    super.setListValue(value);
    for (FieldView view : childViews) {
      // Each child receives the entry matching its own field, found in the section's entry.
      view.setListValue(value.findChild(view.getField()));
    }
  }

  @Override
  public void setValue(ListValue value) {
    // A non-flag id always opens the section; for a flag-type id the stored boolean decides.
    expanded = !value.getDef().getId().isBoolean() || value.getBoolean2();
    refreshExpanded();
    for (FieldView view : childViews) {
      view.setValue(value.findChild(view.getField()));
    }
  }

  @Override
  public void onInit() {
    for (FieldView view : childViews) {
      view.onInit();
    }
  }

  /**
   * Views added here are shown inside the collapsible layout and, through childViews, also receive
   * values and init calls.
   */
  public void addChildView(FieldView view) {
    getFieldsLayout().addView(view);
    childViews.add(view);
  }
}
