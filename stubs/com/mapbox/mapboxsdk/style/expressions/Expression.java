// Stand-in for com.mapbox.mapboxsdk.style.expressions.Expression (Mapbox Maps SDK 9.2.1, not served here).
// Holds the operator and its arguments; matches(feature) evaluates the operators declared here against a
// feature's properties (the stand-in map uses it for layer filters, where the SDK evaluates natively).
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Arrays;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    private static final class ExpressionLiteral extends Expression {
        private final Object literal;

        ExpressionLiteral(Object literal) {
            super("literal");
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal instanceof String ? "\"" + literal + "\"" : String.valueOf(literal);
        }
    }

    /**
     * Only numbers have a public literal factory here; the SDK also has literal overloads for
     * strings, booleans and objects.
     */
    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression get(String input) {
        return new Expression("get", new ExpressionLiteral(input));
    }

    public static Expression has(String string) {
        return new Expression("has", new ExpressionLiteral(string));
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Expression lt(Expression compareOne, Expression compareTwo) {
        return new Expression("<", compareOne, compareTwo);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    /** True when this expression, used as a filter, evaluates to true for the feature. */
    public boolean matches(Feature feature) {
        return Boolean.TRUE.equals(evaluate(feature));
    }

    Object evaluate(Feature feature) {
        if (this instanceof ExpressionLiteral) {
            return ((ExpressionLiteral) this).literal;
        }
        JsonObject properties = feature.properties();
        switch (operator) {
            case "get": {
                Object key = arguments[0].evaluate(feature);
                JsonElement value = properties != null ? properties.get(String.valueOf(key)) : null;
                // Object and array values give null here, whereas the style spec's get returns
                // them, so a filter on them never matches.
                if (value == null || !value.isJsonPrimitive()) {
                    return null;
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isNumber()) return primitive.getAsDouble();
                if (primitive.isBoolean()) return primitive.getAsBoolean();
                return primitive.getAsString();
            }
            case "has": {
                Object key = arguments[0].evaluate(feature);
                return properties != null && properties.has(String.valueOf(key));
            }
            case "all": {
                for (Expression argument : arguments) {
                    if (!Boolean.TRUE.equals(argument.evaluate(feature))) {
                        return false;
                    }
                }
                return true;
            }
            case ">=":
            case "<": {
                Object left = arguments[0].evaluate(feature);
                Object right = arguments[1].evaluate(feature);
                if (left instanceof Number && right instanceof Number) {
                    double a = ((Number) left).doubleValue();
                    double b = ((Number) right).doubleValue();
                    return operator.equals(">=") ? a >= b : a < b;
                }
                if (left instanceof String && right instanceof String) {
                    int c = ((String) left).compareTo((String) right);
                    return operator.equals(">=") ? c >= 0 : c < 0;
                }
                // Mixed or missing operand types give false here; the style spec treats operands
                // of different types as an evaluation error.
                return false;
            }
            case "to-number": {
                Object value = arguments[0].evaluate(feature);
                if (value instanceof Number) return ((Number) value).doubleValue();
                if (value instanceof Boolean) return (Boolean) value ? 1.0 : 0.0;
                if (value == null) return 0.0;
                try {
                    return Double.parseDouble(String.valueOf(value));
                } catch (NumberFormatException e) {
                    // An unparseable string yields null here, which makes later comparisons false;
                    // in the style spec to-number raises an evaluation error.
                    return null;
                }
            }
            case "to-string": {
                Object value = arguments[0].evaluate(feature);
                if (value == null) return "";
                if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                    return String.valueOf(((Double) value).longValue());
                }
                return String.valueOf(value);
            }
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append("\"");
        for (Expression argument : arguments) {
            builder.append(", ").append(argument);
        }
        return builder.append("]").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Expression that = (Expression) o;
        return operator.equals(that.operator) && Arrays.equals(arguments, that.arguments)
                && (!(this instanceof ExpressionLiteral)
                || String.valueOf(((ExpressionLiteral) this).literal).equals(String.valueOf(((ExpressionLiteral) that).literal)));
    }

    @Override
    public int hashCode() {
        return 31 * operator.hashCode() + Arrays.hashCode(arguments);
    }
}
