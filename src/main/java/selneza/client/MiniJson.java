/*
 * Parses a JSON text into plain Java values by recursive descent over a single cursor. Objects
 * become insertion-ordered LinkedHashMap instances, arrays ArrayList, strings String, true/false
 * Boolean, null a Java null, and numbers Integer, Long or Double. parse drives one Parser, then
 * insists that only whitespace follows the value; every syntax problem surfaces as an
 * IllegalArgumentException carrying the cursor position. The static object, array, string, integer
 * and bool helpers let callers pick through the result without casts, returning null or the given
 * fallback when a value has another type.
 */
package selneza.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small deterministic JSON reader.
 *
 * <p>Supports objects, arrays, strings with escapes, numbers, booleans, and null.
 * Whole numbers are returned as {@code Long}, others as {@code Double}.</p>
 */
public final class MiniJson {
    private MiniJson() {
    }

    /**
     * A null input is treated as empty text, so it fails with "expected value" rather than a
     * NullPointerException.
     */
    public static Object parse(String json) {
        Parser parser = new Parser(json);
        Object value = parser.readValue();
        parser.skipWhitespace();
        // Rejects input such as "1 2" or "{}x" after a complete value; without this check the tail
        // would be silently ignored.
        if (!parser.atEnd()) throw parser.error("trailing content");
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        // The cast is unchecked; maps produced by readObject only ever have String keys.
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        return value instanceof List<?> ? (List<Object>) value : null;
    }

    public static String string(Object value) {
        return value instanceof String text ? text : null;
    }

    public static int integer(Object value, int fallback) {
        // Any Number is accepted, including Long and Double; intValue truncates a fraction, so 2.9
        // gives 2, and a missing or non-numeric value yields fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean flag ? flag : fallback;
    }

    private static final class Parser {
        private final String text;
        /**
         * Cursor into text; every read method advances it past what it consumed, and error reports
         * its current value.
         */
        private int index;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        boolean atEnd() {
            return index >= text.length();
        }

        RuntimeException error(String message) {
            return new IllegalArgumentException("JSON error at index " + index + ": " + message);
        }

        void skipWhitespace() {
            while (!atEnd()) {
                char c = text.charAt(index);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') index++;
                else break;
            }
        }

        Object readValue() {
            skipWhitespace();
            if (atEnd()) throw error("expected value");
            char c = text.charAt(index);
            // The first non-blank character picks the value kind; 't', 'f' and 'n' only choose
            // which literal must follow, and readLiteral then checks the whole word.
            return switch (c) {
                case '{' -> readObject();
                case '[' -> readArray();
                case '"' -> readString();
                case 't' -> readLiteral("true", true);
                case 'f' -> readLiteral("false", false);
                case 'n' -> readLiteral("null", null);
                default -> {
                    // A leading '+' or '.' is not a JSON number start, so those fall through to
                    // the error.
                    if (c == '-' || (c >= '0' && c <= '9')) yield readNumber();
                    throw error("unexpected character '" + c + "'");
                }
            };
        }

        Map<String, Object> readObject() {
            expect('{');
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            skipWhitespace();
            // Handles the empty object; after a member, '}' is only accepted following a value, so
            // a trailing comma as in {"a":1,} fails at the key check.
            if (consume('}')) return result;
            for (;;) {
                skipWhitespace();
                if (atEnd() || text.charAt(index) != '"') throw error("expected object key");
                String key = readString();
                skipWhitespace();
                expect(':');
                // A repeated key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap, so {"a":1,"b":2,"a":3} yields a=3, b=2 in that order.
                result.put(key, readValue());
                skipWhitespace();
                if (consume('}')) return result;
                expect(',');
            }
        }

        List<Object> readArray() {
            expect('[');
            ArrayList<Object> result = new ArrayList<>();
            skipWhitespace();
            // Handles the empty array; [1,] fails because readValue then meets ']'.
            if (consume(']')) return result;
            for (;;) {
                result.add(readValue());
                skipWhitespace();
                if (consume(']')) return result;
                expect(',');
            }
        }

        String readString() {
            expect('"');
            StringBuilder result = new StringBuilder();
            while (!atEnd()) {
                // The post-increment leaves index just past the character being handled, which the
                // escape branch relies on.
                char c = text.charAt(index++);
                if (c == '"') return result.toString();
                if (c == '\\') {
                    if (atEnd()) throw error("unterminated escape");
                    char escaped = text.charAt(index++);
                    switch (escaped) {
                        case '"', '\\', '/' -> result.append(escaped);
                        case 'b' -> result.append('\b');
                        case 'f' -> result.append('\f');
                        case 'n' -> result.append('\n');
                        case 'r' -> result.append('\r');
                        case 't' -> result.append('\t');
                        case 'u' -> {
                            if (index + 4 > text.length()) throw error("short unicode escape");
                            int code = 0;
                            for (int i = 0; i < 4; i++) {
                                int digit = Character.digit(text.charAt(index++), 16);
                                if (digit < 0) throw error("invalid unicode escape");
                                code = (code << 4) | digit;
                            }
                            result.append((char) code);
                        }
                        default -> throw error("invalid escape '\\" + escaped + "'");
                    }
                } else if (c < 0x20) {
                    // Raw characters below 0x20, such as a literal newline, must be escaped inside
                    // strings.
                    throw error("control character in string");
                } else {
                    result.append(c);
                }
            }
            throw error("unterminated string");
        }

        Object readLiteral(String literal, Object value) {
            // Matches the whole word, so "tru" or "nul" fail here; whatever follows the word is
            // left to the caller, which rejects "truex" as unexpected content.
            if (!text.regionMatches(index, literal, 0, literal.length())) throw error("expected " + literal);
            index += literal.length();
            return value;
        }

        Number readNumber() {
            int start = index;
            // A lone '-' at the end fails here; '-' followed by a non-digit fails at the digit
            // check below.
            if (consume('-') && atEnd()) throw error("incomplete number");
            // A leading zero stands alone: in "012" only "0" is read, and the "12" then fails as
            // unexpected content after the number.
            if (!consume('0')) {
                int digits = 0;
                while (!atEnd() && Character.isDigit(text.charAt(index))) {
                    index++;
                    digits++;
                }
                if (digits == 0) throw error("expected digit");
            }
            boolean floating = false;
            if (consume('.')) {
                floating = true;
                int digits = 0;
                while (!atEnd() && Character.isDigit(text.charAt(index))) {
                    index++;
                    digits++;
                }
                if (digits == 0) throw error("expected fractional digit");
            }
            if (!atEnd() && (text.charAt(index) == 'e' || text.charAt(index) == 'E')) {
                floating = true;
                index++;
                if (!atEnd() && (text.charAt(index) == '+' || text.charAt(index) == '-')) index++;
                int digits = 0;
                while (!atEnd() && Character.isDigit(text.charAt(index))) {
                    index++;
                    digits++;
                }
                if (digits == 0) throw error("expected exponent digit");
            }
            // An integer outside the long range makes parseLong throw, which is reported as an
            // invalid number.
            String raw = text.substring(start, index);
            try {
                if (floating) return Double.parseDouble(raw);
                long value = Long.parseLong(raw);
                // Whole numbers that fit an int come back as Integer, larger ones as Long: 7 gives
                // Integer 7, 3000000000 gives Long.
                return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : value;
            } catch (NumberFormatException invalid) {
                throw error("invalid number " + raw);
            }
        }

        boolean consume(char expected) {
            if (!atEnd() && text.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        /**
         * Unlike consume, a mismatch here is fatal.
         */
        void expect(char expected) {
            if (!consume(expected)) throw error("expected '" + expected + "'");
        }
    }
}
