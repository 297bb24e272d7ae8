/*
 * Builds, by reflection over a class annotated with RmiResponseObject, a two-way mapping between
 * instances of that class and an HTTP response. The constructor picks a constructor to use, then
 * scans for RmiMessage and RmiStatusCode setters and getters and fills two action lists. Four
 * found flags are shared across these scans, so a later binding for a role that is already bound
 * throws. fromResponse builds an instance from the constructor arguments and then runs the setter
 * actions. toResponse runs the getter actions into an RmiResponse. The allowed status codes come
 * from the annotation's value.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.collection.IntegerSeries;
import welmevia.shared.functor.Functor;
import welmevia.shared.functor.MethodFunctor;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ParameterFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiResponseObject;
import welmevia.shared.rmi.RmiStatusCode;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializer;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RmiResponseObjectDefinition implements Serializable {

	/**
	 * Filled in scan order, and run in that order by fromResponse and toResponse.
	 */
	private final List<FromResponseAction> fromResponseActions = new ArrayList<>(3);
	private final List<ToResponseAction> toResponseActions = new ArrayList<>(3);

	private final ConstructorHandler constructorHandler;
	private final RmiContext context;

	private final Class type;

	/**
	 * Status codes this type accepts, checked by isAllowedStatusCode.
	 */
	private final IntegerSeries allowedStatusCodes = new IntegerSeries();

	/**
	 * Shared by the find methods: the constructor scan sets the setter flags, and the later scans
	 * check them before binding a method.
	 */
	private boolean messageSetterFound = false, messageGetterFound = false, codeSetterFound = false, codeGetterFound = false;

	public RmiResponseObjectDefinition(RmiContext context, Class type) {
		this.type = type;
		this.context = context;

		// Checked first because findAllowedStatusCodes reads the annotation without a null check.
		if (!type.isAnnotationPresent(RmiResponseObject.class)) {
			throw new IllegalArgumentException(
				String.format("Class, %s, must be annotated with %s", type.getSimpleName(), RmiResponseObject.class.getSimpleName()));
		}

		// Must run before the property scans, since it sets messageSetterFound and
		// codeSetterFound, which those scans check to reject a second binding.
		constructorHandler = findConstructor(type);
		findInputStreamMessageProperties(type);
		findObjectMessageProperties(type);
		findStatusCodeProperties(type);

		findAllowedStatusCodes(type);
	}

	public boolean isAllowedStatusCode(int code) {
		return allowedStatusCodes.isContained(code);
	}

	public Class getHandledType() {
		return type;
	}

	/**
	 * Constructor arguments are read first, then each setter action runs; because of the found
	 * flags, the body is bound either by the constructor or by one setter, not both.
	 */
	public Object fromResponse(HttpResponse response) throws IOException, DeserializeException {

		Object instance = constructorHandler.newInstance(response);

		for (FromResponseAction setter : fromResponseActions) {
			setter.fromRespons(instance, response);
		}

		return instance;
	}

	public void toResponse(Object instance, RmiResponse response) throws IOException {

		// Without a status code getter, a series that holds a single value supplies its low end as
		// the status. Otherwise the status is set only by a getter action, if there is one.
		if (!codeGetterFound && allowedStatusCodes.isSingleValue()) {
			response.setStatusCode(allowedStatusCodes.getLow());
		}

		for (ToResponseAction getter : toResponseActions) {
			getter.toResponse(instance, response);
		}
	}

	@Override
	public String toString() {
		return String.format("RmiResponseObject(%s, %s)", type.getSimpleName(), allowedStatusCodes);
	}

	private ConstructorHandler findConstructor(Class type) {

		// Prefers the first constructor whose parameters all carry RmiMessage or RmiStatusCode. If
		// there is none it falls back to a no-arg constructor, and with neither it throws.
		Constructor constructor = new ConstructorFinder().whereAllParameters(new ParameterFinder().whereAnnotated(RmiMessage.class).or()
			.whereAnnotated(RmiStatusCode.class)).findFirst(type);

		if (constructor == null) {
			constructor = new ConstructorFinder().whereNoParameters().findFirst(type);
		}

		if (constructor == null) {
			throw new IllegalArgumentException("No suitable constructor found for " + type);
		}

		// One handler per annotated parameter, in parameter order, so the arguments line up with
		// the constructor's signature.
		List<ArgumentHandler> argumentHandlers = new ArrayList<>(constructor.getParameterTypes().length);

		for (Parameter parameter : Parameter.getParameters(constructor)) {

			if (parameter.isAnnotationPresent(RmiMessage.class)) {

				messageSetterFound = true;

				// An InputStreamMessage parameter receives the raw body stream. Any other type
				// gets a serializer resolved now, and the body is deserialized into it.
				if (InputStreamMessage.class.equals(parameter.getType())) {
					argumentHandlers.add(new InputStreamMessageArgument());
				} else {
					StringSerializer serializer = context.getSerializationManager().requireSerializer(parameter.getType());

					argumentHandlers.add(new SerializedObjectArgument(serializer));
				}
			} else if (parameter.isAnnotationPresent(RmiStatusCode.class)) {
				codeSetterFound = true;
				argumentHandlers.add(new StatusCodeArgument());
			}
		}

		return new ConstructorHandler(constructor, argumentHandlers);
	}

	private void findInputStreamMessageProperties(Class type) {

		// A setter taking an InputStreamMessage is passed the response stream unread.
		final Method messageSetter = new MethodFinder().whereAnnotated(RmiMessage.class).whereParameters(InputStreamMessage.class).findFirst(type);

		if (messageSetter != null) {
			if (messageSetterFound) {
				throw new IllegalArgumentException("RmiMessage found in on both constructor and setter for class " + type.getSimpleName());
			}

			messageSetterFound = true;

			fromResponseActions.add(new FromResponseAction() {

				// Built once per definition and reused on every response.
				Functor<Object> functor = new MethodFunctor(messageSetter);

				@Override
				public void fromRespons(Object instance, HttpResponse response) {
					InputStreamMessage message = response.getMessage();
					functor.invoke(instance, message);
				}

			});
		}

		final Method messageGetter = new MethodFinder().whereAnnotated(RmiMessage.class).whereNoParameters().whereReturnTypeEquals(InputStreamMessage.class)
			.findFirst(type);

		if (messageGetter != null) {

			if (messageGetterFound) {
				throw new IllegalArgumentException("RmiMessage found in more than one getter for class " + type.getSimpleName());
			}

			messageGetterFound = true;

			toResponseActions.add(new ToResponseAction() {

				Functor<InputStreamMessage> functor = new MethodFunctor(messageGetter);

				@Override
				public void toResponse(Object instance, RmiResponse response) throws IOException {
					InputStreamMessage message = functor.invoke(instance);

					// Streams the getter's message into the response body.
					IoUtil.copy(message, response);
				}

			});
		}
	}

	private void findObjectMessageProperties(Class type) {

		// A setter whose parameter is not InputStreamMessage gets the body read as UTF-8 text and
		// deserialized.
		final Method messageSetter = new MethodFinder().whereAnnotated(RmiMessage.class)
			.whereParameters((new ParameterFinder().not().whereTypeEquals(InputStreamMessage.class))).findFirst(type);

		if (messageSetter != null) {
			if (messageSetterFound) {
				throw new IllegalArgumentException("RmiMessage found in on both constructor and setter for class " + type.getSimpleName());
			}

			messageSetterFound = true;

			fromResponseActions.add(new FromResponseAction() {

				Functor<Object> functor = new MethodFunctor(messageSetter);
				// Resolved when the definition is built, so a type without a serializer is
				// reported then, not on the first response.
				StringSerializer serializer = context.getSerializationManager().requireSerializer(messageSetter.getParameterTypes()[0]);

				@Override
				public void fromRespons(Object instance, HttpResponse response) throws IOException, DeserializeException {
					InputStreamMessage message = response.getMessage();
					String body = IoUtil.toString(message.openInputStream(), "UTF-8");
					Object obj = serializer.deserialize(body);
					functor.invoke(instance, obj);
				}

			});
		}

		final Method messageGetter = new MethodFinder().whereAnnotated(RmiMessage.class).whereNoParameters().not()
			.whereReturnTypeEquals(InputStreamMessage.class).findFirst(type);

		if (messageGetter != null) {

			if (messageGetterFound) {
				throw new IllegalArgumentException("RmiMessage found in on more than one getter method for class " + type.getSimpleName());
			}

			messageGetterFound = true;

			toResponseActions.add(new ToResponseAction() {

				StringSerializer serializer = context.getSerializationManager().requireSerializer(messageGetter.getReturnType());
				Functor<Object> functor = new MethodFunctor(messageGetter);

				@Override
				public void toResponse(Object instance, RmiResponse response) throws IOException {
					Object obj = functor.invoke(instance);
					SerializedString str = serializer.serialize(obj);

					// A null serialization writes no body at all.
					if (str == null) {
						return;
					}

					InputStreamMessage message = InputStreamMessages.fromString(str.toString(), str.getContentType());

					IoUtil.copy(message, response);

				}
			});

		}
	}

	private void findStatusCodeProperties(final Class type) {

		// Only a setter taking a primitive int qualifies; it receives the HTTP response code.
		final Method codeSetter = new MethodFinder().whereAnnotated(RmiStatusCode.class).whereParameters(int.class).findFirst(type);

		if (codeSetter != null) {
			if (codeSetterFound) {
				throw new IllegalArgumentException(
					String.format("%s found on more than one setter method for class %s", RmiStatusCode.class.getSimpleName(), type.getSimpleName()));
			}

			codeSetterFound = true;

			fromResponseActions.add(new FromResponseAction() {

				Functor<Object> functor = new MethodFunctor(codeSetter);

				@Override
				public void fromRespons(Object instance, HttpResponse response) throws IOException, DeserializeException {
					int statusCode = response.getResponseCode();
					functor.invoke(instance, statusCode);
				}

			});
		}

		final Method codeGetter = new MethodFinder().whereAnnotated(RmiStatusCode.class).whereNoParameters().whereReturnTypeEquals(int.class)
			.findFirst(type);

		if (codeGetter != null) {
			if (codeGetterFound) {
				throw new IllegalArgumentException(
					String.format("%s found on more than one getter method for class %s", RmiStatusCode.class.getSimpleName(), type.getSimpleName()));
			}

			codeGetterFound = true;

			toResponseActions.add(new ToResponseAction() {

				Functor<Integer> functor = new MethodFunctor(codeGetter);

				@Override
				public void toResponse(Object instance, RmiResponse response) throws IOException {
					Integer i = functor.invoke(instance);

					// The getter's Integer is unboxed into the response status, overriding any
					// default.
					response.setStatusCode(i);
				}
			});
		}
	}

	private void findAllowedStatusCodes(Class type) {

		RmiResponseObject ann = (RmiResponseObject) type.getAnnotation(RmiResponseObject.class);
		int[] ints = ann.value();

		// An annotation with an empty value array is rejected, because every response needs at
		// least one accepted code.
		if (ints.length == 0) {
			throw new IllegalArgumentException("At least one status code must be defiend");
		}

		try {
			allowedStatusCodes.addComplexArray(ints);
		} catch (IllegalArgumentException ex) {
			// Rewraps a failure to parse the codes with the definition's description and the raw
			// values joined by commas.
			throw new IllegalArgumentException(this + "Error processing allowed status codes, (" + StringUtil.join(ints, ",") + ")", ex);
		}
	}

	private static abstract class FromResponseAction {

		public abstract void fromRespons(Object instance, HttpResponse response) throws IOException, DeserializeException;
	}

	private static abstract class ToResponseAction {

		public abstract void toResponse(Object instance, RmiResponse response) throws IOException;

	}

	/**
	 * Serializable, like ConstructorHandler, which holds a list of these.
	 */
	private static abstract class ArgumentHandler implements Serializable {

		public abstract Object getArgument(HttpResponse response) throws IOException, DeserializeException;
	}

	private static class InputStreamMessageArgument extends ArgumentHandler {

		@Override
		public Object getArgument(HttpResponse response) {
			return response.getMessage();
		}

	}

	private static class SerializedObjectArgument extends ArgumentHandler {

		private final StringSerializer serializer;

		private SerializedObjectArgument(StringSerializer serializer) {
			this.serializer = serializer;
		}

		@Override
		public Object getArgument(HttpResponse response) throws IOException, DeserializeException {
			// Reads the whole body as UTF-8 text and deserializes it into the constructor
			// argument.
			String str = IoUtil.toString(response.getMessage().openInputStream(), "UTF-8");
			return serializer.deserialize(str);
		}
	}

	private static class StatusCodeArgument extends ArgumentHandler {

		@Override
		public Object getArgument(HttpResponse response) {
			// Autoboxed to Integer so the value can be passed through the Object[] arguments to
			// the constructor.
			return response.getResponseCode();
		}

	}

	private static class ConstructorHandler implements Serializable {

		private final Constructor constructor;
		private final List<ArgumentHandler> argHandlers;

		private ConstructorHandler(Constructor constructor, List<ArgumentHandler> argHandlers) {
			this.constructor = constructor;
			this.argHandlers = argHandlers;
		}

		public Object newInstance(HttpResponse response) throws IOException, DeserializeException {

			// Each handler fills its own slot from the same response.
			Object[] args = new Object[argHandlers.size()];

			for (int i = 0; i < args.length; i++) {
				args[i] = argHandlers.get(i).getArgument(response);
			}

			return ReflectUtil.newInstance(constructor, args);
		}
	}
}
