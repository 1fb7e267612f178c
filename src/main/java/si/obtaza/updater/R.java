package si.obtaza.updater;

public final class R {
  private R() {}
}
