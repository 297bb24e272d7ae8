/*
 * Static factories that return a new InstanceRef around a given value, a new Cached, or a new
 * ThreadLocalRef on every call.
 */
package welmevia.shared.collection;

import welmevia.shared.concurrent.Cached;

/**
 * Static builders for creating references
 */
public abstract class Refs
{
	public static <T> Ref<T> instance( T instance )
	{
		return new InstanceRef<T>(instance);
	}
	
	public static <T> MutableRef<T> instanceMutable( )
	{
		return new Cached<T>();
	}
	
	public static <T> MutableRef<T> thread()
	{
		return new ThreadLocalRef<T>();
	}
}
