/*
 * Date/time text field that parses one of four accepted text layouts as UTC and sends whole
 * seconds since the epoch; for relative fields the result is shifted by the current time instead.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeField extends EditTextField {

    public DateTimeField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public String getRegexp() {
        // Accepts month-name forms (MMM/d/yyyy, optionally followed by HH:mm:ss) and dash forms
        // (yyyy-MM-dd, optionally followed by HH:mm:ss).
        return "([a-zA-Z]{3}\\/\\d{1,2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2})|(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})|([a-zA-Z]{3}\\/\\d{1,2}\\/\\d{4})|(\\d{4}-\\d{2}-\\d{2})";
    }

    @Override
    public FieldValue getValue() {
        String text = getText();
        // When no layout matches, the month-name date-time pattern is kept, and text that does not
        // fit it ends up as 0 in the catch below.
        String format = "MMM/dd/yyyy HH:mm:ss";
        if (text.matches("[a-zA-Z]{3}\\/\\d{1,2}\\/\\d{4}")) {
            format = "MMM/dd/yyyy";
        } else if (text.matches("[a-zA-Z]{3}\\/\\d{1,2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}")) {
            format = "MMM/dd/yyyy HH:mm:ss";
        } else if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            format = "yyyy-MM-dd";
        } else if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        TimeZone utcZone = TimeZone.getTimeZone("GMT+00:00");
        // An English locale makes the month abbreviations parse the same way whatever the device
        // language is.
        SimpleDateFormat inFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        inFormat.setTimeZone(utcZone);
        int epoch;
        try {
            epoch = (int) (inFormat.parse(text).getTime() / 1000);
        } catch (ParseException ignored) {
            // Text that cannot be parsed sends 0.
            epoch = 0;
        }
        if (getField().isRelative()) {
            // Relative fields send the current time in seconds, plus the parsed seconds divided by
            // 100 (integer division), minus settings.uptimeOffset; a parsed value of 86400 adds
            // 864.
            epoch = (int) (System.currentTimeMillis()/1000 + Math.floor(epoch / 100) - settings.uptimeOffset);
        }
        return new FieldValue(getField().getId(), epoch);
    }
}
