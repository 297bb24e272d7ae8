/*
 * Builds RefModifier instances: a shared identity modifier, a null fallback, and a fluent builder
 * that chains String modifiers. Chained modifiers run in the order they were added, and each one
 * receives the previous result.
 */
package welmevia.shared.collection;

import welmevia.shared.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RefModBuilder implements Serializable
{
	public static final RefModifier noop = new RefModifier()
	{
		@Override
		public Object processValue( Object value ) throws IllegalArgumentException
		{
			return value;
		}
	};

	public static <T> RefModifier<T> newNull()
	{
		// Returns the same shared identity instance as noop(), so values pass through unchanged.
		return noop;
	}
	public static <T> RefModifier<T> noop()
	{
		return noop;
	}
	public static <T> RefModifier<T> onNull( final T onNullValue )
	{
		return new RefModifier<T>()
		{
			@Override
			public T processValue( T value ) throws IllegalArgumentException
			{
				// Only null is replaced; any non-null value passes through as it is.
				return value != null ?  value : onNullValue;
			}
		};
	}

	public static RefModStringBuilder string()
	{
		return new RefModStringBuilder();
	}

	public static class RefModStringBuilder implements Serializable
	{
		final List<RefModifier<String>> modifiers;
		
		public RefModStringBuilder()
		{
			modifiers = new LinkedList();
		}
		
		public RefModStringBuilder whenEmptyNull()
		{
			modifiers.add( new RefModifier<String>()
			{
				@Override
				public String processValue( String value ) throws IllegalArgumentException
				{
					return StringUtil.ifEmptyNull( value );
				}
			} );
			return this;
		}
		
		public RefModifier<String> build()
		{
			// RefModifierList copies the list, so modifiers added after build do not affect the
			// returned modifier.
			return new RefModifierList<String>( modifiers );
		}
	}

	public static class RefModifierList<T> implements RefModifier<T>
	{
		private final List<RefModifier<T>> list;

		public RefModifierList( List<RefModifier<T>> list )
		{
			this.list = new ArrayList( list );
		}

		public T processValue( T value ) throws IllegalArgumentException
		{
			for ( RefModifier<T> modifier : list )
			{
				// Each modifier receives the previous one's output; an exception from any of them
				// ends the chain.
				value = modifier.processValue( value );
			}
			return value;
		}
	}
}
