/*
 * Composes two converters, so input runs through ab and its result through bc. add appends a stage
 * by nesting the current chain as the first half. toString flattens nested chains into one
 * parenthesised sequence.
 */
package welmevia.shared.transform;

/**
 * ConverterChain
 * 
 */      
public class ConverterChain<A,B,C> implements Converter<A,C> {
    
    public static <A,B,C> ConverterChain<A, B, C> wrap(Converter<A,B> ab, Converter<B,C> bc){
        return new ConverterChain<A, B, C>(ab, bc);
    }
    
    public final Converter<A,B> ab;
    public final Converter<B,C> bc;
    

    public ConverterChain(Converter<A, B> ab, Converter<B, C> bc) {
        this.ab = ab;
        this.bc = bc;
    }

    @Override
    public C fromSource(A input) throws TransformException {
        B b = ab.fromSource(input);
        return bc.fromSource(b);
    }
    
    /**
     * If this chain converts A to B to C, add(cd) returns a chain whose ab is this chain, so
     * conversion runs A to B to C to D.
     */
    public <D> ConverterChain<A,C,D> add(Converter<C,D> cd){
        return new ConverterChain<A,C,D>(this,cd);
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        toStringInner(builder);
        builder.append(")");
        return builder.toString();
    }
    
    /**
     * Recurses into nested chains without adding their own parentheses, so wrap(x,y).add(z) prints
     * as (x>>y>>z) rather than ((x>>y)>>z).
     */
    private void toStringInner(StringBuilder builder) {
        if (ab instanceof ConverterChain) {
            ((ConverterChain) ab).toStringInner(builder);
        } else {
            builder.append(ab.toString());
        }
        builder.append(">>");
        if (bc instanceof ConverterChain) {
            ((ConverterChain) bc).toStringInner(builder);
        } else {
            builder.append(bc.toString());
        }
    }

    
    

}
