/*
 * Accumulates the statistics for one key: record adds a sample's time, request size and response
 * size to running totals and updates each minimum and maximum, and the getters hand these to
 * buildStatsReport. Minimum and maximum fields start at -1, meaning no sample yet.
 */
package fenvaza.ivory.server.report;

/**
 * This class encapsulates the counts associated with each key in the
 * hashtable.
 *
 */

public class TimingStats
{

   // instance fields

   private long count = 0;

   private long totalTime = 0;

   /**
    * -1 marks no sample; the first record call replaces it whatever the value.
    */
   private long minTime = -1;

   private long maxTime = -1;

   private long totalSize = 0;

   private long minSize = -1;

   private long maxSize = -1;

   private long totalResponseSize = 0;

   private long minResponseSize = -1;

   private long maxResponseSize = -1;


   // getters
   public long getCount()
   {

      return count;

   } // getCount


   public long getTotalTime()
   {

      return totalTime;

   } // getTotalTime


   public long getMinTime()
   {

      return minTime;

   } // getMinTime


   public long getMaxTime()
   {

      return maxTime;

   } // getMaxTime


   public long getTotalSize()
   {

      return totalSize;

   } // getTotalSize


   public long getMinSize()
   {

      return minSize;

   } // getMinSize


   public long getMaxSize()
   {

      return maxSize;

   } // getMaxSize


   public long getTotalResponseSize()
   {

      return totalResponseSize;

   } // getTotalResponseSize


   public long getMinResponseSize()
   {

      return minResponseSize;

   } // getMinResponseSize


   public long getMaxResponseSize()
   {

      return maxResponseSize;

   } // getMaxResponseSize


   public void record(long requestTime, long requestSize, long responseSize)
   {

      // Example: record(5, 10, 20) then record(3, -4, 7) leaves count 2, totalTime 8 with min 3
      // and max 5, request total 10 with min 0 and max 10, and response total 27 with min 7 and
      // max 20.
      count++;

      totalTime = totalTime + requestTime;

      if ((minTime == -1) || (requestTime < minTime))
         minTime = requestTime;

      if ((maxTime == -1) || (requestTime > maxTime))
         maxTime = requestTime;

      // Only the request size is clamped to zero; time and response size are used as given.
      if (requestSize < 0)
         requestSize = 0;

      totalSize = totalSize + requestSize;

      if ((minSize == -1) || (requestSize < minSize))
         minSize = requestSize;

      if ((maxSize == -1) || (requestSize > maxSize))
         maxSize = requestSize;

      totalResponseSize = totalResponseSize + responseSize;

      if ((minResponseSize == -1) || (responseSize < minResponseSize))
         minResponseSize = responseSize;

      if ((maxResponseSize == -1) || (responseSize > maxResponseSize))
         maxResponseSize = responseSize;

   } // record


} // TimingStats
