/*
 * Serves GET /.debug/threads by writing ReflectUtil's thread dump straight to the response output
 * stream, with no buffering writer in between.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;

import java.io.IOException;

/**
 * HTTP debugging interface to print a thread dump
 */
public class RmiDebugThreadDump {
    @RmiMethod("GET:/.debug/threads")
    public void printThreadDump(@RmiMessage OutputStreamMessage message) throws IOException {
        ReflectUtil.printThreadDump(message.openOutputStream());
    }
}
