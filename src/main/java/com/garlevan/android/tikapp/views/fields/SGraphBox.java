package com.garlevan.android.tikapp.views.fields;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.garlevan.android.tikapp.FieldValue;
import com.garlevan.android.tikapp.model.fields.FieldModel;
import com.garlevan.android.tikapp.model.fields.GraphFieldModel;

import java.util.ArrayList;

public class SGraphBox extends BaseFieldView {


	private ArrayList<GraphFieldView> boxes = new ArrayList<>();

	private boolean populated = false;

	public SGraphBox(Context context) {
		super(context);
	}

	public SGraphBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SGraphBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SGraphBox(Context context, FieldModel f) {
		super(context, f);
		populate(f);
	}

	public void populate(FieldModel m) {
		initField(getContext(), m);
		for (FieldModel f : (ArrayList<FieldModel>) m.getChildren()) {
			GraphFieldModel i = (GraphFieldModel) f;
			GraphFieldView b = new GraphFieldView(getContext(), i);
			b.setLabel( i.getLabel());
			addView(b);
			boxes.add(b);
		}
		populated = true;
	}

	public boolean isPopulated() {
		return populated;
	}

	@Override
	public Object getSecondary() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(FieldValue v) {
		for (GraphFieldView b : boxes) {
			b.setValue(v);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
	}
}
