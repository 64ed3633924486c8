package ir.welveto.app.helpers;

/** Maps night mode ordinals to switch case numbers. */
public final class NightModeSwitchMap {

  /**
   * Sized to every NightMode value. Modes other than DAY and NIGHT stay 0, which matches no case.
   */
  public static final int[] NIGHT_MODE_CASES = new int[NightModeHelper.NightMode.values().length];

  static {
    NIGHT_MODE_CASES[NightModeHelper.NightMode.DAY.ordinal()] = 1;
    NIGHT_MODE_CASES[NightModeHelper.NightMode.NIGHT.ordinal()] = 2;
  }
}
