package art.dinkel.littlewhisperkeyboard;

public final class R {
  private R() {}

  public static final class drawable {
    public static int google_translate_attribution=0x7f07006a;

    public static int ic_little_whisper=0x7f070073;

    private drawable() {}
  }

  public static final class string {
    public static int app_name=0x7f0d001c;

    public static int ime_label=0x7f0d0036;

    public static int settings_label=0x7f0d0038;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f0e0005;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f100000;

    public static int method=0x7f100001;

    private xml() {}
  }
}
