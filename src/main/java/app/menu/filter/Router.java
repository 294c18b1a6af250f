/*
 * Holds one router's identity, firmware version, package list and menu tree, and answers feature
 * questions from flag words, capability masks and a version table (FeatureGate). A skin JSON given
 * to applySkin edits that tree: its "Status" entry becomes MenuBinding records keyed by menu path
 * via registerBinding, and every other top-level key renames, relabels or disables groups, items
 * and fields through applyGroupValue, applyGroupItems, applyItemValue and applyFieldValue in turn.
 * Groups must be added with addGroup before applySkin, since each step only searches the groups
 * already held. Static members keep app-wide settings (password hiding, encoding, AppLocale's
 * language) that saveSettings writes to the private "settings" preferences. FeatureGate's table
 * and the ProtocolIds ids rewritten by applyCapabilityOverrides are static, so changes to them
 * reach every Router.
 */
package app.menu.filter;

import app.queue.RouterConnection;
import app.queue.FirmwareVersion;

import app.menu.ConfigGroup;
import app.menu.MenuGroup;
import app.menu.StoreManager;
import app.menu.FormField;

import app.codes.ProtocolIds;
import app.codes.NovaValue;

import app.menu.message.Message;
import app.menu.message.PendingRequest;

import app.config.ConfigParser;
import app.config.ConfigParser.FieldType;

import app.json.JsonArray;
import app.json.JsonObject;
import app.json.JsonParser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router extends ConfigParser {
    public static String blogUrl = "https://blog.vendor.example";
    public static String upgradeWarning = "Norlarix vulnerability: please upgrade";
    public static FirmwareVersion fixedVersion = new FirmwareVersion("6.42.1");
    public static FirmwareVersion previousFixedVersion = new FirmwareVersion("6.40.8");
    /**
     * Saved under "sm_hide_passwd" by saveSettings; hasSecureInput reports its inverse.
     */
    public static boolean hidePasswords = true;

    /** Whether a secret may be shown on request: not while passwords are hidden. */
    public boolean hasSecureInput() {
        return !hidePasswords;
    }
    /**
     * Saved under "sm_encoding" by saveSettings.
     */
    public static String encoding = "UTF-8";
    public static ArrayList<Integer> packageList = new ArrayList();
    public String title = "";
    public String boardName = "";
    public String rawName = "";
    public String rawTitle = "";
    /**
     * Set through setArchitecture so endianArch stays in step; boardFromArch reads it when the
     * board text gives no known number.
     */
    public String architecture = "";
    public String endianArch = "";
    public String region = "";
    public String product = "";
    public String rawProduct = "";
    public String serial = "";
    /**
     * Packed flag words read by hasFlagBit: bit i lives in word i / 32 at position i % 32.
     */
    public int[] capabilityBits = new int[0];
    /**
     * Keyed by the menu path part of a skin alias, e.g. "Menu:Item" or "Menu:Item:*3";
     * registerBinding adds every field binding for one path to the same MenuBinding.
     */
    private HashMap<String, MenuBinding> bindings = new HashMap();
    /**
     * The skin's status "name", or "Status" when the skin gives none; empty until applyStatus
     * runs.
     */
    private String statusName = "";
    /**
     * Bit word tested by isFlag6, isFlag7, isFlag8 and isFlag14 (bits 6, 7, 8 and 14).
     */
    public int flags = 0;
    public boolean hasFlagA = false;
    public boolean hasFlagB = false;
    public boolean enabled = true;
    /**
     * Epoch second at which the router's uptime was zero; uptimeSeconds subtracts it from the
     * current epoch second.
     */
    public long uptimeOffset = 0;
    // When the session logged in (ms since the epoch), 0 before
    public long connectedSince = 0;
    public ArrayList<PackageEntry> packages = new ArrayList();
    /**
     * FeatureGate.checkFeature treats a major number of 0, as from an empty string, as an unknown
     * version.
     */
    public FirmwareVersion version = new FirmwareVersion("");
    /**
     * Compared against version by versionNewerThanFixed; null makes that check false.
     */
    public FirmwareVersion overrideVersion = null;
    /**
     * Bit p set means protocol id p is present; hasCapability and hasAnyMaskedCapability test it.
     */
    public int featureMask = 0;
    public long lastUpdate = 0;
    /**
     * The same SparseArray object as interfaces below, so changes through either name are seen by
     * both.
     */
    public SparseArray<Message> featureGates = new SparseArray();
    public SparseArray menuA = new SparseArray();
    public SparseArray menuB = new SparseArray();
    public SparseArray menuC = new SparseArray();
    public boolean hasPendingMenu = false;
    public String label = "";
    public String labelAlt = "";
    /**
     * Kept in the order addGroup adds them; every lookup below stops at the first group that
     * matches.
     */
    private ArrayList<MenuGroup> groups = new ArrayList();
    public boolean loaded = false;
    /** The router's name, as the login and the system identity tell it */
    public String identity = "";
    /** The router's interfaces the home draws a row for, by object id: the list featureGates names (hasSerialFeature looks for an LTE one) */
    public SparseArray<Message> interfaces = featureGates;
    /** The interfaces internet detection found to be uplinks, by object id */
    public SparseArray<Message> internetInterfaces = new SparseArray();
    /** The interfaces the modem settings name, wired and wireless, by object id: menuB and menuC */
    public SparseArray<Message> wiredModemIfaces = menuB;
    /**
     * Shares its object with menuC; needsStorageAccess counts menuB and menuC.
     */
    public SparseArray<Message> wirelessModemIfaces = menuC;
    /**
     * Null when the no-argument constructor is used; getSkinConfig then returns null.
     */
    private RouterConnection connection;

    public Router() {
    }

    public Router(RouterConnection connection) {
        this.connection = connection;
    }

    /**
     * Writes the three static settings to the private "settings" preferences; apply() saves in the
     * background, and applySavedLocale later reads "sm_language" back from the same file.
     */
    public static void saveSettings(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("sm_hide_passwd", hidePasswords);
        editor.putString("sm_encoding", encoding);
        editor.putString("sm_language", AppLocale.language);
        editor.apply();
    }

    /**
     * Receives the value of the skin's top-level "Status" key, which itself holds a nested
     * "Status" map. For {"name":"Overview","Status":{"5":{...}}} statusName becomes "Overview" and
     * key "5" goes to registerBinding. Without the nested map only statusName changes.
     */
    private void applyStatus(JsonObject info) {
        if (info.containsKey("Status")) {
            statusName = readStringOr(info, "name", "Status");
            Object fields = info.get("Status");
            if (fields instanceof JsonObject) {
                JsonObject statusData = (JsonObject) fields;
                Set<String> keys = statusData.keySet();
                for (String key : keys) {
                    registerBinding(statusData, key);
                }
            }
        }
    }

    /**
     * Orders packages largest first: for sizes 10 and 30, compare returns 30 - 10 = 20, a positive
     * value, so the 30-byte entry sorts ahead.
     */
    public static class PackageComparator implements Comparator {
        public int compareBySize(PackageEntry pkg1, PackageEntry pkg2) {
            return pkg2.getSize() - pkg1.getSize();
        }

        @Override
        public int compare(Object pkg1, Object pkg2) {
            return compareBySize((PackageEntry) pkg1, (PackageEntry) pkg2);
        }
    }

    /**
     * For flags 0x4080 this and isFlag7 both return true, while isFlag6 and isFlag8 return false.
     */
    public boolean isFlag14() {
        return (flags & 0x4000) != 0;
    }

    public boolean isFlag7() {
        return (flags & 0x80) != 0;
    }

    /**
     * For i = 37 this reads word 1 with mask 1 << 5; any i at or past 32 times the word count
     * returns false without reading the array.
     */
    public boolean hasFlagBit(int i) {
        if (i >= capabilityBits.length * 32) {
            return false;
        }
        int pos = i / 32;
        int mask = 1 << (i % 32);
        return (capabilityBits[pos] & (mask)) != 0;
    }

    /**
     * Static state for the UI language; language and currentLocale change together, and only in
     * applyLocale when the code is one of supportedLocales.
     */
    public abstract static class AppLocale {
        public static String language = "en";
        public static final String[] supportedLocales = {"en", "ru", "pt", "lv"};
        /**
         * Starts as the device default, which may be a language outside supportedLocales, until
         * applyLocale succeeds.
         */
        private static Locale currentLocale = Locale.getDefault();


        static Locale currentLocaleStatic() {
            return currentLocale;

        }

        public static Locale getCurrentLocale() {
            return currentLocale;

        }

        public static Locale defaultLocale() {
            return new Locale("en");

        }

        /**
         * Any locale whose language is outside the four supported codes maps to English.
         */
        public static Locale validOrDefault(Locale locale) {
            if (isLocaleSupported(locale)) {
                return locale;
            } else {
                return defaultLocale();
            }
        }

        /**
         * Returns null for unsupported codes, which applyLocale takes as "change nothing".
         */
        public static Locale localeFor(String value) {
            if (isSupported(value)) {
                return new Locale(value);
            } else {
                return null;
            }
        }

        /**
         * Exact, case-sensitive match of the whole string, so "EN" or "en-US" are not accepted.
         */
        public static boolean isSupported(String value) {
            for (String lang : supportedLocales) {
                if (value.equals(lang)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isLocaleSupported(Locale locale) {
            return isSupported(locale.getLanguage());
        }


        /**
         * The device's first locale (read from the locale list on API 24 and later, from the
         * single locale field before) is the default only when it is supported; a German device
         * with nothing saved gets "en".
         */
        public static void applySavedLocale(Activity activity) {
            SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            Locale defaultLoc;
            if (Build.VERSION.SDK_INT >= 24) {
                defaultLoc = activity.getResources().getConfiguration().getLocales().get(0);

            } else {
                defaultLoc = activity.getResources().getConfiguration().locale;
            }
            String saved = prefs.getString("sm_language", validOrDefault(defaultLoc).getLanguage());
            applyLocale(activity, saved);
        }

        /**
         * Updating the Resources configuration makes the context's resources use the new locale;
         * an unsupported value leaves resources, language and currentLocale as they were.
         */
        public static void applyLocale(Context context, String value) {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            Locale locale = localeFor(value);
            if (locale != null) {
                currentLocale = locale;
                language = value;
                config.setLocale(currentLocale);
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
    }

    /**
     * Returns true when access is already granted or on Android 11 and later, where no request is
     * made; otherwise asks with request code 998 and returns false, so the caller must wait for
     * the permission result before reading.
     */
    public static boolean requestReadStorage(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int requestCode = 998;
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as requestWriteStorageWithCode, with request code 997.
     */
    public static boolean requestWriteStorage(Activity activity) {
        return requestWriteStorageWithCode(activity, 997);
    }

    /**
     * Only a boxed Integer counts; text such as "3" or any other number type yields the fallback.
     */
    private int readIntOr(JsonObject map, String key, int fallback) {
        if (map.containsKey(key)) {
            Object value = map.get(key);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return fallback;
    }

    /**
     * Checks presence only, then uses toString, so a number or map value comes back as its text
     * form.
     */
    private String readStringOr(JsonObject map, String key, String fallback) {
        if (!map.containsKey(key)) {
            return fallback;
        }
        String result = map.get(key).toString();
        return result;
    }

    /**
     * Any integer value, 0 included, hides the field; a map may rename it through "name"; other
     * value types change nothing.
     */
    private void applyFieldValue(FormField field, Object value) {
        boolean isDisabled = value instanceof Integer;
        boolean isMap = value instanceof JsonObject;
        if (isDisabled) {
            field.withNonPublic();
        } else if (isMap) {
            JsonObject map = (JsonObject) value;
            if (map.containsKey("name")) {
                String alias = map.get("name").toString();
                field.setLabel(alias);
            }
        }
    }

    /**
     * Called for each top-level skin key except "Status". A "Quick Set" key never touches groups:
     * an integer replaces entry 0 of the static FeatureGate table with one whose minimum version
     * is built from an empty string, and a map there is ignored.
     */
    private void applyGroupValue(String groupName, Object value) {
        boolean isDisabled = value instanceof Integer;
        boolean isMap = value instanceof JsonObject;
        if (groupName.equals("Quick Set")) {
            if (isDisabled) {
                SparseArray<FeatureGate.FeatureEntry> gates = FeatureGate.getGates();
                FeatureGate.FeatureEntry entry = new FeatureGate.FeatureEntry(groupName, new FirmwareVersion(""));
                gates.put(0, entry);
            }
        } else {
            for (MenuGroup group : groups) {
                String name = group.getName();
                String curGroup = group.getGroup();
                String title = group.getTitle();
                // Grouped entries match on their group name; entries without one match on title or
                // name. No break follows a match, so every matching group is changed.
                boolean hasGroup = !curGroup.isEmpty();
                boolean groupMatches = hasGroup && curGroup.equals(groupName);
                boolean titleMatches = !hasGroup && !title.isEmpty() && title.equals(groupName);
                boolean nameMatches = !hasGroup && !name.isEmpty() && name.equals(groupName);
                if (!groupMatches && !titleMatches && !nameMatches) {
                    continue;
                }
                if (isDisabled) {
                    group.disable();
                } else {
                    if (isMap) {
                        JsonObject items = (JsonObject) value;
                        // An ungrouped group gets the whole map under its own name, so
                        // applyGroupItems's name check passes; a grouped one gets each key in
                        // turn, and only a key equal to its name has an effect.
                        if (!hasGroup) {
                            applyGroupItems(group, name, value);
                        } else {
                            if (items.containsKey("name")) {
                                String description = items.get("name").toString();
                                group.setDescription(description);
                            }
                            Set<String> keys = items.keySet();
                            for (String key : keys) {
                                Object candidate = items.get(key);
                                applyGroupItems(group, key, candidate);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * An integer value calls markW. A map may set titles from its "&" sub-map ("title" long,
     * "name" short) and then from its own "name"; removing these keys keeps them out of the field
     * loop below, and the outer "name" wins over the "&" one since it is set last.
     */
    private void applyItemValue(ConfigGroup field, Object value) {
        boolean isDisabled = value instanceof Integer;
        boolean isMap = value instanceof JsonObject;
        if (isDisabled) {
            field.markW();
        } else if (isMap) {
            JsonObject items = (JsonObject) value;
            Object ampersandObj = items.get("&");
            if (ampersandObj instanceof JsonObject) {
                JsonObject ampersandItems = (JsonObject) ampersandObj;
                if (ampersandItems.containsKey("title")) {
                    String title = ampersandItems.get("title").toString();
                    field.setLongTitle(title);
                    ampersandItems.remove("title");
                }
                if (ampersandItems.containsKey("name")) {
                    String title = ampersandItems.get("name").toString();
                    field.setShortTitle(title);
                    ampersandItems.remove("name");
                }
            }
            if (items.containsKey("name")) {
                String title = items.get("name").toString();
                field.setShortTitle(title);
                items.remove("name");
            }
            Set<String> keys = items.keySet();
            for (String key : keys) {
                Object candidate = items.get(key);
                // With one tab or none, each key names a field; with more, each key names a tab
                // and its value maps field names to values.
                if (field.getTabs().size() <= 1) {
                    FormField tabField = field.findFieldByName(key);
                    if (tabField == null) {
                        continue;
                    }
                    applyFieldValue(tabField, candidate);
                } else {
                    if (candidate instanceof JsonObject) {
                        JsonObject subitems = (JsonObject) candidate;
                        Set<String> subkeys = subitems.keySet();
                        for (String subkey : subkeys) {
                            Object subcandidate = subitems.get(subkey);
                            FormField tabField = field.findFieldInTab(subkey, key);
                            // Falls back to a selectable or context-menu field named like the tab
                            // key, giving it the tab's whole map; the break then leaves the rest
                            // of this tab's entries unvisited.
                            if (tabField == null) {
                                // no field in the tab: apply the whole map to a field named like the key
                                ArrayList<FormField> temp = field.getSelectables();
                                for (FormField other : temp) {
                                    if (other.getName().equals(key)) {
                                        tabField = other;
                                        break;
                                    }
                                }
                                if (tabField == null) {
                                    temp = field.getContextMenus();
                                    for (FormField other : temp) {
                                        if (other.getName().equals(key)) {
                                            tabField = other;
                                            break;
                                        }
                                    }
                                }
                                if (tabField != null) {
                                    applyFieldValue(tabField, subitems);
                                }
                                break;
                            } else {
                                applyFieldValue(tabField, subcandidate);
                            }

                        }
                    } else {
                        // In tabbed items a non-map value under a tab key is only logged.
                        Log.e("SKIN-LOOKUP", "Unsupported data for key " + key);
                    }
                }
            }
        }
    }


    /**
     * Acts only when key equals the group's name. A map's "name" sets the short name; each other
     * key is offered to every item whose getName(false) equals it, so items sharing a name all
     * receive the value.
     */
    private void applyGroupItems(MenuGroup group, String key, Object value) {
        boolean isDisabled = value instanceof Integer;
        boolean isMap = value instanceof JsonObject;
        if (group.getName().equals(key)) {
            if (isDisabled) {
                group.disable();
            } else {
                if (isMap) {
                    JsonObject otherItems = (JsonObject) value;
                    if (otherItems.containsKey("name")) {
                        String shortName = otherItems.get("name").toString();
                        group.setShortName(shortName);
                    }
                    Set<String> otherKeys = otherItems.keySet();
                    for (String otherKey : otherKeys) {
                        Object otherCandidate = otherItems.get(otherKey);
                        for (ConfigGroup other : group.getItems()) {
                            String itemName = other.getName(false);
                            if (itemName.isEmpty()) {
                                continue;
                            }
                            if (itemName.equals(otherKey)) {
                                applyItemValue(other, otherCandidate);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns one status entry into a field binding. The alias splits on colons: for an ungrouped
     * group it is view, item, field and optional tab; for a grouped one the group name comes
     * first. "Menu:Item:*3:field" binds "field" of object 3 under path "Menu:Item:*3", while
     * "Menu:Item:field" uses path "Menu:Item".
     */
    private void registerBinding(JsonObject lookup, String key) {
        if (!lookup.containsKey(key)) {
            return;
        }
        Object matchedObj = lookup.get(key);
        if (matchedObj instanceof JsonObject) {
            JsonObject matchedObject = (JsonObject) matchedObj;
            String alias = readStringOr(matchedObject, "alias", null);
            String note = readStringOr(matchedObject, "name", null);
            String comment = readStringOr(matchedObject, "note", null);
            int order = readIntOr(matchedObject, "order", -1);
            boolean isSeparator = matchedObject.containsKey("separator");
            if (alias != null) {
                // colon-separated: menu path, item, optional "*id", field and optional sub-field
                String[] alias_arr = alias.split(":");
                // Fewer than three segments cannot name a group, an item and a field, so such
                // aliases are ignored.
                if (alias_arr.length <= 2) {
                    return;
                }
                MenuGroup group = null;
                int categoryType = 0;
                // categoryType is the index of the item segment: 1 after a bare view name, 2 after
                // group and view names. The first matching group wins.
                for (MenuGroup menuGroup : groups) {
                    String menuGroupName = menuGroup.getGroup();
                    String menuViewName = menuGroup.getName();
                    String menuTitle = menuGroup.getTitle();
                    if (menuGroupName.isEmpty()) {
                        if (menuViewName.equals(alias_arr[0])) {
                            group = menuGroup;
                            categoryType = 1;
                            break;
                        }
                    } else if (menuGroupName.equals(alias_arr[0]) && menuViewName.equals(alias_arr[1])) {
                        group = menuGroup;
                        categoryType = 2;
                        break;
                    }
                }

                if (group != null) {
                    for (ConfigGroup item : group.getItems()) {
                        String itemDisplayName = item.getDisplayName();
                        if (!itemDisplayName.equals(alias_arr[categoryType])) {
                            continue;
                        }

                        String targetFieldName = alias_arr[categoryType + 1];
                        int index = -1;
                        int subIndex = 0;

                        // A starred segment applies only to non-item entries; the text after the
                        // star must be a decimal integer, otherwise Integer.valueOf throws.
                        // subIndex moves the field and tab positions one segment right.
                        if (!item.isItem() && targetFieldName.startsWith("*")) {
                            index = Integer.valueOf(targetFieldName.substring(1));
                            targetFieldName = alias_arr[categoryType + 2];
                            subIndex = 1;
                        }

                        String actionName = alias_arr[0];
                        // Joins the segments before the field name: with categoryType 1 and a
                        // star, i runs 1 and 2, giving "Menu:Item:*3".
                        for (int i = 1; i < categoryType + 1 + subIndex; i++) {
                            actionName = actionName + ":" + alias_arr[i];
                        }

                        FormField targetField = null;
                        // One more segment beyond the field name is a tab; then the field is
                        // looked up inside that tab.
                        if (alias_arr.length > categoryType + 2 + subIndex) { //includes TAB
                            String tabFieldName = alias_arr[categoryType + 2 + subIndex];
                            targetField = item.findFieldInTab(targetFieldName, tabFieldName);
                        } else {
                            targetField = item.findFieldByName(targetFieldName);
                        }
                        if (targetField != null) {
                            String isStatic = "";
                            if (!item.isItem()) {
                                isStatic = " [for id *" + index + "]";
                            }
                            Log.i("SKIN-STATUS", "Found map: " + item.getDisplayName() + " -> " + targetField.getName() + " " + isStatic);
                            MenuBinding map = new MenuBinding();
                            map.item = group;
                            map.field = item;
                            map.index = index;

                            // A path already registered keeps its first MenuBinding, so the group,
                            // item and index of later registrations on that path are dropped and
                            // only their field bindings are added.
                            if (bindings.containsKey(actionName)) {
                                map = bindings.get(actionName);
                            } else {
                                bindings.put(actionName, map);
                            }

                            FieldBinding mapField = new FieldBinding();
                            mapField.alias = note;
                            mapField.target = targetField;
                            mapField.hasAlias = isSeparator;
                            mapField.note = comment;
                            mapField.order = order;

                            // The status entry's key must be an integer string, else
                            // Integer.valueOf throws; pairs are added in the order the keys are
                            // visited.
                            map.bindings.add(new Pair(Integer.valueOf(key), mapField));

                        } else {
                            String isStatic = "";
                            if (!item.isItem()) {
                                isStatic = " [for id *" + index + "]";
                            }
                            Log.w("SKIN-STATUS", "Couldnt find field: " + item.getDisplayName() + " -> " + targetFieldName + " " + isStatic);
                        }
                    }
                }

            }
        }

    }

    /**
     * Returns day numbers with 1 for Monday through 7 for Sunday, rotated so the current app
     * locale's first weekday comes first; a locale starting on any other day gets the Monday
     * order.
     */
    public static int[] firstDayOfWeekOrder() {
        Calendar c = Calendar.getInstance(AppLocale.currentLocaleStatic());
        switch (c.getFirstDayOfWeek()) {
            case Calendar.MONDAY:
                return new int[]{1, 2, 3, 4, 5, 6, 7};
            case Calendar.SUNDAY:
                return new int[]{7, 1, 2, 3, 4, 5, 6};
            case Calendar.SATURDAY:
                return new int[]{6, 7, 1, 2, 3, 4, 5};
        }
        return new int[]{1, 2, 3, 4, 5, 6, 7};
    }

    /**
     * Maps board text to a model-family label. Exact names and prefixes are checked first, then
     * the first run of digits against number ranges in order, then architecture, and "x86" last.
     * Board text with digits 951 falls in 900–999, which returns the same label as 700–799.
     */
    public String boardFromArch(String board){
        if(board.equals("mr")){
            return "RB100";
        }
        if(board.equals("mpc85xx")){
            if(boardName.equals("RB1000")) return "RB1000";
            return "RB1100";
        }
        if(board.equals("amcc460")){
            return "RB1200";
        }
        if(board.equals("mpc8343")){
            return "RB600";
        }
        if(board.equals("mpc8323")){
            return "RB300";
        }
        if(board.equals("tile") || board.startsWith("ccr")){
            return "CCR";
        }
        if(board.startsWith("crs") || board.startsWith("music") || board.startsWith("ccs")){
            return "CRS";
        }
        // Tests the boardName field, not the board argument, so it can match whatever board text
        // was given.
        if(boardName.startsWith("rb3011")){
            return "RB3011";
        }
        // Text without digits gives "0", which matches no range and leaves the architecture checks
        // to decide.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(board);
        String val = "0";
        if (m.find()) {
            val = m.group(0);
        }
        int code = Integer.valueOf(val);
        if (code >= 100 && code <= 199) {
            return "RB100";
        }
        if (code >= 400 && code <= 499) {
            return "RB400";
        }
        if (code >= 700 && code <= 799) {
            return "RB700";
        }
        if (code >= 500 && code <= 599) {
            return "RB500";
        }
        if (code >= 2000 && code <= 2999) {
            return "RB2011";
        }
        if (code >= 900 && code <= 999) {
            return "RB700";
        }
        if (code >= 3000 && code < 3999) {
            return "RB3011";
        }
        if("arm".equals(architecture)){
            return "RB3000";
        }
        if("mips".equals(architecture) || "smips".equals(architecture)){
            return "RB700";
        }
        return "x86";
    }

    /**
     * setActionMap gives the group a reference back to this Router before it is appended at the
     * end of groups.
     */
    public Router addGroup(MenuGroup group) {
        group.setActionMap(this);
        groups.add(groups.size(), group);
        return this;
    }

    /**
     * Only "mips" and "mipsel" get an endian-specific name; every other value is copied unchanged.
     */
    public void setArchitecture(String architecture) {
        this.architecture = architecture;
        if (architecture.equals("mips")) {
            endianArch = "mipsbe";
        } else if (architecture.equals("mipsel")) {
            endianArch = "mipsle";
        } else {
            endianArch = architecture;
        }
    }

    /**
     * rawProduct keeps the text as given; product gets the display form, where "^2" or "^3"
     * becomes a superscript digit or one model prefix is replaced by a short name. Only the first
     * matching rule applies.
     */
    public void setProduct(String product) {
        this.product = product;
        rawProduct = product;
        // product name updates
        if (product.contains("hAP ac^2")) {
            this.product = product.replace("hAP ac^2", "hAP ac\u00B2");
        } else if (product.contains("hAP ac^3")) {
            this.product = product.replace("hAP ac^3", "hAP ac\u00B3");
        } else if (product.startsWith("D53G-5HacD2HnD")) {
            this.product = "Chateau";
        }

    }

    public void addPackage(PackageEntry pkg) {
        packages.add(pkg);
    }

    public void setVersion(String versionString) {
        version = new FirmwareVersion(versionString);
    }

    /**
     * An empty skin or one the parser rejects changes nothing. "Status" is handled first and
     * removed so the loop below does not take it as a group name; each remaining key names a group
     * and its value disables (integer) or edits (map) it.
     */
    public void applySkin(String skin) {
        if (!skin.isEmpty()) {
            Object parsed = JsonParser.parse(skin);
            if (parsed != null) {
                JsonObject map = (JsonObject) parsed;
                if (map.containsKey("Status")) {
                    applyStatus((JsonObject) map.get("Status"));
                    map.remove("Status");
                }
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    applyGroupValue(key, map.get(key));
                }
            }
        }
    }

    /**
     * Inner class, so each entry is created through a Router. Constructor order is crc, size,
     * name, file name, version; the size drives PackageComparator.
     */
    public class PackageEntry {
        private String name;
        private int size;
        private String unique;
        private String fileName;
        private String version;

        public PackageEntry(String unique, int size, String name, String fileName, String version) {
            this.unique = unique; // crc
            this.size = size;
            this.name = name;
            this.fileName = fileName;
            this.version = version;

        }

        public String getName() {
            return name;
        }

        public String getUnique() {
            return unique;
        }

        /**
         * Derived from the name with every ".jg" removed; hasPackage compares against this form.
         */
        public String getFileName() {
            return name.replace(".jg", "");
        }

        public int getSize() {
            return this.size;
        }

        public String getVersion() {
            return this.version;
        }

    }

    /**
     * The input is comma-separated JSON objects with no enclosing brackets, so it is wrapped in
     * "[" and "]" and parsed as one array. Missing keys give empty text or size 0, the "unique"
     * key fills the file-name argument, and each entry is appended to the existing list, so a
     * second call adds duplicates.
     */
    public void parsePackageList(byte[] dataInput) {
        if (dataInput != null) {
            JsonArray parsed = (JsonArray) JsonParser.parse("[" + new String(dataInput) + "]");
            if (parsed != null) {
                for (int i = 0, len = parsed.size(); i < len; ++i) {
                    JsonObject map = (JsonObject) parsed.get(i);
                    String crc = "";
                    if (map.containsKey("crc"))
                        crc = map.get("crc").toString();

                    int size = 0;
                    if (map.containsKey("size")) {
                        // The size must be integer text; anything else makes Integer.valueOf
                        // throw.
                        size = Integer.valueOf(map.get("size").toString());
                    }

                    String name = "";
                    if (map.containsKey("name")) {
                        name = map.get("name").toString();
                    }
                    String fileName = "";
                    if (map.containsKey("unique")) {
                        fileName = map.get("unique").toString();
                    }

                    String version = "";
                    if (map.containsKey("version")) {
                        version = map.get("version").toString();
                    }

                    Router.PackageEntry pkg = new Router.PackageEntry(crc, size, name, fileName, version);
                    addPackage(pkg);
                }
            }
        }
    }

    /**
     * Returns true when write access is granted or on Android 11 and later; otherwise asks with
     * the caller's request code and returns false until the permission result arrives.
     */
    public static boolean requestWriteStorageWithCode(Activity activity, int code) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int requestCode = code;
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Searches only the first group whose name equals menuName. A tab entry whose toString matches
     * returns at once; a title match is remembered and the last one is returned after the scan, so
     * a tab match anywhere wins. Returns null when no group has that name.
     */
    public ConfigGroup findItemByName(String menuName, String itemName) {
        for (MenuGroup group : groups) {
            if (group.getName().equals(menuName)) {
                ConfigGroup found = null;
                for (ConfigGroup field : group.getItems()) {
                    for (ConfigGroup other : field.getTabNames()) {
                        if (other.toString().equals(itemName)) {
                            return other;
                        }
                    }
                    String title = field.getTitle();
                    if (title.equals(itemName)) {
                        found = field;
                    }
                }
                return found;
            }
        }
        return null;
    }

    /**
     * Two passes over a matching group: the first checks item titles and the tabs of items titled
     * like group1; the second checks the tabs of every item. Without a result the search moves on
     * to later groups.
     */
    public ConfigGroup findItemInGroup(String group0, String group1, String itemTitle) {
        for (MenuGroup group : groups) {
            String g0 = group.getGroup();
            String g1 = group.getName();
            if (group0.equals(g0) && group1.equals(g1)) {
                for (ConfigGroup field : group.getItems()) {
                    String title = field.getTitle();
                    if (title.equals(itemTitle)) {
                        return field;
                    }
                    if (title.equals(group1)) {
                        for (ConfigGroup other : field.getTabNames()) {
                            if (!other.getTitle().equals(itemTitle)) {
                                continue;
                            }
                            return other;
                        }
                    }
                }
                for (ConfigGroup field : group.getItems()) {
                    String title = field.getTitle();
                    if (title.equals(itemTitle)) {
                        return field;
                    } else {
                        for (ConfigGroup other : field.getTabNames()) {
                            if (!other.getTitle().equals(itemTitle)) {
                                continue;
                            }
                            return other;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findItemInGroup but also searches child entries, only under items titled like group1
     * and only for a non-empty itemTitle; the break limits the search to the first matching group.
     */
    public ConfigGroup findItemInGroupDeep(String group0, String group1, String itemTitle) {
        for (MenuGroup group : groups) {
            String g0 = group.getGroup();
            String g1 = group.getName();
            if (g0.equals(group0) && g1.equals(group1)) {
                for (ConfigGroup field : group.getItems()) {
                    String title = field.getTitle();
                    if (title.equals(itemTitle)) {
                        return field;
                    } else {
                        if (title.equals(group1) && !itemTitle.isEmpty()) {
                            for (ConfigGroup other : field.getTabNames()) {
                                if (!other.getTitle().equals(itemTitle)) {
                                    continue;
                                }
                                return other;
                            }
                            for (ConfigGroup other : field.getChildren()) {
                                if (!other.getTitle().equals(itemTitle)) {
                                    continue;
                                }
                                return other;
                            }
                        }
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * The item's path must equal the id list element by element. With onlyMap only MAP or ITEM
     * types qualify. No match returns a blank ConfigGroup rather than null.
     */
    public ConfigGroup findItemByCaps(boolean onlyMap, int... idList) {
        for (MenuGroup group : groups) {
            for (ConfigGroup field : group.getItems()) {
                if (Arrays.equals(field.getPath(), idList)) {
                    if (onlyMap) {
                        if (field.getType3() == FieldType.MAP || field.getType3() == FieldType.ITEM)
                            return field;
                    } else {
                        return field;
                    }
                }
            }
        }
        return new ConfigGroup("", "", "", 0);
    }

    public ConfigGroup findItemByCapsDefault(int... idList) {
        return this.findItemByCaps(false, idList);
    }

    /**
     * Same as findItemByCaps but skips items that have a parent, returning the first top-level
     * match or a blank ConfigGroup.
     */
    public ConfigGroup findAvailableItem(boolean onlyMap, int... idList) {
        for (MenuGroup group : groups) {
            for (ConfigGroup field : group.getItems()) {
                if (Arrays.equals(field.getPath(), idList)) {
                    if (onlyMap) {
                        if (field.getType3() == FieldType.MAP || field.getType3() == FieldType.ITEM) {
                            if (field.hasParent()) {
                                continue;
                            }
                            return field;
                        }
                    } else {
                        if (field.hasParent()) {
                            continue;
                        }
                        return field;
                    }
                }
            }
        }
        return new ConfigGroup("", "", "", 0);
    }

    /**
     * Array-argument form of findAvailableItem with the same rules.
     */
    public ConfigGroup findAvailableItemArray(boolean onlyMap, int[] idList) {
        for (MenuGroup group : groups) {
            for (ConfigGroup field : group.getItems()) {
                if (Arrays.equals(field.getPath(), idList)) {
                    if (onlyMap) {
                        if (field.getType3() == FieldType.MAP || field.getType3() == FieldType.ITEM) {
                            if (field.hasParent()) {
                                continue;
                            }
                            return field;
                        }
                    } else {
                        if (field.hasParent()) {
                            continue;
                        }
                        return field;
                    }
                }
            }
        }
        return new ConfigGroup("", "", "", 0);
    }

    /**
     * Checks tab entries only, never the items themselves; both path and display name must match,
     * else null.
     */
    public ConfigGroup findItemByCapsAndName(int[] idList, String name) {
        for (MenuGroup group : groups) {
            for (ConfigGroup field : group.getItems()) {
                for (ConfigGroup other : field.getTabNames()) {
                    if (Arrays.equals(other.getPath(), idList)) {
                        if (other.getDisplayName().equals(name)) {
                            return other;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * First package whose name equals title exactly, or null.
     */
    public PackageEntry findPackage(String title) {
        for (PackageEntry pkg : packages) {
            if (pkg.getName().equals(title)) {
                return pkg;
            }
        }
        return null;
    }

    public ArrayList<PackageEntry> getPackages() {
        return packages;
    }

    /**
     * Falls back to boardName while setProduct has not given a non-empty product.
     */
    public String getDisplayName() {
        if (product.isEmpty()) {
            return boardName;
        }
        return this.product;
    }

    public ArrayList<MenuGroup> getGroups() {
        return groups;
    }

    /**
     * The live map, so callers see and change the bindings registerBinding builds.
     */
    public HashMap<String, Router.MenuBinding> getBindings() {
        return bindings;
    }

    public String getStatusName() {
        return statusName;
    }

    /**
     * With the clock at 1,000,500 s and uptimeOffset 1,000,000 this returns 500.
     */
    public long uptimeSeconds() {
        return (System.currentTimeMillis() / 1000) - uptimeOffset;
    }

    public StoreManager getSkinConfig() {
        if (connection != null)
            return connection.getFileSync();
        return null;
    }

    public boolean hasPackage(String pkgName) {
        for (PackageEntry pkg : packages) {
            if (pkg.getFileName().equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an interface passes hasSerialFeature or a modem interface list is non-empty, and
     * the firmware also passes feature gate 4.
     */
    public boolean needsStorageAccess() {
        return (hasSerialFeature() || menuB.size() > 0 || menuC.size() > 0) && hasFeature(4);
    }

    /** Whether the session may change the router's objects; the login tells no narrower policy. */
    public boolean canWrite() {
        return true;
    }

    public boolean hasFeature(int id) {
        return Router.FeatureGate.isFeatureEnabled(this, id);
    }

    public boolean hasSerialFeature() {
        for (int i = 0; i < featureGates.size(); ++i) {
            // Messages without that attribute give -1 and do not count.
            int feature = featureGates.valueAt(i).getIntOrDefault(new NovaValue.U32Value(65537), -1);
            if (feature == 58) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses isNewerThan with a second argument of false on the override; false whenever
     * overrideVersion is null.
     */
    public boolean versionNewerThanFixed() {
        if (overrideVersion != null && this.version != null) {
            return overrideVersion.isNewerThan(this.version, false);
        }
        return false;
    }

    public boolean isFlag8() {
        return (flags & 0x100) != 0;
    }

    /**
     * Static table from feature id to a name and the lowest firmware version that enables it;
     * applyGroupValue can replace entry 0, which changes the answer for every Router.
     */
    public static abstract class FeatureGate {
        private static SparseArray<FeatureEntry> gates = new SparseArray();

        static {
            // Ids 0 to 4 are the only entries, so hasFeature is meant for these ids.
            gates.put(0, new FeatureEntry("Quick Set", new FirmwareVersion("6.39")));
            gates.put(1, new FeatureEntry("Internet detect", new FirmwareVersion("6.41")));
            gates.put(2, new FeatureEntry("Zalrifen", new FirmwareVersion("6.41")));
            gates.put(3, new FeatureEntry("Home Mesh", new FirmwareVersion("6.46beta29")));
            gates.put(4, new FeatureEntry("eSIM Provisioning", new FirmwareVersion("7.20rc1")));

        }

        private static class FeatureEntry {
            String name;
            FirmwareVersion minVersion;

            public FeatureEntry(String name, FirmwareVersion minVer) {
                this.name = name;
                this.minVersion = minVer;
            }

        }

        static SparseArray<FeatureEntry> getGates() {
            return gates;
        }


        /**
         * Returns -1 for an unknown router version (major 0), 1 when the entry's minimum version
         * is valid and the router's version equals or exceeds it, else 0. A router at 6.41 gets 1
         * for id 1; one at 6.40 gets 0.
         */
        public static int checkFeature(Router router, int mask) {
            if (router.version.getMajor() == 0) { // undefined
                return -1;
            }
            FeatureEntry entry = gates.get(mask);
            if (entry.minVersion.isValid() && (router.version.isNewerThan(entry.minVersion) || router.version.equals(entry.minVersion))) {
                return 1;
            }

            return 0;
        }

        public static boolean isFeatureEnabled(Router board, int mask) {
            return checkFeature(board, mask) == 1;
        }
    }

    /**
     * Does nothing unless feature gate 4 passes. Otherwise sends a type 1014 message for path {20,
     * 61}, adding the feature attribute unless feature is -1, and the callback receives the reply
     * asynchronously.
     */
    public void requestFeature(int feature, PendingRequest.Callback cb) {
        if (!hasFeature(4)) {
            return;
        }

        Message request = new Message(true, 1014, new int[]{20, 61});

        if (feature != -1) {
            request.setField(NovaValue.U32_ATTR_11, feature);
        }

        connection.sendAsync(request, cb);
    }

    /**
     * Exact match against two board names, so other variants of the name return false.
     */
    public boolean isRbd25() {
        return boardName.equals("RBD25G-5HPacQD2HPnD") || boardName.equals("RBD25GR-5HPacQD2HPnD");
    }

    public boolean hasWirelessCaps() {
        return hasCapability(ProtocolIds.ID_14) || hasCapability(ProtocolIds.ID_16) || hasCapability(ProtocolIds.ID_15);
    }

    /**
     * An id of -1, as ProtocolIds.ID_10 becomes after applyCapabilityOverrides, always reports
     * absent; id 3 tests mask 0x8.
     */
    public boolean hasCapability(int id) {
        return (id != -1) && ((featureMask & (1 << id)) != 0);
    }


    public boolean isFlag6() {
        return (flags & 0x40) != 0;
    }


    /**
     * For firmware not newer than 6.45.4, this rewrites the static protocol ids shared by all
     * Router instances. ID_10 becomes -1, so hasCapability reports it absent. This method never
     * restores the ids, so they stay changed for routers checked afterwards, and it must run
     * before any capability checks.
     */
    public void applyCapabilityOverrides() {
        if (version.isNewerThan(new FirmwareVersion("6.45.4")))
            return;

        // After this, hasCapability(ProtocolIds.ID_13) tests bit 7 of featureMask instead of the
        // id's earlier value.
        ProtocolIds.ID_6 = 8;
        ProtocolIds.ID_7 = 9;
        ProtocolIds.ID_8 = 10;
        ProtocolIds.ID_9 = 11;
        ProtocolIds.ID_10 = -1;
        ProtocolIds.ID_11 = 12;
        ProtocolIds.ID_12 = 13;
        ProtocolIds.ID_13 = 7;

    }

    /**
     * ID_10 is not among these ids, so its -1 value after applyCapabilityOverrides never reaches a
     * shift here.
     */
    public boolean hasAnyMaskedCapability() {
        // Each protocol id p tests featureMask bit p, as hasCapability does. The ids
        // are used as shift counts.
        return (featureMask & ((1 << ProtocolIds.ID_1) | (1 << ProtocolIds.ID_3)
                | (1 << ProtocolIds.ID_8) | (1 << ProtocolIds.ID_2)
                | (1 << ProtocolIds.ID_4) | (1 << ProtocolIds.ID_6)
                | (1 << ProtocolIds.ID_7) | (1 << ProtocolIds.ID_12)
                | (1 << ProtocolIds.ID_14) | (1 << ProtocolIds.ID_16)
                | (1 << ProtocolIds.ID_15) | (1 << ProtocolIds.ID_13))) != 0;
    }


    /**
     * One per menu path in bindings: item is the group, field the matched ConfigGroup, index the
     * starred object id or -1, and bindings the status keys with their FieldBinding in
     * registration order.
     */
    public class MenuBinding {
        public MenuGroup item;
        public ConfigGroup field;
        public int index = -1;
        public ArrayList<Pair<Integer, FieldBinding>> bindings = new ArrayList<>();


    }

    /**
     * registerBinding fills alias from the skin "name", note from "note", order from "order" and
     * hasAlias from whether a "separator" key exists; absent text keys arrive as null, hence the
     * null checks in the getters.
     */
    public class FieldBinding {
        public FormField target;
        String alias = "", note = "";
        int order = -1;
        boolean hasAlias;

        /**
         * A null or empty alias falls back to the target field's own name.
         */
        public String getLabel() {
            if (alias == null || alias.isEmpty())
                return target.getName();
            return alias;
        }

        public FormField getTarget() {
            return target;
        }

        /**
         * A null note is returned as empty text.
         */
        public String getNote() {
            if (note == null)
                return "";
            return note;
        }

        public int getOrder() {
            return order;
        }

        /**
         * Reports whether the status entry had a "separator" key, whatever its value.
         */
        public boolean isSeparator() {
            return hasAlias;
        }
    }
}
