/*
 * Adapts a one-way conversion into the transform framework: toTransformChecked wraps the
 * subclass's serialize method in a ConverterTransform. Each conversion creates a fresh
 * SNodeBuilder bound to the requesting transformer, calls serialize with it, and returns the
 * resulting node's model.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.ConverterTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.transform.TypedTransformFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Partial serializer is a serializer which only converts instances of the source type into a
 * model and does not support deserialization.
 */

public abstract class PartialSerializerAdaptor<T> extends TypedTransformFactory<T, SModel> {
  public PartialSerializerAdaptor(Class<T> sourceType) {
    super(sourceType, SModel.class);
  }

  @Override
  public final Transform toTransformChecked(
      @NotNull final Transformer transformer,
      @NotNull Class sourceType,
      @NotNull Class resultType) {
    return new ConverterTransform<>(sourceType, resultType,
            new Converter<T, SModel>() {
              @Override
              public SModel fromSource(T input) throws TransformException {
                SNodeBuilder builder = new SNodeBuilder(transformer);
                SNode node = PartialSerializerAdaptor.this.serialize(builder, input);
                // A null node from serialize becomes SModel.NULL rather than a null result.
                if (node == null) {
                  return SModel.NULL;
                }
                return node.getModel();
              }

              @Override
              public String toString() {
                // Uses the sourceType argument passed to toTransformChecked, not the type given to
                // the constructor.
                return "PartialSerializerAdaptor.Converter(" + sourceType.getSimpleName() +
                        "->SNode)";
              }
            });
  }

  /**
   * Implementations build their node with the supplied builder; returning null is allowed and
   * yields SModel.NULL.
   */
  public abstract SNode serialize(@NotNull SNodeBuilder builder, T source)
      throws TransformException;

  @Override
  public String toString() {
    return String.format("PartialSerializer(%s)", getSourceType().getSimpleName());
  }
}
