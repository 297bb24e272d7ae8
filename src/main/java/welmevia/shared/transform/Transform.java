/*
 * A two-way, serializable conversion between S and R that also exposes its source and result
 * classes.
 */
package welmevia.shared.transform;

import java.io.Serializable;

/**
 * A Transform To go from S to R and from R o S
 * <p/>
 * 
 */
public interface Transform<S, R> extends BiConverter<S, R>, Serializable {

    /**
     * NULL returns values unchanged in both directions, declares Object as both source and result
     * type, and prints as NullTransform.
     */
    static final Transform NULL = new Transform() {

        @Override
        public Class getSourceType() {
            return Object.class;
        }

        @Override
        public Class getResultType() {
            return Object.class;
        }

        @Override
        public Object fromSource(Object instance) throws TransformException {
            return instance;
        }

        @Override
        public Object toSource(Object value) throws TransformException {
            return value;
        }

        @Override
        public String toString() {
            return "NullTransform";
        }
    };

    Class<S> getSourceType();

    Class<R> getResultType();

    R fromSource(S instance) throws TransformException;

    S toSource(R value) throws TransformException;
}
