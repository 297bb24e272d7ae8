/*
 * Immutable record of one task invocation: the start date plus at most one of a return value, a
 * throwable or a delay. The three constructors set that choice, and toString checks the delay
 * first, then the throwable, then the returned value. runTime is measured from startTime to the
 * moment of construction, so it is only accurate if the result is built as the invocation ends.
 */
package welmevia.shared.task;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.util.Date;

public class TaskInvokeResult {
    
    
    private final Date date;
    private final TimeDelta runTime;
    private final Object returned;
    private final Throwable throwable;
    private final TimeDelta delay;
    private final boolean fatalEx;
    
    /**
     * Records a thrown failure along with the caller's verdict on whether it is fatal. returned
     * and delay stay null.
     */
    public TaskInvokeResult(long startTime, Throwable throwable, boolean isFatalEx) {
        this.date = new Date(startTime);
        this.returned = null;
        this.throwable = throwable;
        this.runTime = TimeDelta.toNow(startTime);
        this.delay = null;
        this.fatalEx = isFatalEx;
    }

    public TaskInvokeResult(long startTime, Object returned) {
        this.date = new Date(startTime);
        if(returned == null){
            this.returned = null;
            this.throwable = null;            
        } else {
            // A Throwable returned rather than thrown is moved into throwable, so hasThrowable
            // reports it and getReturned gives null.
            if(returned instanceof Throwable){
                this.throwable = (Throwable)returned;
                this.returned = null;
            } else{
                this.returned = returned;
                this.throwable = null;
            }
        }
        this.runTime = TimeDelta.toNow(startTime);
        this.delay = null;
        this.fatalEx = false;

    }

    
    
    /**
     * Marks a run that was postponed rather than executed. runTime is null because nothing ran.
     */
    public TaskInvokeResult(long startTime, TimeDelta delay) {
        this.date = new Date(startTime);
        this.returned = null;
        this.throwable = null;
        this.runTime = null;
        this.delay = delay;
        this.fatalEx = false;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return the runTime
     */
    public TimeDelta getRunTime() {
        return runTime;
    }

    public boolean isDelay(){
        return delay != null;
    }
    
    /**
     * @return the delay
     */
    public TimeDelta getDelay() {
        return delay;
    }

    /**
     * @return the throwable
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return the returned
     */
    public Object getReturned() {
        return returned;
    }

    /**
     * @return whether a throwable is set
     */
    public boolean hasThrowable() {
        return throwable != null;
    }

    /**
     * @return whether the throwable is fatal
     */
    public boolean isFatalException() {
        return fatalEx;
    }
    
    @Override
    public String toString(){
        if(isDelay()){
            return String.format("TaskInoked(%s delay:%s)", date, delay);
            
        } else if(hasThrowable()){
            return String.format("TaskInoked(%s ex:%s)", date, ReflectUtil.toString(throwable));
        } else{ 
            return String.format("TaskInoked(%s return:%s)", date, StringUtil.toStringDebug(returned));
        }   
    }

}
