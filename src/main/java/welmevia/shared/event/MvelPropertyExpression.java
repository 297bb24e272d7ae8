/*
 * Compiles a strongly typed MVEL expression over one input, arg1, and exposes it as both a
 * Converter and a Call, which evaluate the same compiled expression. The constructor checks the
 * expression's known result type against the expected one. The static call helpers compile a new
 * expression on every invocation, keyed to the source's runtime class.
 */
package welmevia.shared.event;

import welmevia.shared.predicate.Call;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;

import java.util.Collections;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.compiler.CompiledExpression;

public class MvelPropertyExpression<S, T> implements Converter<S, T>, Call<S, T> {

    private static final String ARG1 = "arg1";
    private final CompiledExpression compiledExpression;

    public static <S, T> MvelPropertyExpression<S, T> compile(Class<S> sourceType, String expression, Class<T> returnType) {
        return new MvelPropertyExpression<S, T>(sourceType, expression, returnType);
    }

    public static Object call(Object source, String expression) throws Exception {
        return call(source, expression, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static <S, T> T call(S source, String expression, Class<T> returnType) throws Exception {
        // A null source returns null without compiling, so errors in the expression go unreported
        // in that case.
        if (source == null) return null;
        // Uses the runtime class, so properties of subclasses are visible to the expression;
        // nothing is cached, so each call compiles again.
        MvelPropertyExpression<S, T> expr = compile((Class<S>) source.getClass(), expression, returnType);
        return expr.call(source);
    }

    public MvelPropertyExpression(Class<S> sourceType, String expression, Class<T> expectedReturnType) {
        ParserContext parserContext = new ParserContext();
        parserContext.setStrongTyping(true);
        parserContext.addInput(ARG1, sourceType);

        // Unlike MvelConverter and MvelEventPredicate, no "arg1." prefix is added, so the
        // expression must name arg1 itself.
        compiledExpression = (CompiledExpression) MVEL.compileExpression(expression, parserContext);
        final Class actualReturnType = compiledExpression.getKnownEgressType();
        // Construction fails with FatalException when ReflectUtil.isSubType(expectedReturnType,
        // actualReturnType) is false; the helper that takes no return type passes Object.class.
        if (ReflectUtil.isSubType(expectedReturnType, actualReturnType)) {
        } else {
            throw new FatalException(String.format("Expresion <%s>\"%s\" expected return %s, actual return %s",
                    sourceType.getSimpleName(), expression, expectedReturnType, actualReturnType));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T fromSource(S input) throws TransformException {
        // The cast is unchecked.
        return (T) MVEL.executeExpression(compiledExpression, Collections.singletonMap(ARG1, input));
    }

    @Override
    public T call(S input) throws Exception {
        return fromSource(input);
    }
}
