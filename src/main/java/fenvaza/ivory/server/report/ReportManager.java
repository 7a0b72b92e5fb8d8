package fenvaza.ivory.server.report;

import fenvaza.ivory.server.license.LicenseManager2;
import fenvaza.ivory.server.logger.ILogger;

import java.util.HashMap;

/**
 * Manages service usage statistics and related reporting.
 *
 *
 */
public class ReportManager
{
   /**
    * A single static lock guards the shared statistics map, so all instances share one collection.
    */
   private static Object lock = null;

   // hashtable for resource usage data
   private static HashMap statsByKey = null;

   private static Tracker reporter = null;


   static
   {
      lock = new Object();

      statsByKey = new HashMap();
   }


   /**
    Create and configure the tracker, once.
   */
   public synchronized void start(LicenseManager2 license, String logServer, String logPath, int interval, int retryInterval)
   {
      // Only the first call configures the tracker; later arguments are ignored even when they
      // differ.
      if (reporter == null)
      {
         reporter = new Tracker();
         reporter.setProvider(this);
         reporter.setSource(license);
         reporter.setLabel(logServer);
         reporter.setDirectory(logPath);
         reporter.setIntervalHours(interval);
         reporter.setValidDays(retryInterval);
      }
   }

   /**
    Return the tracker's validation result.
   */
   public String getOutput()
   {
      // Throws NullPointerException if start has not run yet.
      return reporter.validate();
   }

   /**
    Start the tracker with the given logger.
   */
   public void setLogger(ILogger logger)
   {
      // Named setLogger, but this starts the tracker; start must have been called first.
      reporter.start(logger);
   }

   /**
    Record an operation's data.
   */
   public void recordStat(String key, long time, long uploadSize, long downloadSize)
   {
      synchronized (lock)
      {
         // The lookup and the insert happen under one lock so two threads cannot create separate
         // entries for the same key.
         TimingStats entry = (TimingStats) statsByKey.get(key);

         if (entry == null)
         {
            entry = new TimingStats();
            statsByKey.put(key, entry);
         }
         entry.record(time, uploadSize, downloadSize);
      }
   }

   /**
    Get the collected statistics and start a new collection.
   */
   public HashMap drainStats()
   {
      // The map is read outside the lock. A record racing with the swap may still update the old
      // map after it has been returned.
      HashMap stats = statsByKey;
      synchronized (lock)
      {
         statsByKey = new HashMap();
      }
      return stats;
   }

   /**
    Stop the tracker with the given logger.
   */
   public synchronized void attachLogger(ILogger logger)
   {
      // Named attachLogger, but this stops the tracker.
      reporter.stop(logger);
   }
}
