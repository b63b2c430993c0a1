/*
 * Parses an equation line into a tree of Node records, using a recursive-descent parser over regex
 * tokens, and then evaluates either side on demand with any MathLib. A name that is not a
 * constant, a built-in or a given variable is resolved by asking FunctionManager for the line that
 * defines it, so evaluating one line can recursively evaluate others, bounded by MAX_DEPTH and a
 * StackOverflowError catch. The constructor also detects definitions such as "a = 2" or "f(x, y) =
 * x*y" and records the name and parameters that FunctionManager and Function read.
 */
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

/** One equation line (an expression, or two sides joined by = < > <= >=) parsed once into a tree for the many evaluations of a graph. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MathExpression {
    public static final int LEFT = 0, RIGHT = 1;
    // Counts nested applications of defined lines in apply, not the depth of the tree; reaching it
    // ends evaluation with "Recursion is too deep".
    public static final int MAX_DEPTH = 400;
    // A line with one of these alone on its left, such as "y = x^2", is not taken as defining a
    // variable.
    public static final List<String> GRAPH_VARIABLES = List.of("x", "y", "z", "t", "s", "r", "θ", "φ");
    // A number (E only upper-case, so that 2e is 2 times e), a name, a letter like π, an operator.
    private static final Pattern TOKEN = Pattern.compile("\\s*((\\d+\\.?\\d*|\\.\\d+)(E[-+]?\\d+)?(?![.\\d])|[A-Za-z_]\\w*|\\p{L}|<=|>=|[-+*/^()<>=,])");
    private static final DoubleMathLib DOUBLE = new DoubleMathLib();
    private static final List<String> RELATIONS = List.of("=", "<", ">", "<=", ">=");

    private final String text;
    private final Node[] sides = new Node[2];
    private String relation;
    private String definedName;
    private final List<String> parameters = new ArrayList<>();
    private List<String> tokens;
    private int pos;

    /** op: 'n' number, 'v' name, 'f' call, '~' negation, '<' any comparison (text: which), else the operator. */
    private record Node(char op, String text, Node[] args, Double value) {
        Node(final char op, final String text, final Node... args) {
            // Number nodes turn their text into a Double once, so double evaluation reuses it; the
            // token forms TOKEN yields, like "2.", ".5" and "1E-3", are all accepted by
            // Double.valueOf.
            this(op, text, args, op == 'n' ? Double.valueOf(text) : null);
        }
    }

    /** Parses text; a RuntimeException with a message for the user when it is not valid. */
    public MathExpression(final String text) {
        this.text = text;
        if (isComment(text)) {
            // A comment keeps no tree: both sides stay null, so evaluating it throws "A comment
            // has no value".
            return;
        }
        tokens = new ArrayList<>();
        final String s = text.stripTrailing();
        final Matcher m = TOKEN.matcher(s);
        // Each match must start exactly at i, with leading spaces inside the match; trailing
        // spaces were stripped beforehand because a lone space would not match.
        for (int i = 0; i < s.length(); i = m.end()) {
            if (!m.region(i, s.length()).lookingAt()) {
                throw new RuntimeException("Unexpected " + s.substring(i).trim().charAt(0));
            }
            tokens.add(m.group(1));
        }
        // The top level allows one relation joining two sides; relations inside parentheses or
        // arguments go through parseCompare and become '<' nodes valued 1 or 0.
        sides[LEFT] = parseAdd();
        if (RELATIONS.contains(peek())) {
            relation = next();
            sides[RIGHT] = parseAdd();
        }
        // Leftover tokens are rejected, such as the second = in "a = b = c".
        if (!peek().isEmpty()) {
            throw new RuntimeException("Unexpected " + peek());
        }
        tokens = null;
        final Node left = sides[LEFT];
        // An = line defines when its left side is a call of a non-built-in name, or a lone name
        // other than a graph variable or constant. A lone name has no args, so parameters stays
        // empty and it defines a variable; a call needs each argument to be a distinct plain name.
        if ("=".equals(relation) && (left.op == 'f' ? !isBuiltIn(left.text) : left.op == 'v' && !GRAPH_VARIABLES.contains(left.text) && !isConstant(left.text))) {
            for (final Node arg : left.args) {
                parameters.add(arg.op == 'v' && !parameters.contains(arg.text) ? arg.text : null);
            }
            if (parameters.contains(null)) {
                parameters.clear(); // f(2) = 4 or f(x, x) = 1 defines nothing
            } else {
                definedName = left.text;
            }
        }
    }

    public static boolean isComment(final String text) {
        return text != null && text.trim().startsWith("#");
    }

    private static boolean isBuiltIn(final String name) {
        return Evaluator.FUNCTIONS.contains(name) || name.equals("if") || name.equals("sum");
    }

    // Needs exactly four arguments with a plain name second, as in sum(k^2, k, 1, 10); any other
    // sum call reaches the built-in branch of call.
    private static boolean isSum(final Node n) {
        return n.op == 'f' && n.text.equals("sum") && n.args.length == 4 && n.args[1].op == 'v';
    }

    private static boolean isConstant(final String name) {
        return name.equals("pi") || name.equals("π") || name.equals("e");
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

    private boolean accept(final String token) {
        if (!peek().equals(token)) {
            return false;
        }
        pos++;
        return true;
    }

    private void expect(final String token) {
        if (!accept(token)) {
            throw new RuntimeException(pos < tokens.size() ? "Unexpected " + peek() : "Missing " + token);
        }
    }

    private Node parseCompare() {
        Node node = parseAdd();
        while (RELATIONS.contains(peek())) {
            // Chains left to right: a < b < c compares (a < b), which is 1 or 0, with c.
            node = new Node('<', next(), node, parseAdd());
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
                // Any token that can start a factor continues the product, bound through parsePow;
                // "-" is excluded, so "2 -3" still subtracts, and "2 x^2" is 2*(x^2).
                node = new Node('*', null, node, parsePow()); // 2x, 2(x+1), (a+b)cos(t)
            } else {
                return node;
            }
        }
    }

    private Node parseUnary() {
        if (accept("-")) {
            // The minus takes the whole power after it, so -2^2 is -(2^2) = -4.
            return new Node('~', null, parseUnary());
        }
        return accept("+") ? parseUnary() : parsePow();
    }

    private Node parsePow() {
        final Node base = parsePrimary();
        // The exponent goes through parseUnary, so power is right-associative and may carry a
        // sign: 2^3^2 is 2^9 = 512 and 2^-1 is 0.5.
        return accept("^") ? new Node('^', null, base, parseUnary()) : base;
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
        } else if (!Character.isLetter(c) && c != '_') {
            throw new RuntimeException("Unexpected " + t);
        } else if (!accept("(")) {
            return new Node('v', t);
        }
        final List<Node> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(parseCompare());
            } while (accept(","));
            expect(")");
        }
        return new Node('f', t, args.toArray(new Node[0]));
    }

    private static void collectNames(final Node node, final Set<String> set) {
        // The index name is bound inside the sum, so it is removed from the summand's names only;
        // the bounds keep theirs. sum(k*a, k, 1, n) gives a and n.
        if (isSum(node)) {
            final Set<String> inner = new LinkedHashSet<>();
            collectNames(node.args[0], inner);
            inner.remove(node.args[1].text);
            set.addAll(inner);
            collectNames(node.args[2], set);
            collectNames(node.args[3], set);
            return;
        }
        // Constants and built-in functions are not names to define or solve for.
        if ((node.op == 'v' && !isConstant(node.text)) || (node.op == 'f' && !isBuiltIn(node.text))) {
            set.add(node.text);
        }
        for (final Node arg : node.args) {
            collectNames(arg, set);
        }
    }

    public boolean isComment() {
        return isComment(text);
    }

    public boolean isFunction() {
        return definedName != null && sides[LEFT].op == 'f';
    }

    public String getRelation() {
        return relation;
    }

    public String getDefinedName() {
        return definedName;
    }

    public List<String> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    private Set<String> names(final int side) {
        final Set<String> set = new LinkedHashSet<>();
        if (sides[side] != null) {
            collectNames(sides[side], set);
        }
        return set;
    }

    /** The names the line uses, but what it defines and a function's parameters. */
    public Set<String> getNames() {
        // For a definition, only the right side's names count, less the parameters; "f(x) = a*x"
        // gives just a.
        final Set<String> set = definedName == null ? names(LEFT) : new LinkedHashSet<>();
        set.addAll(names(RIGHT));
        set.removeAll(parameters);
        return set;
    }

    public boolean uses(final int side, final String name) {
        return names(side).contains(name);
    }

    /** Whether a side is the name alone, like y in "y = x^2". */
    public boolean isName(final int side, final String name) {
        return sides[side] != null && sides[side].op == 'v' && sides[side].text.equals(name);
    }

    /** A side (a plain expression is its LEFT) in the Evaluator's MathLib, or in doubles for a graph's points (apfloat's sin takes ms). */
    public Number evaluate(final int side, final Map<String, Number> variables) {
        // Only the first variable's type decides, so a map whose first value is a Double is
        // evaluated in doubles; an empty map always uses the Evaluator's MathLib.
        final boolean doubles = !variables.isEmpty() && variables.values().iterator().next() instanceof Double;
        return evaluate(side, variables, doubles ? DOUBLE : Evaluator.getInstance().getMath());
    }

    public Number evaluate(final int side, final Map<String, Number> variables, final MathLib math) {
        if (sides[side] == null) {
            throw new RuntimeException(isComment() ? "A comment has no value" : "Missing side of " + text);
        }
        try {
            return eval(sides[side], math, variables, 0);
        } catch (StackOverflowError e) {
            throw new RuntimeException("Recursion is too deep");
        }
    }

    private static Number eval(final Node n, final MathLib m, final Map<String, Number> vars, final int depth) {
        switch (n.op) {
            case 'n':
                return m instanceof DoubleMathLib ? n.value : m.createNumber(n.text); // parsed once for a graph's many points
            case 'v':
                final Number value = resolve(n, m, vars, depth);
                if (value == null) {
                    throw new RuntimeException("Unknown variable: " + n.text);
                }
                return value;
            case 'f':
                return call(n, m, vars, depth);
            case '~':
                return m.negate(eval(n.args[0], m, vars, depth));
            default:
        }
        // Both operands are evaluated first, left then right; a comparison node gives 1 for true
        // and 0 for false in the current MathLib.
        final Number a = eval(n.args[0], m, vars, depth), b = eval(n.args[1], m, vars, depth);
        return switch (n.op) {
            case '+' -> m.add(a, b);
            case '-' -> m.subtract(a, b);
            case '*' -> m.multiply(a, b);
            case '/' -> m.divide(a, b);
            case '^' -> m.pow(a, b);
            default -> m.createNumber(holds(n.text, m.compare(a, b)) ? 1 : 0);
        };
    }

    private static boolean holds(final String relation, final int c) {
        // With c the sign from compare, "<=" holds for c < 0 and c = 0, ">" only for c > 0, and
        // "=" only for c = 0.
        return relation.contains("=") && c == 0 || relation.contains("<") && c < 0 || relation.contains(">") && c > 0;
    }

    public boolean holds() {
        final MathLib m = Evaluator.getInstance().getMath();
        return holds(relation, m.compare(evaluate(LEFT, Map.of(), m), evaluate(RIGHT, Map.of(), m)));
    }

    /** The value of the variable n.text, or null. */
    private static Number resolve(final Node n, final MathLib m, final Map<String, Number> vars, final int depth) {
        // Given variables come first, then constants, then a line defining a variable, so a
        // variable or sum index named e shadows the constant.
        final Number value = vars.get(n.text);
        if (value != null) {
            return m.valueOf(value);
        } else if (isConstant(n.text)) {
            return m.constant(n.text.equals("e") ? "e" : "pi");
        }
        return apply(n, -1, m, vars, depth);
    }

    /** The value of the line defining n.text (arity as in FunctionManager.getDefinition) at n's arguments, or null. */
    private static Number apply(final Node n, final int arity, final MathLib m, final Map<String, Number> vars, final int depth) {
        final FunctionManager manager = FunctionManager.getInstance();
        final MathExpression def = manager == null ? null : manager.getDefinition(n.text, arity);
        if (def == null) {
            return null;
        }
        BigMath.checkCancel();
        if (depth >= MAX_DEPTH) {
            throw new RuntimeException("Recursion is too deep");
        }
        // A definition without parameters shares the caller's map; otherwise a copy receives the
        // parameter values, so they do not leak back to the caller.
        final Map<String, Number> inner = def.parameters.isEmpty() ? vars : new HashMap<>(vars);
        for (int i = 0; i < def.parameters.size(); i++) {
            // Arguments are evaluated in the caller's variables at the same depth; n.args has one
            // entry per parameter because getDefinition matched the arity.
            inner.put(def.parameters.get(i), eval(n.args[i], m, vars, depth));
        }
        return eval(def.sides[RIGHT], m, inner, depth + 1);
    }

    private static Number call(final Node n, final MathLib m, final Map<String, Number> vars, final int depth) {
        final Node[] args = n.args;
        if (n.text.equals("if") && args.length == 3) {
            // Evaluates only the chosen branch: a nonzero condition picks the second argument and
            // zero picks the third, so if(x, 1/x, 0) never evaluates 1/x when x is 0.
            return eval(args[m.compare(eval(args[0], m, vars, depth), m.zero()) != 0 ? 1 : 2], m, vars, depth);
        } else if (isSum(n)) {
            final Number to = eval(args[3], m, vars, depth), one = m.createNumber(1);
            final Map<String, Number> inner = new HashMap<>(vars);
            Number sum = m.zero();
            // k starts at the lower bound and steps by 1 while k <= to, so sum(k, k, 1, 3) gives
            // 6; an upper bound below the lower gives zero, and from 0.5 to 2 the terms are at 0.5
            // and 1.5.
            for (Number k = eval(args[2], m, vars, depth); m.compare(k, to) <= 0; k = m.add(k, one)) {
                BigMath.checkCancel();
                // The index goes into a copy of the variables, so an outer variable of the same
                // name is shadowed only inside the summand.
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
        final Number result = apply(n, args.length, m, vars, depth);
        if (result != null) {
            return result;
        }
        // resolve also finds given variables, so with x given, x(2) is 2 times x.
        final Number value = args.length == 1 ? resolve(n, m, vars, depth) : null;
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
