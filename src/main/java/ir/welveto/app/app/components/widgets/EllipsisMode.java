package ir.welveto.app.app.components.widgets;

/**
 * Selects which end of the text is replaced by an ellipsis.
 */
public enum  EllipsisMode {
     /**
      * In this mode ellipsize text at start.
      */
     ELLIPSIS_AT_START,
     /**
      * In this mode ellipsize text at end.
      */
     ELLIPSIS_AT_END
}
