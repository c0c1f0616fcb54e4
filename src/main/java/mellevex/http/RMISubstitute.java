package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 *  This class contains static methods for executing static methods on
 *  remote hosts. The arguments and the return value are serialized
 *  and exchanged over HTTP; the methods performing this operation are
 *  using Java Servlet technology to execute commands on the target
 *  system.
 *
 */
public class RMISubstitute {

    /* HTTP Headers for command exchange between caller and server. */

    private static final String CONTEXT      = "invokeContext";
    private static final String CLASSNAME    = "invokeClassName";
    private static final String METHODNAME   = "invokeMethodName";
    private static final String RESULTCODE   = "invokeResultCode";
    private static final String RC_AUTHFAILED = "invokeAuthFailed";
    private static final String RC_EXECFAILED = "invokeExecFailed";
    private static final String RC_SUCCESS    = "invokeSucceeded";

    /** Reads a call's arguments, resolving only the classes a call carries: those of this
        program, of java.lang and java.util, and their arrays. */
    private static class ArgumentsInputStream extends ObjectInputStream {
        ArgumentsInputStream(byte[] buf) throws IOException {
            super(new ByteArrayInputStream(buf));
        }

        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName().replaceAll("^\\[+(L|[ZBCSIJFD]$)?|;$", "");
            if (!name.isEmpty() && !name.startsWith("mellevex.") && !name.matches("java\\.(lang|util)\\.[^.]+")) {
                throw new InvalidClassException(desc.getName(), "not a class a call carries");
            }
            return super.resolveClass(desc);
        }
    }
    
    /** A method executed within the Servlet (rmiSubstitute.jsp). @see
        rmiSubstitute.jsp */
    public static void invokeHere(HttpServletRequest httpRequest,
                                  HttpServletResponse httpResponse,
                                  JspWriter out) throws ClassNotFoundException,
                                                        SecurityException,
                                                        NoSuchMethodException,
                                                        IllegalArgumentException,
                                                        IllegalAccessException,
                                                        InvocationTargetException,
                                                        IOException {
        try {
            // Authenticating the request. If the IP address is not in
            // the whitelist access is denied.
            {
                String callerId = DotcomToolbox.checkIPAddress(httpRequest.getRemoteAddr(), null);
                if (callerId == null) {
                    throw new Exception("Checking IP address " + httpRequest.getRemoteAddr() + " failed.");
                }
            }
        }
        catch(Throwable e) {
            httpResponse.setHeader(RESULTCODE, RC_AUTHFAILED);
            out.println(Helper.toString(e));
            return;
        }
        
        // Reading the whole request body.
        byte[] buf = new byte[httpRequest.getContentLength()];
        try {
            InputStream is = httpRequest.getInputStream();
            int rd;
            for(int pos = 0; pos < buf.length; pos += rd) {
                rd = is.read(buf, pos, buf.length - pos);
                if (rd == -1) {
                    throw new IOException("End of stream after " +pos+ " bytes.");
                }
            }
            
            // Converting the serialized inputs to objects.
            // This array contains all the parameters of the invoked function. 
            Object[] args = (Object[])(new ArgumentsInputStream(buf).readObject());

            // First element of the arguments are always a context.
            RMIContext context = (RMIContext) args[0];
            // Append the ID of this device.
            if (!context.addDevID(DotcomConfig.selfId())) {
                String msg = "Circle detected. Devices: " + Helper.toString(context.m_lDevices) + "->" + DotcomConfig.selfId();
                Helper.ERRORLOG(msg);
                throw new IMException(msg);
            }
            {
                try {
                    new IMSession(context.m_userID);
                }
                catch(Throwable e) {
                    Helper.ERRORLOG("Failed to get userID from RMIContext(DEVID=" + context.getCallerDevice() + ", CLASSNAME=" +
                                    httpRequest.getHeader(CLASSNAME) + ", METHODNAME=" +  httpRequest.getHeader(METHODNAME) + "): " +
                                    Helper.toString(e));
                }
            }

            // Loading the class on which the static method should be invoked, a class of this program.
            String className = httpRequest.getHeader(CLASSNAME);
            if (!className.startsWith("mellevex.")) {
                throw new IMException("Not a class of this program: " + className);
            }
            Class clazz = Class.forName(className);

            // Getting the arguments classes.
            Class ac[] = new Class[args.length];
            for(int i = 0; i < args.length; i++) {
                ac[i] = args[i].getClass();
            }

            // Preforming the invocation.
            Method method = clazz.getMethod(httpRequest.getHeader(METHODNAME), ac);
            Serializable ret = (Serializable) method.invoke(null, args);

            // Serializing the return value.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(bout);
            oout.writeObject(ret);

            // Sending the result back to the caller in the response message.
            httpResponse.setHeader(RESULTCODE, RC_SUCCESS);
            httpResponse.getOutputStream().write(bout.toByteArray());

        } catch(Throwable e) {
            httpResponse.setHeader(RESULTCODE, RC_EXECFAILED);
            out.println(Helper.toString(e));
        }

    }
    
    /** Static method to redirect a call to an other device invoking
     * the method in whose context this is method is invoked. */
    public static Serializable redirectCall(RMIContext context, String deviceId,
                                            Object[] args) throws SQLException,
                                                                  IMException,
                                                                  IOException,
                                                                  ClassNotFoundException {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String meth = stack[2].getMethodName();
        Class clazz = Class.forName(stack[2].getClassName());
        return invokeThere(context, deviceId,
                           clazz, meth,
                           args);
    }
    
    /** @param oldContext The context of the call; a new one is created if null.
     *
     * @param deviceId The device ID where code to be executed.
     *
     * @param clazz The Class where the method should belong.

     * @param methodName The full name of the method to be invoked.
     *
     * @param methodArgs Arguments for calling the method. Values must
     * match to the given method. Simple java types could be used
     * here. Note: context will be passed as the first parameter of
     * this method automatically.
     *
     * @return The return value of the call.
     */

    public static Serializable invokeThere(RMIContext oldContext, String deviceId,
                                    Class<?> clazz, String methodName,
                                    Object[] methodArgs) throws SQLException,
                                                                IMException,
                                                                IOException,
                                                                ClassNotFoundException {
        if (oldContext == null) {
            oldContext = new RMIContext();
        }
        if (oldContext.m_lDevices.contains(deviceId)) {
            String msg = "Circle detected. Class=" + clazz.getName()  + ", methodName=" + methodName + "," +
                         "devices: " + Helper.toString(oldContext.m_lDevices) + "->" + deviceId;
            Helper.ERRORLOG(msg);
            throw new IMException(msg);
        }
        HttpSettings cfg = new HttpSettings(deviceId);
        String path = "/dotcom/rmiSubstitute.jsp";
        
        // Modifying the body part to contain the context
        // prepended to the requested parameters.
        {
            Object[] nArgs = new Object[methodArgs.length + 1];
            nArgs[0] = oldContext;
            int i = 1;
            for (Object o: methodArgs) {
                nArgs[i++] = o;
            }
            methodArgs = nArgs;
        }
        
        // Serializing the invokation arguments.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        oout.writeObject(methodArgs);

        // Creating a command class for getting the HTTP page.
        IMRemoteHttpCommand imc = new IMRemoteHttpCommand(cfg.getScheme(), cfg.getHost(),
                                                          cfg.getPort(), path);

        // Assembling the headers for invocation.
        Properties props = new Properties();
        String callerClassName = clazz.getCanonicalName() == null ? null : clazz.getName();
        if (callerClassName == null) {
            throw new IMException("Invalid class to call: " + clazz);
        }
        props.setProperty(CONTEXT, oldContext.toString());
        props.setProperty(CLASSNAME, callerClassName);
        props.setProperty(METHODNAME, methodName);

        // Creating aplace for the result headers. In fact only the
        // result code is to be returned.
        Properties rHeaders = new Properties();

        // Invoking the method on the target system.
        if (!imc.getToStream(responseBody, bout.toByteArray(), props, rHeaders)) {
            throw new IMException("HTTP page " + path + " could not be get from " + deviceId);
        }

        // If the method is invoked successfully we can try to
        // deserialize the returned object.
        String rc = rHeaders.getProperty(RESULTCODE);
        if (RC_SUCCESS.equals(rc)) {
            ObjectInputStream oins = new ObjectInputStream(new ByteArrayInputStream(responseBody.toByteArray()));
            return (Serializable) oins.readObject();
        }
        else {
            String msg = new String(responseBody.toByteArray());
            if (RC_AUTHFAILED.equals(rc)) {
                Helper.ERRORLOG("the device \"" + deviceId + "\" refused to execute commands: " + msg);
                throw new IMException("the device \"" + deviceId + "\" refused to execute commands: " + msg);
            }
            else if (RC_EXECFAILED.equals(rc)) {
                Helper.DEBUG("the device \"" + deviceId + "\" failed to execute command: " + msg);
                throw new IMException("the device \"" + deviceId + "\" failed to execute commands: " + msg);
            }

            // This should never happen.
            throw new IMException("Invalid result code received: " + rc);
        }
    }
}
