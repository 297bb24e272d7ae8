/*
 * Adapts any type to DStat through a Transform whose result is numeric. fromSource runs the
 * transform forward and widens the result to a double. toSource first narrows the double to the
 * transform's result type and then runs the transform in reverse. The static helpers look up a
 * registered transform for a type and reject one that is missing or not numeric, so constructing
 * through them fails early rather than on the first sample.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.NumberUtil;

public  class TransformDStat<T, D> extends DStat<T, D> {

            private final Transform<T, Number> transform;

            public TransformDStat(int topSize,Object id, Transform<T, ? extends Number> transform) {
                        super(topSize,id);
                        // The unchecked cast is needed because the constructor accepts any Number
                        // subtype while the field is typed to Number.
                        this.transform = (Transform<T, Number>) transform;
            }

            @Override
            protected double fromSource(T source) {
                        try {
                                    Number number = transform.fromSource(source);

                                    // A null result counts as a 0 sample, so it still raises the
                                    // count and can pull the minimum down to 0.
                                    if (number == null) {
                                                return 0;
                                    }
                                    return number.doubleValue();
                        } catch (TransformException ex) {
                                    // Wrapped unchecked because the overridden method cannot
                                    // declare TransformException; the sample is not recorded since
                                    // DStat converts before updating.
                                    throw new RuntimeException(ex);
                        }
            }

            @Override
            protected T toSource(double value) {
                        // The double is first converted to the transform's declared result type,
                        // for example a Long for the TimeDelta transform, before it is converted
                        // back.
                        Number number = NumberUtil.convert(value, transform.getResultType());

                        try {
                                    return transform.toSource(number);
                        } catch (TransformException e) {
                                    e.printStackTrace();
                                    // A failed reverse transform returns null, so getters such as
                                    // getMean can return null instead of throwing.
                                    return null;
                        }
            }

            public Transform<T, Number> getTransform() {
                        return transform;
            }



            /**
             * Builds a stat whose transform is checked by transformForValue, so an unsupported
             * type fails here rather than on the first sample.
             */
            public static <T,D> DStat<T,D> forValueAnnotation(int topSize,Object id, Class<T> type) {
                        Transform transform=transformForValue(type);
                        return new TransformDStat<T,D>(topSize,id,transform);
            }
            public static <T> Transform<T, Number> transformForValue(Class<T> type) {
                        Transform transform=TransformUtil.findTransform(type);
                        if (transform == null) {
                                    throw new IllegalArgumentException("Transform could not be found for " + type);
                        }
                        // The transform is rejected unless its result type is numeric, since
                        // fromSource relies on Number.doubleValue.
                        if (!NumberUtil.isNumberType(transform.getResultType())) {
                                    throw new IllegalArgumentException("Transform could must return a number type for " + type);
                        }
                        return transform;
            }

}
