/*
 * Maps an SSL record content type number to its lowercase name, and any other number to "unknown".
 */
package talletix.SSL;

/**
 * Names of the SSL record content types.
 */
class ContentType {
  public static String toString(int type) {
    switch (type) {
      case RecordLayerMessage.CHANGE_CIPHER_SPEC: return "change_cipher_spec";
      case RecordLayerMessage.ALERT: return "alert";
      case RecordLayerMessage.HANDSHAKE: return "handshake";
      case RecordLayerMessage.APPLICATION_DATA: return "application_data";
      default: return "unknown";
    }
  }
}
