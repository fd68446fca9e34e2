package com.lorriza.planner;

public final class R {
  private R() { }
  public static final class color {
    private color() { }
    public static int bg = 2131034116;
    public static int icon_bg = 2131034136;
  }
  public static final class drawable {
    private drawable() { }
    public static int ic_launcher_bg = 2131165286;
    public static int ic_shortcut_add = 2131165289;
    public static int ic_shortcut_challenge = 2131165290;
    public static int ic_shortcut_tree = 2131165291;
    public static int ic_tile = 2131165295;
    public static int ic_widget_add = 2131165296;
    public static int widget_bg = 2131165309;
    public static int widget_check_box = 2131165310;
    public static int widget_check_box_on = 2131165311;
    public static int widget_preview = 2131165312;
    public static int widget_progress = 2131165313;
    public static int widget_row_bg = 2131165314;
    public static int widget_today_preview = 2131165315;
    public static int widget_tree_bg = 2131165316;
  }
  public static final class id {
    private id() { }
    public static int rowBox = 2131296392;
    public static int rowBoxIc = 2131296393;
    public static int rowOpen = 2131296394;
    public static int rowPin = 2131296395;
    public static int rowTime = 2131296396;
    public static int rowTitle = 2131296397;
    public static int todayAdd = 2131296436;
    public static int todayCount = 2131296437;
    public static int todayEmpty = 2131296438;
    public static int todayList = 2131296439;
    public static int todayRoot = 2131296440;
    public static int todayTitle = 2131296441;
    public static int widgetGrowthBar = 2131296449;
    public static int widgetMessage = 2131296450;
    public static int widgetMessageArt = 2131296451;
    public static int widgetProgress = 2131296452;
    public static int widgetRoot = 2131296453;
    public static int widgetStreak = 2131296454;
    public static int widgetTree = 2131296455;
  }
  public static final class layout {
    private layout() { }
    public static int widget_lorriza = 2131427361;
    public static int widget_today = 2131427362;
    public static int widget_today_row = 2131427363;
  }
  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_fg = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class raw {
    private raw() { }
    public static int alarm = 2131623936;
  }
  public static final class string {
    private string() { }
    public static int app_name = 2131689473;
    public static int shortcut_add_long = 2131689551;
    public static int shortcut_add_short = 2131689552;
    public static int shortcut_challenge_long = 2131689553;
    public static int shortcut_challenge_short = 2131689554;
    public static int shortcut_tree_long = 2131689555;
    public static int shortcut_tree_short = 2131689556;
    public static int tile_label = 2131689562;
    public static int widget_description = 2131689564;
    public static int widget_label = 2131689565;
    public static int widget_today_add = 2131689566;
    public static int widget_today_desc = 2131689567;
    public static int widget_today_done = 2131689568;
    public static int widget_today_label = 2131689569;
    public static int widget_tree_desc = 2131689570;
  }
  public static final class style {
    private style() { }
    public static int AppTheme = 2131755008;
  }
  public static final class xml {
    private xml() { }
    public static int shortcuts = 2131886081;
    public static int widget_info = 2131886082;
    public static int widget_today_info = 2131886083;
  }
}
