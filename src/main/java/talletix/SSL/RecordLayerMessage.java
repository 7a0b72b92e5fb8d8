package talletix.SSL;

/**
 * The content types of SSL records.
 */
class RecordLayerMessage {
  /**
   * Content type byte values carried in each SSL record header.
   */
  public static final int CHANGE_CIPHER_SPEC = 20;
  public static final int ALERT = 21;
  public static final int HANDSHAKE = 22;
  public static final int APPLICATION_DATA = 23;
}
