/*
 * Builds a tree of event deliveries, where each node holds an event, its listener and a mutable
 * result, and prints the tree as indented text. The no-argument constructor makes an empty root,
 * and the other one links the new node into its parent's children, so parent must not be null.
 */
package welmevia.shared.event;

import welmevia.shared.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class EventTrace {
    public final EventTrace parent;
    public final Event event;
    public final EventListener listener;
    public Object result;
    public final List<EventTrace> children = new LinkedList<EventTrace>();

    public EventTrace() {
        this.parent = null;
        this.event = null;
        this.listener = null;
    }

    public EventTrace(EventTrace parent, Event event, EventListener listener) {
        this.parent = parent;
        this.event = event;
        this.listener = listener;
        parent.children.add(this);
    }

    /**
     * Walks the tree pre-order with two spaces per level: the child of a node printed at indent 0
     * starts with two spaces, and its own children start with four.
     */
    public String printBlock(int indent) {
        StringBuilder builder = new StringBuilder();
        builder
                .append(StringUtil.repeat("  ", indent))
                .append(String.format("%s - %s - %s", event, listener, result))
                .append("\n");

        for (EventTrace trace : children) {
            builder.append(trace.printBlock(indent + 1));
        }
        return builder.toString();
    }
}
