/*
 * Maps field names to drawable resource ids in two styles: a lettered grid of literal hexadecimal
 * ids, and named fields copied from the generated R.drawable class. Each letter, A to Z and then
 * UpA to UpZ, has a base id and variants suffixed 0 and 1, and only A through D add a 2 variant.
 * Many named fields share one R value, so several names resolve to the same image. Every field is
 * a mutable static int set when the class initializes, and none is final, so none is a
 * compile-time constant.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Declared abstract with no abstract members, so the class is used only through its static fields.
 * Reassigning any field at runtime changes the id for every reader in the process.
 */
public abstract class DrawableIds {
    /**
     * Within each suffix the literal ids rise with the letter order, and the suffix bands do not
     * overlap. Bases run 0x7f08008c to 0x7f08013f, the 0 variants 0x7f080141 to 0x7f08017c, the 1
     * variants 0x7f08017d to 0x7f0801d8, and the 2 variants 0x7f0801d9 to 0x7f0801fb. For example,
     * drawableA < drawableUpZ < drawableA0 < drawableUpZ0 < drawableA1.
     */
    public static int drawableA = 0x7f08008c;
    public static int drawableA0 = 0x7f080141;
    public static int drawableA1 = 0x7f08017d;
    /**
     * Only A, B, C and D carry a 2 variant. The E series ends at drawableE1, so any walk over
     * suffixes has to stop at 1 from E onward.
     */
    public static int drawableA2 = 0x7f0801d9;
    /**
     * Neighbouring letters cannot be reached by adding a fixed step. drawableA is 0x7f08008c and
     * drawableB is 0x7f08009a, fourteen apart, while drawableK through drawableR step by exactly
     * one.
     */
    public static int drawableB = 0x7f08009a;
    public static int drawableB0 = 0x7f080143;
    public static int drawableB1 = 0x7f08017f;
    public static int drawableB2 = 0x7f0801db;
    /**
     * drawableC at 0x7f0800b9 sits 31 past drawableB, and drawableC2 at 0x7f0801f8 sits 29 past
     * drawableB2, so the 2 variants are unevenly spaced as well.
     */
    public static int drawableC = 0x7f0800b9;
    public static int drawableC0 = 0x7f080145;
    public static int drawableC1 = 0x7f080180;
    public static int drawableC2 = 0x7f0801f8;
    public static int drawableD = 0x7f0800bb;
    public static int drawableD0 = 0x7f080146;
    public static int drawableD1 = 0x7f080181;
    public static int drawableD2 = 0x7f0801fb;
    public static int drawableE = 0x7f0800bf;
    public static int drawableE0 = 0x7f080148;
    public static int drawableE1 = 0x7f080182;
    public static int drawableF = 0x7f0800c1;
    public static int drawableF0 = 0x7f080149;
    public static int drawableF1 = 0x7f080184;
    public static int drawableG = 0x7f0800c2;
    public static int drawableG0 = 0x7f08014a;
    public static int drawableG1 = 0x7f080185;
    public static int drawableH = 0x7f0800cb;
    public static int drawableH0 = 0x7f08014b;
    public static int drawableH1 = 0x7f080187;
    public static int drawableI = 0x7f0800d5;
    public static int drawableI0 = 0x7f08014c;
    public static int drawableI1 = 0x7f080188;
    public static int drawableJ = 0x7f0800d7;
    public static int drawableJ0 = 0x7f08014f;
    public static int drawableJ1 = 0x7f080189;
    public static int drawableK = 0x7f0800d8;
    public static int drawableK0 = 0x7f080151;
    public static int drawableK1 = 0x7f08018b;
    public static int drawableL = 0x7f0800d9;
    public static int drawableL0 = 0x7f080152;
    public static int drawableL1 = 0x7f08018c;
    public static int drawableM = 0x7f0800da;
    public static int drawableM0 = 0x7f080153;
    public static int drawableM1 = 0x7f08018e;
    public static int drawableN = 0x7f0800db;
    public static int drawableN0 = 0x7f080154;
    public static int drawableN1 = 0x7f08018f;
    public static int drawableO = 0x7f0800dc;
    public static int drawableO0 = 0x7f080155;
    public static int drawableO1 = 0x7f080190;
    public static int drawableP = 0x7f0800dd;
    public static int drawableP0 = 0x7f080156;
    public static int drawableP1 = 0x7f080191;
    public static int drawableQ = 0x7f0800de;
    public static int drawableQ0 = 0x7f080157;
    public static int drawableQ1 = 0x7f080192;
    public static int drawableR = 0x7f0800df;
    public static int drawableR0 = 0x7f080158;
    public static int drawableR1 = 0x7f080193;
    public static int drawableS = 0x7f0800e2;
    public static int drawableS0 = 0x7f080159;
    public static int drawableS1 = 0x7f080194;
    public static int drawableT = 0x7f0800e8;
    public static int drawableT0 = 0x7f08015a;
    public static int drawableT1 = 0x7f080195;
    public static int drawableU = 0x7f0800ef;
    public static int drawableU0 = 0x7f08015b;
    public static int drawableU1 = 0x7f080196;
    public static int drawableV = 0x7f0800f3;
    public static int drawableV0 = 0x7f08015c;
    public static int drawableV1 = 0x7f08019d;
    public static int drawableW = 0x7f0800f5;
    public static int drawableW0 = 0x7f08015d;
    public static int drawableW1 = 0x7f08019e;
    public static int drawableX = 0x7f0800f9;
    public static int drawableX0 = 0x7f08015e;
    public static int drawableX1 = 0x7f0801a0;
    public static int drawableY = 0x7f0800fa;
    public static int drawableY0 = 0x7f08015f;
    public static int drawableY1 = 0x7f0801a1;
    public static int drawableZ = 0x7f0800fc;
    public static int drawableZ0 = 0x7f080160;
    public static int drawableZ1 = 0x7f0801a2;
    /**
     * The Up series continues each band directly after Z. drawableUpA is 0x7f0800fe, two past
     * drawableZ at 0x7f0800fc, and drawableUpA0 at 0x7f080162 follows drawableZ0 at 0x7f080160.
     */
    public static int drawableUpA = 0x7f0800fe;
    public static int drawableUpA0 = 0x7f080162;
    public static int drawableUpA1 = 0x7f0801a3;
    public static int drawableUpB = 0x7f0800ff;
    public static int drawableUpB0 = 0x7f080163;
    public static int drawableUpB1 = 0x7f0801a4;
    public static int drawableUpC = 0x7f080101;
    public static int drawableUpC0 = 0x7f080164;
    public static int drawableUpC1 = 0x7f0801a7;
    public static int drawableUpD = 0x7f080105;
    public static int drawableUpD0 = 0x7f080165;
    public static int drawableUpD1 = 0x7f0801aa;
    public static int drawableUpE = 0x7f080106;
    public static int drawableUpE0 = 0x7f080166;
    public static int drawableUpE1 = 0x7f0801ab;
    public static int drawableUpF = 0x7f080108;
    public static int drawableUpF0 = 0x7f080167;
    public static int drawableUpF1 = 0x7f0801ad;
    public static int drawableUpG = 0x7f080109;
    public static int drawableUpG0 = 0x7f080168;
    public static int drawableUpG1 = 0x7f0801ae;
    public static int drawableUpH = 0x7f08010d;
    public static int drawableUpH0 = 0x7f080169;
    public static int drawableUpH1 = 0x7f0801b3;
    public static int drawableUpI = 0x7f08010f;
    public static int drawableUpI0 = 0x7f08016b;
    public static int drawableUpI1 = 0x7f0801b5;
    public static int drawableUpJ = 0x7f080110;
    public static int drawableUpJ0 = 0x7f08016c;
    public static int drawableUpJ1 = 0x7f0801b8;
    public static int drawableUpK = 0x7f080111;
    public static int drawableUpK0 = 0x7f08016d;
    public static int drawableUpK1 = 0x7f0801b9;
    public static int drawableUpL = 0x7f080112;
    public static int drawableUpL0 = 0x7f08016e;
    public static int drawableUpL1 = 0x7f0801ba;
    public static int drawableUpM = 0x7f080113;
    public static int drawableUpM0 = 0x7f08016f;
    public static int drawableUpM1 = 0x7f0801bd;
    public static int drawableUpN = 0x7f080114;
    public static int drawableUpN0 = 0x7f080170;
    public static int drawableUpN1 = 0x7f0801be;
    public static int drawableUpO = 0x7f080115;
    public static int drawableUpO0 = 0x7f080171;
    public static int drawableUpO1 = 0x7f0801bf;
    public static int drawableUpP = 0x7f08011c;
    public static int drawableUpP0 = 0x7f080172;
    public static int drawableUpP1 = 0x7f0801c0;
    /**
     * drawableUpQ to drawableUpT are consecutive, 0x7f080134 to 0x7f080137, after a gap of 24 from
     * drawableUpP at 0x7f08011c.
     */
    public static int drawableUpQ = 0x7f080134;
    public static int drawableUpQ0 = 0x7f080173;
    public static int drawableUpQ1 = 0x7f0801c1;
    public static int drawableUpR = 0x7f080135;
    public static int drawableUpR0 = 0x7f080174;
    public static int drawableUpR1 = 0x7f0801c2;
    public static int drawableUpS = 0x7f080136;
    public static int drawableUpS0 = 0x7f080175;
    public static int drawableUpS1 = 0x7f0801c3;
    public static int drawableUpT = 0x7f080137;
    public static int drawableUpT0 = 0x7f080176;
    public static int drawableUpT1 = 0x7f0801c4;
    public static int drawableUpU = 0x7f08013a;
    public static int drawableUpU0 = 0x7f080177;
    public static int drawableUpU1 = 0x7f0801ca;
    public static int drawableUpV = 0x7f08013b;
    public static int drawableUpV0 = 0x7f080178;
    public static int drawableUpV1 = 0x7f0801cb;
    public static int drawableUpW = 0x7f08013c;
    public static int drawableUpW0 = 0x7f080179;
    public static int drawableUpW1 = 0x7f0801d0;
    public static int drawableUpX = 0x7f08013d;
    public static int drawableUpX0 = 0x7f08017a;
    public static int drawableUpX1 = 0x7f0801d5;
    public static int drawableUpY = 0x7f08013e;
    public static int drawableUpY0 = 0x7f08017b;
    public static int drawableUpY1 = 0x7f0801d7;
    public static int drawableUpZ = 0x7f08013f;
    public static int drawableUpZ0 = 0x7f08017c;
    public static int drawableUpZ1 = 0x7f0801d8;
    /**
     * From here the ids are read from the generated R.drawable class instead of literals. These
     * fields follow whatever values R assigns when resources are rebuilt, while the literal fields
     * above keep their fixed numbers.
     */
    public static int expandLess = R.drawable.expand_less;
    public static int expandMore = R.drawable.expand_more;
    public static int backIcon = R.drawable.btn_back;
    /**
     * The theme_* fields come in families sized by their suffixes. Primary, secondary and emphasis
     * have two each; neutral, passive, muted and special have four each; active has nine.
     * Tertiary, accent, highlight, contrast and subtle have one each.
     */
    public static int primaryFirst = R.drawable.theme_primary_first;
    public static int primarySecond = R.drawable.theme_primary_second;
    public static int secondaryFirst = R.drawable.theme_secondary_first;
    public static int secondarySecond = R.drawable.theme_secondary_second;
    public static int tertiary = R.drawable.theme_tertiary;
    public static int accent = R.drawable.theme_accent;
    /**
     * mutedFirst is declared here, apart from mutedSecond to mutedFourth further down. Declaration
     * order does not matter, because each of these initializers reads only R.
     */
    public static int mutedFirst = R.drawable.theme_muted_first;
    public static int highlight = R.drawable.theme_highlight;
    public static int emphasisFirst = R.drawable.theme_emphasis_first;
    public static int emphasisSecond = R.drawable.theme_emphasis_second;
    public static int contrast = R.drawable.theme_contrast;
    public static int subtle = R.drawable.theme_subtle;
    public static int neutralFirst = R.drawable.theme_neutral_first;
    public static int neutralSecond = R.drawable.theme_neutral_second;
    public static int neutralThird = R.drawable.theme_neutral_third;
    public static int neutralFourth = R.drawable.theme_neutral_fourth;
    public static int activeFirst = R.drawable.theme_active_first;
    public static int activeSecond = R.drawable.theme_active_second;
    public static int activeThird = R.drawable.theme_active_third;
    public static int activeFourth = R.drawable.theme_active_fourth;
    public static int activeFifth = R.drawable.theme_active_fifth;
    public static int activeSixth = R.drawable.theme_active_sixth;
    public static int activeSeventh = R.drawable.theme_active_seventh;
    public static int activeEighth = R.drawable.theme_active_eighth;
    public static int activeNinth = R.drawable.theme_active_ninth;
    public static int passiveFirst = R.drawable.theme_passive_first;
    public static int passiveSecond = R.drawable.theme_passive_second;
    public static int passiveThird = R.drawable.theme_passive_third;
    public static int passiveFourth = R.drawable.theme_passive_fourth;
    public static int mutedSecond = R.drawable.theme_muted_second;
    public static int mutedThird = R.drawable.theme_muted_third;
    public static int mutedFourth = R.drawable.theme_muted_fourth;
    public static int specialFirst = R.drawable.theme_special_first;
    public static int specialSecond = R.drawable.theme_special_second;
    public static int specialThird = R.drawable.theme_special_third;
    public static int specialFourth = R.drawable.theme_special_fourth;
    public static int defaultTheme = R.drawable.theme_default_theme;
    public static int dirtyTheme = R.drawable.theme_dirty_theme;
    /**
     * The ic_ fields copy their R names exactly. Letters a, d through i, k through u, and y
     * declare both _0 and _1 forms; c, v, w, x and z declare _0 only; ic_b has no suffix.
     */
    public static int ic_a_0 = R.drawable.ic_a_0;
    public static int ic_a_1 = R.drawable.ic_a_1;
    public static int ic_b = R.drawable.ic_b;
    public static int ic_c_0 = R.drawable.ic_c_0;
    public static int ic_d_0 = R.drawable.ic_d_0;
    public static int ic_d_1 = R.drawable.ic_d_1;
    public static int ic_e_0 = R.drawable.ic_e_0;
    public static int ic_e_1 = R.drawable.ic_e_1;
    public static int ic_f_0 = R.drawable.ic_f_0;
    public static int ic_f_1 = R.drawable.ic_f_1;
    public static int ic_g_0 = R.drawable.ic_g_0;
    public static int ic_g_1 = R.drawable.ic_g_1;
    public static int ic_h_0 = R.drawable.ic_h_0;
    public static int ic_h_1 = R.drawable.ic_h_1;
    public static int ic_i_0 = R.drawable.ic_i_0;
    public static int ic_i_1 = R.drawable.ic_i_1;
    public static int ic_k_0 = R.drawable.ic_k_0;
    public static int ic_k_1 = R.drawable.ic_k_1;
    public static int ic_l_0 = R.drawable.ic_l_0;
    public static int ic_l_1 = R.drawable.ic_l_1;
    public static int ic_m_0 = R.drawable.ic_m_0;
    public static int ic_m_1 = R.drawable.ic_m_1;
    public static int ic_n_0 = R.drawable.ic_n_0;
    public static int ic_n_1 = R.drawable.ic_n_1;
    public static int ic_o_0 = R.drawable.ic_o_0;
    public static int ic_o_1 = R.drawable.ic_o_1;
    public static int ic_p_0 = R.drawable.ic_p_0;
    public static int ic_p_1 = R.drawable.ic_p_1;
    public static int ic_q_0 = R.drawable.ic_q_0;
    public static int ic_q_1 = R.drawable.ic_q_1;
    public static int ic_r_0 = R.drawable.ic_r_0;
    public static int ic_r_1 = R.drawable.ic_r_1;
    public static int ic_s_0 = R.drawable.ic_s_0;
    public static int ic_s_1 = R.drawable.ic_s_1;
    public static int ic_t_0 = R.drawable.ic_t_0;
    public static int ic_t_1 = R.drawable.ic_t_1;
    public static int ic_u_0 = R.drawable.ic_u_0;
    public static int ic_u_1 = R.drawable.ic_u_1;
    /**
     * In the ic_up_ group, h, q, r, t, v, w, x, y and z declare an unsuffixed id beside the _0
     * one, and s has only the unsuffixed id. l and t also add a _1, and the remaining letters have
     * _0 alone.
     */
    public static int ic_up_a_0 = R.drawable.ic_up_a_0;
    public static int ic_up_b_0 = R.drawable.ic_up_b_0;
    public static int ic_up_c_0 = R.drawable.ic_up_c_0;
    public static int ic_up_d_0 = R.drawable.ic_up_d_0;
    public static int ic_up_e_0 = R.drawable.ic_up_e_0;
    public static int ic_up_f_0 = R.drawable.ic_up_f_0;
    public static int ic_up_g_0 = R.drawable.ic_up_g_0;
    public static int ic_up_h = R.drawable.ic_up_h;
    public static int ic_up_h_0 = R.drawable.ic_up_h_0;
    public static int ic_up_i_0 = R.drawable.ic_up_i_0;
    public static int ic_up_k_0 = R.drawable.ic_up_k_0;
    public static int ic_up_l_0 = R.drawable.ic_up_l_0;
    public static int ic_up_l_1 = R.drawable.ic_up_l_1;
    public static int ic_up_m_0 = R.drawable.ic_up_m_0;
    public static int ic_up_n_0 = R.drawable.ic_up_n_0;
    public static int ic_up_o_0 = R.drawable.ic_up_o_0;
    public static int ic_up_q = R.drawable.ic_up_q;
    public static int ic_up_q_0 = R.drawable.ic_up_q_0;
    public static int ic_up_r = R.drawable.ic_up_r;
    public static int ic_up_r_0 = R.drawable.ic_up_r_0;
    public static int ic_up_s = R.drawable.ic_up_s;
    public static int ic_up_t = R.drawable.ic_up_t;
    public static int ic_up_t_0 = R.drawable.ic_up_t_0;
    public static int ic_up_t_1 = R.drawable.ic_up_t_1;
    public static int ic_up_v = R.drawable.ic_up_v;
    public static int ic_up_v_0 = R.drawable.ic_up_v_0;
    public static int ic_up_w = R.drawable.ic_up_w;
    public static int ic_up_w_0 = R.drawable.ic_up_w_0;
    public static int ic_up_x = R.drawable.ic_up_x;
    public static int ic_up_x_0 = R.drawable.ic_up_x_0;
    public static int ic_up_y = R.drawable.ic_up_y;
    public static int ic_up_y_0 = R.drawable.ic_up_y_0;
    public static int ic_up_z = R.drawable.ic_up_z;
    public static int ic_up_z_0 = R.drawable.ic_up_z_0;
    public static int ic_v_0 = R.drawable.ic_v_0;
    public static int ic_w_0 = R.drawable.ic_w_0;
    public static int ic_x_0 = R.drawable.ic_x_0;
    public static int ic_y_0 = R.drawable.ic_y_0;
    public static int ic_y_1 = R.drawable.ic_y_1;
    public static int ic_z_0 = R.drawable.ic_z_0;

    /**
     * collapsedIcon and iconCollapsed both equal expandMore, and expandedIcon and iconExpanded
     * both equal expandLess. Four names resolve to two drawables, so changing the image for either
     * state means editing each alias.
     */
    public static int collapsedIcon = R.drawable.expand_more;
    public static int expandedIcon = R.drawable.expand_less;
    public static int iconCollapsed = R.drawable.expand_more;
    public static int iconExpanded = R.drawable.expand_less;
    /**
     * ic_collapsed and expandIcon share btn_more, and ic_expanded and collapseIcon share btn_less.
     * These are different drawables from the expand_more and expand_less pair above.
     */
    public static int ic_collapsed = R.drawable.btn_more;
    public static int ic_expanded = R.drawable.btn_less;
    public static int expandIcon = R.drawable.btn_more;
    public static int collapseIcon = R.drawable.btn_less;
    public static int iconDropdown = R.drawable.btn_list;
    public static int ic_checked = R.drawable.ic_checked;
    public static int ic_unchecked = R.drawable.ic_unchecked;
    public static int toggleOn = R.drawable.toggle_on;
    public static int toggleOff = R.drawable.toggle_off;
    public static int addIcon = R.drawable.btn_add;
    public static int removeIcon = R.drawable.btn_remove;
    /**
     * passwordVisibleIcon holds btn_hide and passwordHiddenIcon holds btn_show, so each state is
     * paired with the drawable named for the opposite action.
     */
    public static int passwordVisibleIcon = R.drawable.btn_hide;
    public static int passwordHiddenIcon = R.drawable.btn_show;
    public static int tableRowBackground = R.drawable.table_row_background;
    public static int notificationIcon = R.drawable.ic_notification;
    public static int statusIcon = R.drawable.ic_status;
    public static int disconnectIcon = R.drawable.ic_disconnect;
    public static int exitButtonIcon = R.drawable.ic_exit;
    public static int menuButton = R.drawable.btn_menu;
    public static int noIcon = R.drawable.list_no_icon;
    /**
     * iconType1, 2, 3 and 6 map to the ic_file_type drawable with the same number. ColorIds
     * declares matching tint fields only for types 1 and 6.
     */
    public static int iconType1 = R.drawable.ic_file_type1;
    public static int iconType2 = R.drawable.ic_file_type2;
    public static int iconType3 = R.drawable.ic_file_type3;
    public static int iconType6 = R.drawable.ic_file_type6;
    public static int iconFolder = R.drawable.ic_folder;
    public static int iconFile = R.drawable.ic_file;
    public static int selectIcon = R.drawable.btn_select;
    /**
     * fileTint and folderTint reuse the theme drawables neutralFirst and accent, so despite their
     * names they hold drawable ids, not colour ids.
     */
    public static int fileTint = R.drawable.theme_neutral_first;
    public static int folderTint = R.drawable.theme_accent;
    /**
     * These fields are named by state: fabIdle holds btn_run and fabRunning holds btn_stop.
     */
    public static int fabIdle = R.drawable.btn_run;
    public static int fabRunning = R.drawable.btn_stop;
    public static int optionsMenu = R.drawable.ic_settings;
    /**
     * There are three sort drawables: sortInactive uses ic_sort_none, sortOrderDefault uses
     * ascending and sortOrderReversed uses descending. ColorIds.sortActiveTint and
     * sortInactiveTint hold the colours declared alongside them.
     */
    public static int sortInactive = R.drawable.ic_sort_none;
    public static int sortOrderDefault = R.drawable.ic_sort_ascending;
    public static int sortOrderReversed = R.drawable.ic_sort_descending;
    public static int confirmIcon = R.drawable.btn_pause;
    public static int cancelIcon = R.drawable.btn_cancel;
}
