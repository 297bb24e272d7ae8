/*
 * Compiles an MVEL property expression once, with strong typing and a single input arg1 of
 * sourceType. fromSource then evaluates it against each source object and converts the value to
 * resultType.
 */
package welmevia.shared.event;

import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;

import java.util.Collections;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;

public class MvelConverter<S, R> implements Converter<S, R> {
    private final Object expression;
    private final Class<R> resultType;
    private static final String ARG1 = "arg1";

    public MvelConverter(Class<S> sourceType, Class<R> resultType, String expression) {
        ParserContext parserContext = new ParserContext();
        parserContext.setStrongTyping(true);
        parserContext.addInput(ARG1, sourceType);
        // The caller supplies only the path after the input: the expression "name" becomes
        // "arg1.name".
        String fullExpression = "arg1." + expression;
        this.expression = MVEL.compileExpression(fullExpression, parserContext);
        this.resultType = resultType;
    }

    public R fromSource(S instance) throws TransformException {
        return MVEL.executeExpression(expression, Collections.singletonMap(ARG1, instance), resultType);
    }
}
