/*
 * Recursive-descent JSON parser and writer built around one shared cursor, pos. parse skips
 * leading whitespace, reads one value and rejects anything but whitespace after it. readValue
 * dispatches on the first character, and each reader advances pos past what it consumed, leaving
 * surrounding whitespace to its caller. The nesting depth is passed down so that deep input fails
 * with an exception instead of exhausting the stack. serialize turns maps, collections, strings,
 * numbers and booleans back into compact JSON with no whitespace.
 */
package ru.obrevo.panel.agent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Разбор и запись JSON: объекты — LinkedHashMap, массивы — ArrayList, целые — Long, прочие числа —
 * Double. Неверный ввод — IllegalArgumentException.
 */
final class Json {
    /**
     * Deepest nesting accepted: the top value is depth 0 and each container adds one, so a value
     * at depth 513 is refused.
     */
    private static final int MAX_DEPTH = 512;

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json parser = new Json(text);
        parser.skipSpace();
        Object value = parser.readValue(0);
        parser.skipSpace();
        // Rejects trailing data: for "1 2" the value ends at index 1, whitespace is skipped to
        // index 2, and 2 != 3 throws.
        if (parser.pos != text.length()) throw parser.error();
        return value;
    }

    static String serialize(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object readValue(int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("JSON: слишком глубокая вложенность");
        if (pos >= text.length()) throw error();
        char ch = text.charAt(pos);
        switch (ch) {
            case '{': return readObject(depth);
            case '[': return readArray(depth);
            case '"': return readString();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            // Any other character, including an unexpected one such as 'x', goes to readNumber,
            // which throws because no digit follows.
            default: return readNumber();
        }
    }

    private Map<String, Object> readObject(int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        skipSpace();
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipSpace();
            // Also reached after a comma, so a trailing comma as in {"a":1,} fails here on '}'.
            if (peek() != '"') throw error();
            String key = readString();
            skipSpace();
            expect(':');
            skipSpace();
            // A duplicate key overwrites the earlier value but keeps the first key's position in
            // the LinkedHashMap.
            map.put(key, readValue(depth + 1));
            skipSpace();
            char next = peek();
            pos++;
            if (next == '}') return map;
            if (next != ',') throw error();
        }
    }

    private List<Object> readArray(int depth) {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipSpace();
            // A trailing comma as in [1,] reaches readValue on ']' and fails in readNumber.
            list.add(readValue(depth + 1));
            skipSpace();
            char next = peek();
            pos++;
            if (next == ']') return list;
            if (next != ',') throw error();
        }
    }

    private String readString() {
        pos++;
        StringBuilder out = new StringBuilder();
        // Unescaped runs are copied in a single append from start when an escape or the closing
        // quote is reached, instead of character by character.
        int start = pos;
        while (true) {
            if (pos >= text.length()) throw error();
            char ch = text.charAt(pos);
            if (ch == '"') {
                out.append(text, start, pos++);
                return out.toString();
            }
            // Raw control characters below 0x20 must be escaped in JSON, so they are rejected.
            if (ch < 0x20) throw error();
            if (ch != '\\') {
                pos++;
                continue;
            }
            out.append(text, start, pos);
            if (pos + 1 >= text.length()) throw error();
            char escape = text.charAt(pos + 1);
            pos += 2;
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error();
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error();
                    }
                    pos += 4;
                }
                default -> throw error();
            }
            start = pos;
        }
    }

    private Object readNumber() {
        int start = pos;
        if (peek() == '-') pos++;
        int digits = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
        // Needs at least one integer digit, and allows a leading zero only on its own: "0" and
        // "-0.5" pass, while "01" and "-" throw.
        if (pos == digits || text.charAt(digits) == '0' && pos - digits > 1) throw error();
        boolean integral = true;
        if (pos < text.length() && text.charAt(pos) == '.') {
            integral = false;
            int fraction = ++pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            if (pos == fraction) throw error();
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            integral = false;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            int exponent = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            if (pos == exponent) throw error();
        }
        String number = text.substring(start, pos);
        // Any fraction or exponent makes the result a Double, so "1.0" and "1e2" are not returned
        // as Long.
        if (!integral) return Double.parseDouble(number);
        BigInteger value = new BigInteger(number);
        // Integers that fit in a long (bitLength below 64, which includes Long.MIN_VALUE) become
        // Long; 9223372036854775808 has bitLength 64 and becomes a BigDecimal.
        return value.bitLength() < 64 ? (Object) value.longValue() : new BigDecimal(value);
    }

    private Object literal(String word, Object value) {
        // Only the exact word is checked, so "trueX" passes here and then fails as trailing data
        // or a missing separator.
        if (!text.startsWith(word, pos)) throw error();
        pos += word.length();
        return value;
    }

    private void expect(char ch) {
        if (peek() != ch) throw error();
        pos++;
    }

    private char peek() {
        if (pos >= text.length()) throw error();
        return text.charAt(pos);
    }

    private void skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("JSON: ошибка разбора в позиции " + pos);
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String string) {
            writeString(out, string);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys of any type are written as strings via String.valueOf, so a null key
                // becomes "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or Infinity, so non-finite doubles and floats are written as null.
            out.append(Double.isFinite(number) ? String.valueOf(value) : "null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            // Any other object is written as the JSON string of its toString().
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String value) {
        out.append('"');
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Characters from 0x20 up, non-ASCII included, pass through unescaped; only the quote,
            // the backslash and control characters are escaped.
            if (ch >= 0x20 && ch != '"' && ch != '\\') continue;
            out.append(value, start, i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(String.format("\\u%04x", (int) ch));
            }
            start = i + 1;
        }
        out.append(value, start, value.length()).append('"');
    }
}
