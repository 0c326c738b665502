/*
 * Checks values taken from parsed JSON and narrows them to the expected Java types. Any mismatch
 * throws ApiException.badRequest with a message.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Проверка и приведение значений, разобранных из JSON. */
final class JsonValues {
    static String requireString(Map map, String key, boolean requireNonBlank) {
        Object value = map.get(key);
        // A missing key, null or non-string value fails. The blank check runs only when requested,
        // so "" passes when requireNonBlank is false.
        if (!(value instanceof String string) || (requireNonBlank && string.isBlank()))
            throw ApiException.badRequest("Не задано поле " + key);
        return string;
    }

    static List toCommandList(Object value) {
        // null becomes an empty immutable list. A list gives a new mutable list, and any
        // non-string or blank element rejects the whole list.
        if (value == null) return List.of();
        if (value instanceof List list) {
            List result = new ArrayList();
            for (Object command : list) {
                if (!(command instanceof String string) || string.isBlank())
                    throw ApiException.badRequest("Неверная команда");
                result.add(string);
            }
            return result;
        }
        throw ApiException.badRequest("Ожидался список команд");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toJsonObject(Object value) {
        // Every key must be a String, but values are not checked. The same map is returned through
        // a cast, not a copy.
        if (value instanceof Map map && map.keySet().stream().noneMatch(k -> !(k instanceof String)))
            return (Map<String, Object>) map;
        throw ApiException.badRequest("Ожидался объект JSON");
    }
}
