/*
 * Provides a minimal JSON reader and writer over plain Java collections. parse yields
 * LinkedHashMap objects, ArrayList arrays, String, Long or Double numbers, Boolean and null; write
 * turns such values back into text with two-space indented objects. object, array and string are
 * lenient accessors that return an empty map, empty list or null for a value of the wrong type, so
 * callers can chain lookups on missing keys. Parser is single-use: it holds the text and a cursor
 * that every method advances, and each error reports the cursor position.
 */
package selneza.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Json {
    private Json() {
    }

    public static Object parse(String text) {
        return new Parser(text).parse();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        // A non-map value yields a new empty map, so any changes made to it must be put back into
        // the parent by the caller.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        // A non-list value yields the immutable List.of(), so adding to the result throws
        // UnsupportedOperationException.
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    public static String string(Object value) {
        return value instanceof String string ? string : null;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        writeValue(out, value, 0);
        return out.toString();
    }

    /**
     * Maps are tested before Collections, and any other type is written as a quoted toString.
     * Map.of("a", List.of(1, 2)) gives "{\n  \"a\": [1,2]\n}": objects put each entry on its own
     * line, arrays stay on one line, and an empty map gives "{}".
     */
    private static void writeValue(StringBuilder out, Object value, int level) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String string) {
            quote(out, string);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append('\n');
                indent(out, level + 1);
                quote(out, String.valueOf(entry.getKey()));
                out.append(": ");
                writeValue(out, entry.getValue(), level + 1);
            }
            if (!map.isEmpty()) {
                out.append('\n');
                indent(out, level);
            }
            out.append('}');
        } else if (value instanceof Collection<?> collection) {
            out.append('[');
            boolean first = true;
            for (Object item : collection) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeValue(out, item, level + 1);
            }
            out.append(']');
        } else {
            quote(out, String.valueOf(value));
        }
    }

    private static void indent(StringBuilder out, int level) {
        out.append("  ".repeat(Math.max(0, level)));
    }

    private static void quote(StringBuilder out, String string) {
        out.append('"');
        for (int i = 0; i < string.length(); i++) {
            char character = string.charAt(i);
            switch (character) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) {
                        out.append(String.format("\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        out.append('"');
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = Objects.requireNonNull(text);
        }

        /**
         * The whole text must be one value: "1 2" parses 1 and then fails with "Trailing data at
         * 2".
         */
        Object parse() {
            skip();
            Object value = value();
            skip();
            if (pos != text.length()) {
                throw error("Trailing data");
            }
            return value;
        }

        /**
         * Any first character that is not a structural one or a literal goes to number(), so "x"
         * fails as "Bad number at 0".
         */
        Object value() {
            skip();
            if (pos >= text.length()) {
                throw error("Unexpected end");
            }
            return switch (text.charAt(pos)) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", true);
                case 'f' -> literal("false", false);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }

        /**
         * Keys must be quoted strings and a repeated key keeps its last value. A trailing comma,
         * as in {"a":1,}, fails because string() expects a quote and finds '}'.
         */
        Map<String, Object> object() {
            pos++;
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            skip();
            if (peek('}')) {
                pos++;
                return result;
            }
            while (true) {
                skip();
                String key = string();
                skip();
                expect(':');
                result.put(key, value());
                skip();
                if (peek('}')) {
                    pos++;
                    return result;
                }
                expect(',');
            }
        }

        /**
         * A trailing comma, as in [1,], fails with "Bad number" because value() sees ']' and falls
         * through to number().
         */
        List<Object> array() {
            pos++;
            ArrayList<Object> result = new ArrayList<>();
            skip();
            if (peek(']')) {
                pos++;
                return result;
            }
            while (true) {
                result.add(value());
                skip();
                if (peek(']')) {
                    pos++;
                    return result;
                }
                expect(',');
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char character = text.charAt(pos++);
                if (character == '"') {
                    return out.toString();
                }
                if (character == '\\') {
                    if (pos >= text.length()) {
                        throw error("Bad escape");
                    }
                    char escaped = text.charAt(pos++);
                    switch (escaped) {
                        case '"', '\\', '/' -> out.append(escaped);
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'u' -> {
                            if (pos + 4 > text.length()) {
                                throw error("Bad unicode");
                            }
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        default -> throw error("Bad escape");
                    }
                } else {
                    out.append(character);
                }
            }
            throw error("Unterminated string");
        }

        /**
         * Greedily takes sign, digit, dot and exponent characters. Tokens without '.', 'e' or 'E'
         * become Long, so "12" gives 12L and "+5" gives 5L. "1.5" and "1e3" become Double, while
         * "1-2" or an integer beyond long range fail as "Bad number".
         */
        Object number() {
            int start = pos;
            while (pos < text.length() && "-+0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            try {
                return token.indexOf('.') < 0 && token.indexOf('e') < 0 && token.indexOf('E') < 0
                        ? (Object) Long.parseLong(token)
                        : Double.parseDouble(token);
            } catch (NumberFormatException error) {
                throw error("Bad number");
            }
        }

        /**
         * Checks only the word itself, so "trueX" reads as true and the X then fails at the caller
         * as trailing data or a missing separator.
         */
        Object literal(String word, Object result) {
            if (!text.startsWith(word, pos)) {
                throw error("Expected " + word);
            }
            pos += word.length();
            return result;
        }

        /**
         * Skips whitespace before checking, so callers need not call skip first.
         */
        void expect(char expected) {
            skip();
            if (!peek(expected)) {
                throw error("Expected " + expected);
            }
            pos++;
        }

        boolean peek(char expected) {
            return pos < text.length() && text.charAt(pos) == expected;
        }

        /**
         * Character.isWhitespace accepts more characters than the four whitespace characters JSON
         * defines.
         */
        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Returns rather than throws, so every call site reads "throw error(...)".
         */
        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }
    }
}
