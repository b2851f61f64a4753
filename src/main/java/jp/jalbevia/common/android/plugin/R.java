package jp.jalbevia.common.android.plugin;

public final class R {
  public static final class id {
    public static final int button_0 = 0x7f06000b;
    public static final int check_box = 0x7f06000d;
    public static final int description_text_view = 0x7f060010;
    public static final int edit_text = 0x7f060011;
    public static final int header_title = 0x7f060014;
    public static final int icon_image_view = 0x7f060017;
    public static final int invitation_list_view = 0x7f06001a;
    public static final int name_text_view = 0x7f060020;
    public static final int progressBar = 0x7f060026;
    public static final int root_view = 0x7f060029;
    public static final int search_delete_image_view = 0x7f06002a;
    public static final int search_edit_text = 0x7f06002b;
    public static final int selected_ivitation_rexycler_view = 0x7f06002c;
    public static final int send_button = 0x7f06002d;
    public static final int text_view = 0x7f060032;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f070001;
  }
  public static final class layout {
    public static final int activity_main = 0x7f080000;
    public static final int dialog_invitation = 0x7f080001;
    public static final int list_invitation = 0x7f080002;
    public static final int list_selected_invitation = 0x7f080003;
  }
  public static final class string {
    public static final int app_name = 0x7f0a0000;
    public static final int invitaion_send = 0x7f0a001c;
    public static final int invitation_callback_url = 0x7f0a001d;
    public static final int invitation_facebook_wall = 0x7f0a001e;
    public static final int invitation_header_text = 0x7f0a001f;
    public static final int invitation_search_hint = 0x7f0a0020;
    public static final int invitation_send_default = 0x7f0a0021;
    public static final int invitation_twite = 0x7f0a0022;
    public static final int twitter_callback_url = 0x7f0a0025;
    public static final int twitter_consumer_key = 0x7f0a0026;
    public static final int twitter_consumer_secret = 0x7f0a0027;
  }
  public static final class style {
    public static final int AppBaseTheme = 0x7f0b0000;
    public static final int AppTheme = 0x7f0b0001;
  }
}
