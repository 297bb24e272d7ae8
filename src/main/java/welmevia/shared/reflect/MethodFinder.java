/*
 * Builds immutable chains of method tests and uses them to search a class and its hierarchy for
 * java.lang.reflect.Method objects. Each where... call wraps one test in an anonymous Predicate
 * and passes it to addPredicate. That returns a new MethodFinder around the node that
 * PredicateNode.addPredicate gives back. or() and not() work the same way through PredicateNode,
 * which decides how the tests combine. The find methods walk getDeclaredMethods or getMethods and
 * filter every candidate through matches, which delegates to that node.
 */
package welmevia.shared.reflect;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Predicate, so one finder can be handed to another finder's addPredicate or
 * wherePredicate.
 */
@SuppressWarnings("unchecked")
public class MethodFinder implements Predicate<Method>
{
   /**
    * The finder's only state. It is final and every builder method returns a new instance, so a
    * finder already held keeps the node it was built with.
    */
   private final PredicateNode<Method> predicateNode;


   /**
    * Starts from an empty PredicateNode; what an empty node matches is up to PredicateNode.
    */
   public MethodFinder()
   {
      this(new PredicateNode<Method>());
   }

   private MethodFinder(PredicateNode<Method> predicateNode)
   {
      this.predicateNode = predicateNode;
   }


   public MethodFinder or()
   {
      return new MethodFinder(predicateNode.or());
   }


   public MethodFinder not()
   {
      return new MethodFinder(predicateNode.not());
   }


   /**
    * Returns a new finder rather than this, so callers must keep the return value to be sure the
    * test is part of the finder they search with.
    */
   public MethodFinder addPredicate(Predicate<? super Method> predicate)
   {
      PredicateNode<Method> predicateNode = this.predicateNode.addPredicate(predicate);

      return new MethodFinder(predicateNode);
   }


   public MethodFinder whereNameEndsWith(final String methodEnding)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return method.getName().endsWith(methodEnding);
            }
         });
   }


   /**
    * Sorts the caller's array in place because binarySearch in the predicate needs sorted input;
    * passing {"set", "get"} leaves that array as {"get", "set"}. Matching is case-sensitive.
    */
   public MethodFinder whereNameIsIn(String... possibleNames)
   {
      Arrays.sort(possibleNames);


      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return Arrays.binarySearch(possibleNames, method.getName()) >= 0;
            }
         });
   }


   public MethodFinder whereNameEquals(final String name)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return method.getName().equals(name);
            }
         });
   }


   public MethodFinder whereStatic()
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return Modifier.isStatic(method.getModifiers());
            }
         });
   }


   /**
    * Built as not() followed by whereStatic, so its meaning rests on how PredicateNode applies a
    * pending not() to the predicate added next.
    */
   public MethodFinder whereNotStatic()
   {
      return not().whereStatic();
   }


   public MethodFinder wherePredicate(Predicate<? super Method> predicate)
   {
      return addPredicate(predicate);
   }


   public MethodFinder whereAnnotated(final Class<? extends Annotation> annType)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return method.isAnnotationPresent(annType);
            }
         });
   }


   /**
    * Matches subtypes of the given type. whereReturnTypeIsA(Number.class) accepts a method
    * returning Integer but not one returning primitive int, because Class.isAssignableFrom does
    * not box.
    */
   public MethodFinder whereReturnTypeIsA(final Class returnType)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return returnType.isAssignableFrom(method.getReturnType());
            }
         });
   }


   /**
    * Exact match only: a method returning Integer does not match int.class.
    */
   public MethodFinder whereReturnTypeEquals(final Class returnType)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return returnType.equals(method.getReturnType());
            }
         });
   }


   public MethodFinder whereReturnVoid()
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return void.class.equals(method.getReturnType());
            }
         });
   }


   /**
    * An empty expected-type array makes whereParameters accept only methods that take no
    * parameters.
    */
   public MethodFinder whereNoParameters()
   {
      return whereParameters(new Class[0]);
   }


   public MethodFinder whereParameterCount(final int count)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return method.getParameterTypes().length == count;
            }
         });
   }


   public MethodFinder whereHasParameters()
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               return method.getParameterTypes().length > 0;
            }
         });
   }


   /**
    * Requires exact type equality at each position, so Object.class does not match a String
    * parameter; whereParametersLike gives the looser assignability test.
    */
   public MethodFinder whereParameters(Class... expectedTypes)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               Class[] argTypes = method.getParameterTypes();
               if(argTypes.length != expectedTypes.length)
                  return false;

               for(int i = 0; i < expectedTypes.length; i++)
               {
                  if(!argTypes[i].equals(expectedTypes[i]))
                     return false;
               }
               return true;
            }
         });
   }


   public MethodFinder whereParametersLike(final Class... expectedTypes)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               Class[] argTypes = method.getParameterTypes();
               if(argTypes.length != expectedTypes.length)
                  return false;

               for(int i = 0; i < expectedTypes.length; i++)
               {
                  // The expected type goes first and the method's declared type second in the call
                  // to ReflectUtil.isAssignableFrom.
                  if(!ReflectUtil.isAssignableFrom(expectedTypes[i], argTypes[i]))
                     return false;
               }
               return true;
            }
         });
   }


   public MethodFinder whereParameters(final Predicate<Parameter>... paramPredicates)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method method)
            {
               // This count check keeps paramPredicates[param.position] in range, provided
               // Parameter.getParameters numbers positions from zero. Each parameter is then
               // tested by the predicate at its own index.
               if(method.getParameterTypes().length != paramPredicates.length)
                  return false;

               for(Parameter param : Parameter.getParameters(method))
               {
                  if(!paramPredicates[param.position].matches(param))
                     return false;
               }
               return true;
            }
         });
   }


   /**
    * True for a method with no parameters, since the loop never runs.
    */
   public MethodFinder whereAllParameters(final Predicate<Parameter> paramPredicate)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method test)
            {
               for(Parameter param : Parameter.getParameters(test))
               {
                  if(!paramPredicate.matches(param))
                     return false;
               }
               return true;
            }
         });
   }


   /**
    * False for a method with no parameters, since the loop never runs.
    */
   public MethodFinder whereAnyParameters(final Predicate<Parameter> paramPredicate)
   {
      return addPredicate(
         new Predicate<Method>()
         {
            @Override
            public boolean matches(Method test)
            {
               for(Parameter param : Parameter.getParameters(test))
               {
                  if(paramPredicate.matches(param))
                     return true;
               }
               return false;
            }
         });
   }


   /**
    * Walks fromClass and then its superclasses, but not interfaces, and returns the first match in
    * getDeclaredMethods order, which Class does not specify. A subclass declaration is found
    * before a superclass one, and null is returned when nothing matches.
    */
   public Method findFirstDeclared(Class fromClass)
   {
      Class searchClass = fromClass;
      while(searchClass != null)
      {
         for(Method method : searchClass.getDeclaredMethods())
         {
            if(matches(method))
            {
               return method;
            }
         }
         searchClass = searchClass.getSuperclass();
      }

      return null;
   }


   /**
    * Uses getMethods, so only public methods are seen, including inherited and interface methods;
    * returns null when none match.
    */
   public Method findFirst(Class fromClass)
   {
      for(Method method : fromClass.getMethods())
      {
         if(matches(method))
         {
            return method;
         }
      }

      return null;
   }


   /**
    * Within each class of the superclass chain, names are tried in the given order and compared
    * ignoring case. A nearer class therefore wins over an earlier name: with ("isOpen",
    * "getOpen"), a subclass getOpen beats a superclass isOpen.
    */
   public Method findFirstByName(Class fromClass, String... names)
   {
      Class searchClass = fromClass;
      while(searchClass != null)
      {
         Method[] methods = searchClass.getDeclaredMethods();
         for(String name : names)
         {
            for(Method method : methods)
            {
               if(name.equalsIgnoreCase(method.getName()) && matches(method))
               {
                  return method;
               }
            }
         }

         searchClass = searchClass.getSuperclass();
      }

      return null;
   }


   /**
    * Collects every match from fromClass and all of its superclasses, subclass methods first. An
    * overridden method appears once for each class that declares it.
    */
   public List<Method> findAllDeclared(Class fromClass)
   {
      List<Method> methods = new LinkedList<Method>();
      Class searchClass = fromClass;
      while(searchClass != null)
      {
         for(Method method : searchClass.getDeclaredMethods())
         {
            if(matches(method))
            {
               methods.add(method);
            }
         }
         searchClass = searchClass.getSuperclass();
      }

      return methods;
   }


   /**
    * Looks only at methods declared directly in fromClass, not at inherited ones.
    */
   public List<Method> findAllThisClass(Class fromClass)
   {
      List<Method> methods = new LinkedList<Method>();
      Class searchClass = fromClass;
      {
         for(Method method : searchClass.getDeclaredMethods())
         {
            if(matches(method))
            {
               methods.add(method);
            }
         }
      }

      return methods;
   }


   public List<Method> findAllLocalFirst(Class fromClass)
   {
      List<Method> methods = new LinkedList<Method>();
      for(Method method : fromClass.getDeclaredMethods())
      {
         if(matches(method))
         {
            methods.add(method);
         }
      }
      // If fromClass itself declares any match, inherited methods are never examined; only an
      // empty local result falls through to a full findAll over the hierarchy.
      if(!methods.isEmpty())
         return methods;

      return findAll(fromClass);
   }


   /**
    * For an interface, searches only that interface and its direct superinterfaces; for a class,
    * searches the superclass chain without interfaces. Types are visited from most derived upward,
    * so when ReflectUtil.isOverridable links a method to one already collected, the subclass
    * declaration is the one kept.
    */
   public List<Method> findAll(Class fromClass)
   {
      // Groups collected methods by name, so the overriding check below compares only against
      // methods of the same name.
      MultiValueMap<String, Method> methodMap = new MultiValueMap<String, Method>(10);
      List<Method> methods = new LinkedList<Method>();

      List<Class> searchClassList;
      if(fromClass.isInterface())
      {
         Class[] interfaces = fromClass.getInterfaces();
         searchClassList = new ArrayList<Class>(interfaces.length + 1);
         searchClassList.add(fromClass);
         searchClassList.addAll(Arrays.asList(interfaces));
      } else
      {
         searchClassList = new LinkedList<Class>();
         Class searchClass = fromClass;
         while(searchClass != null)
         {
            searchClassList.add(searchClass);
            searchClass = searchClass.getSuperclass();
         }
      }

      for(Class searchClass : searchClassList)
      {
         for(Method method : searchClass.getDeclaredMethods())
         {
            if(matches(method))
            {
               // skip methods already collected through an overriding declaration
               boolean found = false;

               for(Method alreadyFound : methodMap.getList(method.getName()))
               {
                  if(ReflectUtil.isOverridable(alreadyFound, method))
                  {
                     found = true;
                     break;
                  }
               }
               if(!found)
               {
                  methodMap.addLast(method.getName(), method);
                  methods.add(method);
               }
            }
         }
      }

      return methods;
   }


   /**
    * Throws ReflectionException when findAll yields no methods or more than one, so a returned
    * value is never null.
    */
   @NotNull
   public Method findOnlyOne(Class fromClass)
   {
      List<Method> methods = findAll(fromClass);
      if(methods.isEmpty())
         throw new ReflectionException(String.format("<%s> No Methods found", ReflectUtil.toString(fromClass)));
      if(methods.size() > 1)
         throw new ReflectionException(String.format("<%s> Too many methods found", ReflectUtil.toString(fromClass)));
      return methods.get(0);
   }


   /**
    * Looks up a public field through getField, which also sees inherited public fields, and
    * searches the runtime class of the value that field holds rather than the field's declared
    * type. A missing, non-static, null or inaccessible field gives an empty list, and that list is
    * immutable, unlike the LinkedList returned by findAll.
    */
   public List<Method> findAllStaticField(Class fromClass, String fieldName)
   {
      try
      {
         Field field = fromClass.getField(fieldName);
         if(!Modifier.isStatic(field.getModifiers()))
            return Collections.emptyList();

         field.setAccessible(true);
         Object instance = field.get(null);
         if(instance == null)
            return Collections.emptyList();

         return findAll(instance.getClass());

      } catch(NoSuchFieldException e)
      {
         return Collections.emptyList();
      } catch(IllegalAccessException e)
      {
         return Collections.emptyList();
      }
   }


   /**
    * Same walk as findAllDeclared: every match in fromClass and its superclasses, in that order,
    * with overridden methods kept.
    */
   public List<Method> findAll2(Class fromClass)
   {
      List<Method> methods = new LinkedList<Method>();
      Class searchClass = fromClass;
      while(searchClass != null)
      {
         for(Method method : searchClass.getDeclaredMethods())
         {
            if(matches(method))
            {
               methods.add(method);
            }
         }
         searchClass = searchClass.getSuperclass();
      }

      return methods;
   }


   /**
    * Every find method filters its candidates through this delegation to the node.
    */
   @Override
   public boolean matches(Method test)
   {
      return predicateNode.matches(test);
   }
}
