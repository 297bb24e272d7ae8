/*
 * Stateless value marker. serialize always returns an empty string, and deserialize ignores its
 * input and returns the shared FAILURE instance.
 */
package welmevia.shared.task;

import welmevia.shared.transform.Value;

@Value
public final class TaskFailureResult {

    public static final TaskFailureResult FAILURE =new TaskFailureResult();
    
    @Value
    public static TaskFailureResult deserialize(String input){
        return FAILURE;
    }
    
    @Value
    public String serialize(){
        return "";
    }

}
