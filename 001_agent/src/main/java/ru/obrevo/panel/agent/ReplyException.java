package ru.obrevo.panel.agent;

/** Ошибка ответа, у которой есть числовой код. */
final class ReplyException extends Exception {
    final int code;

    ReplyException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The message text is built by VkApi.describeError from the code and the original message.
     */
    String formatMessage() {
        return VkApi.describeError(code, getMessage());
    }
}
