/*
 * Builds chains of Parameter tests the way MethodFinder does for methods, ready for
 * MethodFinder.whereParameters, whereAllParameters and whereAnyParameters. Each where... call
 * passes an anonymous Predicate to addPredicate, which returns a new ParameterFinder around the
 * node that PredicateNode.addPredicate returns. matches delegates to that node, and PredicateNode
 * decides how the tests and or()/not() combine.
 */
package welmevia.shared.reflect;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;

import java.lang.annotation.Annotation;

public class ParameterFinder implements Predicate<Parameter>
{
   private final PredicateNode<Parameter> predicateNode;


   public ParameterFinder()
   {
      this(new PredicateNode<Parameter>());
   }

   private ParameterFinder(PredicateNode<Parameter> predicateNode)
   {
      this.predicateNode = predicateNode;
   }


   public ParameterFinder or()
   {
      return new ParameterFinder(predicateNode.or());
   }


   public ParameterFinder not()
   {
      return new ParameterFinder(predicateNode.not());
   }


   public ParameterFinder addPredicate(Predicate<? super Parameter> predicate)
   {
      PredicateNode<Parameter> predicateNode = this.predicateNode.addPredicate(predicate);

      return new ParameterFinder(predicateNode);
   }


   /**
    * Exact equality: whereTypeEquals(Object.class) does not match a String parameter.
    */
   public ParameterFinder whereTypeEquals(final Class type)
   {
      return addPredicate(
         new Predicate<Parameter>()
         {
            @Override
            public boolean matches(Parameter test)
            {
               return test.getType().equals(type);
            }
         });
   }


   public ParameterFinder whereAnnotated(final Class<? extends Annotation> annType)
   {
      return addPredicate(
         new Predicate<Parameter>()
         {
            @Override
            public boolean matches(Parameter test)
            {
               return test.isAnnotationPresent(annType);
            }
         });
   }


   public ParameterFinder wherePredicate(Predicate<? super Parameter> predicate)
   {
      return addPredicate(predicate);
   }

   @Override
   public boolean matches(Parameter test)
   {
      return predicateNode.matches(test);
   }
}
