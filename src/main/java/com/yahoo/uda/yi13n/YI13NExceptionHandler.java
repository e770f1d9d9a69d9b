package com.yahoo.uda.yi13n;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * Global exception handler that will capture an uncaught exception anywhere
 * in this application's code. It will invoke the default exception handler
 * after passing the exception to YI13N for logging.
 */
public class YI13NExceptionHandler implements Thread.UncaughtExceptionHandler
{
    protected Thread.UncaughtExceptionHandler defaultHandler = null;

    public YI13NExceptionHandler() {
        // The handler that was default at construction time is captured, so this object must be
        // created before it is installed as the default. Otherwise it would capture itself and
        // recurse.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        // Prints the full trace to stderr as well. Only the truncated copy is sent to YI13N.
        throwable.printStackTrace();

        // Keep at most the first 7 lines of the stack trace, joined by '|'
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String stackTrace = result.toString().replaceAll("\t"," ");
        StringBuffer finalStack = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(stackTrace,"\n");
        int count = 0;
        while(tok.hasMoreTokens() && count++ < 7) {
            finalStack.append( tok.nextToken() + "|");
        }

        printWriter.close();

        // The exception is logged first, then the captured default handler is called. A null
        // default handler would throw NullPointerException there.
        YI13N.getInstance().logException(throwable.getMessage(), finalStack.toString());


        // Now call the default handler
        defaultHandler.uncaughtException(t, throwable);
    }
}
