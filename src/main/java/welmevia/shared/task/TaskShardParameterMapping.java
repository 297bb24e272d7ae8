/*
 * Supplies a method's shard number from the call's context path. getAnnotation finds the single
 * @TaskShard parameter on a method. mapParameter claims annotated parameters by returning this
 * mapping and declines others with null. toParameterHolder then reads the ContextPath at the
 * configured input position and passes its integer id under the shard key as an int argument.
 */
package welmevia.shared.task;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.InputParameterMapping;
import welmevia.shared.reflect.parameter.ParameterHolder;
import welmevia.shared.reflect.parameter.ParameterMapper;
import welmevia.shared.reflect.parameter.ParameterMapping;
import welmevia.shared.reflect.parameter.ValueParameterHolder;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FatalException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Maps in a shard number as an argument and returns it as
 * a parameter for the underlying method.
 */
public class TaskShardParameterMapping implements ParameterMapper, InputParameterMapping {

    /**
     * Index in the inputs list where the ContextPath is expected; getInputArgPos also reports it
     * and toString shows it, e.g. position 2 prints 2:Shard.
     */
    private final int contextPathInputPos;

    /**
     * Checks that the method does not use shard more than once
     */
    public static TaskShard getAnnotation(Method method) {
        TaskShard shardAnn = null;
        for (Annotation[] paramAnnArray : method.getParameterAnnotations()) {
            for (Annotation ann : paramAnnArray) {
                if (ann instanceof TaskShard) {
                    // Returns null when no parameter is annotated; a second annotated parameter,
                    // in any position, fails with FatalException instead of one being chosen.
                    if (shardAnn != null) {
                        throw new FatalException(String.format("%s: %s can only annotate one parameter on a method",
                                ReflectUtil.toString(method), TaskShard.class.getSimpleName()));
                    }
                    shardAnn = (TaskShard) ann;
                }
            }
        }
        return shardAnn;
    }

    public TaskShardParameterMapping(int contextPathInputPos) {
        this.contextPathInputPos = contextPathInputPos;
    }

    @Override
    public String toString() {
        return String.format("%d:Shard", contextPathInputPos);
    }

    @Override
    public ParameterMapping mapParameter(Parameter parameter) {
        TaskShard ann = parameter.getAnnotation(TaskShard.class);
        // Holds no per-parameter state, so one instance serves every annotated parameter.
        if (ann == null) {
            return null;
        }
        return this;
    }

    @Override
    public ParameterHolder toParameterHolder(List inputs) {
        // An input at that position that is not a ContextPath fails with ClassCastException.
        ContextPath contextPath = (ContextPath) inputs.get(contextPathInputPos);
        return new ValueParameterHolder(contextPath.getIdInteger(TaskShard.CONTEXT_TYPE_KEY));
    }

    @Override
    public int getInputArgPos() {
        return contextPathInputPos;
    }

    @Override
    public Class getInputType() {
        return ContextPath.class;
    }

    @Override
    public Class getType() {
        return int.class;
    }
}
