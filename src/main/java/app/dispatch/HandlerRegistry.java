/*
 * Builds a lookup from a Class to the ResultHandler registered for it. The map is filled once in
 * the constructor from a set of Entry pairs and is then read directly through the public handlers
 * field.
 */
package app.dispatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import handler.ResultHandler;

public class HandlerRegistry {
    public final Map handlers = new HashMap();

    public static class Entry {
        public final Class type;
        public final ResultHandler handler;

        public Entry(Class type, ResultHandler handler) {
            this.type = type;
            this.handler = handler;
        }

        public final ResultHandler getHandler() {
            return this.handler;
        }

        public final Class getType() {
            return this.type;
        }
    }

    public HandlerRegistry(Set handlerEntries) {
        // The cast is unchecked, so any element that is not an Entry throws ClassCastException
        // here.
        for (Entry entry : (Set<Entry>) handlerEntries) {
            // When two entries share a type, the one iterated later replaces the earlier, and set
            // iteration order decides which.
            this.handlers.put(entry.getType(), entry.getHandler());
        }
    }
}
