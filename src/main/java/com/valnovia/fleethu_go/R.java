package com.valnovia.fleethu_go;

/**
 * Wrapper class for accessing resources in your package
 * and other packages that your package has permissions
 * to see.
 */
public final class R {

  private R() { }

  public static final class color {
    public static final int black = 2131034145;
    public static final int ic_launcher_background = 2131034219;
    public static final int main = 2131034655;
    public static final int red = 2131034885;
    public static final int white = 2131034900;
  }

  public static final class drawable {
    public static final int bus_2teng = 2131165314;
    public static final int bus_3teng = 2131165315;
    public static final int bus_4teng = 2131165316;
    public static final int bus_5teng = 2131165317;
    public static final int flash_new_off_40 = 2131165342;
    public static final int flash_new_on_40 = 2131165343;
    public static final int ic_info_24dp = 2131165355;
    public static final int ic_launcher_background = 2131165357;
    public static final int ic_launcher_foreground = 2131165358;
    public static final int ic_pause_24dp = 2131165366;
    public static final int ic_play_arrow_24dp = 2131165367;
    public static final int icon_alert_blue = 2131165369;
    public static final int icon_alert_red = 2131165370;
    public static final int icon_alert_yellow = 2131165371;
    public static final int icon_check = 2131165372;
    public static final int icon_info = 2131165375;
    public static final int icon_warning_2 = 2131165376;
    public static final int round_all_black = 2131165450;
    public static final int round_all_gray = 2131165451;
    public static final int round_all_red = 2131165452;
    public static final int round_top_gray = 2131165453;
  }

  public static final class id {
    public static final int baseLayout = 2131230812;
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_foreground = 2131558401;
    public static final int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    public static final int error = 2131689472;
    public static final int error_bg = 2131689473;
    public static final int nonet = 2131689474;
    public static final int nonet_ani = 2131689475;
    public static final int nonet_bg = 2131689476;
  }

  public static final class string {
    public static final int app_name = 2131755036;
    public static final int default_host = 2131755073;
    public static final int default_params = 2131755074;
    public static final int default_path = 2131755075;
    public static final int hiba = 2131755081;
    public static final int hint = 2131755083;
    public static final int info = 2131755085;
    public static final int info_description = 2131755086;
    public static final int info_uri = 2131755087;
    public static final int textview = 2131755201;
    public static final int todo = 2131755202;
    public static final int url = 2131755203;
  }

  public static final class style {
    public static final int Theme_NoActionBar = 2131821172;
  }

  public static final class xml {
    public static final int backup_rules = 2131951616;
    public static final int data_extraction_rules = 2131951617;
  }
}
