package com.garlevan.android.tikapp.views.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.codes.NovaValue;
import app.config.ConfigParser.FieldType;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.filter.Router;
import R.ListValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The editor's field views: the view a type gets, the value shown, and the typed value read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FieldViewTest {

    private static final NovaValue U1 = new NovaValue.U32Value(1);
    private static final NovaValue U2 = new NovaValue.U32Value(2);

    /** A view for the field, shown the value, then read back. */
    private static FieldView.FieldValue roundTrip(FieldView view, Object value, NovaValue extraId, Object extra) {
        ListValue v = new ListValue(view.getField(), new ConfigGroup());
        v.setValue(value);
        if (extraId != null) {
            v.putValue(extraId, extra);
        }
        view.setListValue(v);
        view.setValue(v);
        return view.getValue();
    }

    private static FieldView create(FormField field) {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return FieldView.createFromField(context, field, new Router());
    }

    @Test
    public void numbersReadBackAsShown() {
        FieldView number = create(new FormField("vlan").setType(FieldType.NUMBER).withId(U1));
        assertTrue(number instanceof NumberField2);
        assertEquals(42, roundTrip(number, 42, null, null).value);

        FieldView unit = create(new FormField("rate").setType(FieldType.UNIT).withId(U1));
        FieldView.FieldValue rate = roundTrip(unit, 3000000, null, null);
        assertEquals("3M", ((EditTextField) unit).getText());
        assertEquals(3000000L, ((Number) rate.value).longValue());

        FieldView clock = create(new FormField("time").setType(FieldType.CLOCK_TIME).withId(U1));
        assertEquals(3723, roundTrip(clock, 3723, null, null).value);
    }

    @Test
    public void typedDecimalIsScaledExactly() {
        FieldView fixed = create(new FormField("price").setType(FieldType.FIXED_POINT).withId(U1).withScale(100));
        ((EditTextField) fixed).setText("2.1");
        assertEquals(210, fixed.getValue().value);
    }

    @Test
    public void invertedFlagReadsBackAsStored() {
        // the box shows the opposite of the stored value, which is what is read back
        FieldView flag = create(new FormField("disabled").setType(FieldType.FLAG).withId(new NovaValue.BoolValue(3)).withInv());
        assertEquals(true, roundTrip(flag, true, null, null).value);
    }

    @Test
    public void addressesReadBackAsShown() {
        FieldView ip = create(new FormField("gateway").setType(FieldType.IP_ADDRESS).withId(U1));
        assertEquals(0x0158A8C0, roundTrip(ip, 0x0158A8C0, null, null).value);

        // the address and its mask come back under the field's two ids
        FieldView network = create(new FormField("address").setType(FieldType.NETWORK).withId(U1).withMaskId(U2));
        FieldView.FieldValue net = roundTrip(network, 0x0100000A, U2, 0x00FFFFFF);
        assertEquals("10.0.0.1/24", ((EditTextField) network).getText());
        assertEquals(0x0100000A, net.value);
        assertEquals(0x00FFFFFF, net.extras.get(U2));

        // text that is no address reads back as no value
        ((EditTextField) ip).setText("10.0.0");
        assertNull(ip.getValue().value);
    }
}
