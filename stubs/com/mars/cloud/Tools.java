/*
 * Stand-in for com.mars.cloud.Tools of the outside P2P library (not served by any registry):
 * the static helpers the app calls - one global waiting dialog, SafeThread (worker + UI-thread
 * completion), logging through android.util.Log, small file, Base64, locale, network and keyboard
 * helpers. Only the members the first commit calls are here, each doing its real work.
 */
package com.mars.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Tools
{
    private static final String TAG = "AiSmartHome";

    /** Application context of the latest Activity handed to Tools; relative file names resolve against its files dir. */
    private static volatile Context _AppContext = null;

    private static final Handler _MainHandler = new Handler(Looper.getMainLooper());

    /** SafeThreads started and not yet finished (for StopAllThreads). */
    private static final Set<SafeThread> _Threads = Collections.newSetFromMap(new ConcurrentHashMap<SafeThread, Boolean>());

    // Waiting dialog state. _DialogRequest numbers every Show/Close request; the latest request
    // wins and older requests still queued on the UI thread are skipped. _DialogVisible is what
    // the latest request asked for, cleared again when the user closes the dialog.
    private static final Object _DialogLock = new Object();
    private static int _DialogRequest = 0;
    private static boolean _DialogVisible = false;
    // UI thread only:
    private static int _DialogApplied = 0;
    private static ProgressDialog _Dialog = null;
    private static Activity _DialogOwner = null;

    private static void RememberContext(Context context)
    {
        // An Activity used as a plain object (CameraDeviceFlagStatus) has no base context.
        if(context == null || (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null))
            return;
        Context app = context.getApplicationContext();
        _AppContext = (app != null) ? app : context;
    }

    private static boolean IsUsable(Activity activity)
    {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Runs the work on the UI thread: at once when called there, otherwise posted to the
     * activity's UI thread (the main looper also when the activity is null or finishing). An
     * exception from the work is logged, never thrown.
     */
    public static void runOnUiThreadSafe(Activity activity, final Runnable work)
    {
        RememberContext(activity);
        if(work == null)
            return;
        Runnable safe = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    work.run();
                }
                catch(Exception ex)
                {
                    ExceptionMsgPrintOut(ex, work.getClass());
                }
            }
        };
        if(Looper.myLooper() == Looper.getMainLooper())
            safe.run();
        else if(IsUsable(activity))
            activity.runOnUiThread(safe);
        else
            _MainHandler.post(safe);
    }

    /** Shows the waiting dialog (or updates its text); it cannot be closed by a touch outside it. */
    public static void ShowWaitingDialog(Activity parent, String title, String message)
    {
        ShowWaitingDialog(parent, title, message, false);
    }

    /**
     * Shows the one waiting dialog over parent, or updates its text when it is already showing
     * there. Callable from any thread. The user can always close it with Back, which callers use
     * as a cancel signal (IsWaitingDialogVisible turns false). cancelOnTouchOutside: true lets a
     * touch outside the dialog close it as well.
     */
    public static void ShowWaitingDialog(final Activity parent, final String title, final String message, final boolean cancelOnTouchOutside)
    {
        if(parent == null)
            return;
        RememberContext(parent);
        final int request;
        synchronized(_DialogLock)
        {
            request = ++_DialogRequest;
            _DialogVisible = true;
        }
        RunDialogOperation(request, new Runnable()
        {
            @Override
            public void run()
            {
                if(!IsUsable(parent))
                {
                    DismissDialog();
                    synchronized(_DialogLock)
                    {
                        if(request == _DialogRequest)
                            _DialogVisible = false;
                    }
                    return;
                }
                if(_Dialog == null || !_Dialog.isShowing() || _DialogOwner != parent)
                {
                    DismissDialog();
                    final ProgressDialog dialog = new ProgressDialog(parent);
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface d)
                        {
                            if(d != _Dialog)
                                return;
                            // Closed by the user (or its window went away): hidden, unless a
                            // newer request is still on its way to the UI thread.
                            _Dialog = null;
                            _DialogOwner = null;
                            synchronized(_DialogLock)
                            {
                                if(_DialogRequest == _DialogApplied)
                                    _DialogVisible = false;
                            }
                        }
                    });
                    _Dialog = dialog;
                    _DialogOwner = parent;
                }
                _Dialog.setTitle(title);
                _Dialog.setMessage(message);
                _Dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
                if(!_Dialog.isShowing())
                {
                    try
                    {
                        _Dialog.show();
                    }
                    catch(Exception ex)
                    {
                        _Dialog = null;
                        _DialogOwner = null;
                        synchronized(_DialogLock)
                        {
                            if(request == _DialogRequest)
                                _DialogVisible = false;
                        }
                        ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            }
        });
    }

    /** Closes the waiting dialog; callable from any thread. */
    public static void CloseWaitingDialog()
    {
        final int request;
        synchronized(_DialogLock)
        {
            request = ++_DialogRequest;
            _DialogVisible = false;
        }
        RunDialogOperation(request, new Runnable()
        {
            @Override
            public void run()
            {
                DismissDialog();
            }
        });
    }

    /** True while the waiting dialog is shown (or about to be), false once closed by code or by the user. */
    public static boolean IsWaitingDialogVisible()
    {
        synchronized(_DialogLock)
        {
            return _DialogVisible;
        }
    }

    private static void RunDialogOperation(final int request, final Runnable operation)
    {
        Runnable guarded = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(_DialogLock)
                {
                    if(request != _DialogRequest)
                        return;
                }
                _DialogApplied = request;
                operation.run();
            }
        };
        if(Looper.myLooper() == Looper.getMainLooper())
            guarded.run();
        else
            _MainHandler.post(guarded);
    }

    private static void DismissDialog()
    {
        ProgressDialog dialog = _Dialog;
        _Dialog = null;
        _DialogOwner = null;
        if(dialog == null)
            return;
        try
        {
            dialog.dismiss();
        }
        catch(Exception ex)
        {
            // its window is already gone
            Log_2.Print(Log.DEBUG, "CloseWaitingDialog : " + ex);
        }
    }

    /**
     * "Class.method" of the code that created the anonymous class c (new Object(){}.getClass());
     * the plain class name for other classes.
     */
    public static String GetFunctionName(Class<?> c)
    {
        if(c == null)
            return "?";
        try
        {
            Method method = c.getEnclosingMethod();
            if(method != null)
                return ShortName(method.getDeclaringClass()) + "." + method.getName();
            Constructor<?> constructor = c.getEnclosingConstructor();
            if(constructor != null)
                return ShortName(constructor.getDeclaringClass()) + ".<init>";
            Class<?> outer = c.getEnclosingClass();
            if(outer != null)
                return ShortName(outer);
        }
        catch(Throwable t)
        {
            // reflection could not resolve the enclosing member: fall back to the class name
        }
        return c.getName();
    }

    private static String ShortName(Class<?> c)
    {
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Logs an exception caught in the method that created the anonymous class c. */
    public static void ExceptionMsgPrintOut(Exception ex, Class<?> c)
    {
        Log.e(TAG, GetFunctionName(c) + " : " + ex, ex);
    }

    /**
     * Logs every uncaught exception, then hands it on to the handler that was there before. It is
     * installed once however often it is called.
     */
    public static void EnableUncaughtExceptionHandler(Activity activity)
    {
        RememberContext(activity);
        synchronized(Tools.class)
        {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if(previous instanceof LoggingExceptionHandler)
                return;
            Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(previous));
        }
    }

    private static final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        private final Thread.UncaughtExceptionHandler _Previous;

        LoggingExceptionHandler(Thread.UncaughtExceptionHandler previous)
        {
            _Previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
            Log.e(TAG, "Uncaught exception in thread " + thread.getName(), e);
            if(_Previous != null)
                _Previous.uncaughtException(thread, e);
            else
                e.printStackTrace();
        }
    }

    /** Name and meaning of an AVAPIs return code (negative codes are errors). */
    public static String GetAVAPIErrorDescription(int code)
    {
        String text;
        switch(code)
        {
            case -20000: text = "AV_ER_INVALID_ARG: invalid argument"; break;
            case -20001: text = "AV_ER_BUFPARA_MAXSIZE_INSUFF: buffer too small"; break;
            case -20002: text = "AV_ER_EXCEED_MAX_CHANNEL: too many AV channels"; break;
            case -20003: text = "AV_ER_MEM_INSUFF: out of memory"; break;
            case -20004: text = "AV_ER_FAIL_CREATE_THREAD: cannot create thread"; break;
            case -20005: text = "AV_ER_EXCEED_MAX_ALARM: too many alarms"; break;
            case -20006: text = "AV_ER_EXCEED_MAX_SIZE: data larger than allowed"; break;
            case -20007: text = "AV_ER_SERV_NO_RESPONSE: server does not respond"; break;
            case -20008: text = "AV_ER_CLIENT_NO_AVLOGIN: client has not logged in"; break;
            case -20009: text = "AV_ER_WRONG_VIEWACCorPWD: wrong view account or password"; break;
            case -20010: text = "AV_ER_INVALID_SID: invalid session"; break;
            case -20011: text = "AV_ER_TIMEOUT: timed out"; break;
            case -20012: text = "AV_ER_DATA_NOREADY: no data ready yet"; break;
            case -20013: text = "AV_ER_INCOMPLETE_FRAME: incomplete frame"; break;
            case -20014: text = "AV_ER_LOSED_THIS_FRAME: frame lost"; break;
            case -20015: text = "AV_ER_SESSION_CLOSE_BY_REMOTE: session closed by remote"; break;
            case -20016: text = "AV_ER_REMOTE_TIMEOUT_DISCONNECT: remote timed out"; break;
            case -20017: text = "AV_ER_SERVER_EXIT: server exited"; break;
            case -20018: text = "AV_ER_CLIENT_EXIT: client exited"; break;
            case -20019: text = "AV_ER_NOT_INITIALIZED: AV module not initialized"; break;
            case -20020: text = "AV_ER_CLIENT_NOT_SUPPORT: not supported by client"; break;
            case -20021: text = "AV_ER_SENDIOCTRL_ALREADY_CALLED: IO control already being sent"; break;
            case -20022: text = "AV_ER_SENDIOCTRL_EXIT: IO control sending stopped"; break;
            case -20023: text = "AV_ER_NO_PERMISSION: no permission"; break;
            case -20024: text = "AV_ER_WRONG_ACCPWD_LENGTH: account or password too long"; break;
            case -20025: text = "AV_ER_IOTC_SESSION_CLOSED: IOTC session closed"; break;
            case -20026: text = "AV_ER_IOTC_DEINITIALIZED: IOTC module deinitialized"; break;
            case -20027: text = "AV_ER_IOTC_CHANNEL_IN_USED: IOTC channel in use"; break;
            case -20028: text = "AV_ER_WAIT_KEY_FRAME: waiting for a key frame"; break;
            case -20029: text = "AV_ER_CLEANBUF_ALREADY_CALLED: buffer clean already running"; break;
            case -20030: text = "AV_ER_SOCKET_QUEUE_FULL: socket queue full"; break;
            default: text = (code >= 0) ? "no error" : "unknown AV error"; break;
        }
        return text + " (" + code + ")";
    }

    /**
     * Interrupts (when interrupt is true) every SafeThread still running and waits for them to
     * end, at most waitMs in all. The calling thread itself is skipped.
     */
    public static void StopAllThreads(boolean interrupt, int waitMs)
    {
        ArrayList<SafeThread> threads = new ArrayList<SafeThread>(_Threads);
        Thread self = Thread.currentThread();
        if(interrupt)
        {
            for(SafeThread t : threads)
                if(t != self)
                    t.interrupt();
        }
        long deadline = System.currentTimeMillis() + Math.max(0, waitMs);
        for(SafeThread t : threads)
        {
            long left = deadline - System.currentTimeMillis();
            if(left <= 0)
                break;
            if(t == self)
                continue;
            try
            {
                t.join(left);
            }
            catch(InterruptedException e)
            {
                self.interrupt();
                break;
            }
        }
    }

    /** Hides the soft keyboard shown for view's window. */
    public static void HideSoftKeyboard(View view)
    {
        if(view == null)
            return;
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The default locale as "language-COUNTRY", for example "en-US" (just "en" without a country). */
    public static String GetLocaleLanguage()
    {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /** The active, connected network, or null when there is none. */
    public static NetworkInfo IsNetworkAvailable(Context context)
    {
        RememberContext(context);
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected()) ? info : null;
    }

    /** A relative name lives in the app's files directory; null until an Activity/Context was seen. */
    private static File AppFile(String name)
    {
        File file = new File(name);
        if(file.isAbsolute())
            return file;
        Context context = _AppContext;
        return (context != null) ? new File(context.getFilesDir(), name) : null;
    }

    /** The whole file, or null when it is missing or cannot be read. A relative name is taken in the app's files directory. */
    public static byte[] File2Bytes(String name)
    {
        File file = AppFile(name);
        if(file == null || !file.isFile())
            return null;
        try
        {
            return Files.readAllBytes(file.toPath());
        }
        catch(IOException ex)
        {
            ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return null;
        }
    }

    /** Writes data as the whole file; false when it cannot be written. A relative name is taken in the app's files directory. */
    public static boolean Bytes2File(String name, byte[] data)
    {
        File file = AppFile(name);
        if(file == null || data == null)
            return false;
        File parent = file.getParentFile();
        if(parent != null)
            parent.mkdirs();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            out.write(data);
            return true;
        }
        catch(IOException ex)
        {
            ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    /** Decodes Base64 text (android.util.Base64 DEFAULT). */
    public static byte[] Base64ToBytes(String text)
    {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Logging through android.util.Log. */
    public static class Log_2
    {
        /** level is an android.util.Log priority (2 VERBOSE ... 7 ASSERT); 0, 1 and below log as VERBOSE. */
        public static void Print(int level, String msg)
        {
            int priority = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level));
            Log.println(priority, TAG, String.valueOf(msg));
        }
    }

    /**
     * A worker thread: run() calls Processor() and then PostProcessor() on this thread, then
     * PostProcessorUI() on the UI thread of the activity (the main looper when the activity is
     * null or finishing). PostProcessor() and PostProcessorUI() run even when Processor() threw
     * (the exception is logged). Started threads are tracked until they end (StopAllThreads).
     */
    public static abstract class SafeThread extends Thread
    {
        private final Activity _SafeThreadActivity;

        public SafeThread(Activity activity, String name)
        {
            super(name);
            _SafeThreadActivity = activity;
            RememberContext(activity);
            setDaemon(true);
        }

        public SafeThread(Activity activity)
        {
            super();
            _SafeThreadActivity = activity;
            RememberContext(activity);
            setDaemon(true);
        }

        /** Work on this thread. */
        public abstract void Processor();

        /** Runs on this thread after Processor(). */
        public void PostProcessor()
        {
        }

        /** Runs on the UI thread after PostProcessor(). */
        public void PostProcessorUI()
        {
        }

        /** Sleeps ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
        public void Sleep(int ms)
        {
            try
            {
                Thread.sleep(ms);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void start()
        {
            _Threads.add(this);
            try
            {
                super.start();
            }
            catch(RuntimeException e)
            {
                _Threads.remove(this);
                throw e;
            }
        }

        @Override
        public void run()
        {
            try
            {
                try
                {
                    Processor();
                }
                catch(Exception ex)
                {
                    ExceptionMsgPrintOut(ex, getClass());
                }
                try
                {
                    PostProcessor();
                }
                catch(Exception ex)
                {
                    ExceptionMsgPrintOut(ex, getClass());
                }
                final Class<?> where = getClass();
                runOnUiThreadSafe(_SafeThreadActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PostProcessorUI();
                        }
                        catch(Exception ex)
                        {
                            ExceptionMsgPrintOut(ex, where);
                        }
                    }
                });
            }
            finally
            {
                _Threads.remove(this);
            }
        }
    }
}
