package app.zenverio.com.ttcf.model;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionTool {

    public static String getStackTraceString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
