/*
 * Gathers static helpers: text wrapping, ${name} substitution, an arithmetic evaluator over
 * project properties, partition bounds for splitting a row range, reflection dumps and lookups,
 * and depth-first walks over the element tree. The evaluator keeps its only state in a short-lived
 * TermParser, whose cursor pos is advanced by peek and by the parsing methods. sum calls product,
 * product calls unary, and unary recurses into sum for parentheses, which gives the precedence.
 * The tree helpers all go through visitChildren and share its pre-order and early stop.
 */
package pdgf.util;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.io.resources.CallerClassFinder;
import pdgf.common.util.xml.XMLUtil;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;

/**
 * Static helpers shared by the whole program.
 */
public class StaticHelper {

    public static final String VERSION = Constants.VERSION;

    /** Called back for each element of a traversal; returning false stops the traversal. */
    public interface ElementVisitor {
        boolean visit(Element cur);
    }

    public interface ElementProperty {
        String getElementProperty(Element e);
    }

    /**
     * No instances; every member is static.
     */
    private StaticHelper() {
    }

    /** Hides a string of the program; returns its argument unchanged. */
    public static String d(String s) {
        return s;
    }

    /** Hides a string of the program; returns its argument unchanged. */
    public static String a(String s) {
        return s;
    }

    /** Breaks text longer than maxLineLength into lines, at the last blank of a line if there is one. */
    public static String wrapString(String text, String lineSeparator, int maxLineLength) {
        // Null text, a non-positive width or text that already fits is returned unchanged.
        if (text == null || maxLineLength <= 0 || text.length() <= maxLineLength) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (text.length() - start > maxLineLength) {
            // Backward search from start + maxLineLength, so a line can fill the whole width. For
            // "aaa bbb ccc" with width 5 it finds the blank at 3, then the blank at 7, giving
            // "aaa", "bbb", "ccc". When no blank lies after start, the line is cut hard at the
            // width and no character is dropped.
            int blank = text.lastIndexOf(' ', start + maxLineLength);
            int end = blank > start ? blank : start + maxLineLength;
            sb.append(text, start, end).append(lineSeparator);
            start = blank > start ? end + 1 : end;
        }
        return sb.append(text, start, text.length()).toString();
    }

    /**
     * This and the following formatting and node-path helpers only delegate to NumberUtils and
     * XMLUtil.
     */
    public static String formatTime(long millis) {
        return NumberUtils.formatTime(millis);
    }

    public static String formatNanoTime(long nanos) {
        return NumberUtils.formatNanoTime(nanos);
    }

    public static String formatBytesPerMillisecond(long millis, long bytes) {
        return NumberUtils.formatBytesPerMillisecond(millis, bytes);
    }

    public static double roundDouble(double value, int decimals) {
        return NumberUtils.roundDoubleFastHalfUp(value, decimals);
    }

    public static String getXmlNodePath(Node n) {
        return XMLUtil.getXmlNodePath(n);
    }

    public static int getXmlNodePath(Node n, StringBuilder sb) {
        return XMLUtil.getXmlNodePath(n, sb);
    }

    /**
     * A null element gives an empty path.
     */
    public static String getXmlNodePath(Element<?> e) {
        return e == null ? "" : XMLUtil.getXmlNodePath(e.getXmlNode());
    }

    /** Replaces every ${name} with prefix + name + suffix. */
    public static String stripAllDollarWrapers(String text, String prefix, String suffix) throws ParseException {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        // For "a${x}b" with prefix "[" and suffix "]" the result is "a[x]b". A name ends at the
        // first '}', so names cannot contain '}', and "${}" yields just prefix plus suffix.
        for (int open; (open = text.indexOf("${", pos)) >= 0; ) {
            int close = closingBrace(text, open);
            sb.append(text, pos, open).append(prefix).append(text, open + 2, close).append(suffix);
            pos = close + 1;
        }
        return sb.append(text, pos, text.length()).toString();
    }

    /** Replaces every ${name} with the value of the project property name. */
    public static String replacePropertiesTermsWithValues(String text, Project p) throws ParseException {
        Map<String, Double> props = p.getXMLProperties();
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int open; (open = text.indexOf("${", pos)) >= 0; ) {
            int close = closingBrace(text, open);
            double v = property(props, text.substring(open + 2, close), text, open);
            // Values are written by String.valueOf(double), so 3 becomes "3.0". Negative values
            // are put in parentheses: with n = -2, "10-${n}" becomes "10-(-2.0)".
            sb.append(text, pos, open).append(v < 0 ? "(" + v + ")" : String.valueOf(v));
            pos = close + 1;
        }
        return sb.append(text, pos, text.length()).toString();
    }

    private static int closingBrace(String text, int open) throws ParseException {
        int close = text.indexOf('}', open + 2);
        if (close < 0) {
            // The error offset is that of the '${', not of the end of the text.
            throw new ParseException("missing '}' after '${' at offset " + open + " in: " + text, open);
        }
        return close;
    }

    private static double property(Map<String, Double> props, String name, String text, int offset) throws ParseException {
        // A null map is treated as having no properties, so every name is then unknown.
        Double v = props == null ? null : props.get(name);
        if (v == null) {
            throw new ParseException("unknown property '" + name + "' at offset " + offset + " in: " + text, offset);
        }
        return v;
    }

    /**
     * Evaluates an arithmetic term: numbers, ${name} properties, + - * / %, unary minus and
     * parentheses, with the usual precedence.
     */
    public static double parsePropertiesTerm(String term, Element<?> parent, Map<String, Double> props) throws ParseException {
        // Operators are left-associative and unary signs bind tighter than * / %. For example
        // "2+3*${n}" with n = 4 gives 3*4 = 12, then 14; "8-2-1" gives 5; "-2*3" gives -6.
        return new TermParser(term, props).parse();
    }

    private static final class TermParser {
        private final String s;
        private final Map<String, Double> props;
        /**
         * Cursor into s; each parsing method leaves it on the first character it did not consume.
         */
        private int pos;

        TermParser(String s, Map<String, Double> props) {
            this.s = s;
            this.props = props;
        }

        double parse() throws ParseException {
            double v = sum();
            // Anything left after a complete term is an error, e.g. "2 3" fails at the '3' and a
            // stray ")" fails likewise.
            if (peek() != -1) {
                throw error("unexpected '" + s.charAt(pos) + "'");
            }
            return v;
        }

        private double sum() throws ParseException {
            double v = product();
            for (int c; (c = peek()) == '+' || c == '-'; ) {
                pos++;
                v = c == '+' ? v + product() : v - product();
            }
            return v;
        }

        private double product() throws ParseException {
            double v = unary();
            for (int c; (c = peek()) == '*' || c == '/' || c == '%'; ) {
                pos++;
                double r = unary();
                // Division by zero raises nothing here: double arithmetic yields Infinity or NaN.
                v = c == '*' ? v * r : c == '/' ? v / r : v % r;
            }
            return v;
        }

        private double unary() throws ParseException {
            int c = peek();
            if (c == '-' || c == '+') {
                pos++;
                // Recursion allows repeated signs, so "--2" evaluates to 2.
                return c == '-' ? -unary() : unary();
            }
            if (c == '(') {
                pos++;
                double v = sum();
                if (peek() != ')') {
                    throw error("missing ')'");
                }
                pos++;
                return v;
            }
            // A '$' starts a property only when '{' follows; a lone '$' falls through and fails as
            // unexpected.
            if (c == '$' && s.startsWith("${", pos)) {
                int close = closingBrace(s, pos);
                double v = property(props, s.substring(pos + 2, close), s, pos);
                pos = close + 1;
                return v;
            }
            int start = pos;
            skipDigits();
            // An exponent is only read after at least one digit or dot, with an optional sign, so
            // "1.5e3" gives 1500.
            if (pos > start && pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                    pos++;
                }
                skipDigits();
            }
            // Nothing was consumed; peek has already skipped blanks, so pos is on the offending
            // character or at the end.
            if (start == pos) {
                throw error(c == -1 ? "unexpected end" : "unexpected '" + s.charAt(pos) + "'");
            }
            try {
                return Double.parseDouble(s.substring(start, pos));
            } catch (NumberFormatException e) {
                // The scan accepts any run of digits and dots such as "1.2.3" or "."; parseDouble
                // rejects them, and pos is reset so the offset points at the start of the number.
                pos = start;
                throw error("invalid number");
            }
        }

        private void skipDigits() {
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
        }

        private int peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            // Moves pos past whitespace and returns the next character as an int, or -1 at the
            // end.
            return pos < s.length() ? s.charAt(pos) : -1;
        }

        private ParseException error(String msg) {
            return new ParseException(msg + " at offset " + pos + " in term: " + s, pos);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean validateRange(long min, long max, long v) {
        return min <= v && v <= max;
    }

    public static boolean validateRange(double min, double max, double v) {
        return min <= v && v <= max;
    }

    /** 1-based first index of part partNo (1-based) when total is split into parts contiguous parts. */
    public static long getPartitionStart(long total, long parts, long partNo) {
        return getPartitionStop(total, parts, partNo - 1) + 1;
    }

    /** 1-based inclusive last index of part partNo (1-based); the first total % parts parts get one more. */
    public static long getPartitionStop(long total, long parts, long partNo) {
        // Example: total 10 in 3 parts gives base 3 and remainder 1. The stops are 3+1 = 4, 6+1 =
        // 7 and 9+1 = 10, and the starts are stop(0)+1 = 1, then 5 and 8, giving parts 1-4, 5-7
        // and 8-10. parts must not be zero.
        return (total / parts) * partNo + Math.min(partNo, total % parts);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF after the shift handles negative bytes: -1 gives "ff".
            // Character.forDigit gives lowercase digits.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static boolean isSubClassOf(Class<?> c, Class<?> superType) {
        // Also true when both are the same class, and for interfaces c implements.
        return superType.isAssignableFrom(c);
    }

    /** The java.sql.Types constant of that name, or null if there is none. */
    public static Integer getSQLType(String typeName) {
        if (typeName == null) {
            return null;
        }
        try {
            // The name is trimmed and upper-cased with Locale.ROOT, so " varchar " finds VARCHAR
            // whatever the default locale's case rules.
            return Types.class.getField(typeName.trim().toUpperCase(Locale.ROOT)).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /** depth frames of the caller's stack, one per line. */
    public static String getCallerTree(int depth) {
        return CallerClassFinder.getCallerTree(2, depth - 1);
    }

    /** Shows the object's fields in a window, or logs them when there is no display. */
    public static void debugObject(String title, Object o) {
        String dump = toString_(o);
        // Opening a JFrame on a headless JVM would throw, so the dump is logged at warn level
        // instead.
        if (GraphicsEnvironment.isHeadless()) {
            Logger.getLogger(StaticHelper.class).warn(title + "\n" + dump);
            return;
        }
        JFrame frame = new JFrame(title);
        // Every comma starts a new line, so each field gets its own line, and so does any comma
        // inside a field's value.
        frame.add(new JScrollPane(new JTextArea(dump.replace(",", ",\n"), 30, 100)));
        frame.pack();
        frame.setVisible(true);
    }

    /** "SimpleName{field=value,...}" over the instance fields of o's class and its superclasses. */
    public static String toString_(Object o) {
        if (o == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        String sep = "";
        // Walks up from the object's class, so subclass fields come first; for B extends A the
        // result is "B{y=2,x=1}". sep stays shared across the levels.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                sb.append(sep).append(f.getName()).append('=');
                sep = ",";
                try {
                    f.setAccessible(true);
                    sb.append(f.get(o));
                } catch (RuntimeException | IllegalAccessException e) {
                    sb.append('?');
                }
            }
        }
        return sb.append('}').toString();
    }

    /** Depth-first over the descendants of root; stops when visit returns false. */
    public static void forEachChild(Element<?> root, ElementVisitor v) {
        visitChildren(root, v);
    }

    private static boolean visitChildren(Element<?> e, ElementVisitor v) {
        for (Element child : e.getChildren()) {
            // Pre-order: each child is visited before its descendants, and the root itself is
            // never visited. A false result returns up through every level, which ends the whole
            // walk.
            if (!v.visit(child) || !visitChildren(child, v)) {
                return false;
            }
        }
        return true;
    }

    /** The first descendant of root with that element ID, else null. */
    public static Element<?> getElementByID(Element<?> root, final String id) {
        // One-element holder because a lambda can only capture effectively final locals; id must
        // not be null.
        final Element<?>[] found = new Element<?>[1];
        forEachChild(root, cur -> {
            if (id.equals(cur.getElementID())) {
                found[0] = cur;
            }
            // Returning false after the first match stops the walk, so the first match in
            // pre-order wins.
            return found[0] == null;
        });
        return found[0];
    }

    /** Starts the program again in a new JVM with the extra JVM settings and the given arguments. */
    public static void restartApplication(String[] jvmSettings, String[] args, boolean inheritIO) throws ConfigurationException {
        List<String> cmd = new ArrayList<>();
        // The command is: java from this JVM's home, the extra settings, this JVM's class path,
        // Controller as main class, then args.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String s : jvmSettings) {
            cmd.add(s);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Controller.class.getName());
        for (String s : args) {
            cmd.add(s);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Without inheritIO the child's standard streams stay as ProcessBuilder's default pipes to
        // this process.
        if (inheritIO) {
            pb.inheritIO();
        }
        try {
            // The child is started and not waited for; this process goes on running.
            pb.start();
        } catch (IOException e) {
            throw new ConfigurationException("restart failed: " + cmd, e);
        }
    }

    /** Number of elements per class in the project: its direct children, or all its descendants if deep. */
    public static String printGenStatisticsProject(Project p, boolean deep) {
        List<Element> elements = new ArrayList<>(p.getChildren());
        if (deep) {
            elements.clear();
            // List.add always returns true, so this full walk never stops early.
            forEachChild(p, elements::add);
        }
        // TreeMap sorts the lines by simple class name; classes with the same simple name in
        // different packages share one count.
        Map<String, Integer> counts = new TreeMap<>();
        for (Element e : elements) {
            counts.merge(e.getClass().getSimpleName(), 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder(String.valueOf(p.getName())).append('\n');
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    public static void collectGarbage() {
        // System.gc is only a request the JVM may ignore.
        System.gc();
    }
}
