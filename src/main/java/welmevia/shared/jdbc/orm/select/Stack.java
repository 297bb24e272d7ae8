/*
 * A last-in-first-out stack of any objects, kept in a LinkedList whose last element is the top.
 * Positions passed to peek and roll count from the bottom when zero or positive and from the top
 * when negative, so -1 is the top and -2 the item below it. Typed variants throw
 * IllegalArgumentException when the element's class does not match, and every out-of-range access
 * throws the same exception. Null elements are allowed and pass every type check.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.reflect.ReflectUtil;

import java.util.LinkedList;

public class Stack {

    private final LinkedList<Object> data = new LinkedList<>();

    public void push(Object obj) {
        this.data.addLast(obj);
    }

    public int size() {
        return this.data.size();
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    public <T> T peek(int pos, Class<T> type) {
        int index = pos;
        // With size 4, pos -1 becomes index 3 (the top), while pos -5 becomes -1 and fails the
        // range check.
        if (index < 0) {
            index = this.data.size() + index;
        }
        if (0 <= index && index < this.data.size()) {
            Object obj = this.data.get(index);
            // A stored null is returned before any type check.
            if (obj == null) {
                return null;
            }

            if (!ReflectUtil.isAssignableFrom(type, obj.getClass())) {
                throw new IllegalArgumentException(String.format("wrong type, actual %s, peek(%d,%s)",
                        obj.getClass().getSimpleName(), pos, type.getSimpleName()));
            }
            return type.cast(obj);
        }
        throw new IllegalArgumentException(String.format("out of index, size:%d, peek(%d,%s)",
                this.data.size(), pos, type.getSimpleName()));
    }

    public <T> T peek2Up(Class<T> type) {
        return peek(-2, type);
    }

    public Object peek2Up() {
        return peek(-2);
    }

    public Object peek() {
        return peek(-1);
    }

    public Object peek(int pos) {
        int index = pos;
        if (index < 0) {
            index = this.data.size() + index;
        }
        if (0 <= index && index < this.data.size()) {
            Object obj = this.data.get(index);
            if (obj == null) {
                return null;
            }
            return obj;
        }
        throw new IllegalArgumentException(String.format("out of index, size:%d, peek(%d)",
                this.data.size(), pos));
    }

    public <T> T peek(Class<T> type) {
        return peek(-1, type);
    }

    /**
     * The element is removed before its type is checked, so a failed check still leaves it popped.
     */
    public <T> T pop(Class<T> type) {
        Object obj = pop();
        if (obj == null) {
            return null;
        }
        if (!ReflectUtil.isAssignableFrom(type, obj.getClass())) {
            throw new IllegalArgumentException(String.format("wrong type, actual %s, pop(%s)",
                    obj.getClass().getSimpleName(), type.getSimpleName()));
        }
        return type.cast(obj);
    }

    public Object pop() {
        if (this.data.isEmpty()) {
            throw new IllegalArgumentException("Stack Empty");
        }
        Object obj = this.data.removeLast();
        if (obj == null) {
            return null;
        }
        return obj;
    }

    public Stack swap() {
        return roll(-2);
    }

    public Stack rot() {
        return roll(-3);
    }

    /**
     * Moves the element at pos to the top and shifts those above it down by one; rot on [a, b, c]
     * gives [b, c, a], and swap on [a, b] gives [b, a].
     */
    public Stack roll(int pos) {
        int index = pos;
        if (index < 0) {
            index = this.data.size() + index;
        }
        if (0 <= index && index < this.data.size()) {
            Object obj = this.data.remove(index);
            this.data.addLast(obj);
            return this;
        }
        throw new IllegalArgumentException(String.format("out of index, size:%d, roll(%d)",
                this.data.size(), pos));
    }

    public Stack drop() {
        if (this.data.isEmpty()) {
            throw new IllegalArgumentException("Stack Empty");
        }
        this.data.removeLast();
        return this;
    }

    /**
     * False for an empty stack or a null top; otherwise tells whether the top's class is
     * assignable to type.
     */
    public boolean isType(Class type) {
        if (isEmpty()) {
            return false;
        }
        Object last = this.data.getLast();
        if (last == null) {
            return false;
        }
        return ReflectUtil.isAssignableFrom(type, last.getClass());
    }

}
