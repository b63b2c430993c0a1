package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parsed equation line: an expression, or two sides joined by = < > <= >=. Parsed once into
 * a tree that is evaluated many times (a graph evaluates thousands of points).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MathExpression {
    public static final int LEFT = 0, RIGHT = 1;
    public static final int MAX_DEPTH = 400;
    public static final List<String> GRAPH_VARIABLES = List.of("x", "y", "z", "t", "s", "r", "θ", "φ");
    // A number (E only upper-case, so that 2e is 2 times e), a name, a letter like π, an operator.
    private static final Pattern TOKEN = Pattern.compile("\\s*((\\d+\\.?\\d*|\\.\\d+)(E[-+]?\\d+)?(?![.\\d])|[A-Za-z_]\\w*|\\p{L}|<=|>=|[-+*/^()<>=,])");
    private static final DoubleMathLib DOUBLE = new DoubleMathLib();
    private static final List<String> RELATIONS = List.of("=", "<", ">", "<=", ">=");

    private final String text;
    private final boolean comment;
    private final Node[] sides = new Node[2];
    private String relation;
    private String definedName;
    private final List<String> parameters = new ArrayList<>();
    private final Set<String> names = new LinkedHashSet<>();
    private final Set<String>[] sideNames = new Set[] {new LinkedHashSet<String>(), new LinkedHashSet<String>()};
    private List<String> tokens;
    private int pos;

    /** op: 'n' number, 'v' name, 'f' call, '~' negation, else the operator (l is <=, g is >=). */
    private record Node(char op, String text, Node[] args, Object[][] cache) {
        Node(final char op, final String text, final Node... args) {
            this(op, text, args, new Object[1][]);
        }
    }

    /**
     * Parses text; a RuntimeException with a message for the user when it is not valid.
     */
    public MathExpression(final String text) {
        this.text = text;
        comment = isComment(text);
        if (comment) {
            return;
        }
        tokens = tokenize(text);
        sides[LEFT] = parseAdd();
        if (RELATIONS.contains(peek())) {
            relation = next();
            sides[RIGHT] = parseAdd();
        }
        if (!peek().isEmpty()) {
            throw new RuntimeException("Unexpected " + peek());
        }
        tokens = null;
        final Node left = sides[LEFT];
        if ("=".equals(relation) && left.op == 'f' && !isBuiltIn(left.text)) {
            boolean plain = true;
            for (final Node arg : left.args) {
                plain &= arg.op == 'v' && !parameters.contains(arg.text);
                parameters.add(arg.text);
            }
            if (plain) {
                definedName = left.text;
            } else {
                parameters.clear();
            }
        } else if ("=".equals(relation) && left.op == 'v' && !GRAPH_VARIABLES.contains(left.text) && !isConstant(left.text)) {
            definedName = left.text;
        }
        collectNames(left, sideNames[LEFT]);
        if (sides[RIGHT] != null) {
            collectNames(sides[RIGHT], sideNames[RIGHT]);
        }
        if (definedName == null) {
            names.addAll(sideNames[LEFT]);
        }
        names.addAll(sideNames[RIGHT]);
        names.removeAll(parameters);
    }

    public static boolean isComment(final String text) {
        return text != null && text.trim().startsWith("#");
    }

    private static boolean isBuiltIn(final String name) {
        return Evaluator.FUNCTIONS.contains(name) || name.equals("if") || name.equals("sum");
    }

    private static boolean isConstant(final String name) {
        return name.equals("pi") || name.equals("π") || name.equals("e");
    }

    private static List<String> tokenize(final String text) {
        final List<String> list = new ArrayList<>();
        final String s = text.stripTrailing();
        final Matcher m = TOKEN.matcher(s);
        for (int i = 0; i < s.length(); i = m.end()) {
            if (!m.region(i, s.length()).lookingAt()) {
                throw new RuntimeException("Unexpected " + s.substring(i).trim().charAt(0));
            }
            list.add(m.group(1));
        }
        return list;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new RuntimeException("Incomplete expression");
        }
        return tokens.get(pos++);
    }

    private void expect(final String token) {
        if (!peek().equals(token)) {
            throw new RuntimeException(pos < tokens.size() ? "Unexpected " + peek() : "Missing " + token);
        }
        pos++;
    }

    private Node parseCompare() {
        Node node = parseAdd();
        while (RELATIONS.contains(peek())) {
            final String op = next();
            node = new Node(op.equals("<=") ? 'l' : op.equals(">=") ? 'g' : op.charAt(0), null, node, parseAdd());
        }
        return node;
    }

    private Node parseAdd() {
        Node node = parseMul();
        while (peek().equals("+") || peek().equals("-")) {
            node = new Node(next().charAt(0), null, node, parseMul());
        }
        return node;
    }

    private Node parseMul() {
        Node node = parseUnary();
        while (true) {
            final String t = peek();
            if (t.equals("*") || t.equals("/")) {
                node = new Node(next().charAt(0), null, node, parseUnary());
            } else if (!t.isEmpty() && "+-^)<>=,".indexOf(t.charAt(0)) < 0) {
                node = new Node('*', null, node, parsePow()); // 2x, 2(x+1), (a+b)cos(t)
            } else {
                return node;
            }
        }
    }

    private Node parseUnary() {
        if (peek().equals("-")) {
            pos++;
            return new Node('~', null, parseUnary());
        } else if (peek().equals("+")) {
            pos++;
            return parseUnary();
        }
        return parsePow();
    }

    private Node parsePow() {
        final Node base = parsePrimary();
        if (peek().equals("^")) {
            pos++;
            return new Node('^', null, base, parseUnary());
        }
        return base;
    }

    private Node parsePrimary() {
        final String t = next();
        final char c = t.charAt(0);
        if (t.equals("(")) {
            final Node node = parseCompare();
            expect(")");
            return node;
        } else if (Character.isDigit(c) || c == '.') {
            return new Node('n', t);
        } else if (Character.isLetter(c) || c == '_') {
            if (peek().equals("(")) {
                pos++;
                final List<Node> args = new ArrayList<>();
                if (!peek().equals(")")) {
                    do {
                        args.add(parseCompare());
                    } while (peek().equals(",") && next() != null);
                }
                expect(")");
                return new Node('f', t, args.toArray(new Node[0]));
            }
            return new Node('v', t);
        }
        throw new RuntimeException("Unexpected " + t);
    }

    private static void collectNames(final Node node, final Set<String> set) {
        if (node.op == 'f' && node.text.equals("sum") && node.args.length == 4 && node.args[1].op == 'v') {
            final Set<String> inner = new LinkedHashSet<>();
            collectNames(node.args[0], inner);
            inner.remove(node.args[1].text);
            set.addAll(inner);
            collectNames(node.args[2], set);
            collectNames(node.args[3], set);
            return;
        }
        if ((node.op == 'v' && !isConstant(node.text)) || (node.op == 'f' && !isBuiltIn(node.text))) {
            set.add(node.text);
        }
        for (final Node arg : node.args) {
            collectNames(arg, set);
        }
    }

    public boolean isComment() {
        return comment;
    }

    /** f(x, ...) = ...: the line defines a function. */
    public boolean isFunction() {
        return definedName != null && sides[LEFT].op == 'f';
    }

    /** "=", "<", ">", "<=", ">=", or null for a plain expression. */
    public String getRelation() {
        return relation;
    }

    /** The variable or function this line defines (a in "a = 2", f in "f(x) = x^2"), or null. */
    public String getDefinedName() {
        return definedName;
    }

    /** The parameters of a function definition. */
    public List<String> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    /** Every name the line uses (variables and called functions), but a function's parameters. */
    public Set<String> getNames() {
        return Collections.unmodifiableSet(names);
    }

    /** Whether a side (LEFT or RIGHT) uses the name. */
    public boolean uses(final int side, final String name) {
        return sideNames[side].contains(name);
    }

    /** Whether a side is that name alone, like y in "y = x^2". */
    public boolean isName(final int side, final String name) {
        return sides[side] != null && sides[side].op == 'v' && sides[side].text.equals(name);
    }

    /**
     * Evaluates a side (LEFT, or RIGHT; a plain expression is its LEFT side) with the given
     * variable values and the names other lines define, over the current Evaluator's MathLib;
     * but in doubles when the values are doubles: a graph's points (apfloat's sin takes ms).
     */
    public Number evaluate(final int side, final Map<String, Number> variables) {
        final boolean doubles = !variables.isEmpty() && variables.values().iterator().next() instanceof Double;
        return evaluate(side, variables, doubles ? DOUBLE : Evaluator.getInstance().getMath());
    }

    public Number evaluate(final int side, final Map<String, Number> variables, final MathLib math) {
        if (sides[side] == null) {
            throw new RuntimeException(comment ? "A comment has no value" : "Missing side of " + text);
        }
        try {
            return eval(sides[side], math, variables, 0);
        } catch (StackOverflowError e) {
            throw new RuntimeException("Recursion is too deep");
        }
    }

    private static Number eval(final Node n, final MathLib m, final Map<String, Number> vars, final int depth) {
        switch (n.op) {
            case 'n': {
                final Object[] cache = n.cache[0]; // the number of the last MathLib
                if (cache == null || cache[0] != m) {
                    n.cache[0] = new Object[] {m, m.createNumber(n.text)};
                    return (Number) n.cache[0][1];
                }
                return (Number) cache[1];
            }
            case 'v': {
                final Number value = resolve(n.text, m, vars, depth);
                if (value == null) {
                    throw new RuntimeException("Unknown variable: " + n.text);
                }
                return value;
            }
            case 'f':
                return call(n, m, vars, depth);
            case '~':
                return m.negate(eval(n.args[0], m, vars, depth));
            default:
        }
        final Number a = eval(n.args[0], m, vars, depth), b = eval(n.args[1], m, vars, depth);
        return switch (n.op) {
            case '+' -> m.add(a, b);
            case '-' -> m.subtract(a, b);
            case '*' -> m.multiply(a, b);
            case '/' -> m.divide(a, b);
            case '^' -> m.pow(a, b);
            default -> {
                final int c = m.compare(a, b);
                final boolean r = n.op == '<' ? c < 0 : n.op == '>' ? c > 0 : n.op == 'l' ? c <= 0 : n.op == 'g' ? c >= 0 : c == 0;
                yield m.createNumber(r ? 1 : 0);
            }
        };
    }

    /** A variable's value, or null when no one defines the name. */
    private static Number resolve(final String name, final MathLib m, final Map<String, Number> vars, final int depth) {
        final Number value = vars.get(name);
        if (value != null) {
            return m.valueOf(value);
        } else if (isConstant(name)) {
            return m.constant(name.equals("e") ? "e" : "pi");
        }
        final FunctionManager manager = FunctionManager.getInstance();
        final MathExpression def = manager == null ? null : manager.getDefinition(name, -1);
        if (def == null) {
            return null;
        }
        checkDepth(depth);
        return eval(def.sides[RIGHT], m, vars, depth + 1);
    }

    private static void checkDepth(final int depth) {
        BigMath.checkCancel();
        if (depth >= MAX_DEPTH) {
            throw new RuntimeException("Recursion is too deep");
        }
    }

    private static Number call(final Node n, final MathLib m, final Map<String, Number> vars, final int depth) {
        final Node[] args = n.args;
        if (n.text.equals("if") && args.length == 3) {
            final boolean condition = m.compare(eval(args[0], m, vars, depth), m.zero()) != 0;
            return eval(args[condition ? 1 : 2], m, vars, depth);
        } else if (n.text.equals("sum") && args.length == 4 && args[1].op == 'v') {
            final Number to = eval(args[3], m, vars, depth), one = m.createNumber(1);
            final Map<String, Number> inner = new HashMap<>(vars);
            Number sum = m.zero();
            for (Number k = eval(args[2], m, vars, depth); m.compare(k, to) <= 0; k = m.add(k, one)) {
                BigMath.checkCancel();
                inner.put(args[1].text, k);
                sum = m.add(sum, eval(args[0], m, inner, depth));
            }
            return sum;
        } else if (isBuiltIn(n.text)) {
            if (args.length != 1) {
                throw new RuntimeException("Wrong arguments of " + n.text);
            }
            return m.function(n.text, eval(args[0], m, vars, depth));
        }
        final FunctionManager manager = FunctionManager.getInstance();
        final MathExpression def = manager == null ? null : manager.getDefinition(n.text, args.length);
        if (def != null) {
            checkDepth(depth);
            final Map<String, Number> inner = new HashMap<>(vars);
            for (int i = 0; i < args.length; i++) {
                inner.put(def.parameters.get(i), eval(args[i], m, vars, depth));
            }
            return eval(def.sides[RIGHT], m, inner, depth + 1);
        }
        final Number value = args.length == 1 ? resolve(n.text, m, vars, depth) : null;
        if (value == null) {
            throw new RuntimeException("Unknown function: " + n.text);
        }
        return m.multiply(value, eval(args[0], m, vars, depth)); // a(x+1) with a variable a
    }

    @Override
    public String toString() {
        return text;
    }
}
