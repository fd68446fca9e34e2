package androidx.fragment;

/** Resource identifiers for the {@code androidx.fragment} artifact. */
public final class R {
  private R() {}

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 0x7f010000;

    private anim() {}
  }

  public static final class animator {
    public static int fragment_close_enter = 0x7f020000;
    public static int fragment_close_exit = 0x7f020001;
    public static int fragment_fade_enter = 0x7f020002;
    public static int fragment_fade_exit = 0x7f020003;
    public static int fragment_open_enter = 0x7f020004;
    public static int fragment_open_exit = 0x7f020005;

    private animator() {}
  }

  public static final class attr {
    public static int alpha = 0x7f040002;
    public static int font = 0x7f040016;
    public static int fontProviderAuthority = 0x7f040017;
    public static int fontProviderCerts = 0x7f040018;
    public static int fontProviderFetchStrategy = 0x7f040019;
    public static int fontProviderFetchTimeout = 0x7f04001a;
    public static int fontProviderPackage = 0x7f04001b;
    public static int fontProviderQuery = 0x7f04001c;
    public static int fontStyle = 0x7f04001e;
    public static int fontVariationSettings = 0x7f04001f;
    public static int fontWeight = 0x7f040020;
    public static int ttcIndex = 0x7f04004d;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f050019;
    public static int notification_icon_bg_color = 0x7f05001a;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f060000;
    public static int compat_button_inset_vertical_material = 0x7f060001;
    public static int compat_button_padding_horizontal_material = 0x7f060002;
    public static int compat_button_padding_vertical_material = 0x7f060003;
    public static int compat_control_corner_material = 0x7f060004;
    public static int compat_notification_large_icon_max_height = 0x7f060005;
    public static int compat_notification_large_icon_max_width = 0x7f060006;
    public static int notification_action_icon_size = 0x7f060030;
    public static int notification_action_text_size = 0x7f060031;
    public static int notification_big_circle_margin = 0x7f060032;
    public static int notification_content_margin_start = 0x7f060033;
    public static int notification_large_icon_height = 0x7f060034;
    public static int notification_large_icon_width = 0x7f060035;
    public static int notification_main_column_padding_top = 0x7f060036;
    public static int notification_media_narrow_margin = 0x7f060037;
    public static int notification_right_icon_size = 0x7f060038;
    public static int notification_right_side_padding_top = 0x7f060039;
    public static int notification_small_icon_background_padding = 0x7f06003a;
    public static int notification_small_icon_size_as_large = 0x7f06003b;
    public static int notification_subtext_size = 0x7f06003c;
    public static int notification_top_pad = 0x7f06003d;
    public static int notification_top_pad_large_text = 0x7f06003e;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f070071;
    public static int notification_bg = 0x7f070072;
    public static int notification_bg_low = 0x7f070073;
    public static int notification_bg_low_normal = 0x7f070074;
    public static int notification_bg_low_pressed = 0x7f070075;
    public static int notification_bg_normal = 0x7f070076;
    public static int notification_bg_normal_pressed = 0x7f070077;
    public static int notification_icon_background = 0x7f070078;
    public static int notification_template_icon_bg = 0x7f070079;
    public static int notification_template_icon_low_bg = 0x7f07007a;
    public static int notification_tile_bg = 0x7f07007b;
    public static int notify_panel_notification_icon_bg = 0x7f07007c;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 0x7f090000;
    public static int accessibility_custom_action_0 = 0x7f090001;
    public static int accessibility_custom_action_1 = 0x7f090002;
    public static int accessibility_custom_action_10 = 0x7f090003;
    public static int accessibility_custom_action_11 = 0x7f090004;
    public static int accessibility_custom_action_12 = 0x7f090005;
    public static int accessibility_custom_action_13 = 0x7f090006;
    public static int accessibility_custom_action_14 = 0x7f090007;
    public static int accessibility_custom_action_15 = 0x7f090008;
    public static int accessibility_custom_action_16 = 0x7f090009;
    public static int accessibility_custom_action_17 = 0x7f09000a;
    public static int accessibility_custom_action_18 = 0x7f09000b;
    public static int accessibility_custom_action_19 = 0x7f09000c;
    public static int accessibility_custom_action_2 = 0x7f09000d;
    public static int accessibility_custom_action_20 = 0x7f09000e;
    public static int accessibility_custom_action_21 = 0x7f09000f;
    public static int accessibility_custom_action_22 = 0x7f090010;
    public static int accessibility_custom_action_23 = 0x7f090011;
    public static int accessibility_custom_action_24 = 0x7f090012;
    public static int accessibility_custom_action_25 = 0x7f090013;
    public static int accessibility_custom_action_26 = 0x7f090014;
    public static int accessibility_custom_action_27 = 0x7f090015;
    public static int accessibility_custom_action_28 = 0x7f090016;
    public static int accessibility_custom_action_29 = 0x7f090017;
    public static int accessibility_custom_action_3 = 0x7f090018;
    public static int accessibility_custom_action_30 = 0x7f090019;
    public static int accessibility_custom_action_31 = 0x7f09001a;
    public static int accessibility_custom_action_4 = 0x7f09001b;
    public static int accessibility_custom_action_5 = 0x7f09001c;
    public static int accessibility_custom_action_6 = 0x7f09001d;
    public static int accessibility_custom_action_7 = 0x7f09001e;
    public static int accessibility_custom_action_8 = 0x7f09001f;
    public static int accessibility_custom_action_9 = 0x7f090020;
    public static int action_container = 0x7f090022;
    public static int action_divider = 0x7f090023;
    public static int action_image = 0x7f090024;
    public static int action_text = 0x7f090025;
    public static int actions = 0x7f090026;
    public static int async = 0x7f09002b;
    public static int blocking = 0x7f090031;
    public static int chronometer = 0x7f090035;
    public static int dialog_button = 0x7f090037;
    public static int forever = 0x7f09006e;
    public static int fragment_container_view_tag = 0x7f09006f;
    public static int icon = 0x7f090071;
    public static int icon_group = 0x7f090072;
    public static int info = 0x7f090074;
    public static int italic = 0x7f090076;
    public static int line1 = 0x7f090079;
    public static int line3 = 0x7f09007a;
    public static int normal = 0x7f09007f;
    public static int notification_background = 0x7f090080;
    public static int notification_main_column = 0x7f090081;
    public static int notification_main_column_container = 0x7f090082;
    public static int right_icon = 0x7f090086;
    public static int right_side = 0x7f090087;
    public static int special_effects_controller_view_tag = 0x7f09008f;
    public static int tag_accessibility_actions = 0x7f090094;
    public static int tag_accessibility_clickable_spans = 0x7f090095;
    public static int tag_accessibility_heading = 0x7f090096;
    public static int tag_accessibility_pane_title = 0x7f090097;
    public static int tag_screen_reader_focusable = 0x7f09009b;
    public static int tag_transition_group = 0x7f09009d;
    public static int tag_unhandled_key_event_manager = 0x7f09009e;
    public static int tag_unhandled_key_listeners = 0x7f09009f;
    public static int text = 0x7f0900af;
    public static int text2 = 0x7f0900b0;
    public static int time = 0x7f0900b2;
    public static int title = 0x7f0900b3;
    public static int view_tree_lifecycle_owner = 0x7f0900bb;
    public static int view_tree_saved_state_registry_owner = 0x7f0900bc;
    public static int view_tree_view_model_store_owner = 0x7f0900bd;
    public static int visible_removing_fragment_view_tag = 0x7f0900be;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0a0004;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 0x7f0b0000;
    public static int notification_action = 0x7f0b000c;
    public static int notification_action_tombstone = 0x7f0b000d;
    public static int notification_template_custom_big = 0x7f0b0014;
    public static int notification_template_icon_group = 0x7f0b0015;
    public static int notification_template_part_chronometer = 0x7f0b0019;
    public static int notification_template_part_time = 0x7f0b001a;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f0f0055;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f100021;
    public static int TextAppearance_Compat_Notification_Info = 0x7f100022;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f100024;
    public static int TextAppearance_Compat_Notification_Time = 0x7f100027;
    public static int TextAppearance_Compat_Notification_Title = 0x7f100029;
    public static int Widget_Compat_NotificationActionContainer = 0x7f10002b;
    public static int Widget_Compat_NotificationActionText = 0x7f10002c;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_color = 0;
    public static int ColorStateListItem_android_lStar = 2;
    public static int ColorStateListItem_lStar = 4;
    public static int FontFamilyFont_android_font = 0;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int FontFamily_fontProviderAuthority = 0;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFetchStrategy = 2;
    public static int FontFamily_fontProviderFetchTimeout = 3;
    public static int FontFamily_fontProviderPackage = 4;
    public static int FontFamily_fontProviderQuery = 5;
    public static int FontFamily_fontProviderSystemFontFamily = 6;
    public static int FragmentContainerView_android_name = 0;
    public static int FragmentContainerView_android_tag = 1;
    public static int Fragment_android_id = 1;
    public static int Fragment_android_name = 0;
    public static int Fragment_android_tag = 2;
    public static int GradientColorItem_android_color = 0;
    public static int GradientColorItem_android_offset = 1;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_startColor = 0;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_type = 2;
    public static int[] ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130968578, 2130968614};
    public static int[] FontFamily = new int[] {2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605};
    public static int[] FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130968598, 2130968606, 2130968607, 2130968608, 2130968653};
    public static int[] Fragment = new int[] {16842755, 16842960, 16842961};
    public static int[] FragmentContainerView = new int[] {16842755, 16842961};
    public static int[] GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = new int[] {16843173, 16844052};

    private styleable() {}
  }
}
