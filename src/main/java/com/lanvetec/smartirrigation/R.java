package com.lanvetec.smartirrigation;

/** Application-specific resources class */
@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black = 0x7f050021;
    public static int white = 0x7f050306;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f070091;
    public static int ic_launcher_foreground = 0x7f070092;
  }

  public static final class id {
    private id() {}
    public static int bClose = 0x7f080057;
    public static int bCycle = 0x7f080058;
    public static int bOpen = 0x7f080059;
    public static int card = 0x7f080069;
    public static int closeLayout = 0x7f08007b;
    public static int closeMsInput = 0x7f08007c;
    public static int hostInput = 0x7f0800dd;
    public static int hostLayout = 0x7f0800de;
    public static int openLayout = 0x7f08014a;
    public static int openMsInput = 0x7f08014b;
    public static int root = 0x7f080177;
    public static int statusText = 0x7f0801b2;
    public static int title = 0x7f0801d7;
    public static int waterLayout = 0x7f0801f7;
    public static int waterSecInput = 0x7f0801f8;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}
    public static int Base_Theme_SmartIrrigation = 0x7f100078;
    public static int Theme_SmartIrrigation = 0x7f100275;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
    public static int network_security_config = 0x7f120002;
  }
}
