package si.obtaza.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f06009f;
    public static int splashscreen_background = 0x7f0603e9;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_assets_node_modules_exporouter_assets_arrow_down = 0x7f080079;
    public static int app_assets_node_modules_exporouter_assets_arrow_right = 0x7f08007a;
    public static int app_assets_node_modules_exporouter_assets_checkmark = 0x7f08007b;
    public static int app_assets_node_modules_exporouter_assets_error = 0x7f08007c;
    public static int app_assets_node_modules_exporouter_assets_file = 0x7f08007d;
    public static int app_assets_node_modules_exporouter_assets_forward = 0x7f08007e;
    public static int app_assets_node_modules_exporouter_assets_pkg = 0x7f08007f;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080080;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080081;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080082;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080083;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080084;
    public static int app_assets_node_modules_exporouter_assets_sitemap = 0x7f080085;
    public static int app_assets_node_modules_exporouter_assets_unmatched = 0x7f080086;
    public static int ic_launcher_background = 0x7f0800db;
    public static int rn_edit_text_material = 0x7f080138;
    public static int splashscreen_logo = 0x7f08013a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_background = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_monochrome = 0x7f0f0003;
    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class raw {
    private raw() {}

    public static int app_assets_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110000;
    public static int app_assets_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110001;
    public static int keep = 0x7f110004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001f;
    public static int expo_splash_screen_resize_mode = 0x7f120075;
    public static int gcm_defaultSenderId = 0x7f120084;
    public static int google_api_key = 0x7f12008b;
    public static int google_app_id = 0x7f12008c;
    public static int google_crash_reporting_api_key = 0x7f12008d;
    public static int google_storage_bucket = 0x7f12008e;
    public static int project_id = 0x7f12015d;
    public static int react_native_dev_server_ip = 0x7f120161;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130285;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f150009;
  }
}
