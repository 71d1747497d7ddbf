// Stand-in for the app's server (see README.md): a tiny XML reader for the XMPP stream.
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Element tree plus a blocking reader that returns one top-level stanza at a time. */
final class Xml {
    /**
     * Splits the client's half of an XMPP stream into El trees, one stanza per next() call,
     * reading characters with a one-character pushback. It also escapes and decodes entity text
     * for the replies. Prefixes stay part of element and attribute names instead of being resolved
     * to namespaces, unlike a namespace-aware XML parser.
     */
    private Xml() {}

    /** One parsed element; attribute names keep their prefixes (e.g. "xmlns:stream"). */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        boolean streamHeader;

        El(String name) { this.name = name; }

        String attr(String n) { return attrs.get(n); }
        String ns() { return attrs.get("xmlns"); }
        String text() { return text.toString(); }

        /** First child whose local name is n (any namespace). */
        El child(String n) {
            for (El k : kids) if (local(k.name).equals(n)) return k;
            return null;
        }

        /** First child element, whatever its name. */
        El first() { return kids.isEmpty() ? null : kids.get(0); }

        String childText(String n) { El c = child(n); return c == null ? null : c.text(); }
    }

    static String local(String name) { int i = name.indexOf(':'); return i < 0 ? name : name.substring(i + 1); }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Reads the client's side of an XMPP stream. next() returns a stream header (streamHeader set,
     * no children), a complete stanza, or null when the client sends its closing stream tag.
     */
    static final class StreamReader {
        private final Reader in;
        private int pushed = -1;

        StreamReader(Reader in) { this.in = in; }

        private int read() throws IOException {
            if (pushed >= 0) { int c = pushed; pushed = -1; return c; }
            int c = in.read();
            if (c < 0) throw new EOFException("stream closed");
            return c;
        }

        private int peek() throws IOException { int c = read(); pushed = c; return c; }

        El next() throws IOException {
            while (true) {
                int c = read();
                if (c != '<') continue; // whitespace keep-alives and stray text between stanzas
                int d = peek();
                if (d == '?' || d == '!') { skipPast('>'); continue; }
                if (d == '/') { read(); readUntil('>'); return null; } // </stream:stream>
                El e = startTag();
                if (local(e.name).equals("stream")) { e.streamHeader = true; return e; }
                return e;
            }
        }

        /** Parses a start tag after '<' and, unless it is self-closing, its content. */
        private El startTag() throws IOException {
            StringBuilder name = new StringBuilder();
            int c;
            while (!Character.isWhitespace(c = read()) && c != '>' && c != '/') name.append((char) c);
            El e = new El(name.toString());
            while (true) {
                while (Character.isWhitespace(c)) c = read();
                if (c == '/') { read(); return e; }          // "/>"
                if (c == '>') break;
                StringBuilder an = new StringBuilder();
                while (c != '=' && !Character.isWhitespace(c)) { an.append((char) c); c = read(); }
                while (c != '\'' && c != '"') c = read();    // skip '=' and spaces
                int q = c;
                StringBuilder av = new StringBuilder();
                while ((c = read()) != q) av.append((char) c);
                e.attrs.put(an.toString(), decode(av.toString()));
                c = read();
            }
            if (local(e.name).equals("stream")) return e; // the stream element stays open
            content(e);
            return e;
        }

        private void content(El e) throws IOException {
            StringBuilder txt = new StringBuilder();
            while (true) {
                int c = read();
                if (c != '<') { txt.append((char) c); continue; }
                int d = peek();
                if (d == '/') { read(); readUntil('>'); e.text.append(decode(txt.toString())); return; }
                if (d == '!') {
                    String s = readUntil('>');
                    while (s.startsWith("![CDATA[") && !s.endsWith("]]")) s = s + ">" + readUntil('>');
                    if (s.startsWith("![CDATA[")) {
                        e.text.append(decode(txt.toString())).append(s, 8, s.length() - 2);
                        txt.setLength(0);
                    }
                    continue;
                }
                e.kids.add(startTag());
            }
        }

        private String readUntil(char end) throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = read()) != end) b.append((char) c);
            return b.toString();
        }

        private void skipPast(char end) throws IOException { readUntil(end); }
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) { b.append(c); continue; }
            String ent = s.substring(i + 1, semi);
            switch (ent) {
                case "lt": b.append('<'); break;
                case "gt": b.append('>'); break;
                case "amp": b.append('&'); break;
                case "quot": b.append('"'); break;
                case "apos": b.append('\''); break;
                default:
                    if (ent.startsWith("#x")) b.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                    else if (ent.startsWith("#")) b.appendCodePoint(Integer.parseInt(ent.substring(1)));
                    else b.append('&').append(ent).append(';');
            }
            i = semi;
        }
        return b.toString();
    }
}
