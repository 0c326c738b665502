package ru.obrevo.panel.bridge;

/** A request that cannot be done; the plugin answers it as {"error": code, "message": message}. */
final class BridgeFailure extends RuntimeException {
  /**
   * Sent as the reply's "error" field, such as BAD_REQUEST.
   */
  final String code;

  BridgeFailure(String code, String message) {
    super(message);
    this.code = code;
  }
}
