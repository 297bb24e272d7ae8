/*
 * Matches a node when the string found at the SerializeCase key equals the annotated value; the
 * key path is parsed once into a filter at construction.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SNode;
import welmevia.shared.predicate.Filter;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;

import java.lang.reflect.AnnotatedElement;

public class SerializeCasePredicate implements Predicate<SNode> {

	private final Filter<SNode> filter;
	private final String expectedValue;
	
	public SerializeCasePredicate(AnnotatedElement element) {
		SerializeCase caseAnn = element.getAnnotation(SerializeCase.class);
		
		// An element without SerializeCase is rejected at once, so matches never sees a missing
		// annotation.
		if ( caseAnn == null ) throw new NullPointerException(String.format("%s requires annotation %s",ReflectUtil.toString(element),SerializeCase.class.getSimpleName()));
		
		
		String path = caseAnn.key();
				
		this.filter = SNode.parseExpression(path);
		this.expectedValue = caseAnn.value();
	}
	
	@Override
	public boolean matches(SNode test) {
		try {
			
			String testValue = filter.filter(test).deserialize(String.class);
			
			return expectedValue.equals(testValue);
			
		} catch (TransformException ex) {
			
			// Any TransformException while reading the value counts as no match, so dispatch moves
			// on to the next case.
			return false;
		}
		
	}

}
