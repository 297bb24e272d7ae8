/*
 * A TaskMethod for tests whose parameter types, return type and outcome are set through chained
 * setters. The superclass is built around Object.equals on a plain Object, with no reflection on a
 * real task method. invoke ignores its arguments, sleeps briefly, then returns nextResult as the
 * result, or a MockException failure when none was set.
 */
package welmevia.shared.task;

import welmevia.shared.collection.Sets;
import welmevia.shared.reflect.parameter.MethodMapping;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.InstanceFactory;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Method;

public class MockTaskMethod extends TaskMethod {

    /**
     * Looked up once in the static initializer; a missing method stops class loading with a
     * FatalException.
     */
    private static final Method EQUALS;

    static {
        try {
            EQUALS = Object.class.getMethod("equals", Object.class);
        } catch (NoSuchMethodException ex) {
            throw new FatalException("Could not find method toString, wtf?");
        }
    }

    private Class returnType = Boolean.TYPE;
    private Class params[] = {};
    private Object nextResult;

    public MockTaskMethod(String taskName) {
        super(TransformUtil.TRANSFORMER, taskName, new InstanceFactory(new Object()),
                new MethodMapping(EQUALS), Sets.empty());
    }

    public MockTaskMethod returns(Class returnType) {
        this.returnType = returnType;
        return this;
    }

    public MockTaskMethod params(Class... params) {
        this.params = params;
        return this;
    }

    public MockTaskMethod nextResult(Object obj) {
        this.nextResult = obj;
        return this;
    }

    public MockTaskMethod nextResult(Exception ex) {
        this.nextResult = ex;
        return this;
    }

    @Override
    public Class[] getParameterTypes() {
        return params;
    }

    @Override
    public Class getReturnType() {
        return returnType;
    }

    @Override
    public TaskInvokeResult invoke(InTaskExecutor executor, Object[] args) {
        // The start time is taken before the short sleep, so the recorded start precedes the
        // result.
        long startTime = System.currentTimeMillis();
        new TimeDelta().addMills(2L).sleep();
        // With no nextResult set, every invocation fails with a new MockException.
        if (nextResult == null) {
            return new TaskInvokeResult(startTime, new Exception("MockException"), false);
        } else {
            return new TaskInvokeResult(startTime, nextResult);
        }
    }

}
