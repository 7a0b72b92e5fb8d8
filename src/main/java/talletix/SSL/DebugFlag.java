package talletix.SSL;

/**
 * Maintains boolean regarding debugging flag
 */

class DebugFlag {
  /**
   * The flag is static, so setDebug() on any instance changes it for all.
   */
  static boolean debug=false;

  /**
   * Sets the debugging flag to the given value
   */
  void setDebug(boolean debug) { DebugFlag.debug=debug; }
}
