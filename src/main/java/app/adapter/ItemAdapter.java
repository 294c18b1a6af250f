/*
 * Feeds a RecyclerView with one row per leaf form field and binds each row to the matching
 * ListValue in a ConfigSession. The constructor flattens the field tree once into RowItem entries.
 * bindItem decides which parts of a row show. It either fills a text summary with validation
 * colouring or, for a dirty GRAPH_BOX or NUMBAR field, embeds an inline FieldView editor. Tapping
 * a text row opens a dialog (or a map fragment for NETWORK_MAP). Editable values are edited in a
 * copy held in a new session and written back on Ok, except AUTOSET fields, which are edited in
 * place.
 */
package app.adapter;

import app.config.ConfigParser;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.filter.Router;
import app.panel.RecyclerPanel;
import app.resources.AttrIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdGroup;
import app.resources.ViewIds;
import R.ConfigSession;
import R.ListValue;

import netmap.NetMapFragment;

import com.garlevan.android.tikapp.activities.MainActivity;
import com.garlevan.android.tikapp.services.ConnectionService;
import com.garlevan.android.tikapp.views.fields.FieldView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {


    private ConfigSession session;
    /**
     * Flattened rows in display order; positions index this list, and it is only filled in the
     * constructor.
     */
    private ArrayList<RowItem> items;
    private RecyclerPanel panel;
    /**
     * Action map from the session root's service; when its isFlag7 is false, every row and dialog
     * is read-only.
     */
    private Router settings;


    /**
     * Flattening runs before panel and settings are set, which is fine because flattenItems reads
     * neither. Stable ids are enabled, and getItemId supplies the position as the id.
     */
    public ItemAdapter(ConfigSession session, ArrayList<FormField> config, RecyclerPanel panel) {
        this.session = session;
        this.items = new ArrayList<>();
        items.addAll(flattenItems(config, null));
        this.panel = panel;
        this.settings = session.getRoot().getService().getActionMap();
        setHasStableIds(true);
    }

    /**
     * These static accessors read a given adapter's fields; the anonymous listeners below reach
     * adapter state through them with ItemAdapter.this.
     */
    static RecyclerPanel getPanel(ItemAdapter adapter) {
        return adapter.panel;
    }

    static ConfigSession getSession(ItemAdapter adapter) {
        return adapter.session;
    }

    static Router getSettings(ItemAdapter adapter) {
        return adapter.settings;
    }

    /**
     * Depth-first flatten: GRIDCELL and OBJECT fields never become rows themselves; their children
     * are flattened recursively with that field as parent, and every other field becomes a
     * RowItem. Example: OBJECT A holding B and GRIDCELL C, where C holds D, yields rows (B, parent
     * A) and (D, parent C); a top-level field gets parent null.
     */
    private ArrayList<RowItem> flattenItems(ArrayList<FormField> items, FormField parent) {
        ArrayList<RowItem> newitems = new ArrayList<>();
        for (FormField i : items) {
            if (i.getType2().equals(ConfigParser.FieldType.GRIDCELL) ||
                    i.getType2().equals(ConfigParser.FieldType.OBJECT)) {
                newitems.addAll(flattenItems(i.getChildren(), i));
            } else {
                newitems.add(new RowItem(i, parent));
            }
        }
        return newitems;
    }


    public int getItemCount() {
        return items.size();
    }

    /**
     * The position works as a stable id because items is never reordered after construction.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Pairs a leaf field with its nearest container (null at top level) and keeps the indexes
     * recorded each time an inline editor is bound for it.
     */
    private static class RowItem {
        public FormField item;
        public FormField parent;
        public ArrayList<Integer> selectedIndexes;

        public RowItem(FormField mItem, FormField parent) {
            item = null;
            this.parent = null;
            selectedIndexes  = new ArrayList<>();
            item = mItem;
            this.parent = parent;
        }
    }

    /**
     * Binds one row in stages and returns early whenever the whole row is collapsed. A top-level
     * field resolves its ListValue straight from the session; a nested one resolves the parent's
     * entry first, then the child inside it.
     */
    public void bindItem(RowViewHolder row, int position) {
        RowItem i = items.get(position);

        FormField item = i.item;
        FormField parent = i.parent;


        ListValue listItem = null;

        if(parent!=null) {
            listItem = session.findMatchingEntry(parent).findChild(item);
        }
        else
        {
            listItem =  session.findMatchingEntry(item);
        }

        // A read-only alias counts as hidden when its text is empty, or when it has no raw value,
        // no children and an empty definition path.
        boolean hidden = ((listItem.toString().isEmpty() || ( listItem.getRawValue() == null && listItem.getChildren().isEmpty() && listItem.getDef().getPath().length ==0)) && listItem.getDef().isReadOnlyAlias() );
        // Rows show only for selectable, non-input fields; a hidden value still shows if the field
        // is a container type.
        boolean show_detail = item.isSelectable()  && !item.isInputType() && (hidden==false || item.isContainerType());
        boolean disabled = listItem.getHidden() || listItem.getDisabled();

        // The long-click listener is set before any early return, so even collapsed rows start a
        // monitor for this field with the session root and its count value.
        row.actionRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ConfigGroup grp = getSession(ItemAdapter.this).getRoot();
                Log.d("ItemMonitor","Add monitor");

                ConnectionService.Companion.startMonitor(grp, item, getSession(ItemAdapter.this).getCountValue());

                return  true;
            }
        });

        // Collapse the row when it should not show, or when a non-dirty value is disabled; a dirty
        // value stays visible even if disabled.
        if (!show_detail) {
            row.actionRow.setVisibility(View.GONE);
            row.detailRow.setVisibility(View.GONE);
            row.warningRow.setVisibility(View.GONE);
            return;
        } else {
            if (!listItem.isDirty()) {
                if (disabled ) {
                    row.actionRow.setVisibility(View.GONE);
                    row.detailRow.setVisibility(View.GONE);
                    row.warningRow.setVisibility(View.GONE);
                    return;
                }
            }
        }



        row.actionRow.setVisibility(View.VISIBLE);

        row.warningRow.setVisibility(View.VISIBLE);

        String label = item.toString().trim();

        // AUTOSET rows take their label from the first child's name, so such a field needs at
        // least one child.
        if(item.getType2().equals(ConfigParser.FieldType.AUTOSET))
            label = ((FormField) item.getChildren().get(0)).getName();

        row.labelView.setText(label);

        row.detailRow.setVisibility(View.GONE);

        // Label and value both hide when the label is empty or the field is a GRAPH_BOX.
        if(label.isEmpty() || item.getType2() == ConfigParser.FieldType.GRAPH_BOX) {
            row.labelView.setVisibility(View.GONE);
            row.valueView.setVisibility(View.GONE);
        }
        else
        {
            row.labelView.setVisibility(View.VISIBLE);
            row.valueView.setVisibility(View.VISIBLE);
        }

        // Text branch for every case except a dirty GRAPH_BOX or NUMBAR, which goes to the inline
        // editor branch below. valueField is cleared so a recycled holder rebuilds its editor if
        // it later binds such a field.
        if (!(item.getType2().equals(ConfigParser.FieldType.GRAPH_BOX) || item.getType2().equals(ConfigParser.FieldType.NUMBAR)) || !listItem.isDirty()) {
            row.editorContainer.setVisibility(View.GONE);
            row.valueField = null;



            // Separators show only the detail row and skip all value and validation handling.
            if (item.isSeparator()) {
                row.detailRow.setVisibility(View.VISIBLE);
                row.labelView.setVisibility(View.GONE);
                row.valueView.setVisibility(View.GONE);
                row.iconView.setVisibility(View.GONE);
                row.actionRow.setVisibility(View.GONE);
                return;
            }
            row.detailRow.setVisibility(View.GONE);
            row.labelView.setVisibility(View.VISIBLE);
            row.valueView.setVisibility(View.VISIBLE);
            row.actionRow.setVisibility(View.VISIBLE);

            String displayedValue = listItem.getDisplayText();

            // Split on LF or CRLF. Non-STATUS fields keep at most four lines, and a longer text
            // gets "..." appended. Example: six lines a to f give "a\nb\nc\nd..."; a STATUS field
            // keeps all six.
            String vals[] = displayedValue.split("\\r?\\n");

            String res = "";
            boolean limit = (item.getType2().equals(ConfigParser.FieldType.STATUS));

            for (int k = 0; k < vals.length && (k < 4 || limit); k++) {

                if (!res.isEmpty())
                    res += "\n";

                res += vals[k];

            }

            if (vals.length > 4  && !limit) {
                res += "...";
            }

            // A row with neither visible text nor a label is collapsed entirely.
            if (res.trim().isEmpty() && label.isEmpty())
            {
                row.actionRow.setVisibility(View.GONE);
                row.detailRow.setVisibility(View.GONE);
                row.warningRow.setVisibility(View.GONE);
                return;
            }
            else {
                row.valueView.setText(res);
            }

            // Optional fields show their value only when its string form is non-empty, overriding
            // the visibility set above.
            if (item.isOpt() || item.getType2() == ConfigParser.FieldType.OPT) {
                String val = listItem.toString();

                if (!val.isEmpty()) {
                    row.valueView.setVisibility(View.VISIBLE);
                } else {
                    row.valueView.setVisibility(View.GONE);
                }
            }

            boolean ro = false;

            // Any one of these four conditions makes the row read-only; only when none holds does
            // the message-type check below apply.
            if (!settings.isFlag7() || item.isReadOnlyAlias() || session.isDynamic() || !listItem.isDirty()) {
                ro = true;
            } else {
                if (item.getId().isMessage()) {

                    // read-only unless some child is editable
                    ro = true;
                    // With no children the loop never runs and the field stays read-only.
                    for (Object ii : item.getChildren()) {
                        if (!((FormField) ii).isReadOnlyAlias()) {
                            ro = false;
                            break;
                        }
                    }

                }
            }

            // A non-dirty, disabled value with a non-empty getSelon() collapses here, but binding
            // continues, so listeners and colours are still set.
            if (!listItem.isDirty() && !listItem.getDef().getSelon().isEmpty() && disabled) {
                row.actionRow.setVisibility(View.GONE);
                row.detailRow.setVisibility(View.GONE);
                row.warningRow.setVisibility(View.GONE);
            }


            // The edit icon shows only for editable, non-STATUS rows.
            if (!ro && !limit) {
                row.iconView.setVisibility(View.VISIBLE);
            } else {
                row.iconView.setVisibility(View.GONE);
            }

            // ok means the value is within limits; eval false means an ENUM has no raw value. A
            // min or max of 0 means no bound. Strings check the length of the shown, possibly
            // truncated text; integers check the long value. Example: min 2, max 5, value 7 fails;
            // min 0, max 5, value -3 passes.
            boolean ok = true;
            boolean eval = true;

            if (item.getId().isString()) {
                int len = res.length();
                ok = (!(item.getMin() != 0 && len < item.getMin()) && !(item.getMax() != 0 && len > item.getMax()));
            } else if(item.getId().isInteger()) {
                if (listItem.getRawValue() == null && item.getType2().equals(ConfigParser.FieldType.ENUM)) {
                    ok = false;
                    eval = false;
                } else {
                    ok = true;
                    long val = listItem.getLong();
                    if ((item.getMin() != 0 && val < item.getMin()) || (item.getMax() != 0 && val > item.getMax()))
                        ok = false;
                }
            }

            // Resolves the theme's labelTextColor attribute, used as the normal label colour.
            TypedValue s = new TypedValue();
            Resources.Theme context = row.labelView.getContext().getTheme();

            context.resolveAttribute(AttrIds.labelTextColor, s, true);

            // Read-only rows still open a dialog, but one built with editable false.
            if (ro) {
                row.labelView.setTextColor(s.data);

                row.actionRow.setOnClickListener(createClickListener(row.getContext(), listItem,false));

            } else {
                row.actionRow.setOnClickListener(createClickListener(row.getContext(), listItem, true));

                // A stored error label takes precedence: the label turns red and the error text
                // shows.
                if (!listItem.getLabel().isEmpty()) {
                    row.labelView.setTextColor(ContextCompat.getColor(row.getContext(), ColorIds.errorTextColor));
                    row.errorView.setVisibility(View.VISIBLE);

                } else {
                    // Out-of-range values on required, non-multi, non-OPT fields turn the label
                    // red. The error text and message are set only when an ENUM has no value, and
                    // that message then stays on the ListValue.
                    if ( (!ok && !item.isOpt()) && !item.isReadOnlyAlias() && !item.getType2().isMulti() && !item.getType2().equals(ConfigParser.FieldType.OPT)) {
                        row.labelView.setTextColor(ContextCompat.getColor(row.getContext(), ColorIds.errorTextColor));

                        if (!eval) {
                            row.labelView.setTextColor(ContextCompat.getColor(row.getContext(), ColorIds.errorTextColor));
                            row.errorView.setVisibility(View.VISIBLE);
                            listItem.setLabel(item.getErrorPrefix() + " non empty value expected");
                        }
                    }
                    else {
                        row.errorView.setVisibility(View.GONE);
                        // Valid values use the visited colour once the user has confirmed an edit,
                        // else the theme colour.
                        if (listItem.isVisited()) {
                            row.labelView.setTextColor(ContextCompat.getColor(row.getContext(), ColorIds.visitedTextColor));
                        } else {
                            row.labelView.setTextColor(s.data);
                        }
                    }

                }

            }

            // The error text always mirrors the stored label, including one just set above.
            row.errorView.setText(listItem.getLabel());

        } else {
            // Inline editor branch. The current index is read before any replay, because replaying
            // calls setValue on this same ListValue.
            int idx = listItem.getInt();

            // A new FieldView is built when none is attached or when the container is tagged with
            // a different RowItem, as happens when a holder is recycled; the tag comparison uses
            // RowItem identity.
            if (row.valueField == null || row.editorContainer.getTag() != i) {
                row.valueField = FieldView.createFromField(row.getContext(), item, settings);
                row.editorContainer.setTag(i);
                row.editorContainer.removeAllViews();
                row.editorContainer.addView(row.valueField);

                // replay the previously recorded indexes

                for (Integer i1 : i.selectedIndexes) {
                    listItem.setValue(i1);
                    row.valueField.setValue(listItem);
                }
            }

            // Restores the index read above after any replay, so the editor ends on the current
            // value.
            listItem.setValue(idx);
            row.valueField.setValue(listItem);

            row.valueView.setText(listItem.getDisplayText());

            // record the current index
            i.selectedIndexes.add(Integer.valueOf(listItem.getInt()));

            row.errorView.setVisibility(View.GONE);

            row.iconView.setVisibility(View.GONE);
            // The inline editor hides its own label, and the row gets no click listener, so no
            // dialog opens for it.
            row.valueField.hideLabel();
            row.editorContainer.setVisibility(View.VISIBLE);
            row.actionRow.setOnClickListener(null);

        }
    }

    /**
     * Builds the tap handler for a row. editable can only narrow what isFlag7 and a non-dynamic
     * session allow. Whether edits can be committed is decided separately, by the same four-part
     * read-only test that bindItem uses.
     */
    private View.OnClickListener createClickListener(final Context ctx, final ListValue value, boolean editable) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog;
                AlertDialog.Builder builder;
                ScrollView scrollArea = null;
                LinearLayout dialogView = null;

                // NETWORK_MAP values open a map fragment, named after the session root, instead of
                // a dialog.
                if (value.def.getType2() == ConfigParser.FieldType.NETWORK_MAP) {
                    NetMapFragment fr = new NetMapFragment();
                    fr.setMapName(getSession(ItemAdapter.this).getRootName());
                    fr.setMapId(getSession(ItemAdapter.this).getCountValue());
                    getPanel(ItemAdapter.this).getListener().getNorlarixActivity().showFragment(fr, true);
                } else {
                    builder = new AlertDialog.Builder(ctx, ResourceIdGroup.dialogTheme);


                    scrollArea = new ScrollView(ctx);
                    dialogView = new LinearLayout(ctx);
                    dialogView.setOrientation(LinearLayout.VERTICAL);
                    // 15 scaled by the screen density; the compound assignment casts the product
                    // back to int, dropping any fraction.
                    int padding = 15;
                    padding *= MainActivity.Companion.getDensity();
                    dialogView.setPadding(padding, padding, padding, padding);

                    final FieldView fieldView = FieldView.createFromField(ctx, value.getDef(), getSettings(ItemAdapter.this));
                    boolean readOnly = true;


                    if (getSettings(ItemAdapter.this).isFlag7() && editable && !getSession(ItemAdapter.this).isDynamic()) {
                        readOnly = false;
                    }

                    if (readOnly) {

                        fieldView.setEnabled(false);
                    }

                    // View-only path: the value is shown as is and marked unvisited, and the
                    // dialog offers only Close.
                    if (!getSettings(ItemAdapter.this).isFlag7() || value.getDef().isReadOnlyAlias() || getSession(ItemAdapter.this).isDynamic() || !value.isDirty()) {
                        value.setVisited(false);
                        fieldView.setValue(value);
                        fieldView.setListValue(value);
                        builder.setNegativeButton("Close", null);
                    } else {

                        EditText dummy = null;

                        final ListValue copy;
                        final ConfigSession  newInstance;

                        // Edit path: a new ConfigSession is filled with copyTree results for each
                        // item in the value's context. The field view then works on copy, which
                        // reaches the original through copyFrom only on Ok.
                        newInstance = new ConfigSession(value.getRegistry());
                        for (Object x : value.getContext().getItems()) {
                            newInstance.addItem( ListValue.copyTree((ListValue) x, newInstance));
                        }

                        boolean override = false;

                        // AUTOSET fields edit the original value directly and get no Ok button;
                        // their negative button is labelled OK instead of Cancel.
                        if (value.getDef().getType2().equals(ConfigParser.FieldType.AUTOSET)) {
                            copy = value;
                            override = true;
                        } else
                        {
                            copy =(ListValue.copyTree(value, newInstance));
                            override = false;
                        }

                        dummy = new EditText(ctx);
                        dialogView.addView(dummy);
                        dummy.setVisibility(View.GONE);

                        fieldView.setListValue(copy);
                        fieldView.setValue(copy);

                        // The dialog cannot be dismissed by back or outside taps, so it closes
                        // only through its buttons.
                        builder.setCancelable(false);

                        if (!override)
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // On Ok, the field's error becomes the value's label, and the
                                    // copy is merged back and marked visited. Conditions are then
                                    // re-evaluated before this adapter and the panel's tabs
                                    // refresh.
                                    value.setLabel(fieldView.getError());

                                    value.copyFrom(copy);
                                    value.setVisited(true);
                                    getSession(ItemAdapter.this).updateConditions();
                                    ItemAdapter.this.notifyDataSetChanged();
                                    getPanel(ItemAdapter.this).refresh();
                                }
                            });

                        builder.setNegativeButton(override ? "OK" : "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                    }

                    dialogView.addView(fieldView);
                    fieldView.setVisibility(View.VISIBLE);
                    scrollArea.addView(dialogView);
                    builder.setView(scrollArea);
                    dialog = builder.create();


                    // Each change is applied to the field view, and Ok is enabled only while the
                    // field reports no error. The listener is set after create() because it reads
                    // dialog.
                    fieldView.setValueChangeListener(new FieldView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(FieldView.FieldValue value) {

                            fieldView.applyValue(value);

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(fieldView.getError().isEmpty());

                        }
                    });

                    dialog.show();

                }
            }
        };
    }

    /**
     * Looks up the row's child views once per inflated layout; valueField holds the inline editor
     * currently attached, or null.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView labelView;
        TextView valueView;
        TextView errorView;

        ImageView iconView;
        LinearLayout actionRow;
        LinearLayout detailRow;
        LinearLayout warningRow;
        LinearLayout editorContainer;

        boolean expanded;
        FieldView valueField;

        public RowViewHolder(View root) {
            super(root);
            expanded = false;
            valueField = null;
            labelView = root.findViewById(ViewIds.labelText);
            valueView =  root.findViewById(ViewIds.valueText);
            errorView =  root.findViewById(ViewIds.errorText);

            iconView = root.findViewById(ViewIds.iconImage);
            actionRow = root.findViewById(ViewIds.actionRow);
            detailRow = root.findViewById(ViewIds.detailRow);
            warningRow = root.findViewById(ViewIds.warningRow);
            editorContainer = root.findViewById(ViewIds.editorContainer);
            rootView = root;
        }

        public Context getContext() {
            return rootView.getContext();
        }

    }

    /**
     * Every row inflates the same layout whatever the viewType; attachToRoot false leaves
     * attaching to the RecyclerView.
     */
    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RowViewHolder row = null;
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.itemRowLayout, parent, false);

        row = new RowViewHolder(view);
        return row;
    }

    /**
     * The cast holds because onCreateViewHolder only creates RowViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RowViewHolder) holder, position);

    }
}
