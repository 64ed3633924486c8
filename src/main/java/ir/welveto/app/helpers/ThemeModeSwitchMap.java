package ir.welveto.app.helpers;

/** Maps theme mode ordinals to switch case numbers. */
public final class ThemeModeSwitchMap {

  /**
   * Sized to every ThemeMode value. Modes other than DAY and NIGHT stay 0, which matches no case.
   */
  public static final int[] $SwitchMap$ir$welveto$app$helpers$ThemeHelper$ThemeMode = new int[NightModeHelper.NightMode.values().length];

  static {
    $SwitchMap$ir$welveto$app$helpers$ThemeHelper$ThemeMode[NightModeHelper.NightMode.DAY.ordinal()] = 1;
    $SwitchMap$ir$welveto$app$helpers$ThemeHelper$ThemeMode[NightModeHelper.NightMode.NIGHT.ordinal()] = 2;
  }
}
