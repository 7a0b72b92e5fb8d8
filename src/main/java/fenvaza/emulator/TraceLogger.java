package fenvaza.emulator;

import fenvaza.hexdump.LogWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes trace logs of the data sent over the input and output sockets.
 */
public class TraceLogger {
    /**
     * Writes are synchronized per instance. If a log file cannot be opened, a warning is printed
     * and that writer stays null.
     */
    public static final String copyright = "Copyright 1999, 2006 Sample Corp. All rights reserved.";
    private final static String inputLogFile = "gtemulator1.trc";
    private final static String outputLogFile = "gtemulator2.trc";
    private final static String defaultLogFile = "gtemulator3.trc";

    /**
     * In quiet mode these bytes are written to the main log in place of the output data, so the
     * log keeps a marker for each send without its contents.
     */
    private final static byte[] fillBytes = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    private final static int fillLength = fillBytes.length;

    private LogWriter inputLog = null;
    private LogWriter outputLog = null;
    private LogWriter mainLog = null;
    private String fileName = null;
    private boolean quiet = false;
    private boolean verbose = false;

    /** 
     * Default constructor.
     */
    public TraceLogger() {
        this(defaultLogFile, false);
    }
    
    /**
     * Constructor allowing to set the log file name and quiet flag.
     *
     * @param fileName - the log file name
     * @param quiet - a quiet flag: true means only the given log file is created
     */
    public TraceLogger(String fileName, boolean quiet) {
        try {
            this.fileName = fileName;
            this.quiet = quiet;
            // The input and output logs use fixed file names in the working directory and are
            // truncated on every construction. Only the main log file name can be chosen.
            if (!this.quiet) {
                FileWriter fWriter = new FileWriter(inputLogFile, false);
                inputLog = new LogWriter(fWriter);
                writeHeader(inputLog);
                fWriter = new FileWriter(outputLogFile, false);
                outputLog = new LogWriter(fWriter);
                writeHeader(outputLog);
            }
            FileWriter fWriter = new FileWriter(this.fileName, false);
            mainLog = new LogWriter(fWriter);
            writeHeader(mainLog);
        } catch(IOException e) {
            System.err.println("Warning: Unable to open log file: "+e);
        }
    }

    /**
     * Saves data received from the input socket.
     * 
     * @param bytes - the byte array received
     * @param length - the length of the byte array to process
     */
    public synchronized void logInput(byte[] bytes, int length) {
        if (!quiet) {
            writeBytes(inputLog, bytes, length);
        }
        // mainLog is not checked for null, so if it failed to open this call throws.
        mainLog.println("----------- From Input Socket ----------- "+new Long(new Date().getTime()).toString());
        writeBytes(mainLog, bytes, length);
    }

    /**
     * Saves data sent to the output socket.
     * 
     * @param bytes - the byte array sent
     * @param length - the length of the byte array to process
     */
    public synchronized void logOutput(byte[] bytes, int length) {
        if (!quiet) {
            writeBytes(outputLog, bytes, length);
        }
        mainLog.println("----------- From Output Socket ---------- "+new Long(new Date().getTime()).toString());
        if (!quiet) {
            writeBytes(mainLog, bytes, length);
        } else {
            writeBytes(mainLog, fillBytes, fillLength);
        }
    }

    /**
     * Saves output socket data to the output log only. In quiet mode
     * the data is ignored.
     * 
     * @param bytes - the byte array sent
     * @param length - the length of the byte array to process
     */
    public synchronized void logRawOutput(byte[] bytes, int length) {
        if (!quiet) {
            writeBytes(outputLog, bytes, length);
        }
    }

    /**
     * Closes the log writers and writes the footer (timestamp and separator).
     */
    public synchronized void close() {
        if (inputLog != null) {
            writeFooter(inputLog);
            inputLog.close();
        }
        if (outputLog != null) {
            writeFooter(outputLog);
            outputLog.close();
        }
        if (mainLog != null) {
            writeFooter(mainLog);
            mainLog.close();
        }
        inputLog = null;
        outputLog = null;
        mainLog = null;
    }

    /**
     * Writes the given bytes into the given log, prefixed by the length.
     * 
     * @param log - the log writer instance to use for writing the bytes
     * @param bytes - the byte array to write
     * @param length - the length of the byte array to process
     */
    private synchronized void writeBytes(LogWriter log, byte[] bytes, int length) {
        if (log != null) {
            log.println("Number of bytes = "+length+" (0x"+Integer.toString(length,16)+")");
            if (verbose) {
                System.out.println("Number of bytes = "+length+" (0x"+Integer.toString(length,16)+")");
            }
            log.dump(bytes, 0, length);
            if (verbose) {
                String tmp_s = null;
                for (int k = 0; k < length; k++) {
                    // Integer.toHexString sign-extends negative bytes. Padding and then keeping
                    // the last two characters gives two hex digits for every byte; 0xFF would
                    // otherwise print as ffffffff.
                    tmp_s = "00000000" + Integer.toHexString(bytes[k]);
                    System.out.print(tmp_s.substring(tmp_s.length() - 2) + " ");
                }
                System.out.println();
            }
            log.flush();
        }
        return;
    }

    /**
     * Writes the header to the log writer.
     * 
     * @param log - the log writer instance in use
     */
    private synchronized void writeHeader(LogWriter log) {
        Calendar calendar = Calendar.getInstance();
        log.println("-----------------------------------------");
        log.println("Start time => "+ calendar.get(Calendar.YEAR)+"/"+
                    String.valueOf(101+(calendar.get(Calendar.MONTH))).substring(1,3) +"/"+
                    String.valueOf(100+(calendar.get(Calendar.DATE))).substring(1,3) +"-"+
                    String.valueOf(100+(calendar.get(Calendar.HOUR_OF_DAY))).substring(1,3) +":"+
                    String.valueOf(100+(calendar.get(Calendar.MINUTE))).substring(1,3) +":"+
                    String.valueOf(100+(calendar.get(Calendar.SECOND))).substring(1,3) );
        log.flush();
        return;
    }

    /**
     * Writes the footer to the log writer.
     * 
     * @param log - the log writer instance in use
     */
    private synchronized void writeFooter(LogWriter log) {
        Calendar calendar = Calendar.getInstance();
        log.println("Stop time  => "+ calendar.get(Calendar.YEAR)+"/"+
                    String.valueOf(101+(calendar.get(Calendar.MONTH))).substring(1,3) +"/"+
                    String.valueOf(100+(calendar.get(Calendar.DATE))).substring(1,3) +"-"+
                    String.valueOf(100+(calendar.get(Calendar.HOUR_OF_DAY))).substring(1,3) +":"+
                    String.valueOf(100+(calendar.get(Calendar.MINUTE))).substring(1,3) +":"+
                    String.valueOf(100+(calendar.get(Calendar.SECOND))).substring(1,3) );
        log.println("-----------------------------------------");
        log.flush();
        return;
    }
}
