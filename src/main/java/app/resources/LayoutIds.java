/*
 * Holds layout resource ids as public static int fields for other code to read. The first block
 * sets hexadecimal literals whose digits are repeated in the field names. The second block copies
 * named layout constants from the app's own package and two from the android package. None of the
 * fields is final, so any class can reassign one, the value is read at run time, and a field
 * cannot be a switch case label. Several differently named fields share one layout.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Class containing all layout resources ids.
 */
public abstract class LayoutIds {

    /**
     * Each value in this block is a literal, so no compile step ties it to a declared layout. A
     * lookup with one succeeds only if the built resource table has an entry with exactly that
     * number. When editing, keep the hex digits in the name and in the value identical, because
     * the name is the only label such a field has.
     */
    public static int layout_7f0c0047 = 0x7f0c0047;
    public static int layout_7f0c00c6 = 0x7f0c00c6;

    public static int layout_7f0c0048 = 0x7f0c0048;
    public static int layout_7f0c00c7 = 0x7f0c00c7;

    public static int layout_7f0c0049 = 0x7f0c0049;
    public static int layout_7f0c00c8 = 0x7f0c00c8;

    public static int layout_7f0c004a = 0x7f0c004a;
    public static int layout_7f0c00c9 = 0x7f0c00c9;

    public static int layout_7f0c004b = 0x7f0c004b;
    public static int layout_7f0c00ca = 0x7f0c00ca;

    public static int layout_7f0c004c = 0x7f0c004c;
    public static int layout_7f0c00cb = 0x7f0c00cb;

    public static int layout_7f0c004d = 0x7f0c004d;
    public static int layout_7f0c00cc = 0x7f0c00cc;

    public static int layout_7f0c004f = 0x7f0c004f;
    public static int layout_7f0c00cd = 0x7f0c00cd;

    public static int layout_7f0c0051 = 0x7f0c0051;
    public static int layout_7f0c00ce = 0x7f0c00ce;

    public static int layout_7f0c0052 = 0x7f0c0052;
    public static int layout_7f0c00cf = 0x7f0c00cf;

    public static int layout_7f0c0054 = 0x7f0c0054;
    public static int layout_7f0c00d0 = 0x7f0c00d0;

    public static int layout_7f0c0055 = 0x7f0c0055;
    public static int layout_7f0c00d1 = 0x7f0c00d1;

    public static int layout_7f0c0056 = 0x7f0c0056;
    public static int layout_7f0c00d2 = 0x7f0c00d2;

    public static int layout_7f0c0057 = 0x7f0c0057;
    public static int layout_7f0c00d3 = 0x7f0c00d3;

    public static int layout_7f0c0058 = 0x7f0c0058;
    public static int layout_7f0c00d4 = 0x7f0c00d4;

    public static int layout_7f0c0059 = 0x7f0c0059;
    public static int layout_7f0c00d5 = 0x7f0c00d5;

    public static int layout_7f0c005a = 0x7f0c005a;
    public static int layout_7f0c00d6 = 0x7f0c00d6;

    public static int layout_7f0c005b = 0x7f0c005b;
    public static int layout_7f0c00d7 = 0x7f0c00d7;

    public static int layout_7f0c005c = 0x7f0c005c;
    public static int layout_7f0c00d8 = 0x7f0c00d8;

    public static int layout_7f0c005d = 0x7f0c005d;
    public static int layout_7f0c00d9 = 0x7f0c00d9;

    public static int layout_7f0c005e = 0x7f0c005e;
    public static int layout_7f0c00da = 0x7f0c00da;

    public static int layout_7f0c005f = 0x7f0c005f;
    public static int layout_7f0c00db = 0x7f0c00db;

    public static int layout_7f0c0060 = 0x7f0c0060;
    public static int layout_7f0c00dc = 0x7f0c00dc;

    public static int layout_7f0c0061 = 0x7f0c0061;
    public static int layout_7f0c00dd = 0x7f0c00dd;

    public static int layout_7f0c0062 = 0x7f0c0062;
    public static int layout_7f0c00de = 0x7f0c00de;

    public static int layout_7f0c0063 = 0x7f0c0063;
    public static int layout_7f0c00df = 0x7f0c00df;

    /**
     * From this pair on, the first field of each pair holds a lower value than in the pairs above,
     * so the listing is not in numeric order. Find a field by searching for its hex digits rather
     * than by its position.
     */
    public static int layout_7f0c001c = 0x7f0c001c;
    public static int layout_7f0c0064 = 0x7f0c0064;

    public static int layout_7f0c001d = 0x7f0c001d;
    public static int layout_7f0c0065 = 0x7f0c0065;

    public static int layout_7f0c001e = 0x7f0c001e;
    public static int layout_7f0c0066 = 0x7f0c0066;

    public static int layout_7f0c001f = 0x7f0c001f;
    public static int layout_7f0c0069 = 0x7f0c0069;

    public static int layout_7f0c0020 = 0x7f0c0020;
    public static int layout_7f0c006a = 0x7f0c006a;

    public static int layout_7f0c0021 = 0x7f0c0021;
    public static int layout_7f0c00a6 = 0x7f0c00a6;

    public static int layout_7f0c0022 = 0x7f0c0022;
    public static int layout_7f0c00a7 = 0x7f0c00a7;

    public static int layout_7f0c0023 = 0x7f0c0023;
    public static int layout_7f0c00a8 = 0x7f0c00a8;

    public static int layout_7f0c0024 = 0x7f0c0024;
    public static int layout_7f0c00ac = 0x7f0c00ac;

    public static int layout_7f0c0025 = 0x7f0c0025;
    public static int layout_7f0c00ad = 0x7f0c00ad;

    public static int layout_7f0c0026 = 0x7f0c0026;
    public static int layout_7f0c00ae = 0x7f0c00ae;

    public static int layout_7f0c0027 = 0x7f0c0027;
    public static int layout_7f0c00b0 = 0x7f0c00b0;

    public static int layout_7f0c0029 = 0x7f0c0029;
    public static int layout_7f0c00b1 = 0x7f0c00b1;

    public static int layout_7f0c002a = 0x7f0c002a;
    public static int layout_7f0c00b2 = 0x7f0c00b2;

    public static int layout_7f0c003a = 0x7f0c003a;
    public static int layout_7f0c00b3 = 0x7f0c00b3;

    public static int layout_7f0c003b = 0x7f0c003b;
    public static int layout_7f0c00b4 = 0x7f0c00b4;

    public static int layout_7f0c003c = 0x7f0c003c;
    public static int layout_7f0c00ba = 0x7f0c00ba;

    public static int layout_7f0c003d = 0x7f0c003d;
    public static int layout_7f0c00bc = 0x7f0c00bc;

    public static int layout_7f0c003e = 0x7f0c003e;
    public static int layout_7f0c00bd = 0x7f0c00bd;

    public static int layout_7f0c003f = 0x7f0c003f;
    public static int layout_7f0c00be = 0x7f0c00be;

    public static int layout_7f0c0040 = 0x7f0c0040;
    public static int layout_7f0c00bf = 0x7f0c00bf;

    public static int layout_7f0c0041 = 0x7f0c0041;
    public static int layout_7f0c00c0 = 0x7f0c00c0;

    public static int layout_7f0c0042 = 0x7f0c0042;
    public static int layout_7f0c00c1 = 0x7f0c00c1;

    public static int layout_7f0c0044 = 0x7f0c0044;
    public static int layout_7f0c00c3 = 0x7f0c00c3;

    public static int layout_7f0c0045 = 0x7f0c0045;
    public static int layout_7f0c00c4 = 0x7f0c00c4;

    public static int layout_7f0c0046 = 0x7f0c0046;
    public static int layout_7f0c00c5 = 0x7f0c00c5;

    /**
     * From here on, each value is copied from a named layout constant, so renaming or deleting
     * that layout stops this file from compiling; the literals above give no such check. A field
     * name can differ from the layout name: connectionForm copies connection_form. Trace a field
     * by the right-hand side.
     */
    public static int connectionForm = R.layout.connection_form;
    public static int routerboardItem = R.layout.routerboard_item;
    public static int groupItem = R.layout.group_item;
    public static int router_edit_dialog = R.layout.router_edit_dialog;
    public static int group_edit_dialog = R.layout.group_edit_dialog;
    public static int discoveredItem = R.layout.discovered_item;

    public static int layoutCdbDialog = R.layout.dialog_cdb;
    /**
     * This field and layoutSimpleItem take their values from the android package rather than the
     * app's own. No layout file for them sits among the app's sources to edit.
     */
    public static int layoutDropDownItem = android.R.layout.simple_spinner_dropdown_item;
    public static int layoutSettings = R.layout.activity_settings;
    public static int layoutSimpleItem = android.R.layout.simple_spinner_item;
    public static int layoutSpinnerDialog = R.layout.dialog_spinner;
    public static int layoutThemeDialog = R.layout.dialog_theme;

    public static int fieldView = R.layout.field_view;
    public static int editTextField = R.layout.edit_text_field;
    /**
     * checkbox, checkBoxLayout and optionCheckbox all hold the checkbox layout id, so editing that
     * one layout file changes what all three inflate.
     */
    public static int checkbox = R.layout.checkbox;
    public static int checkBoxLayout = R.layout.checkbox;
    public static int toggle_field = R.layout.toggle_field;
    public static int fragmentTerminal = R.layout.fragment_terminal;
    public static int dialogTerminalSettings = R.layout.dialog_terminal_settings;
    public static int pasteDialog = R.layout.paste_dialog;
    public static int qrScannerDialog = R.layout.qr_scanner_dialog;
    public static int scanProgressDialog = R.layout.scan_progress_dialog;
    public static int suspiciousDialog = R.layout.suspicious_dialog;
    public static int menuFragment = R.layout.menu_fragment;
    public static int titleCell = R.layout.menu_title_cell;
    public static int blankCell = R.layout.menu_blank_cell;
    public static int menuCell = R.layout.menu_cell;
    public static int genericActionFragment = R.layout.generic_action_fragment;
    public static int messageList = R.layout.message_list;
    /**
     * header and headerLarge hold the same list_header id, so the Large name does not select a
     * different layout. The same holds for detailRowLarge, textRowLarge and tableRowLarge, which
     * equal detailRow, textRow and tableRow.
     */
    public static int header = R.layout.list_header;
    public static int headerLarge = R.layout.list_header;
    public static int detailRow = R.layout.list_detail_row;
    public static int detailRowLarge = R.layout.list_detail_row;
    public static int textRowLarge = R.layout.text_row;
    public static int tableRowLarge = R.layout.table_row;
    public static int fileListItem = R.layout.file_list_item;
    public static int fileChooser = R.layout.file_chooser;
    public static int fileItem = R.layout.file_item;
    public static int quickFilterFragment = R.layout.quick_filter_fragment;
    public static int columnHeader = R.layout.column_header;
    /**
     * orderByRow takes the sort_row_layout id. Further down, itemRowLayout, panelLayout and
     * deviceListFragment take item_row, item_panel and wlan_device_list, so match these fields by
     * layout name, not by field name.
     */
    public static int orderByRow = R.layout.sort_row_layout;
    public static int optionCheckbox = R.layout.checkbox;
    public static int tableRow = R.layout.table_row;
    public static int scannerRow = R.layout.scanner_row;
    public static int scannerRowDetailed = R.layout.scanner_row_detailed;
    public static int textRow = R.layout.text_row;
    public static int textRowDetailed = R.layout.text_row_detailed;
    public static int formFragment = R.layout.form_fragment;
    public static int itemRowLayout = R.layout.item_row;
    public static int panelLayout = R.layout.item_panel;
    public static int wifiCredentials = R.layout.wifi_credentials;
    public static int wirelessSettings = R.layout.wireless_settings;
    public static int deviceListFragment = R.layout.wlan_device_list;
    public static int fragment_lte = R.layout.fragment_lte;
    public static int lteSettingsFragment = R.layout.lte_settings_fragment;
    public static int portForward = R.layout.port_forward;
    public static int natRuleItem = R.layout.nat_rule_item;
    public static int natRule = R.layout.nat_rule;
    public static int listFragment = R.layout.list_fragment;
    public static int statusRow = R.layout.status_row;
    public static int fragmentUserList = R.layout.fragment_user_list;
    /**
     * home_screen, settings, page_detail and item_card use their layout names unchanged as field
     * names, unlike most camelCase fields above. The naming style has no effect on the values.
     */
    public static int home_screen = R.layout.home_screen;
    public static int settings = R.layout.settings;
    public static int page_detail = R.layout.page_detail;
    public static int item_card = R.layout.item_card;
    /**
     * Static fields are set in textual order when the class is first initialized, so a field added
     * after this one is set last. A field set from a named constant here gets that constant's
     * value, not a literal.
     */
    public static int esimProfileItem = R.layout.esim_profile_item;
}
