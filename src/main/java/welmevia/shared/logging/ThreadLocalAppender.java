/*
 * Forwards each event only to the appenders that the logging thread itself registered. Each thread
 * starts with an empty list of its own.
 */
package welmevia.shared.logging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class ThreadLocalAppender extends AppenderSkeleton{
    
    final ThreadLocal<List<Appender>> appenders = new ThreadLocal<List<Appender>>(){
        @Override
        protected List<Appender> initialValue(){
            return new ArrayList<Appender>(10);
        }
    };
    
    /**
     * The returned index is the appender's current position, and removing an earlier entry shifts
     * later ones. For example, adding A gives 0 and adding B gives 1; after removeAppender(0)
     * returns A, B sits at 0 and removeAppender(1) throws IndexOutOfBoundsException.
     */
    public int addAppender(Appender appender){
        List<Appender> appenderList = this.appenders.get();
        appenderList.add(appender);
        return appenderList.size() - 1;
    }
    
    public Appender removeAppender(int pos){
        List<Appender> appenderList = this.appenders.get();
        return appenderList.remove(pos);
    }
    @Override
    protected void append(LoggingEvent loggingEvent) {
        // On a thread with no registrations the event goes nowhere, and doAppend applies each
        // delegate's own threshold and filters.
        for(Appender appender : this.appenders.get()){
            appender.doAppend(loggingEvent);
        }
    }

    /**
     * close does not close the delegated appenders.
     */
    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
