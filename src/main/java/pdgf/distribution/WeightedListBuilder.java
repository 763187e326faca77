/*
 * Turns the text of one or more weighted lists into WeightedList objects in three passes. tokenize
 * splits the characters into tokens, and parse cuts them into statements at each unquoted ';'.
 * Each statement then either starts a new builder ('create') or is applied to the current one by
 * statement. A builder gathers columns, types and names across statements and is turned into a
 * WeightedList by build when the next 'create' or the end of input arrives. The first 'add' row
 * fixes the column counts that every later row must match.
 */
package pdgf.distribution;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads weighted lists from their text form (see WeightedListGenerator):
 * <pre>
 * -- comment
 * create name;
 * set types = (int, varchar);   -- optional, one type per value column
 * set weights = 2;              -- optional, number of weight columns
 * set names = (v1, v2: w1, w2); -- optional
 * add (1, "text": 10, 5);
 * </pre>
 * Statements end with ';'; a backslash takes the next character literally (\; is a semicolon).
 * Strings are quoted; bare numbers become Long or Double, or follow the declared column type.
 */
public class WeightedListBuilder {

    String name;
    List<String> valueColumnNames = new ArrayList<>();
    List<String> weightColumnNames = new ArrayList<>();
    /**
     * One inner list per value column and per weight column, created on the first 'add'; each row
     * appends one entry to every column, so all inner lists keep the same length.
     */
    List<List<Object>> values = new ArrayList<>();
    List<List<Long>> weights = new ArrayList<>();
    /**
     * Lower-cased, and appended to by each 'set types', so repeating the setting adds columns; a
     * column without an entry gets the empty type.
     */
    private List<String> types = new ArrayList<>();
    /**
     * -1 means not set, so the first row's weight group decides the count.
     */
    private int weightColumns = -1;

    public static class WeightedListParseExection extends Exception {
        public WeightedListParseExection(String message) {
            super(message);
        }
    }

    /** A token: punctuation ( ) , : = ; , a quoted string, or a bare word. */
    private static class Token {
        final String text;
        final boolean quoted;
        final int line;

        Token(String text, boolean quoted, int line) {
            this.text = text;
            this.quoted = quoted;
            this.line = line;
        }

        /**
         * Quoted tokens never match, so a quoted "add" or ";" stays data instead of acting as a
         * keyword or separator.
         */
        boolean is(String s) {
            return !quoted && text.equals(s);
        }
    }

    /**
     * Empty statements such as ';;' are skipped, and tokens after the last ';' are an error. A
     * list is built only when another 'create' or the end follows, so build's checks run at that
     * point.
     */
    public static List<WeightedList> parse(Reader in) throws WeightedListParseExection {
        List<WeightedList> result = new ArrayList<>();
        WeightedListBuilder b = null;
        List<Token> stmt = new ArrayList<>();
        for (Token t : tokenize(in)) {
            if (!t.is(";")) {
                stmt.add(t);
                continue;
            }
            if (!stmt.isEmpty()) {
                Token first = stmt.get(0);
                if (first.is("create")) {
                    if (b != null) {
                        result.add(b.build());
                    }
                    b = new WeightedListBuilder();
                    // Tokens after the name are ignored; a missing name fails in text.
                    b.name = text(stmt, 1);
                } else if (b == null) {
                    throw error(first, "'create <name>;' expected before '" + first.text + "'");
                } else {
                    b.statement(stmt);
                }
                stmt.clear();
            }
        }
        if (!stmt.isEmpty()) {
            throw error(stmt.get(0), "statement does not end with ';'");
        }
        if (b != null) {
            result.add(b.build());
        }
        return result;
    }

    private void statement(List<Token> s) throws WeightedListParseExection {
        Token first = s.get(0);
        if (first.is("add")) {
            List<List<Token>> row = list(s, 1);
            if (values.isEmpty()) {
                // Value columns come from 'set types', else 'set names', else the first row, so
                // these settings must come before the first 'add' to shape the columns.
                for (int i = 0; i < valueColumns(row.get(0).size()); i++) {
                    values.add(new ArrayList<>());
                }
                // Example: with no settings, a first row (1, "a": 10) fixes two value columns and
                // one weight column; a first row without ':' fixes none.
                int w = weightColumns >= 0 ? weightColumns : row.size() > 1 ? row.get(1).size() : 0;
                for (int i = 0; i < w; i++) {
                    weights.add(new ArrayList<>());
                }
            }
            List<Token> v = row.get(0), w = row.size() > 1 ? row.get(1) : new ArrayList<>();
            // Rows with a second ':' group are rejected, as are rows whose counts differ from the
            // columns fixed on the first 'add'.
            if (row.size() > 2 || v.size() != values.size() || w.size() != weights.size()) {
                throw error(first, "row needs " + values.size() + " values and " + weights.size() + " weights");
            }
            for (int i = 0; i < v.size(); i++) {
                values.get(i).add(value(v.get(i), i < types.size() ? types.get(i) : ""));
            }
            for (int i = 0; i < w.size(); i++) {
                try {
                    // Weights must be whole numbers in long range; the empty slot in (1: ,5) fails
                    // here.
                    weights.get(i).add(Long.parseLong(w.get(i).text));
                } catch (NumberFormatException e) {
                    throw error(w.get(i), "weight is not a whole number: " + w.get(i).text);
                }
            }
        } else if (first.is("set") && s.size() > 3 && s.get(2).is("=")) {
            String what = s.get(1).text;
            if (what.equals("types")) {
                for (Token t : list(s, 3).get(0)) {
                    types.add(t.text.toLowerCase());
                }
            } else if (what.equals("weights")) {
                try {
                    weightColumns = Integer.parseInt(text(s, 3));
                } catch (NumberFormatException e) {
                    throw error(s.get(3), "number of weights expected");
                }
            } else if (what.equals("names")) {
                List<List<Token>> names = list(s, 3);
                for (Token t : names.get(0)) {
                    valueColumnNames.add(t.text);
                }
                // Every group after the first ':' adds weight names, so (a, b: w1: w2) names two
                // weight columns.
                for (int i = 1; i < names.size(); i++) {
                    for (Token t : names.get(i)) {
                        weightColumnNames.add(t.text);
                    }
                }
            } else {
                throw error(first, "unknown setting '" + what + "'");
            }
        } else {
            throw error(first, "unknown statement '" + first.text + "'");
        }
    }

    private int valueColumns(int inFirstRow) {
        return !types.isEmpty() ? types.size() : !valueColumnNames.isEmpty() ? valueColumnNames.size() : inFirstRow;
    }

    /**
     * values is empty only if no 'add' created columns, as with no rows or a first row '()' and no
     * types or names.
     */
    private WeightedList build() throws WeightedListParseExection {
        if (name == null || name.isEmpty() || values.isEmpty()) {
            throw new WeightedListParseExection("Weighted list '" + name + "' has no name or no rows");
        }
        // Names are optional, but when given, their counts must equal the column counts.
        if ((!valueColumnNames.isEmpty() && valueColumnNames.size() != values.size())
                || (!weightColumnNames.isEmpty() && weightColumnNames.size() != weights.size())) {
            throw new WeightedListParseExection("Weighted list '" + name + "': 'set names' does not match the columns of its rows");
        }
        return new WeightedList(this);
    }

    /**
     * With no type, 12 gives Long 12, 1.5 gives Double 1.5, abc and an empty slot stay Strings.
     * With 'decimal', 3 gives Double 3.0. With 'int', 1.5 still becomes a Double, because the type
     * only decides whether Long is tried.
     */
    private static Object value(Token t, String type) {
        if (t.quoted || type.contains("char") || type.contains("text")) {
            return t.text;
        }
        try {
            if (!type.contains("dec") && !type.contains("double") && !type.contains("float")) {
                return Long.parseLong(t.text);
            }
        } catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            return Double.parseDouble(t.text);
        } catch (NumberFormatException e) {
            return t.text;
        }
    }

    private static String text(List<Token> s, int i) throws WeightedListParseExection {
        if (i >= s.size()) {
            throw error(s.get(0), "incomplete statement '" + s.get(0).text + "'");
        }
        return s.get(i).text;
    }

    /** "(a, b: c, d)" from position i: the groups split by ':', each split by ','. */
    private static List<List<Token>> list(List<Token> s, int i) throws WeightedListParseExection {
        // Only the outer brackets are checked; a '(' or ')' inside is taken as an ordinary item.
        if (i >= s.size() || !s.get(i).is("(") || !s.get(s.size() - 1).is(")")) {
            throw error(s.get(0), "'(' ... ')' expected");
        }
        List<List<Token>> groups = new ArrayList<>();
        List<Token> group = new ArrayList<>();
        groups.add(group);
        boolean expectItem = true;
        for (int j = i + 1; j < s.size() - 1; j++) {
            Token t = s.get(j);
            if (t.is(",") || t.is(":")) {
                if (expectItem) {
                    // A separator where an item was expected records an empty item, so (1, : 5)
                    // gives [[1, ""], [5]].
                    group.add(new Token("", false, t.line));
                }
                if (t.is(":")) {
                    group = new ArrayList<>();
                    groups.add(group);
                }
                expectItem = true;
            } else if (expectItem) {
                group.add(t);
                expectItem = false;
            } else {
                throw error(t, "',' expected before '" + t.text + "'");
            }
        }
        // A trailing separator adds an empty last item, but a bare () stays one empty group.
        if (expectItem && !(groups.size() == 1 && group.isEmpty())) {
            group.add(new Token("", false, s.get(s.size() - 1).line));
        }
        return groups;
    }

    /**
     * Reads one character ahead so that a backslash can take the next character and '--' is seen
     * before a '-' is kept.
     */
    private static List<Token> tokenize(Reader in) throws WeightedListParseExection {
        List<Token> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, inQuote = false;
        int line = 1;
        try {
            int c, next = in.read();
            while ((c = next) >= 0) {
                next = in.read();
                // Checked before quoting, so escapes also work inside quotes; a lone backslash at
                // the end is kept as text.
                if (c == '\\' && next >= 0) {
                    cur.append((char) next);
                    next = in.read();
                } else if (inQuote) {
                    if (c == '"') {
                        inQuote = false;
                    } else {
                        cur.append((char) c);
                    }
                } else if (c == '"') {
                    // Text after the closing quote joins the same token, so "ab"cd reads as the
                    // quoted token abcd.
                    inQuote = quoted = true;
                } else if (c == '-' && next == '-') {
                    // Stops before the newline, so it is still read and counted next round.
                    while (next >= 0 && next != '\n') {
                        next = in.read();
                    }
                } else if (Character.isWhitespace(c) || "(),:=;".indexOf(c) >= 0) {
                    // The quoted flag lets an empty string "" become a token.
                    if (cur.length() > 0 || quoted) {
                        tokens.add(new Token(cur.toString(), quoted, line));
                        cur.setLength(0);
                        quoted = false;
                    }
                    if (!Character.isWhitespace(c)) {
                        tokens.add(new Token(String.valueOf((char) c), false, line));
                    }
                } else {
                    cur.append((char) c);
                }
                if (c == '\n') {
                    line++;
                }
            }
        } catch (IOException e) {
            throw new WeightedListParseExection("Cannot read weighted list: " + e);
        }
        if (inQuote) {
            throw new WeightedListParseExection("line " + line + ": missing closing '\"'");
        }
        if (cur.length() > 0 || quoted) {
            tokens.add(new Token(cur.toString(), quoted, line));
        }
        return tokens;
    }

    private static WeightedListParseExection error(Token t, String msg) {
        return new WeightedListParseExection("line " + t.line + ": " + msg);
    }
}
