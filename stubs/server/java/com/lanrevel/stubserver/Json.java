// Stand-in for the magazine publisher's server and the DTC subscription API, written for this
// project's tests and its start command: a minimal JSON reader and writer so the stub needs only
// the JDK. Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
package com.lanrevel.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != text.length()) throw p.err("trailing text");
        return v;
    }

    /** Builds an object from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                sep = ",";
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof List) {
            String sep = "[";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                sep = ",";
                write(o, sb);
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            // everything but printable ASCII is escaped, so bodies are ASCII whatever charset is assumed
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private Object value() {
        ws();
        char c = peek();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (peek() == '}') {
                i++;
                return m;
            }
            do {
                ws();
                String key = string();
                ws();
                expect(':');
                m.put(key, value());
                ws();
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            ws();
            if (peek() == ']') {
                i++;
                return list;
            }
            do {
                list.add(value());
                ws();
            } while (more(']'));
            return list;
        }
        if (c == '"') return string();
        if (s.startsWith("true", i)) return literal(4, Boolean.TRUE);
        if (s.startsWith("false", i)) return literal(5, Boolean.FALSE);
        if (s.startsWith("null", i)) return literal(4, null);
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(start, i);
        try {
            // Any run of +-0123456789.eE is read as a number, so 01 gives Long 1, and +1, .5 and
            // 1. give Double 1.0, 0.5 and 1.0, where standard JSON rejects all four.
            return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw err("bad value");
        }
    }

    // after an element: ',' means another follows, the closing char ends the container
    private boolean more(char close) {
        char c = next();
        if (c == ',') return true;
        if (c == close) return false;
        throw err("expected , or " + close);
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            if (c != '\\') {
                // A raw control character such as a newline is kept as it is, where standard JSON
                // requires it escaped.
                sb.append(c);
                continue;
            }
            char e = next();
            if (e == 'u') {
                if (i + 4 > s.length()) throw err("bad \\u escape");
                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                int k = "nrtbf".indexOf(e);
                sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
            }
        }
        return sb.toString();
    }

    private Object literal(int length, Object v) {
        i += length;
        return v;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        return i < s.length() ? s.charAt(i) : 0;
    }

    private char next() {
        if (i >= s.length()) throw err("unexpected end");
        return s.charAt(i++);
    }

    private void expect(char c) {
        if (next() != c) throw err("expected " + c);
    }

    private IllegalArgumentException err(String what) {
        return new IllegalArgumentException("JSON " + what + " at offset " + i);
    }
}
