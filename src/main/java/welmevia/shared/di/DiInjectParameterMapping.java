/*
 * Maps parameters annotated with DiInject to a FactorySourceParameterMapping backed by a
 * DiFactorySource over one store. The store comes from a context's newStore or a session's store.
 * Each mapped parameter is later looked up by the annotation key and the parameter's declared
 * type.
 */
package welmevia.shared.di;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.parameter.FactorySourceParameterMapping;
import welmevia.shared.reflect.parameter.ParameterMapper;
import welmevia.shared.reflect.parameter.ParameterMapping;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.SString;

public class DiInjectParameterMapping implements ParameterMapper {

	private final DiAdaptorStore store;

	public static DiInjectParameterMapping fromContext(DiContext context) {
		return new DiInjectParameterMapping(context.newStore());
	}

	public static DiInjectParameterMapping fromSession(DiSession session) {
		return new DiInjectParameterMapping(session.getStore());
	}

	public DiInjectParameterMapping(DiAdaptorStore store) {
		this.store = store;
	}

	@Override
	public ParameterMapping mapParameter(Parameter parameter) {
		DiInject ann = parameter.getAnnotation(DiInject.class);
		// Parameters without the annotation get no mapping.
		if(ann == null) {
			return null;
		}
		// Whitespace is trimmed, and an empty result becomes null through toStringIfEmptyNull, so
		// @DiInject(" ") and a bare @DiInject look up the same way.
		SString key = SString.wrap(ann.value()).trim();

		// No default is given, so lookups go through getInstance rather than tryInstance.
		FactorySource factorySource = new DiFactorySource(store, new DiKeyTuple(key.toStringIfEmptyNull(), parameter.getType()));
		return new FactorySourceParameterMapping(parameter, factorySource);
	}
}
