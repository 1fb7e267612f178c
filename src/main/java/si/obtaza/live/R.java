package si.obtaza.live;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_live = 0x7f0800dc;
  }
}
