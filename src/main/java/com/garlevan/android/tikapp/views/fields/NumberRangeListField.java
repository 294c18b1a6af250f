/*
 * Text field for a comma-separated list of numbers and ranges, sent as one flat int array of lo,
 * hi pairs.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

import java.util.ArrayList;

public class NumberRangeListField extends EditTextField {

    public NumberRangeListField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        // Spaces are dropped before matching, so "1 - 3, 5" is read as "1-3,5".
        String text = getText().replace(" ", "");
        if (!getText().isEmpty() && text.matches("(\\d{1,9}(-\\d{1,9})?)(,\\d{1,9}(-\\d{1,9})?)*")) {
            String[] parts = text.split(",");
            ArrayList<Integer> numArray = new ArrayList<>();
            for (String part: parts) {
                String[] numbers = part.split("-");
                // A range adds both of its ends, and a single number adds itself twice, so "1-3,5"
                // becomes [1, 3, 5, 5].
                if (numbers.length == 2) {
                    numArray.add(Integer.valueOf(numbers[0].trim()));
                    numArray.add(Integer.valueOf(numbers[1].trim()));
                } else {
                    numArray.add(Integer.valueOf(numbers[0].trim()));
                    numArray.add(Integer.valueOf(numbers[0].trim()));
                }
            }
            int[] result = new int[numArray.size()];
            for (int i = 0; i < numArray.size(); ++i) {
                result[i] = numArray.get(i);
            }
            FieldValue fv = new FieldValue(getField().getId(), result);
            return fv;
        }
        // Empty or non-matching text sends an empty array rather than no value.
        FieldValue fv = new FieldValue(getField().getId(), new int[0]);
        return fv;
    }
}
