/*
 * Holds the outcome of one task run, identified by a TaskRunId, in a volatile TaskResult that
 * stays null until it is set. Every query treats null as incomplete and returns null or false.
 * setResult flattens results whose return value is itself a TaskFuture. Static helpers check or
 * unwrap arrays of futures, and wrap a plain value as an already-complete future with the NULL run
 * id.
 */
package welmevia.shared.task;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.reflect.ExceptionTrace;

/**
 * Holds the future result of a task run.
 */
public final class TaskFuture <T> {
    
    /**
     * Incomplete futures are not failures. So an empty array, or one holding only incomplete
     * futures, returns true.
     */
    public static boolean allSuccess(TaskFuture[] futures){
        for(TaskFuture future : futures){
            if(future.isFailure()) return false;
        }
        return true;
    }

    /**
     * Mirrors allSuccess: incomplete futures are not successes, so an all-incomplete or empty
     * array returns true.
     */
    public static boolean allFailure(TaskFuture[] futures){
        for(TaskFuture future : futures){
            if(future.isSuccess()) return false;
        }
        return true;
    }

    /**
     * Positions stay aligned with the input, and any incomplete future contributes null.
     */
    public static <T> T[] unwrap(TaskFuture<T>[] futures, Class<T> resultType){
        T[] values = ArrayUtil.newArray(resultType, futures.length);
        for(int i=0; i<futures.length; i++){
            values[i] = futures[i].getReturned(resultType);
        }
        
        return values;
    }

    /**
     * Builds a future that is already complete, with no exception trace, so callers can treat a
     * local value like a finished run.
     */
    public static <T> TaskFuture<T> wrap(T value){
        TaskFuture taskFuture = newInstance(TaskRunId.NULL);
        taskFuture.setResult(TaskResult.wrap(TaskRunId.NULL, value, null));
        return taskFuture;
    }
    
    public static synchronized TaskFuture newInstance(TaskRunId taskRunId){
        return new TaskFuture(taskRunId);
    }

    private TaskFuture(TaskRunId taskRunId){
        this.taskRunId = taskRunId;
    }
    
    private final TaskRunId taskRunId;
    
    private volatile TaskResult result;
    /**
     * If the returned value is another future, its result is copied only when that future is
     * complete. An incomplete inner future leaves this one incomplete. The recursion unwraps
     * chains of nested futures down to a plain value.
     */
    public void setResult(TaskResult result){
        Object raw = result.getReturnedRaw();
        if(raw instanceof TaskFuture){
            TaskFuture future = (TaskFuture)raw;
            if(future.isComplete()){
                setResult(future.getResult());    
            }            
        } else {
            this.result = result;
        }
        
    }
    
    public boolean isComplete(){
        return result != null;
    }

    public TaskRunId getTaskRunId(){
        return taskRunId;
    }

    public TaskResult getResult(){
        return result;
    }

    public T getReturned(Class<T> type){
        if(result == null) return null;
        return result.getReturned(type);
    }
    
    public ExceptionTrace getExceptionTrace(){
        if(result == null) return null;
        return result.getExceptionTrace();
    }
    
    public boolean isSuccess(){
        if(result == null) return false;
        return result.isSuccess();
    }
    
    public boolean isFailure(){
        if(result == null) return false;
        return result.isFailure();
    }
    
    @Override
    public String toString(){
        return String.format(
            "TaskFuture(%s complete:%s)", 
            taskRunId == null ? "null" : taskRunId.getValue(),
            isComplete()
        );
    }

    /**
     * "Unknown" covers a result that is complete but reports neither success nor failure.
     */
    public String getStatus(){
        if(!this.isComplete()) return "Incomplete";
        if(this.isSuccess()) return "Success";
        if(this.isFailure()) return "Failure"; 
        
        return "Unknown";
    }

}
