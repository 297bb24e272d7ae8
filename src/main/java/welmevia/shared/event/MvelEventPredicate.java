/*
 * An event predicate backed by a strongly typed MVEL expression over the event payload; it is
 * compiled once and checked at construction to yield a boolean.
 */
package welmevia.shared.event;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.util.FatalException;

import java.util.Collections;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.compiler.CompiledExpression;
import org.mvel2.compiler.ExpressionCompiler;

public class MvelEventPredicate<S> implements Predicate<Event> {

    private static final String ARG1 = "arg1";
    private final CompiledExpression compiledExpression;

    public MvelEventPredicate(Class<S> sourceType, String expression) {
        ParserContext parserContext = new ParserContext();
        parserContext.setStrongTyping(true);
        parserContext.addInput(ARG1, sourceType);
        // As in MvelConverter, the expression "active" becomes "arg1.active".
        String fullExpression = "arg1." + expression;
        compiledExpression = new ExpressionCompiler(fullExpression, parserContext).compile();
        Class returnType = compiledExpression.getKnownEgressType();
        // Any known result type other than Boolean or boolean fails construction with
        // FatalException, instead of failing later at match time.
        if (Boolean.class.equals(returnType) || boolean.class.equals(returnType)) {
        } else {
            throw new FatalException(String.format("Expresion \"%s\" does not return Boolean, returns %s", expression, returnType));
        }
    }

    @Override
    public boolean matches(Event event) {
        // arg1 is bound to the payload, not to the Event, so sourceType must describe the
        // payload's class.
        return (Boolean) MVEL.executeExpression(compiledExpression, Collections.singletonMap(ARG1, event.getPayload()));
    }
}
