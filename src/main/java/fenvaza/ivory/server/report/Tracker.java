/*
 * Appends length-prefixed report records built by ReportBuilder to a report file under a per-host
 * directory: a startup record, a statistics record every interval, and shutdown and trailer
 * records. start and stop are reference-counted per logger, so only the first start creates the
 * single-thread scheduler and only the last stop ends it. A file at serverPath stores when the
 * current report file began and its name. prepareFile reads that file and, after validDays, closes
 * the old report with a trailer and starts a new one with a fixed key header. Record writing goes
 * through the synchronized dispatch, and IO errors are passed to registered loggers instead of
 * thrown.
 */
package fenvaza.ivory.server.report;

import fenvaza.ivory.server.license.LicenseManager2;
import fenvaza.ivory.server.logger.ILogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Tracker extends ReportSettings implements Runnable, ErrorListener {
    private ScheduledExecutorService scheduler = null;
    private ReportManager provider = null;
    private ReportBuilder store = null;
    /**
     * One entry per start call; every message goes to each entry.
     */
    private ArrayList loggers = null;
    private LicenseManager2 source = null;

    private String label = null;
    private String directory = null;
    private String fileName = null;
    /**
     * Start of the current statistics window. Each tracking record moves it to that record's time.
     */
    private long startTime = 0;
    /**
     * Time at which the current report file rotates: the stored start time plus validDays.
     */
    private long expiryTime = 0;
    /**
     * Must be set to a positive value before start, because scheduleAtFixedRate rejects a zero
     * period.
     */
    private int intervalSeconds = 0;
    private int validDays = 0;
    /**
     * Number of start calls not yet matched by a stop.
     */
    private int refCount = 0;
    /**
     * Once validate succeeds, later calls return null without checking again.
     */
    private boolean ready = false;

    public Tracker() {
        store = new ReportBuilder(this);
    }

    public void setProvider(ReportManager provider) {
        this.provider = provider;
    }

    public void setSource(LicenseManager2 source) {
        this.source = source;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDirectory(String path) {
        // serverHost is appended with no separator, and file names are likewise appended directly
        // to directory.
        this.directory = path + serverHost;
    }

    public void setIntervalHours(int hours) {
        // For example, 24 hours becomes 86400 seconds. Values above 596523 hours overflow the int.
        this.intervalSeconds = hours * 3600;
    }

    public void setValidDays(int validDays) {
        this.validDays = validDays;
    }

    /**
     * Returns null when the directory exists or can be created, a probe file can be created and
     * deleted, the local host resolves, and the builder reports no encryption error. Otherwise it
     * returns a message built from ReportSettings strings.
     */
    public synchronized String validate() {
        String message = null;
        if (!ready) {
            File dir = new File(directory);
            if (!dir.exists() && !dir.mkdirs()) {
                message = ackAttr + directory + errorAttr;
            } else {
                // A leftover probe file is removed first so that createNewFile can succeed; the
                // probe is deleted again afterwards.
                File testFile = new File(directory + authToken);
                try {
                    if (testFile.exists() && !testFile.delete()) {
                        return processAttr + directory + threadAttr;
                    }
                    if (!testFile.createNewFile()) {
                        return modeAttr + directory + versionAttr;
                    }
                    if (!testFile.delete()) {
                        return processAttr + directory + threadAttr;
                    }
                } catch (IOException e) {
                    return sessionAttr + directory + pidAttr + e.getMessage();
                }

                try {
                    // Resolves the local host now because buildFileName needs its name and address
                    // and would silently skip naming if resolution failed. The results are
                    // discarded here.
                    InetAddress localHost = InetAddress.getLocalHost();
                    localHost.getHostName();
                    localHost.getHostAddress();
                } catch (UnknownHostException e) {
                    return osAttr + e.getMessage();
                }

                String error = store.getEncryptionError();
                if (error != null) {
                    message = errorPrefix + error;
                } else {
                    ready = true;
                }
            }
        }
        return message;
    }

    /**
     * The first start records the window start, schedules run with the first tick one full
     * interval later, and writes the startup record. Later starts only register their logger. The
     * logger is added after dispatch, so on the first start, errors from the startup record reach
     * no logger.
     */
    public synchronized void start(ILogger logger) {
        if (refCount == 0) {
            startTime = System.currentTimeMillis();
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(this, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
            if (loggers == null) {
                loggers = new ArrayList();
            }
            dispatch(Stage.STARTUP);
        }
        loggers.add(logger);
        refCount++;
    }

    public synchronized void stop(ILogger logger) {
        // Only the last stop shuts down; it waits for any running pass to finish, then writes a
        // final tracking record so the stats since the last tick are kept, and then the shutdown
        // record. The wait releases this monitor, so a pass waiting to enter dispatch can finish;
        // it waits on the scheduler it shut down, even if a start during the wait makes a new one.
        refCount--;
        if (refCount == 0) {
            ScheduledExecutorService stopping = scheduler;
            stopping.shutdown();
            while (!stopping.isTerminated()) {
                try {
                    wait(1000);
                } catch (Exception e) {
                    // ignore
                }
            }
            dispatch(Stage.TRACKING);
            dispatch(Stage.SHUTDOWN);
        }
        // The logger is removed only after the final records, so it still receives their IO
        // errors.
        loggers.remove(logger);
    }

    /**
     * Runs on the scheduler thread. Going through dispatch keeps it from overlapping records
     * written by start or stop.
     */
    public void run() {
        dispatch(Stage.TRACKING);
    }

    /**
     * Synchronized on this, the same monitor as start, stop and validate, so record writes and
     * changes to startTime, fileName and expiryTime never interleave.
     */
    private synchronized void dispatch(Stage stage) {
        switch (stage) {
            case STARTUP:
                writeStartupRecord();
                break;
            case SHUTDOWN:
                writeShutdownRecord();
                break;
            case TRACKING:
                writeTrackingRecord();
                break;
            case TRAILER:
                writeTrailerRecord();
                break;
        }
    }

    private void writeStartupRecord() {
        try {
            // prepareFile runs first so that fileName and expiryTime are set before the file is
            // opened. A newly started file gets the key header before its first record.
            boolean created = prepareFile();
            File file = new File(directory + fileName);
            FileOutputStream fileOut = new FileOutputStream(file, true);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            if (created) {
                writeLicenseKey(dataOut);
            }
            // The builder is shared by every record kind, so each record sets all the fields it
            // uses before building.
            store.setRequest(source);
            store.setFilePath(label);
            store.setStartTime(System.currentTimeMillis());
            store.setLocalTime(expiryTime);
            byte[][] chunks = store.buildRequest(created);
            writeChunks(dataOut, chunks);
            dataOut.close();
            fileOut.close();
        } catch (IOException e) {
            onIoError(e);
        }
    }

    private void writeShutdownRecord() {
        try {
            File file = new File(directory + fileName);
            FileOutputStream fileOut = new FileOutputStream(file, true);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            store.setEndTime(System.currentTimeMillis());
            byte[][] chunks = store.buildEndReport();
            writeChunks(dataOut, chunks);
            dataOut.close();
            fileOut.close();
        } catch (IOException e) {
            onIoError(e);
        }
    }

    /**
     * Writes the statistics drained since startTime to the current file, then checks for rotation.
     * If prepareFile starts a new file, it gets the key header and a fresh report beginning at
     * this same instant. startTime moves to this instant even if writing failed.
     */
    private void writeTrackingRecord() {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            File file = new File(directory + fileName);
            FileOutputStream fileOut = new FileOutputStream(file, true);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            HashMap map = provider.drainStats();
            store.setStats(map);
            store.setStartTime(startTime);
            store.setEndTime(currentTimeMillis);
            byte[][] chunks = store.buildStatsReport();
            writeChunks(dataOut, chunks);
            dataOut.close();
            fileOut.close();

            if (prepareFile()) {
                File file1 = new File(directory + fileName);
                FileOutputStream fileOut2 = new FileOutputStream(file1, true);
                DataOutputStream dataOut2 = new DataOutputStream(fileOut2);
                writeLicenseKey(dataOut2);
                store.setRequest(source);
                store.setFilePath(label);
                store.setStartTime(currentTimeMillis);
                store.setLocalTime(expiryTime);
                byte[][] chunks2 = store.buildReport();
                writeChunks(dataOut2, chunks2);
                dataOut2.close();
                fileOut2.close();
            }
        } catch (IOException e) {
            onIoError(e);
        }
        startTime = currentTimeMillis;
    }

    private void writeTrailerRecord() {
        try {
            File file = new File(directory + fileName);
            FileOutputStream fileOut = new FileOutputStream(file, true);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            store.setEndTime(System.currentTimeMillis());
            byte[][] chunks = store.buildDoneReport();
            writeChunks(dataOut, chunks);
            dataOut.close();
            fileOut.close();
        } catch (IOException e) {
            onIoError(e);
        }
    }

    /**
     * A record is an int total followed, for each chunk, by an int length and its bytes. The total
     * counts each chunk plus its 4-byte length but not itself: chunks of 10 and 6 bytes give 24,
     * 10, bytes, 6, bytes. A null array writes nothing.
     */
    private void writeChunks(DataOutputStream out, byte[][] chunks) throws IOException {
        if (chunks != null) {
            int total = 0;
            for (int index = 0; index < chunks.length; index++) {
                total += chunks[index].length + 4;
            }
            out.writeInt(total);
            for (int index = 0; index < chunks.length; index++) {
                int length = chunks[index].length;
                out.writeInt(length);
                out.write(chunks[index], 0, length);
            }
        }
    }

    /**
     * Returns true when a new report file was started. That happens when the file at serverPath is
     * missing, or when its stored time plus validDays is no longer in the future. A read error
     * leaves it false and is reported to the loggers.
     */
    private boolean prepareFile() {
        boolean created = false;
        File file = new File(directory + serverPath);
        if (!file.exists()) {
            writeExpiry();
            created = true;
        } else {
            try {
                FileInputStream fileIn = new FileInputStream(file);
                DataInputStream dataIn = new DataInputStream(fileIn);
                long storedTime = dataIn.readLong();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(storedTime);
                // For example, a stored time on day 10 with validDays 7 rotates at the same time
                // of day on day 17, on the first check at or after that instant.
                cal.add(Calendar.DAY_OF_YEAR, validDays);
                expiryTime = cal.getTimeInMillis();
                // The stored name is read only while none is cached; after a rotation, writeExpiry
                // supplies the new name.
                if (fileName == null) {
                    fileName = dataIn.readUTF();
                }
                if (Calendar.getInstance().before(cal)) {
                    dataIn.close();
                    fileIn.close();
                } else {
                    dataIn.close();
                    fileIn.close();
                    // The trailer goes to the old fileName before writeExpiry replaces the name.
                    writeTrailerRecord();
                    writeExpiry();
                    created = true;
                }
            } catch (IOException e) {
                onIoError(e);
            }
        }
        return created;
    }

    /**
     * Names a new report file and overwrites the file at serverPath with the current time and that
     * name. expiryTime is computed from that same instant.
     */
    private void writeExpiry() {
        try {
            buildFileName();
            Calendar cal = Calendar.getInstance();
            long timeInMillis = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, validDays);
            expiryTime = cal.getTimeInMillis();
            File file = new File(directory + serverPath);
            FileOutputStream fileOut = new FileOutputStream(file);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            dataOut.writeLong(timeInMillis);
            dataOut.writeUTF(fileName);
            dataOut.close();
            fileOut.close();
        } catch (IOException e) {
            onIoError(e);
        }
    }

    /**
     * Joins the company name with stripPattern matches replaced, the host name, the host address
     * and a date formatted by datePattern. The parts are separated by clientVersion and the name
     * ends with reportPath. If the host cannot be resolved, fileName keeps its previous value.
     */
    private void buildFileName() {
        try {
            String name = source.getCompany().replaceAll(stripPattern, stripReplacement);
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            String hostAddress = localHost.getHostAddress();
            Calendar cal = Calendar.getInstance();
            String stamp = new SimpleDateFormat(datePattern).format(cal.getTime());
            fileName = (name + clientVersion + hostName + clientVersion + hostAddress + clientVersion + stamp + reportPath);
        } catch (UnknownHostException e) {
            // ignore
        }
    }

    /**
     * The header is the userAgent bytes in charsetName with their length, the ints 4 and 1, then
     * the length-prefixed modulus and exponent. toByteArray gives two's-complement bytes and may
     * add a leading zero byte to keep a value positive.
     */
    private void writeLicenseKey(DataOutputStream out) throws IOException {
        byte[] keyBytes = userAgent.getBytes(charsetName);
        int length = keyBytes.length;
        out.writeInt(length);
        out.write(keyBytes, 0, length);
        out.writeInt(4);
        out.writeInt(1);

        BigInteger modulus = new BigInteger(
                "7348765935745521825660157835133868613865967530528999423698184589487827625675778263282237171115556418748922256849322879002268014686981107444713210833953179");
        BigInteger exponent = new BigInteger("65537");
        byte[] modulusBytes = modulus.toByteArray();
        byte[] exponentBytes = exponent.toByteArray();
        int length1 = modulusBytes.length;
        int length2 = exponentBytes.length;
        out.writeInt(length1);
        out.write(modulusBytes, 0, length1);
        out.writeInt(length2);
        out.write(exponentBytes, 0, length2);
    }

    /**
     * fileName may still be null here if no report file has been named yet.
     */
    public void onIoError(IOException e) {
        onMessage(jvmAttr + fileName + errorMessagePrefix + e.getMessage());
    }

    public void onError(Exception e) {
        onMessage(e.getMessage());
    }

    /**
     * Messages are dropped while no logger is registered.
     */
    public void onMessage(String message) {
        if (loggers != null && !loggers.isEmpty()) {
            for (int i = 0; i < loggers.size(); i++) {
                ((ILogger) loggers.get(i)).log(message);
            }
        }
    }

    private enum Stage {
        STARTUP, SHUTDOWN, TRACKING, TRAILER
    }
}
