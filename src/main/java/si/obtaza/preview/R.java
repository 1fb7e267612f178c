package si.obtaza.preview;

public final class R {
  private R() {}
}
