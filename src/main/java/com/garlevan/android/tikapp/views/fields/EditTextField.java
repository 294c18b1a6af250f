/*
 * EditTextField is a text input field with optional prefix and postfix labels, a suggestion
 * dropdown, a copy button, a link button for read-only URL fields, a collapse toggle for optional
 * fields and a QR-scan activation button. The constructor inflates the layout, binds its controls
 * and, for editable fields, installs a TextWatcher that checks each edit against getRegexp, the
 * minimum and validate, shows the error and reports getValue to the change listener. getRegexp,
 * getErorr and validate are hooks that subclasses can override to narrow the check. getText
 * returns filtered text for parsing and copying, while getValue always returns the raw edit text.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevan.android.tikapp.views.InstantAutoCompleteTextView;

import app.adapter.FilterableListAdapter;
import app.codes.NovaValue;
import R.ListValue;
import app.qrscan.QrScannerDialog;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.menu.FormField;
import app.config.ConfigParser;
import app.menu.filter.Router;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditTextField extends FieldView {

    private Drawable defaultBackground;
    private ImageButton dropdownButton;
    private ImageButton activateButton;
    private ImageButton linkButton;
    private TextView topLabel;
    private TextWatcher textWatcher;
    private ImageButton copyButton;
    private ImageButton expandButton2;
    private TextView bottomLabel;
    private InstantAutoCompleteTextView editText;
    private int maxLength;
    private int maxSize = 512 * 1024;
    private TextView errorView = null;
    private boolean suggestionsEnabled = false;
    /**
     * Starts true, so an optional field begins expanded; while collapsed, getText reads as an
     * empty string.
     */
    private boolean expanded2 = true;
    /**
     * Raw list of suggestion strings; in strict mode isParseable accepts only an exact match
     * against it.
     */
    private List suggestions = new ArrayList<>();

    public EditTextField(final Context context, final FormField field, Router viewContext) {
        super(context, viewContext);
        // 0xFFFF is 65535 characters; the text watcher skips validation and notification for
        // longer text.
        maxLength = 0xFFFF;
        textWatcher = null;


        setSecondaryId(field);

        inflate(context, LayoutIds.editTextField, this);
        // bindViews hands the base class its label and fields layout, which must happen before
        // getFieldsLayout is used further down.
        bindViews(field, (TextView) findViewById(ViewIds.label), (LinearLayout) findViewById(ViewIds.fieldsLayout));

        dropdownButton = (ImageButton) findViewById(ViewIds.dropdownButton);
        activateButton = (ImageButton) findViewById(ViewIds.activateButton);
        linkButton = (ImageButton) findViewById(ViewIds.linkButton);
        copyButton = (ImageButton) findViewById(ViewIds.copyButton);
        topLabel = (TextView) findViewById(ViewIds.prefixText);
        bottomLabel = (TextView) findViewById(ViewIds.postfixText);
        editText = (InstantAutoCompleteTextView) findViewById(ViewIds.editText);
        errorView = (TextView) findViewById(ViewIds.errorText);
        expandButton2 = (ImageButton)findViewById(ViewIds.expandButton);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The toggle is shown only for editable optional fields, but its listener is attached for
        // every optional field.
        if (field.isOpt()) {
            if (!field.isReadOnlyAlias()) {
                expandButton2.setVisibility(VISIBLE);
            }
            expandButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded2 = !expanded2;
                    expandButton2.setImageResource(expanded2 ? DrawableIds.iconExpanded : DrawableIds.iconCollapsed );
                    getFieldsLayout().setVisibility(expanded2 ? View.VISIBLE : GONE);
                    // Read-only alias fields do not notify the change listener when collapsed or
                    // expanded.
                    if (!field.isReadOnlyAlias())
                        getValueChangeListener().onValueChanged(getValue());
                }
            });
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyValue(context, field);
            }
        });

        if (field.hasValueNode()) {
            setSuggestions(field.getValueNode().buildValues(getField()));
        }

        // Saved before setEnabled(false) can clear it, so that re-enabling can put the original
        // background back.
        defaultBackground = editText.getBackground();
        // 8 dp converted to pixels; at density 2.0 this gives 16.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        getFieldsLayout().setLongClickable(false);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!field.getPrefix().isEmpty()) {
            topLabel.setText(field.getPrefix());
        }
        if (!field.getPostfix().isEmpty()) {
            bottomLabel.setText(field.getPostfix());
            bottomLabel.setPadding(0, 0, padding, 0);
        }


        if (field.isReadOnlyAlias()) {
            if (field.isUrl()) {
                linkButton.setVisibility(VISIBLE);
                linkButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current text is opened as a URI, and only when some activity can
                        // resolve the intent; otherwise the click does nothing.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(editText
                                .getText().toString()));
                        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(browserIntent);
                        }

                    }
                });
            }
        } else {
            setTextWatcher(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Text past maxLength returns early, so neither the error nor the listener is
                    // updated for it.
                    if (s.length() > maxLength){
                        return;
                    }

                    // An empty optional field and any SCRIPT-type field skip every check and clear
                    // the error.
                    boolean isEmpty = s.length() == 0 && field.isOpt();
                    String errPrefix = getField().getErrorPrefix();
                    if (!isEmpty && field.getType2() != ConfigParser.FieldType.SCRIPT) {
                        // Checks run in order: regex first, then the non-empty requirement, then
                        // validate; the first failure sets the error, each prefixed with the
                        // field's error prefix.
                        if (!s.toString().matches(getRegexp())) {
                            setError(errPrefix + getErorr());
                        } else if (field.getMin() > 0 && s.toString().isEmpty()
                                && !getField().isOpt()) {
                            setError(errPrefix + "non empty text expected!");
                        } else {
                            String err = validate(s.toString());
                            if (!err.isEmpty()) {
                                setError(errPrefix + err);
                            } else {
                                setError("");
                            }
                        }
                    } else {
                        setError("");
                    }

                    // The error is shown before the listener is told, and the listener receives
                    // the raw value even when the text is invalid.
                    showError();
                    getValueChangeListener().onValueChanged(getValue());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // The activation button appears only for an editable field whose id matches this attribute
        // and whose name is exactly "Activation Code".
        if (field.getId().equalsValue(NovaValue.STRING_ATTR_3) && field.getName()
                .equals("Activation Code") && !field.isReadOnlyAlias()) {
            activateButton.setVisibility(VISIBLE);
            activateButton.setOnClickListener(view -> this.onActivateClicked(context, view));
        } else {
            activateButton.setVisibility(GONE);
        }


    }




    /**
     * An empty string means the text is valid; subclasses return a message to report an error.
     */
    public String validate(String str) {
        return "";
    }

    private void onActivateClicked(final Context context, final View currentView) {
        showActivationDialog(context);
    }

    private Boolean applyDialogText(final String results2){
            setText(results2);
            return true;
    }

    private void showActivationDialog(final Context context) {
        // The scanned result is cast to String and written with setText, which fires the text
        // watcher; Unit is returned to satisfy the Kotlin callback type.
        final QrScannerDialog qScannerDialog = new QrScannerDialog(context, results -> { applyDialogText((String) results); return kotlin.Unit.INSTANCE; });
        qScannerDialog.show();
    }

    protected void hideControls() {
        topLabel.setVisibility(GONE);
        editText.setVisibility(GONE);
        bottomLabel.setVisibility(GONE);
        dropdownButton.setVisibility(GONE);
    }



    protected void copyValue(Context context, FormField f) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        String text = getText();

        if (text.isEmpty()) {
            // getText is empty when the field is collapsed, fails the regex or is blank, and in
            // that case the list value's string is copied instead.
            text = getListValue().toString();
        }

        // The postfix text serves as the clip label.
        ClipData clip = ClipData.newPlainText(f.getPostfix(), text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Value copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    void showError() {
        if (errorView != null) {
            final String message = getError();
            // The update is posted to the main looper so showError can be called from any thread;
            // the message is read before posting.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (message.isEmpty()) {
                        errorView.setVisibility(View.GONE);
                    } else {
                        errorView.setText(message);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void init(Context paramContext, FormField f) {

    }

    public TextView getEditText() {
        return editText;
    }

    public String getErorr() {
        // The message is the field's type2 followed by " expected!", shown when the regex check
        // fails.
        return getField().getType2() + " expected!";
    }

    public int getMaxlen() {
        return this.maxLength;
    }

    public String getRegexp() {
        // Matches any string, including line breaks, so the base class accepts all text.
        return "[\\s\\S]*";
    }

    public String getText() {

        if (getField().isOpt()) {
            if (!expanded2)
                return "";
        }


        String text = editText.getText().toString();
        // Text that fails the regex reads as empty, which isParseable and copyValue then see as
        // "".
        if (!text.matches(getRegexp()))
            return "";

        return text;
    }

    @Override
    public FieldValue getValue() {
        // Unlike getText, this ignores the collapse state and the regex.
        return new FieldValue(getField().getId(), editText.getText().toString());
    }

    @Override
    public void hideAll(){
        super.hideAll();
        errorView.setVisibility(GONE);
        copyButton.setVisibility(GONE);
    }

    @Override
    public void lock(){
        super.lock();
        copyButton.setVisibility(GONE);
    }

    @Override
    public boolean isParseable() {
        String text = getText();
        // With suggestions in strict mode the text must equal one suggestion exactly; for example,
        // with suggestions "a" and "b", the text "c" gives false. Otherwise the length must be in
        // range, the regex must match and validate must return an empty string.
        if (suggestionsEnabled && getField().isStrict()) {
            for (Iterator it = suggestions.iterator(); it.hasNext(); ) {
                String variant = (String)it.next();
                if (text.equals(variant))
                    return true;
            }
        } else {
            if (getField().isInRange(text.length()) && text.matches(getRegexp())) {
                String err = validate(text);
                if (err.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void setEnabled(boolean active) {
        editText.setEnabled(active);
        if (active) {
            editText.setBackground(defaultBackground);
            dropdownButton.setEnabled(active);
        } else {
            // Resource 0 removes the background, so a disabled field shows plain text.
            editText.setBackgroundResource(0);
            dropdownButton.setEnabled(false);
        }
    }

    public void setMaxLen(int len) {
        this.maxLength = len;
    }

    public void setSuggestions(SparseArray<String> suggestions) {
        // A null array leaves the current suggestions and dropdown untouched; values are copied in
        // SparseArray index order.
        if (suggestions != null) {
            suggestionsEnabled = true;
            this.suggestions = new ArrayList<>();
            for (int i = 0; i < suggestions.size(); i++) {
                this.suggestions.add(suggestions.valueAt(i));
            }
            FilterableListAdapter adapter = new FilterableListAdapter(this.getContext(),
                    android.R.layout.simple_list_item_1, this.suggestions);
            editText.setAdapter(adapter);
            // A threshold of 1 opens the filtered list after one typed character.
            editText.setThreshold(1);
            this.dropdownButton.setImageResource(DrawableIds.iconDropdown);
            // The dropdown button is shown only if it is currently enabled.
            this.dropdownButton.setVisibility(!dropdownButton.isEnabled() ? View.GONE : View.VISIBLE);
            this.dropdownButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.showAllSuggestions();
                }
            });
        }

    }

    public void setText(String str) {
        editText.setText(str);
    }

    public void setTextWatcher(TextWatcher watcher) {

        // Only one watcher is kept; the previous one is removed so edits are not handled twice.
        if (textWatcher != null) {
            editText.removeTextChangedListener(textWatcher);
        }

        textWatcher = watcher;
        editText.addTextChangedListener(watcher);
    }

    @Override
    public void setValue(ListValue value) {
        // No update while the field has focus, so the user's typing is not overwritten; text is
        // replaced only when it differs, to avoid firing the watcher needlessly.
        if (!editText.isFocused()) {
            String newValue = editText.getText().toString();
            if (value != null) {
                String newValue2 = value.toString();
                if (!newValue2.equals(newValue))
                    editText.setText(newValue2);
            } else if (newValue.length() != 0)
                getEditText().setTextKeepState("");
        }
    }

    @Override
    public void show2() {
        super.show2();
        errorView.setVisibility(VISIBLE);
        if (!isLocked()) {
            copyButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onInit() {

        // Suggestions are rebuilt only when they were already enabled, refreshing them from the
        // value node.
        if (suggestionsEnabled && getField().hasValueNode()) {
            setSuggestions(getField().getValueNode().buildValues(getField()));
        }
    }
}
