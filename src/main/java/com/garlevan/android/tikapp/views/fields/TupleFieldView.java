/*
 * Shows a composite field as one child view per child definition, built by buildTupleViews. Its
 * value is the list of the children's values in order, and setValue hands the i-th child entry to
 * the i-th view. A change in any child is applied in that child first and then reported upward as
 * the whole tuple's value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.ArrayList;

public class TupleFieldView extends FieldView {

  ArrayList<FieldView> tupleViews = new ArrayList<>();

  public TupleFieldView(Context context, FormField def, Router settings) {
    super(context, def, settings);
    getFieldsLayout().setOrientation(LinearLayout.VERTICAL);
  }

  public ArrayList<FieldView> getTupleViews() {
    return tupleViews;
  }

  @Override
  public FieldValue getValue() {
    FieldValue v = new FieldValue(getField().getId());
    for (FieldView view : tupleViews) {
      v.list.add(view.getValue());
    }
    return v;
  }

  @Override
  public void setEnabled(boolean enabled) {
    for (FieldView v : tupleViews) {
      v.setEnabled(enabled);
    }
  }

  @Override
  public void setListValue(ListValue value) {
    super.setListValue(value);
    for (FieldView v : tupleViews) {
      v.setListValue(getListValue().findChild(v.getField()));
    }
  }

  @Override
  public void setValue(ListValue value) {
    getListValue().mergeFrom(value);
    int i = 0;
    for (FieldView v : tupleViews) {
      // Views beyond the value's child count keep their current values; for example, a value with
      // two children leaves the third view untouched.
      if (value.getChildren().size() > i) {
        v.setValue(value.getChildren().get(i));
      }
      i++;
    }
  }

  @Override
  public void onInit() {
    for(FieldView view: tupleViews) {
      view.onInit();
    }
  }

  public void addTupleView(FieldView view) {
    tupleViews.add(view);
    addView(view);
  }

  public void buildTupleViews() {
    boolean addedExpandable = false;
    for (final FormField subDef : getField().getChildren()) {
      final FieldView view = FieldView.createFromField(getContext(), subDef, settings);
      // Read-only alias parts are shown disabled.
      view.setEnabled(!subDef.isReadOnlyAlias());
      view.setValueChangeListener(new ValueChangeListener() {
        @Override
        public void onValueChanged(FieldValue v) {
          // The child applies its own value first, so the tuple's getValue below already sees it.
          view.applyValue(view.getValue());
          getValueChangeListener().onValueChanged(getValue());
        }
      });
      // Because of the |=, once a prefix-type part appears, that part and every later one are
      // sized to their content.
      addedExpandable |= subDef.isPrefixType();
      if (addedExpandable) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      addTupleView(view);
    }

    // When a prefix-type part is present, all labels are hidden and the fields layout switches to
    // one horizontal row.
    if (addedExpandable) {
      for (FieldView view : this.tupleViews) {
        view.hideLabel();
      }
      getFieldsLayout().setOrientation(LinearLayout.HORIZONTAL);
    }
  }
}
