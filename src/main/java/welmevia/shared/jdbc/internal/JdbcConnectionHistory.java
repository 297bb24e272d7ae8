/*
 * Keeps an in-order record of the SQL a connection executed, each entry with its update count and
 * elapsed time. Entries are only appended and are read back through iteration. The list is not
 * synchronized.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.util.TimeDelta;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JdbcConnectionHistory implements Iterable<JdbcConnectionHistory.Item>{
    private final List<Item> data;
  
    public static class Item {
        private final String sql;
        /**
         * Null when the statement had no update count.
         */
        private final Integer count;
        private final TimeDelta time;
      
        public Item(String sql, Integer count, TimeDelta time) {
            this.sql = sql;
            this.count = count;
            this.time = time;
        }
      
        public String getSql() {
            return sql;
        }
      
        public Integer getCount() {
            return count;
        }
      
        public TimeDelta getTime() {
            return time;
        }
      
        public String toString() {
            // For example, count 3 renders as "(3 in <time>) <sql>", and a missing count renders
            // as "null".
            return String.format("(%s in %s) %s", count, time, sql);
        }
    }
  
    public JdbcConnectionHistory() {
        this.data = new LinkedList<Item>();
    }
  
    public void add(String sql, Integer count, long startTime) {
        // Elapsed time runs from startTime until this entry is added, so it covers whatever the
        // caller did between executing and recording.
        TimeDelta time = TimeDelta.toNow(startTime);
        data.add(new Item(sql, count, time));
    }
  
    public int size() {
        return data.size();
    }
  
    @Override
    public Iterator<Item> iterator() {
        return data.iterator();
    }
  
    public String toString() {
        return data.toString();
    }
  }
