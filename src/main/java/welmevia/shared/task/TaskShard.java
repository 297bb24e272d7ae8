package welmevia.shared.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotated on a "shard" parameter to a method.  This must be a
 * single {@link java.lang.Integer} (primitive is OK) argument.
 * <p/>
 * The value is the the number of shards.  The value starts at 0 and up to
 * the number of shards.  See utility {@link ShardCount}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.PARAMETER})
public @interface TaskShard {

    /**
     * The context path key holding the shard number.
     */
    String CONTEXT_TYPE_KEY = "shard";

    /**
     * The number of shards.
     */
    int value();

    /**
     * Helper constants for {@link #value() }
     */
    public static class ShardCount {

        public static final int TWO = 2;
        public static final int FOUR = 4;
    }
}
