/*
 * Holds four literal string ids and three plurals ids as mutable ints. The plurals need a
 * quantity-aware lookup such as getQuantityString.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Class containing all string resources ids.
 */
public abstract class StringIds {

    public static int string_7f100000 = 0x7f100000;
    public static int string_7f100002 = 0x7f100002;
    public static int string_7f100003 = 0x7f100003;
    public static int string_7f100004 = 0x7f100004;
    public static int deviceCount = R.plurals.device_count;
    public static int itemCount = R.plurals.list_item_count;
    public static int itemCountFiltered = R.plurals.list_item_count_filtered;
}
