package app.html;

/**
 * Arithmetic on the calculator's expressions: numbers joined by the operators "+", "\u2212"
 * (minus), "\u00D7" (times) and "\u00F7" (divide). A sign may also stand before a number, as in
 * "\u22125" or "2\u00D7\u22123".
 */
public class NumberUtils {
    /**
     * The ASCII "-", "*" and "/" are accepted beside the display signs.
     */
    private static final String OPERATORS = "+\u2212-\u00D7\u00F7*/";

    private static boolean isOperator(char c) {
        return OPERATORS.indexOf(c) >= 0;
    }

    /**
     * "+" and the minus signs, which may also start a number.
     */
    public static boolean isSignOperator(String operator) {
        return operator != null && (operator.equals("+") || operator.equals("\u2212") || operator.equals("-"));
    }

    public static boolean endsWithOperator(String expression) {
        return StringUtils.isNotEmpty(expression) && isOperator(expression.charAt(expression.length() - 1));
    }

    /**
     * True for non-empty text made only of digits, dots and operators.
     */
    public static boolean isExpression(String text) {
        // Checks characters only, not form: "1++" passes here but evaluate rejects it.
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c) && c != '.' && !isOperator(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates the expression with times and divide before plus and minus, left to right, e.g.
     * "2+3\u00D74" gives 14. Throws IllegalArgumentException for text that is not a complete
     * expression and ArithmeticException for a division by zero.
     */
    public static double evaluate(String expression) {
        Parser parser = new Parser(expression);
        double result = parser.parseSum();
        // Catches text left over after a complete expression, such as "2 3" or "4)".
        if (parser.pos != expression.length()) {
            throw new IllegalArgumentException("Unexpected character at " + parser.pos + ": " + expression);
        }
        return result;
    }

    private static class Parser {
        private final String text;
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        private char peek() {
            // The 0 char past the end is neither a digit nor an operator, which ends every loop.
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        double parseSum() {
            double value = parseProduct();
            while (true) {
                char c = peek();
                if (c == '+') {
                    pos++;
                    // Left to right: "8-3-2" gives 3, not 7.
                    value += parseProduct();
                } else if (c == '\u2212' || c == '-') {
                    pos++;
                    value -= parseProduct();
                } else {
                    return value;
                }
            }
        }

        double parseProduct() {
            double value = parseSigned();
            while (true) {
                char c = peek();
                if (c == '\u00D7' || c == '*') {
                    pos++;
                    value *= parseSigned();
                } else if (c == '\u00F7' || c == '/') {
                    pos++;
                    double divisor = parseSigned();
                    // Double division would give infinity or NaN rather than fail, so zero is
                    // rejected here.
                    if (divisor == 0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        double parseSigned() {
            char c = peek();
            if (c == '+') {
                pos++;
                // Signs may stack: "--5" gives 5 and "2*-3" gives -6.
                return parseSigned();
            }
            if (c == '\u2212' || c == '-') {
                pos++;
                return -parseSigned();
            }
            return parseNumber();
        }

        double parseNumber() {
            int start = pos;
            // Several dots are taken in; "1.2.3" or "." then fails in parseDouble with
            // NumberFormatException, which is an IllegalArgumentException.
            while (Character.isDigit(peek()) || peek() == '.') {
                pos++;
            }
            if (start == pos) {
                // Reached for empty text or for an operator with no number after it.
                throw new IllegalArgumentException("Number expected at " + start + ": " + text);
            }
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}
